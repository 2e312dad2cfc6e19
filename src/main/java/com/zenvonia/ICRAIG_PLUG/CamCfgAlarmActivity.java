/*
 * Shows and edits a camera's alarm settings. onCreate looks up the device object from the
 * serialized "cam" extra through P2PCamMng and builds the spinner label arrays. It then wires the
 * views, asks the device for its alarm config and fills the controls from the cached
 * m_Cam.m_AlmCfg. When the device's reply arrives, onDevRecvAlarmConfigData posts MSG_REFRESH_DATA
 * so the controls are refilled through the handler. OK checks the interval, turns the control
 * states back into device values and calls setAlarmConfig, and the screen closes only if that
 * returns true.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgAlarmActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{

    private Button m_btnOK = null, m_btnCancel = null;

    private String[] m_arrMoveDetLevel;
    private String[] m_arrAlmInputLevel;
    private String[] m_arrPreset;
    private ArrayAdapter m_apdMoveDet, m_apdAlmInp, m_apdAlmVoice, m_apdPreset;

    private LinearLayout m_layMoveDet = null, m_layAlmInp = null, m_layAlmVoice = null, m_layAlmPIR = null,  m_layAlmOutIO = null,  m_layAlmPreset = null, m_layOSD = null;
    private Spinner m_selMoveDetLevel = null, m_selInpAlarm = null, m_selVoiceDet = null, m_selGotoPreset = null;
    private EditText m_edInterval = null;
    private EsnCheckBox m_chkAlmOutIO = null, m_chkAlmWarnTone = null, m_chkAlmEMail = null, m_chkAlmFtp = null, m_chkPIRDet = null, m_chkOSD = null;

    private BeanCam m_CamData = null;
    private P2PCam m_Cam = null;


    private static final int MSG_REFRESH_DATA = 0x01;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * UpdateAlarmConfigShow runs there even when the refresh is requested from a device callback.
     */
    private Handler m_MsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_DATA:
                    UpdateAlarmConfigShow();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Device callbacks reach the open screen through this static field. It is null before onCreate
     * finishes and after onDestroy, so callers of GetInstance must check for null.
     */
    static CamCfgAlarmActivity m_inst = null;
    public static CamCfgAlarmActivity GetInstance()
    {
        return m_inst;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_alarm);
        // The "cam" extra must be present, or getID throws. With an ID of 0 no lookup is made and
        // m_Cam stays null, which is why each later use of m_Cam is guarded.
        m_CamData = (BeanCam)getIntent().getSerializableExtra("cam");
        if( m_CamData.getID() != 0 ) {
            P2PCamMng dm = P2PCamMng.GetInstance();
            m_Cam = dm.GetP2PCamByCamID( m_CamData.getID() );
        }
        // There are eight rows: rows 0 to 6 stand for levels 1 to 7, and row 7 means disabled.
        // GetMoveDetShowItemIndex and GetMoveDetLevelSelValue rely on this order.
        m_arrMoveDetLevel = new String[] {
                getString(R.string.str_level_highest) + " - 1", "2", "3", getString(R.string.str_level_normal) + " - 4", "5", "6", getString(R.string .str_level_lowest)+" - 7", getString(R.string.str_level_disabled)
        };
        m_arrAlmInputLevel = new String[] {
                getString(R.string.str_level_disabled), getString(R.string.str_normalopen), getString(R.string.str_normalclose)
        };
        // Row 0 means disabled and rows 1 to 6 are presets 1 to 6. The row index is both read from
        // GetAlarmPTZPresetCall and sent back on save, with no conversion.
        m_arrPreset = new  String[] {
                getString(R.string.str_level_disabled), "1", "2", "3", "4", "5", "6"
        };
        InitActivityControl();

        // m_inst is set only after the views are created, so device callbacks reached through
        // GetInstance never find uninitialized controls.
        m_inst = this;
    }

    @Override
    protected void onDestroy() {
        m_inst = null;
        super.onDestroy();
    }

    void InitActivityControl()
    {
        m_btnOK = (Button)findViewById(R.id.btnOK);
        m_btnCancel = (Button)findViewById(R.id.btnCancel);
        m_btnOK.setOnClickListener(this);
        m_btnCancel.setOnClickListener(this);
        m_selMoveDetLevel = (Spinner)findViewById(R.id.selSSID);
        m_apdMoveDet = new ArrayAdapter( this, android.R.layout.simple_spinner_item, m_arrMoveDetLevel);
        m_apdMoveDet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selMoveDetLevel.setAdapter(m_apdMoveDet);
        m_selMoveDetLevel.setOnItemSelectedListener(this);

        m_layMoveDet = (LinearLayout)findViewById(R.id.layMoveDet);
        m_layAlmPIR = (LinearLayout)findViewById(R.id.layAlmPIRCfg);
        m_layAlmInp = (LinearLayout)findViewById(R.id.layAlmInput);
        m_layAlmVoice = (LinearLayout)findViewById(R.id.layAlmVoice);
        m_layAlmOutIO = (LinearLayout)findViewById(R.id.layAlmOutIO);
        m_layAlmPreset = (LinearLayout)findViewById(R.id.layAlmPreset);
        m_layOSD = (LinearLayout)findViewById(R.id.layOSD);

        m_selInpAlarm = (Spinner)findViewById(R.id.selInpAlm);
        m_apdAlmInp = new ArrayAdapter( this, android.R.layout.simple_spinner_item, m_arrAlmInputLevel);
        m_apdAlmInp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selInpAlarm.setAdapter(m_apdAlmInp);
        m_selInpAlarm.setOnItemSelectedListener(this);

        m_selVoiceDet = (Spinner)findViewById(R.id.selAlmVoc);
        // The voice spinner reuses the motion level labels, but its row position is sent unchanged
        // as the voice level and set unchanged from GetVoiceAlarmDetLevel.
        m_apdAlmVoice = new ArrayAdapter( this, android.R.layout.simple_spinner_item, m_arrMoveDetLevel);
        m_apdAlmVoice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selVoiceDet.setAdapter(m_apdAlmVoice);
        m_selVoiceDet.setOnItemSelectedListener(this);

        m_chkPIRDet = (EsnCheckBox)findViewById(R.id.chkAlmPIR);
        m_chkAlmOutIO  = (EsnCheckBox)findViewById(R.id.chkAlmOut);
        m_chkAlmWarnTone  = (EsnCheckBox)findViewById(R.id.chkAlmWarnTone);
        m_chkAlmEMail  = (EsnCheckBox)findViewById(R.id.chkAlmEMail);
        m_chkAlmFtp  = (EsnCheckBox)findViewById(R.id.chkAlmFTP);

        m_selGotoPreset = (Spinner)findViewById(R.id.selPreset);
        m_apdPreset = new ArrayAdapter( this, android.R.layout.simple_spinner_item, m_arrPreset);
        m_apdPreset.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selGotoPreset.setAdapter(m_apdPreset);
        m_selGotoPreset.setOnItemSelectedListener(this);

        m_edInterval = (EditText)findViewById(R.id.edAlmInterv);

        m_chkOSD = (EsnCheckBox)findViewById(R.id.chkOSD);

        // The request is sent first and the cached values are shown at once; the device's reply
        // later triggers a second fill through onDevRecvAlarmConfigData.
        if( m_Cam != null ) {
            m_Cam.reqAlarmConfig();
            UpdateAlarmConfigShow();
        }
    }

    @Override
    public void onClick(View v) {

        if( v == m_btnOK ) {
            if( SaveCurrentAlarmConfig() )
                finish();
        }
        else if( v == m_btnCancel ) {
            finish();
        }
    }

    /**
     * Maps a device motion level to a spinner row: levels 1..7 map to rows 0..6 and anything else
     * maps to row 7, the "disabled" entry.
     */
    int GetMoveDetShowItemIndex( int checklev )
    {
        if( checklev >= 1 && checklev <= 7 )
            return checklev - 1;
        return 7;
    }

    /**
     * This is the inverse of GetMoveDetShowItemIndex. Rows 0 to 6 become levels 1 to 7, and row 7
     * becomes 0. For example, row 3 gives 4, and row 7 gives 8, which is past 7 and wraps to 0. A
     * missing selection (-1) also gives 0, and 0 maps back to the disabled row when shown.
     */
    int GetMoveDetLevelSelValue( )
    {
        int sel = m_selMoveDetLevel.getSelectedItemPosition();
        if( ++sel > 7 )
            sel = 0;
        return sel;
    }

    public void UpdateAlarmConfigShow()
    {
        if( m_Cam != null ) {
            m_selMoveDetLevel.setSelection( GetMoveDetShowItemIndex( m_Cam.m_AlmCfg.MoveDetLevel ));
            // The interval is raised to at least 30 in the shared config object itself, matching
            // the lower bound that saving enforces. A device value of 10 therefore shows as 30.
            if( m_Cam.m_AlmCfg.AlarmInterval < 30 ) m_Cam.m_AlmCfg.AlarmInterval = 30;
            m_edInterval.setText(String.format("%d", m_Cam.m_AlmCfg.AlarmInterval));
            // Each unsupported feature has its panel hidden and its control reset to the off
            // value, so saving sends the disabled setting for it.
            if( m_Cam.m_AlmCfg.isSupportPIR() ) {
                m_layAlmPIR.setVisibility(View.VISIBLE);
                m_chkPIRDet.SetBtnChecked( m_Cam.m_AlmCfg.PIRAlmLevel > 0 );
            }
            else{
                m_layAlmPIR.setVisibility(View.GONE);
                m_chkPIRDet.SetBtnChecked( false );
            }
            if( m_Cam.m_AlmCfg.isSupportIO() ) {
                m_layAlmInp.setVisibility(View.VISIBLE);
                m_layAlmOutIO.setVisibility(View.VISIBLE);
                m_chkAlmOutIO.SetBtnChecked(m_Cam.m_AlmCfg.isAlarmOutChecked());
                // The input alarm row is used directly: 0 is disabled, 1 is normally open and 2 is
                // normally closed. The same position is sent back on save.
                m_selInpAlarm.setSelection( m_Cam.m_AlmCfg.GetAlarmIOInputSet() );
            }
            else {
                m_layAlmInp.setVisibility(View.GONE);
                m_layAlmOutIO.setVisibility(View.GONE);
                m_chkAlmOutIO.SetBtnChecked(false);
                m_selInpAlarm.setSelection( 0 );
            }
            if( m_Cam.m_AlmCfg.isSupportVOICE() ) {
                m_layAlmVoice.setVisibility(View.VISIBLE);
                m_selVoiceDet.setSelection(m_Cam.m_AlmCfg.GetVoiceAlarmDetLevel());
            }
            else {
                m_layAlmVoice.setVisibility(View.GONE);
                m_selVoiceDet.setSelection(m_arrMoveDetLevel.length - 1);
            }
            m_chkAlmWarnTone.SetBtnChecked( m_Cam.m_AlmCfg.isWarnToneChecked() );
            m_chkAlmEMail.SetBtnChecked(m_Cam.m_AlmCfg.EmailAlarm > 0 );
            m_chkAlmFtp.SetBtnChecked(m_Cam.m_AlmCfg.FTPAlarm > 0 );
            m_selGotoPreset.setSelection( m_Cam.m_AlmCfg.GetAlarmPTZPresetCall() );
            m_chkOSD.SetBtnChecked( m_Cam.m_AlmCfg.isSupportOSD() );

            // For a sensor device this runs after the feature checks and hides most panels
            // whatever was set above. The PIR panel keeps the visibility chosen earlier.
            if( m_Cam.isDevTypeSensor() ) {
                m_layMoveDet.setVisibility(View.GONE);
                m_layAlmInp.setVisibility(View.GONE);
                m_layAlmVoice.setVisibility(View.GONE);
                m_layAlmOutIO.setVisibility(View.GONE);
                m_layAlmPreset.setVisibility(View.GONE);
                m_layOSD.setVisibility(View.GONE);

            }

        }
    }

    void ShowMsg(String msg)
    {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false without sending anything when there is no device or when the interval is not a
     * whole number from 30 to 250 inclusive. An empty field, "abc" or "25" all show the same
     * toast, while "30" and "250" pass.
     */
    boolean SaveCurrentAlarmConfig()
    {
        boolean ret = false;
        if( m_Cam != null ) {
            int mvdet = this.GetMoveDetLevelSelValue();
            int timv;
            try {
                String strintv = m_edInterval.getText().toString();
                if (strintv.length() == 0) {
                    ShowMsg(getString(R.string.stralm_invalid_alarm_interval));
                    return ret;
                }
                int t = Integer.parseInt(strintv);
                if (t < 30 || t > 250) {
                    ShowMsg(getString(R.string.stralm_invalid_alarm_interval));
                    return ret;
                }
                timv = t;
            } catch (Exception e) {
                ShowMsg(getString(R.string.stralm_invalid_alarm_interval));
                return ret;
            }
            // A checked PIR box always sends 120. On load, any level above 0 shows as checked, so
            // a device level of 50 becomes 120 if saved while checked.
            byte pirlev = (byte)(m_chkPIRDet.GetBtnChecked() ? 120 : 0);
            ret = m_Cam.setAlarmConfig( mvdet, timv, pirlev, m_selInpAlarm.getSelectedItemPosition(),
                    m_chkAlmOutIO.GetBtnChecked(), m_selVoiceDet.getSelectedItemPosition(), m_chkAlmWarnTone.GetBtnChecked(),
                    m_chkAlmEMail.GetBtnChecked(), m_chkAlmFtp.GetBtnChecked(), m_selGotoPreset.getSelectedItemPosition(), m_chkOSD.GetBtnChecked(), false );
        }

        return ret;
    }


    /**
     * Replies carry a P2P handle, and only a reply for this screen's camera triggers a refresh.
     * The views are not touched here; the refresh is posted to m_MsgHandler instead.
     */
    public void onDevRecvAlarmConfigData(int hnd) {
        if( m_Cam != null && hnd == m_Cam.getCameraP2PHandle() ) {
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_DATA;
            m_MsgHandler.sendMessage(msg);
        }
    }
}
