/*
 * Lets the user edit a camera's FTP upload settings and, when a server is entered, waits for the
 * device to report a test of them. onCreate finds the P2PCam whose ID comes in the "cam" extra,
 * and its m_FTPCfg fills the fields. OK writes them back and calls saveCurrFTPConfig. The test
 * wait polls reqFTPTestRes on MSG_SYNC_TIMEOUT ticks every 2 s until MSG_TEST_RES brings a result,
 * the device goes offline or the counter runs out. The onDev callbacks only post to m_MsgHandler,
 * where all screen updates run.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgFTPActivity extends Activity implements View.OnClickListener
{
    private static final int MSG_REFRESH_DATA = 1;
    private static final int MSG_SYNC_TIMEOUT = 2;
    private static final int MSG_TEST_RES = 3;
    /**
     * Set after the controls are bound in onCreate and cleared in onDestroy.
     */
    static CamCfgFTPActivity m_inst = null;
    public static CamCfgFTPActivity GetInstance()
    {
        return m_inst;
    }

    private EditText    m_edSev = null;
    private EditText    m_edPort = null;
    private EditText    m_edUser = null;
    private EditText    m_edPwd = null;
    private EditText    m_edDir = null;
    private TextView    m_lbTestRes = null;
    private Button      m_btnOK = null;
    private Button      m_btnCancel = null;
    private Button      m_btnHelp = null;
    /**
     * True once a test passed; ticks then count down to finish() instead of polling.
     */
    private boolean     m_bTestOK = false;
    /**
     * Polls left during the wait (200 at start), or ticks left before closing after a pass (1).
     */
    private int         m_nTestCounter = 0;
    /**
     * Non-null exactly while waiting; polling stops once it is dismissed.
     */
    private ProgressDialog m_procebar = null;

    private BeanCam     m_CamData = null;
    /**
     * Null when the ID is 0 or no camera is found; the methods that check it then return early.
     */
    private P2PCam      m_Cam = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_ftp);

        m_CamData = (BeanCam)this.getIntent().getSerializableExtra("cam");
        if ( m_CamData.getID() != 0 )
        {
            P2PCamMng mng = P2PCamMng.GetInstance();
            m_Cam = mng.GetP2PCamByCamID(m_CamData.getID());
        }
        InitActivityControl();

        m_inst = this;
    }

    @Override
    protected void onDestroy()
    {
        // Cleared first so GetInstance stops returning this screen.
        m_inst = null;
        // A running test wait ends with the screen, so its dialog and polling stop too.
        ExitSyncTimeWaiting();
        // Queued ticks are dropped, so no poll or delayed finish() runs later.
        m_MsgHandler.removeMessages(MSG_SYNC_TIMEOUT);
        super.onDestroy();
    }

    void InitActivityControl()
    {
        m_edSev = (EditText)findViewById(R.id.edFTPSev);
        m_edPort = (EditText)findViewById(R.id.edFTPPort);
        m_edUser = (EditText)findViewById(R.id.edFTPUser);
        m_edPwd = (EditText)findViewById(R.id.edFTPPwd);
        m_edDir = (EditText)findViewById(R.id.edFTPDir);
        m_lbTestRes = (TextView)findViewById(R.id.lbTestRes);
        m_btnOK = (Button)findViewById(R.id.btnOK);
        m_btnCancel = (Button)findViewById(R.id.btnCancel);
        m_btnHelp = (Button)findViewById(R.id.btnHelp);

        m_btnOK.setOnClickListener(this);
        m_btnCancel.setOnClickListener(this);

        m_btnHelp.setVisibility(View.GONE);

        m_lbTestRes.setText("");

        if ( m_Cam != null )
        {
            // The fields show what m_Cam holds now and are filled again whenever
            // onDevRecvFTPConfigData is called for this camera.
            m_Cam.reqFTPConfig();
            UpdateFTPConfigShow();
        }
    }

    @Override
    public void onClick(View v)
    {
        if ( v == m_btnOK )
        {
            SaveCurrentFTPConfig();
        }
        else if ( v == m_btnCancel )
        {
            finish();
        }
    }

    public void UpdateFTPConfigShow()
    {
        if ( m_Cam != null )
        {
            m_edSev.setText(m_Cam.m_FTPCfg.FTPServer);
            m_edPort.setText(String.format("%d", m_Cam.m_FTPCfg.Port));
            m_edUser.setText(m_Cam.m_FTPCfg.User);
            m_edPwd.setText(m_Cam.m_FTPCfg.Pwd);
            m_edDir.setText(m_Cam.m_FTPCfg.Dir);
        }
    }

    /**
     * Acts only while the dialog is up; it zeroes the counter, so callers set a count only
     * afterwards.
     */
    void ExitSyncTimeWaiting()
    {
        if ( m_procebar != null )
        {
            m_nTestCounter = 0;
            m_procebar.dismiss();
            m_procebar = null;
        }
    }

    void StartSyncLoadWaiting()
    {
        // When the device is offline nothing starts and no dialog appears, though the save has
        // already succeeded.
        ExitSyncTimeWaiting();
        if ( m_procebar == null && m_Cam != null && m_Cam.ISDeviceOnline() )
        {
            m_bTestOK = false;
            // At 2 s per tick this gives 200 rescheduling ticks and a timeout on the 201st, about
            // 402 s after the start.
            m_nTestCounter = 200;
            Message msg = Message.obtain();
            msg.what = MSG_SYNC_TIMEOUT;
            m_MsgHandler.sendMessageDelayed(msg, 2000);
            m_Cam.reqFTPTestRes();
            // Cancelable; cancelling calls cancelListener, which ends the wait.
            m_procebar = ProgressDialog.show(
                    CamCfgFTPActivity.this,
                    m_Cam.getCameraName(),
                    getString(R.string.str_ftp_test_wait ), true, true, cancelListener);
        }
    }

    public void OnProcessTimeOut()
    {
        // After a pass, the count of 1 makes the first tick call finish().
        if ( m_bTestOK )
        {
            if ( m_nTestCounter > 0 )
            {
                m_nTestCounter--;
                if ( m_nTestCounter == 0 )
                    finish();
                else
                {
                    Message msg = Message.obtain();
                    msg.what = MSG_SYNC_TIMEOUT;
                    m_MsgHandler.sendMessageDelayed(msg, 2000);
                }
            }
        }
        else if ( m_procebar != null )
        {
            // Reached only while the dialog is up, so a tick after a cancel or a failed result
            // ends the chain.
            if ( !m_Cam.ISDeviceOnline() )
            {
                ExitSyncTimeWaiting();
                ShowMsg(getString(R.string.str_oper_failed));
            }
            else
            {
                // Polled on every tick, including the one that reports the timeout.
                m_Cam.reqFTPTestRes();
                if ( m_nTestCounter < 1 )
                {
                    ExitSyncTimeWaiting();
                    ShowMsg(getString(R.string.stralm_oper_timeout));
                }
                else
                {
                    Message msg = Message.obtain();
                    msg.what = MSG_SYNC_TIMEOUT;
                    m_MsgHandler.sendMessageDelayed(msg, 2000);
                    // Decremented after rescheduling, so a count of 1 schedules one last tick,
                    // which finds 0.
                    m_nTestCounter--;
                }
            }
        }
    }

    void ShowMsg(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    boolean SaveCurrentFTPConfig()
    {
        if ( m_Cam == null )
            return false;

        // An empty port field saves 21, the FTP port. Accepted values are 1..32767.
        int prt = 21;
        try
        {
            String strport = m_edPort.getText().toString();
            if ( strport.length() > 0 )
            {
                prt = Integer.parseInt(strport);
                if ( prt < 1 || prt > 32767 )
                {
                    ShowMsg(getString(R.string.str_port_error));
                    return false;
                }
            }
        }
        catch ( Exception e )
        {
            ShowMsg(getString(R.string.str_port_error));
            return false;
        }

        // The server is trimmed; the user, password and directory are stored as typed.
        m_Cam.m_FTPCfg.FTPServer = m_edSev.getText().toString().trim();
        m_Cam.m_FTPCfg.Port = prt;
        m_Cam.m_FTPCfg.User = m_edUser.getText().toString();
        m_Cam.m_FTPCfg.Pwd = m_edPwd.getText().toString();
        m_Cam.m_FTPCfg.Dir = m_edDir.getText().toString();

        // Tag is 1 only for a server longer than one character, so an empty or one-letter server
        // saves 0 and skips the test.
        if ( m_Cam.m_FTPCfg.FTPServer.length() > 1 )
            m_Cam.m_FTPCfg.Tag = 1;
        else
            m_Cam.m_FTPCfg.Tag = 0;

        // True means only that the save call succeeded; the test wait does not start if the device
        // is offline.
        if ( m_Cam.saveCurrFTPConfig() )
        {
            if ( m_Cam.m_FTPCfg.Tag == 0 )
            {
                ShowMsg(getString(R.string.str_oper_ok));
                finish();
            }
            else
                StartSyncLoadWaiting();
            return true;
        }

        return false;
    }

    public void onDevRecvFTPConfigData(int hnd)
    {
        // Filters out callbacks for other cameras by P2P handle and leaves the refresh to
        // m_MsgHandler.
        if ( m_Cam != null && hnd == m_Cam.getCameraP2PHandle() )
        {
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_DATA;
            m_MsgHandler.sendMessage(msg);
        }
    }

    void CheckFTPTestResult()
    {
        // Result 0 leaves the wait running for later polls; 1 is a pass, and any other value a
        // failure.
        if ( m_Cam.m_FTPTest.Result == 0 )
            return;
        if ( m_Cam.m_FTPTest.Result == 1 )
        {
            // Called before the counter is set, because it zeroes the counter.
            ExitSyncTimeWaiting();
            m_bTestOK = true;
            m_nTestCounter = 1;
            // A tick closes the screen, also when the wait was cancelled before the result came.
            m_MsgHandler.sendEmptyMessageDelayed(MSG_SYNC_TIMEOUT, 2000);
            ShowMsg(getString(R.string.str_oper_ok));
        }
        else
        {
            // After a failure the screen stays open showing the device's message, ready for
            // another attempt.
            ExitSyncTimeWaiting();
            m_lbTestRes.setText(m_Cam.m_FTPTest.Msg);
            ShowMsg(m_Cam.m_FTPTest.Msg);
        }
    }

    public void OnDevFTPTestRecv(int hnd)
    {
        if ( m_Cam != null && hnd == m_Cam.getCameraP2PHandle() )
        {
            Message msg = Message.obtain();
            msg.what = MSG_TEST_RES;
            m_MsgHandler.sendMessage(msg);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity, so these messages are
     * handled there in posting order.
     */
    private  Handler m_MsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch ( msg.what )
            {
                case MSG_REFRESH_DATA:
                    UpdateFTPConfigShow();
                    break;
                case MSG_SYNC_TIMEOUT:
                    OnProcessTimeOut();
                    break;
                case MSG_TEST_RES:
                    CheckFTPTestResult();
                    break;
            }
        }
    };

    /**
     * Nulling m_procebar through ExitSyncTimeWaiting makes the next tick stop polling.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface d)
        {
            ExitSyncTimeWaiting();
        }
    };
}
