/*
 * Lets the user pick a scanned Wi-Fi network, or type one in, for a P2P camera and send the SSID
 * and password to the device. onCreate finds the camera from the "cam" extra's ID, and
 * InitActivityControl fills the SSID spinner and the status text through UpdateWifiInforShow. The
 * refresh icon asks the device for a scan and shows a wait dialog. When onDevRecvWifiInforData,
 * reachable through GetInstance, reports data for this camera, it posts MSG_REFRESH_DATA so the
 * handler rebuilds the list and dismisses the dialog. OK validates the input, asks for
 * confirmation, and only then doSaveWifiCfg sends the settings, closes the device connection and
 * finishes.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PDataWifiApItem;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgDevWifiSetupActivity extends Activity implements View.OnClickListener, EsnCheckBox.OnEsnCheckBoxEvent, AdapterView.OnItemSelectedListener
{
    private static final int MSG_REFRESH_DATA = 1;
    /**
     * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null whenever no
     * instance is alive.
     */
    static CamCfgDevWifiSetupActivity m_inst = null;

    private Spinner m_edSSID = null;
    private EditText m_edInputSSID = null;
    private EditText m_edPwd = null;
    private Button m_btnOK = null;
    private Button m_btnCancel = null;
    private EsnCheckBox m_chkPwd = null;
    private TextView m_lbWifiStu = null;
    private LinearLayout m_layInputSSID = null;
    private ImageView m_imgRefresh = null;

    private BeanCam m_CamData = null;
    private P2PCam  m_Cam = null;

    /**
     * One entry per scanned AP in m_Cam.m_lstWifiAp order, plus a final "other network" entry;
     * rebuilt by MakeSSIDList on every status update.
     */
    private String[] m_arrWifiSSID;
    private ArrayAdapter m_apdWifiSSID = null;

    private ProgressDialog m_procebar = null;

    public static CamCfgDevWifiSetupActivity GetInstance() {
        return m_inst;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_dev_wifi_setup);

        // With an ID of 0 no camera is looked up, m_Cam stays null, and the scan, status, refresh
        // and OK paths all do nothing.
        m_CamData = (BeanCam)this.getIntent().getSerializableExtra("cam");
        if( m_CamData.getID() != 0 )
        {
            P2PCamMng mng = P2PCamMng.GetInstance();
            m_Cam = mng.GetP2PCamByCamID(m_CamData.getID());
        }

        InitActivityControl();
        // Assigned only after the controls exist, so code using GetInstance never reaches an
        // activity whose views are still null.
        m_inst = this;
    }

    @Override
    protected void onDestroy() {

        m_inst = null;

        super.onDestroy();
    }


    void InitActivityControl()
    {
        m_edSSID = (Spinner)findViewById(R.id.selSSID);
        m_edInputSSID = (EditText)findViewById(R.id.edSSID);
        m_edPwd = (EditText)findViewById(R.id.edPwd);
        m_chkPwd = (EsnCheckBox)findViewById(R.id.chkShowPwd);
        m_lbWifiStu = (TextView)findViewById(R.id.lbWifiStu);
        m_btnOK = (Button)findViewById(R.id.btnOK);
        m_btnCancel = (Button)findViewById(R.id.btnCancel);

        m_edSSID.setOnItemSelectedListener(this);
        m_btnOK.setOnClickListener(this);
        m_btnCancel.setOnClickListener(this);

        m_layInputSSID = (LinearLayout)findViewById(R.id.layCustomSSID);
        m_layInputSSID.setVisibility(View.GONE);

        m_imgRefresh = (ImageView)findViewById(R.id.btnRefresh);
        m_imgRefresh.setOnClickListener(this);

        m_chkPwd.CallCheckBoxEvent = this;

        if( m_Cam != null )
        {
            UpdateWifiInforShow();
            m_edSSID.setAdapter(m_apdWifiSSID);
            m_apdWifiSSID.notifyDataSetChanged();
        }
    }

    public boolean OnEsnCheckBox_Click(EsnCheckBox sender) {
        // Toggle between visible password text and masked password
        if(sender.GetBtnChecked() )
            m_edPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            m_edPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return false;
    }

    /**
     * Hold the values between the confirmation dialog and doSaveWifiCfg, which reads these fields
     * rather than taking parameters.
     */
    private String m_strCnntSSID = "", m_strCnntPWD = "";
    void askSureConnectWIFI(String ssid,String pwd) {

        m_strCnntSSID = ssid;
        m_strCnntPWD = pwd;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The format string receives the SSID first and the password second.
        builder.setMessage(String.format(getString(R.string.strask_connect_wifi), ssid, pwd));

        builder.setTitle(getString(R.string.app_name));

        builder.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                doSaveWifiCfg();
            }
        });

        // Cancelling sends nothing; the stored SSID and password stay until the next confirmation
        // overwrites them.
        builder.setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        builder.create().show();
    }


    @Override
    public void onClick(View v)
    {
        if( v == m_btnOK )
            SaveWIFIConfig();
        else if( v == m_btnCancel)
            finish();
        else if( v == m_imgRefresh)
            DoRefreshNetwork();
    }


    void DoRefreshNetwork()
    {
        if( m_Cam != null )
        {
            // Results are not read here; the list is redrawn later when onDevRecvWifiInforData
            // posts MSG_REFRESH_DATA.
            m_Cam.reqDevWifiScan();
            StartRefreshWaiting();
        }
    }

    /**
     * Only one wait dialog at a time, and none is shown when the camera is offline.
     */
    void StartRefreshWaiting() {
        if( m_procebar == null) {
            if( m_Cam == null || !m_Cam.ISDeviceOnline() )
                return;
            // Indeterminate and cancelable; cancelling goes through cancelListener, which clears
            // m_procebar so a later refresh can show a new dialog.
            m_procebar = ProgressDialog.show(this, "", "", true, true, cancelListener);
        }
    }

    void ExitRefreshWait()
    {
        if( m_procebar != null)
        {
            m_procebar.dismiss();
            // Clearing the field lets StartRefreshWaiting create a fresh dialog next time.
            m_procebar = null;
        }
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog)
        {
            ExitRefreshWait();
        }
    };

    // The last spinner entry is the "other network" choice for a manually entered SSID
    boolean isSelectCustomSSIDName()
    {
        // Example: with 3 scanned APs the array has 4 entries and position 3 picks the custom
        // name; with no APs, position 0 is the custom entry.
        return (m_edSSID.getSelectedItemPosition() == (m_arrWifiSSID.length-1));
    }

    void UpdateLaySelNetworkStatus()
    {
        m_layInputSSID.setVisibility(isSelectCustomSSIDName() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        UpdateLaySelNetworkStatus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With nothing selected the position is -1, which never equals length-1 because the array
        // always has at least one entry, so the input row is hidden.
        UpdateLaySelNetworkStatus();
    }

    void MakeSSIDList() {
        // One extra slot for the trailing "other network" entry.
        m_arrWifiSSID  = new String[m_Cam.m_lstWifiAp.size() + 1];
        for(int i = 0; i < m_Cam.m_lstWifiAp.size(); i++)
        {
            m_arrWifiSSID[i] = m_Cam.m_lstWifiAp.get(i).ssid;
        }

        m_arrWifiSSID[m_Cam.m_lstWifiAp.size()] = getString(R.string.str_OtherNetwork);

        m_apdWifiSSID  = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_arrWifiSSID);
        m_apdWifiSSID.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_edSSID.setAdapter(m_apdWifiSSID);
        m_apdWifiSSID.notifyDataSetChanged();
    }

    /**
     * Linear search returning the first AP whose SSID matches exactly, or null when none does.
     */
    P2PDataWifiApItem GetWifiItemInfor(String ssid){

        for( int i = 0 ;i < m_Cam.m_lstWifiAp.size();i++) {
            P2PDataWifiApItem itm = m_Cam.m_lstWifiAp.get(i);
            if( itm.ssid.equals(ssid))
                return itm;
        }
        return null;
    }

    public void UpdateWifiInforShow() {
        if( m_Cam != null )
        {
            // Runs when new scan data arrives, so any pending wait dialog is closed first.
            ExitRefreshWait();

            // Called before MakeSSIDList and the status checks, which read m_lstWifiAp and
            // m_WifiInfor.
            m_Cam.readDeviceWifiInfor();
            MakeSSIDList();
            String wifiStatus = "";
            if( m_Cam.m_WifiInfor.isWifiApEnaled() )
                wifiStatus += getString(R.string.str_ap_enaled) + "\r\n";
            if( m_Cam.m_WifiInfor.isWifiConnect() ){
                P2PDataWifiApItem itm = m_Cam.GetConnectedAP();
                String ap = "";
                if( itm != null )
                    ap = itm.ssid;
                // If the connected AP is not in the list, the line shows empty brackets "<>".
                wifiStatus += getString(R.string.str_wifi_cnnted) + "<" + ap + ">\r\n";
                wifiStatus += getString(R.string.str_ipAddr) + ":" + m_Cam.m_WifiInfor.GetWifiIpAddr();
            }

            m_lbWifiStu.setText(wifiStatus);
        }
    }

    boolean SaveWIFIConfig(){

        String ssid, pwd;
        if( m_Cam == null )
            return false;

        // Text comes from the spinner's selected row view; for the "other network" entry it is
        // replaced by the typed name below.
        TextView selectedView = (TextView) m_edSSID.getSelectedView();
        ssid = (String) selectedView.getText();
        pwd = m_edPwd.getText().toString();

        if( isSelectCustomSSIDName() )
            ssid = m_edInputSSID.getText().toString();

        if( ssid.length() < 1)
        {
            Toast.makeText( this, R.string.stralm_InputSSID, Toast.LENGTH_SHORT).show();
            return false;
        }

        // An empty password passes; lengths 1 to 7 are rejected, e.g. 5 characters show the error
        // while 0 or 8 go on.
        if( pwd.length() > 0 && pwd.length() < 8 )
        {
            Toast.makeText( this, R.string.stralm_WIFIPwdLenError, Toast.LENGTH_SHORT).show();
            return false;
        }

        // True means the confirmation dialog was shown, not that the settings were sent.
        askSureConnectWIFI(ssid,pwd);
        return true;
    }


    void doSaveWifiCfg( ) {
        // On a false result nothing happens and the activity stays open. The sleeps run inside the
        // dialog's click callback and hold that thread for 1.2 seconds before the toast.
        if( m_Cam.setDevWifiConnect(m_strCnntSSID, m_strCnntPWD, 0,0) ) {

            try
            {
                Thread.sleep(1000);
                Thread.sleep(200);
                ShowMsg(getString(R.string.strfun_rebootdev));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The device connection is closed before the activity finishes.
            m_Cam.closeDeviceConnection();
            finish();
        }
    }

    void ShowMsg(String msg)
    {
        // Uses the application context because the activity finishes right after this toast in
        // doSaveWifiCfg.
        Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Created during construction, so it is bound to the looper of the thread that built the
     * activity, and UpdateWifiInforShow touches the views there.
     */
    private Handler m_MsgHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case MSG_REFRESH_DATA:
                    UpdateWifiInforShow();
                    break;
            }
        }
    };


    public void onDevRecvWifiInforData(int hnd){
        // Events for other cameras' handles are ignored; matching ones are passed to the handler
        // instead of updating views directly.
        if( m_Cam != null && hnd == m_Cam.getCameraP2PHandle()) {
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_DATA;
            m_MsgHandler.sendMessage(msg);
        }
    }



}
