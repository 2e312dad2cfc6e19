/*
 * Edits the pan/tilt speed of a P2P device with a seek bar whose position picks one of five named
 * levels. The device comes from the "cam" intent extra. When that gives none, it comes from a
 * CamListHelper selection dialog, followed by a manager password check whose callbacks either load
 * the device's current speed or close the screen. OK passes the bar position to setPTZSpeed and
 * closes only when that returns true. onDevRecvPTZConfigData posts MSG_REFRESH_DATA so the bar is
 * reloaded on the handler's thread.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgPTZActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, CamListHelper.OnP2PCamlistSelectedIf {
    private static final int MSG_REFRESH_DATA = 0x0001;

    /**
     * Non-null from the end of onCreate until onDestroy; GetInstance returns null outside that
     * span.
     */
    static CamCfgPTZActivity m_inst = null;
    private Button m_btnOK = null;
    private Button m_btnCancel = null;
    private SeekBar m_sldLevel = null;
    private TextView m_lbSpedLevel = null;

    /**
     * Labels ordered from highest to lowest level; label i is shown for seek bar progress i, so
     * progress must stay within 0 to 4.
     */
    private String[] m_arrSpedLevel;
    protected Button m_btnHelp = null;

    public static CamCfgPTZActivity GetInstance() {
        return m_inst;
    }

    private Handler m_MsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_DATA:
                    UpdatePTZConfigShow();
                    break;
                default:
                    break;
            }
        }
    };

    private BeanCam m_CamData = null;
    private P2PCam m_Cam = null;
    private CamListHelper m_CamListHelper = new CamListHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_ptz);
        m_CamData = (BeanCam) this.getIntent().getSerializableExtra("cam");
        // A missing extra or an ID of 0 leaves m_Cam null, which opens the camera picker below.
        if (m_CamData != null && m_CamData.getID() != 0) {
            P2PCamMng cammng = P2PCamMng.GetInstance();
            m_Cam = cammng.GetP2PCamByCamID(m_CamData.getID());
        }
        m_arrSpedLevel = new String[]{
                getString(R.string.str_level_highest),
                getString(R.string.str_level_high),
                getString(R.string.str_level_normal),
                getString(R.string.str_level_low),
                getString(R.string.str_level_lowest)
        };

        InitActivityControl();
        m_inst = this;
        if (m_Cam == null) {
            // The picker's outcome arrives through OnP2PCamlistSelected or OnP2PCamlistCanceled;
            // until then the controls are not loaded from any device.
            m_CamListHelper.ShowCameraSelectDlg(getResources().getString(R.string.str_Cam_online), "", this, this, true);
        }
    }

    @Override
    protected void onDestroy() {
        m_inst = null;
        super.onDestroy();
    }

    void InitActivityControl() {
        m_btnOK = (Button) findViewById(R.id.btnOK);
        m_btnCancel = (Button) findViewById(R.id.btnCancel);
        m_sldLevel = (SeekBar) findViewById(R.id.sekLevel);
        m_lbSpedLevel = (TextView) findViewById(R.id.lbAlarmLevel);
        m_sldLevel.setOnSeekBarChangeListener(this);
        m_btnOK.setOnClickListener(this);
        m_btnCancel.setOnClickListener(this);
        m_btnHelp = (Button) findViewById(R.id.btnHelp);
        m_btnHelp.setOnClickListener(this);
        m_btnHelp.setVisibility(View.GONE);
        if (m_Cam != null) {
            UpdatePTZConfigShow();
        }

    }

    @Override
    public void onClick(View v) {
        if (v == m_btnOK) {
            if (SaveCurrentPTZConfig()) {
                finish();
            }
        } else if (v == m_btnCancel) {
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                               long arg3) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Uses the bar position directly as the label index; for example, progress 2 shows the normal
     * level label.
     */
    void UpdateCurrentPTZLevelShow() {
        int nlvid = m_sldLevel.getProgress();
        m_lbSpedLevel.setText(m_arrSpedLevel[nlvid]);
    }

    public void UpdatePTZConfigShow() {
        if (m_Cam != null) {
            m_Cam.UpdateLiveMediaInfor();
            m_sldLevel.setProgress(m_Cam.getPTZSpeed());
            // setProgress fires onProgressChanged only when the value changes, so the label is
            // also set here for the case where the device speed equals the current position.
            UpdateCurrentPTZLevelShow();
        }
    }

    void ShowMsg(String strshow) {
        Toast.makeText(getApplicationContext(), strshow, Toast.LENGTH_LONG).show();
    }

    boolean SaveCurrentPTZConfig() {
        // Returns false when there is no device, so OK leaves the screen open.
        return m_Cam == null ? false : m_Cam.setPTZSpeed(m_sldLevel.getProgress());
    }

    public void onDevRecvPTZConfigData(int handle) {
        // Replies for other devices are dropped by comparing P2P handles; the refresh is posted so
        // that the views are updated on the handler's thread.
        if (m_Cam != null && handle == m_Cam.getCameraP2PHandle()) {
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_DATA;
            m_MsgHandler.sendMessage(msg);
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        UpdateCurrentPTZLevelShow();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void OnP2PCamlistSelected(int selectid, String camname) {
        // Negative ids are ignored, leaving m_Cam unchanged; otherwise the chosen device's manager
        // password is checked, and the result comes back through OnP2PDevMngPwdOK or
        // OnP2PDevMngPwdError.
        if (selectid >= 0) {
            P2PCamMng cammng = P2PCamMng.GetInstance();
            m_Cam = cammng.GetP2PCamByCamID(selectid);
            m_CamData = m_Cam.getCamInfor();
            m_CamListHelper.ValidCurrentMngPwdAndCfg(this, m_Cam, this);
        }
    }

    @Override
    public void OnP2PCamlistCanceled() {
        finish();
    }

    @Override
    public void OnP2PDevMngPwdOK() {
        // The device's speed is loaded into the bar only after the password check succeeds.
        UpdatePTZConfigShow();
    }

    @Override
    public void OnP2PDevMngPwdError() {
        // A wrong password shows a toast and then closes the screen through the cancel path.
        ShowMsg(getString(R.string.stralm_PwdError));
        OnP2PCamlistCanceled();
    }
}
