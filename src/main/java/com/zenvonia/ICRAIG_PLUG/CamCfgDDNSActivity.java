/*
 * Shows and edits a camera's DDNS settings: the built-in DDNS switch, the port and a third-party
 * provider account. As with the alarm screen, onCreate looks up the device from the "cam" extra,
 * requests its DDNS config and shows the cached m_Cam.m_DDNSCfg. A later onDevRecvDDNSConfigData
 * refreshes the controls through the handler. OK writes the control values straight into
 * m_Cam.m_DDNSCfg and calls saveCurrDDNSConfig. If the port changed, it also reboots the device
 * before closing.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PDataDDNSCfg;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgDDNSActivity  extends Activity implements View.OnClickListener {

    private EsnCheckBox m_chkEnbDDNS = null;
    private EditText m_edCamPort = null;
    private TextView m_lbURLDDNS = null, m_lbURLIP = null, m_lbEnbStatus = null;
    private Spinner m_selDDNSPrd = null;
    private EditText m_edAcco = null, m_edPwd = null, m_edDomain = null;
    private TextView m_lbStatus = null;
    private Button m_btnOK = null, m_btnCancel = null, m_btnHelp = null;

    /**
     * The chosen entry is stored as the OthDDNSType string. On load, that type is matched to these
     * names ignoring case, and a type that matches none falls back to row 0, "none".
     */
    private final String[] m_arrPrd = new String[] {
            "none", "dyndns.org", "freedns.afraid.org", "zoneedit.com", "no-ip.com",  "ddns.oray.com"
    };
    private ArrayAdapter m_apdPrd;

    private BeanCam m_CamData = null;
    private P2PCam m_Cam = null;

    private static final int MSG_REFRESH_DATA = 0x01;
    private static final int MSG_SYNC_TIMEOUT = 0x02;

    static CamCfgDDNSActivity m_inst = null;
    public static CamCfgDDNSActivity GetInstance()
    {
        return m_inst;
    }

    private Handler m_MsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_DATA:
                    UpdateDDNSConfigShow();
                    break;
                 case MSG_SYNC_TIMEOUT:
                     OnProcessTimeOut();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_ddns);
        m_CamData = (BeanCam)getIntent().getSerializableExtra("cam");
        if( m_CamData.getID() != 0 ) {
            P2PCamMng dm = P2PCamMng.GetInstance();
            m_Cam = dm.GetP2PCamByCamID( m_CamData.getID() );
        }
        // The adapter is created before InitActivityControl, which sets its drop-down layout and
        // attaches it to the spinner.
        m_apdPrd = new ArrayAdapter( this, android.R.layout.simple_spinner_item, m_arrPrd);
        InitActivityControl();

        m_inst = this;
    }

    @Override
    protected void onDestroy() {
        m_inst = null;
        super.onDestroy();
    }

    void InitActivityControl()
    {
        m_chkEnbDDNS = (EsnCheckBox)findViewById(R.id.chkEnableDDNS);
        m_edCamPort = (EditText)findViewById(R.id.edDDNSPort);
        m_lbURLDDNS = (TextView)findViewById(R.id.lbURLDDNS);
        m_lbURLIP = (TextView)findViewById(R.id.lbURLIP);
        m_lbEnbStatus = (TextView)findViewById(R.id.lbEnbDDNSStatus);
        m_selDDNSPrd = (Spinner)findViewById(R.id.selDDNSPrd);
        m_edAcco = (EditText)findViewById(R.id.edDDNSAccount);
        m_edPwd = (EditText)findViewById(R.id.edDDNSPwd);
        m_edDomain = (EditText)findViewById(R.id.edDomain);
        m_lbStatus  = (TextView)findViewById(R.id.lbThdDDNSStatus);

        m_btnOK = (Button)findViewById(R.id.btnOK);
        m_btnCancel = (Button)findViewById(R.id.btnCancel);
        m_btnHelp = (Button)findViewById(R.id.btnHelp);
        m_btnOK.setOnClickListener(this);
        m_btnCancel.setOnClickListener(this);
        m_btnHelp.setVisibility(View.GONE);
        m_apdPrd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selDDNSPrd.setAdapter(m_apdPrd);
        m_lbStatus.setText("");
        m_lbEnbStatus.setText("");

        // The config is requested first and the cached values are shown at once; the reply
        // refreshes them later.
        if( m_Cam != null ) {
            m_Cam.reqDDNSConfig();
            UpdateDDNSConfigShow();
        }
    }

    @Override
    public void onClick(View v) {

        if( v == m_btnOK ) {
            SaveCurrentDDNSConfig();
        }
        else if( v == m_btnCancel ) {
            finish();
        }
    }

    public void UpdateDDNSConfigShow()
    {
        if( m_Cam != null ) {
            // Without DDNS support every input and OK are disabled, but their current texts are
            // left unchanged.
            if( m_Cam.m_DDNSCfg.isSupportDDNS() ) {
                m_chkEnbDDNS.setEnabled( true );
                m_edCamPort.setEnabled( true );
                m_selDDNSPrd.setEnabled( true );
                m_edAcco.setEnabled(true);
                m_edPwd.setEnabled( true );
                m_edDomain.setEnabled(true);
                m_btnOK.setEnabled(true);

                m_chkEnbDDNS.SetBtnChecked(m_Cam.m_DDNSCfg.isEmbDDNSEnabled());
                m_edCamPort.setText(String.format("%d", m_Cam.m_DDNSCfg.Port));
                if (m_Cam.m_DDNSCfg.EmbDDNSURL.length() > 1) {
                    m_lbURLDDNS.setText(m_Cam.m_DDNSCfg.EmbDDNSURL);
                    if (m_Cam.m_DDNSCfg.WAN_IPADDR != 0) {
                        m_lbURLIP.setText(String.format("http://%s:%d", CamSehItem.DWORDtoIPAddr(m_Cam.m_DDNSCfg.WAN_IPADDR), m_Cam.m_DDNSCfg.Port));
                    } else
                        m_lbURLIP.setText("");
                    m_lbEnbStatus.setText(m_Cam.m_DDNSCfg.EmbDDNSStatus);
                } else {
                    m_lbURLDDNS.setText("");
                    m_lbURLIP.setText("");
                    m_lbEnbStatus.setText("");
                }
                // Falls back to row 0 when no provider name matches.
                int psel = 0;
                for(int i = 0;i < m_arrPrd.length;i++) {
                    if( m_arrPrd[i].compareToIgnoreCase( m_Cam.m_DDNSCfg.OthDDNSType ) == 0 ) {
                        psel = i; break;
                    }
                }
                m_selDDNSPrd.setSelection(psel);
                m_edAcco.setText(m_Cam.m_DDNSCfg.OthDDNSUser);
                m_edPwd.setText(m_Cam.m_DDNSCfg.OthDDNSPwd);
                m_edDomain.setText(m_Cam.m_DDNSCfg.OthDDNSDomain);
                m_lbStatus.setText(m_Cam.m_DDNSCfg.OthDDNSStatus );
            }
            else {
                m_chkEnbDDNS.setEnabled( false );
                m_edCamPort.setEnabled( false );
                m_selDDNSPrd.setEnabled( false );
                m_edAcco.setEnabled(false);
                m_edPwd.setEnabled( false );
                m_edDomain.setEnabled(false);
                m_btnOK.setEnabled(false);
            }
        }
    }

    public void OnProcessTimeOut()
    {
    }

    void ShowMsg(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true at once when DDNS is unsupported. Returns false when there is no device or the
     * port is invalid. By that point the enable bit has already been changed in the shared config
     * object.
     */
    boolean SaveCurrentDDNSConfig()
    {
        boolean ret = false;
        if( m_Cam != null ) {
            if( !m_Cam.m_DDNSCfg.isSupportDDNS() )
                return true;
            // The old port is kept so a change can be detected after a successful save.
            int dwLastPort = m_Cam.m_DDNSCfg.Port;
            // Only the IPCP_DDNSSTU_EMBEBN bit is set or cleared; the other bits of DDNSStatus are
            // kept.
            if( m_chkEnbDDNS.GetBtnChecked() )
                m_Cam.m_DDNSCfg.DDNSStatus |= P2PDataDDNSCfg.IPCP_DDNSSTU_EMBEBN;
            else m_Cam.m_DDNSCfg.DDNSStatus &= ~P2PDataDDNSCfg.IPCP_DDNSSTU_EMBEBN;
            try {
                int prt = Integer.parseInt( m_edCamPort.getText().toString() );
                // Ports from 1 to 32767 pass. For example "0", "40000" or "abc" each show the same
                // port error and return false.
                if( prt < 1 || prt > 32767 ) {
                    ShowMsg(getString(R.string.str_port_error));
                    return ret;
                }
                m_Cam.m_DDNSCfg.Port = prt;

            } catch (Exception e) {
                ShowMsg(getString(R.string.str_port_error));
                return ret;
            }
            int psel = m_selDDNSPrd.getSelectedItemPosition();
            // A spinner with no selection returns -1, which is clamped to row 0 so it does not
            // index out of bounds.
            if( psel < 0 ) psel = 0;
            m_Cam.m_DDNSCfg.OthDDNSType = m_arrPrd[psel];
            m_Cam.m_DDNSCfg.OthDDNSUser = m_edAcco.getText().toString().trim();
            m_Cam.m_DDNSCfg.OthDDNSPwd = m_edPwd.getText().toString().trim();
            m_Cam.m_DDNSCfg.OthDDNSDomain = m_edDomain.getText().toString().trim();
            ret = m_Cam.saveCurrDDNSConfig();
            if( ret ) {
                // A port change needs a device reboot. The sleeps, 400 ms before the reboot and
                // 1000 ms after it, block the click handler's thread. If that thread is
                // interrupted, the method returns false and the screen stays open.
                if( dwLastPort != m_Cam.m_DDNSCfg.Port ) {
                    try {
                        Thread.sleep(400);
                        m_Cam.doDevReboot();
                        Thread.sleep(1000);
                        ShowMsg(getString(R.string.strfun_rebootdev));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                // The screen closes only after a successful save. On failure this method shows no
                // message and the screen stays open.
                finish();
            }
        }

        return ret;
    }

    /**
     * Only replies whose handle matches this camera are handled, and the refresh is posted to
     * m_MsgHandler rather than touching the views here.
     */
    public void onDevRecvDDNSConfigData(int hnd) {
        if( m_Cam != null && hnd == m_Cam.getCameraP2PHandle() ) {
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_DATA;
            m_MsgHandler.sendMessage(msg);
        }
    }
}
