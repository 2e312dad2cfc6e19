/*
 * Lets the user edit a camera's mail-sending settings and, when the saved settings have a sender
 * and receivers, waits for the device to report a test of them. onCreate finds the P2PCam whose ID
 * comes in the "cam" extra, and its m_EMailCfg fills the fields. OK writes the fields back and
 * calls saveCurrEMailConfig. The test wait is a chain of MSG_SYNC_TIMEOUT messages, one every 2 s,
 * each polling reqEMailTestRes until MSG_TEST_RES brings a result, the device goes offline or the
 * counter runs out. The public onDev callbacks only post messages to m_MsgHandler, so screen
 * updates run in its handleMessage; GetInstance returns the open screen, or null once it is
 * destroyed.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgEMailActivity extends Activity implements View.OnClickListener
{
    private static final int MSG_REFRESH_DATA = 1;
    private static final int MSG_SYNC_TIMEOUT = 2;
    private static final int MSG_TEST_RES = 3;
    /**
     * Set at the end of onCreate, after every control is bound, and cleared in onDestroy.
     */
    static CamCfgEMailActivity m_inst = null;
    public static CamCfgEMailActivity GetInstance()
    {
        return m_inst;
    }
    private Spinner     m_selTLS = null;
    private ArrayAdapter m_apdTLS = null;
    private EditText    m_edSender = null;
    private EditText    m_edRecv1 = null;
    private EditText    m_edRecv2 = null;
    private EditText    m_edRecv3 = null;
    private EditText    m_edRecv4 = null;
    private EditText    m_edSmtp = null;
    private EditText    m_edPort = null;
    private EditText    m_edUser = null;
    private EditText    m_edPwd = null;
    private TextView    m_lbTestRes = null;
    private Button      m_btnOK = null;
    private Button      m_btnCancel = null;
    private Button      m_btnHelp = null;
    /**
     * True once the device reported a passed test; OnProcessTimeOut then counts down to closing
     * the screen instead of polling.
     */
    private boolean     m_bTestOK = false;
    /**
     * Ticks left: during the test wait, the polls before a timeout (200 at start); after a passed
     * test, the ticks before finish() (1).
     */
    private int         m_nTestCounter = 0;
    /**
     * Non-null exactly while the test wait runs; OnProcessTimeOut polls only while it is set, so
     * dismissing it ends the chain.
     */
    private ProgressDialog m_procebar = null;

    private BeanCam     m_CamData = null;
    /**
     * Stays null when the camera ID is 0 or the manager finds no camera; the methods that check it
     * then return early.
     */
    private P2PCam      m_Cam = null;

    /**
     * Lets one focus loss with the sender still equal to the device's value skip autofill, so the
     * loaded SMTP settings are not overwritten.
     */
    private boolean     m_bSenderChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_email);

        m_CamData = (BeanCam)this.getIntent().getSerializableExtra("cam");
        if ( m_CamData.getID() != 0 )
        {
            P2PCamMng mng = P2PCamMng.GetInstance();
            m_Cam = mng.GetP2PCamByCamID(m_CamData.getID());
        }
        // The adapter must exist before InitActivityControl attaches it to the spinner; it shows
        // m_arrUseTLS, while the saved value comes from m_arrTLS at the same index.
        m_apdTLS = new ArrayAdapter(this, android.R.layout.simple_spinner_item, m_arrUseTLS );
        InitActivityControl();

        m_inst = this;
    }

    @Override
    protected void onDestroy()
    {
        // Cleared first so GetInstance no longer returns a closing screen.
        m_inst = null;
        // A running test wait ends with the screen, so its dialog and polling stop too.
        ExitSyncTimeWaiting();
        // Drops any queued tick, so no poll or delayed finish() runs after the screen is gone.
        m_MsgHandler.removeMessages(MSG_SYNC_TIMEOUT);
        super.onDestroy();
    }

    void InitActivityControl()
    {
        m_edSender = (EditText)findViewById(R.id.edSender);
        m_edRecv1 = (EditText)findViewById(R.id.edRecv1);
        m_edRecv2 = (EditText)findViewById(R.id.edRecv2);
        m_edRecv3 = (EditText)findViewById(R.id.edRecv3);
        m_edRecv4 = (EditText)findViewById(R.id.edRecv4);
        m_edSmtp = (EditText)findViewById(R.id.edSmtpSev);
        m_edPort = (EditText)findViewById(R.id.edSmtpPort);
        m_edUser = (EditText)findViewById(R.id.edSmtpUser);
        m_edPwd = (EditText)findViewById(R.id.edSmtpPwd);
        m_selTLS = (Spinner)findViewById(R.id.selTSL);
        m_lbTestRes = (TextView)findViewById(R.id.lbTestRes);
        m_btnOK = (Button)findViewById(R.id.btnOK);
        m_btnCancel = (Button)findViewById(R.id.btnCancel);
        m_btnHelp = (Button)findViewById(R.id.btnHelp);

        m_btnOK.setOnClickListener(this);
        m_btnCancel.setOnClickListener(this);

        m_edSender.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Runs when the sender field loses focus, so the SMTP fields are filled once
                // typing is done.
                if ( !m_edSender.hasFocus() )
                    UpdateMailSenderInfor();
            }
        });

        m_btnHelp.setVisibility(View.GONE);

        m_apdTLS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selTLS.setAdapter(m_apdTLS);

        m_lbTestRes.setText("");

        if ( m_Cam != null )
        {
            // The fields show what m_Cam holds now; they are filled again whenever
            // onDevRecvEMailConfigData is called for this camera.
            m_Cam.reqEMailConfig();
            UpdateEMailConfigShow();
        }
    }

    @Override
    public void onClick(View v)
    {
        if ( v == m_btnOK )
        {
            SaveCurrentEMailConfig();
        }
        else if ( v == m_btnCancel )
        {
            finish();
        }
    }

    /**
     * Saved TLS values; the spinner position indexes both this array and m_arrUseTLS, so the two
     * must keep the same order and length.
     */
    private final String m_arrTLS[] = {"", "STARTTLS", "TLS"};
    private final String m_arrUseTLS[] = {"", "UseSTARTTLS", "UseTLS"};

    /**
     * Four parallel tables used with one index: a sender domain, its SMTP host, its port and its
     * spinner position (1 selects "STARTTLS"). All four must keep the same length.
     */
    private final String m_arrMailName[] = {"@gmail.com", "@sina.com", "@sina.cn", "@qq.com", "@sohu.com",
            "@126.com", "@163.com", "@tom.com", "@263.net", "@21cn.com", "@yeah.net", "@eyou.com", "@yahoo.com"};
    private final String m_arrMailSev[] = {"smtp.gmail.com", "smtp.sina.com", "smtp.sina.com", "smtp.qq.com",
        "smtp.sohu.com", "smtp.126.com", "smtp.163.com", "smtp.tom.com", "smtp.263.net", "smtp.21cn.com",
        "smtp.yeah.net", "mx.eyou.com", "smtp.mail.yahoo.com"};
    private final int m_arrMailSevPort[] = {587, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25};
    private final int m_arrMailTLS[] = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    void UpdateMailSenderInfor()
    {
        if ( m_Cam == null )
            return;
        String snd = m_edSender.getText().toString().toLowerCase();
        // An unchanged sender is skipped once, keeping the device's SMTP settings;
        // UpdateEMailConfigShow clears the flag again.
        if ( snd.compareToIgnoreCase( m_Cam.m_EMailCfg.Sender ) == 0 && !m_bSenderChanged )
        {
            m_bSenderChanged = true;
            return;
        }

        for ( int x = 0; x < m_arrMailName.length; x++ )
        {
            if ( snd.indexOf(m_arrMailName[x]) != -1 )
            {
                m_edSmtp.setText(m_arrMailSev[x]);
                m_edPort.setText(String.format("%d", m_arrMailSevPort[x]));
                m_selTLS.setSelection(m_arrMailTLS[x]);
                return;
            }
        }
    }

    public void UpdateEMailConfigShow()
    {
        if ( m_Cam != null )
        {
            // Freshly loaded values count as unedited, so the next focus loss on an unchanged
            // sender keeps them.
            m_bSenderChanged = false;

            String rcv[] = m_Cam.m_EMailCfg.GetRecevier();

            m_edSender.setText(m_Cam.m_EMailCfg.Sender);
            // A null or short list leaves the remaining fields empty; receivers past the fourth
            // are not shown.
            m_edRecv1.setText(rcv != null && rcv.length > 0 ? rcv[0] : "");
            m_edRecv2.setText(rcv != null && rcv.length > 1 ? rcv[1] : "");
            m_edRecv3.setText(rcv != null && rcv.length > 2 ? rcv[2] : "");
            m_edRecv4.setText(rcv != null && rcv.length > 3 ? rcv[3] : "");
            m_edSmtp.setText(m_Cam.m_EMailCfg.Smtp);
            m_edPort.setText(String.format("%d", m_Cam.m_EMailCfg.Port));
            m_edUser.setText(m_Cam.m_EMailCfg.User);
            m_edPwd.setText(m_Cam.m_EMailCfg.Pwd);

            int x = 0;
            // Case-insensitive lookup of the device's TLS text: "tls" stops at 2, and an unknown
            // value runs past the end and falls back to position 0, the empty entry.
            for ( x = 0; x < m_arrTLS.length; x++ )
            {
                if ( m_Cam.m_EMailCfg.TLS.compareToIgnoreCase(m_arrTLS[x] ) == 0 )
                    break;
            }
            x = x >= m_arrTLS.length ? 0 : x;
            m_selTLS.setSelection(x);
        }
    }

    /**
     * Acts only while the dialog is up; because it zeroes the counter, callers set a new count
     * only after calling it.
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

    /**
     * Clears any earlier wait first. When the device is offline nothing starts and no dialog
     * appears, although SaveCurrentEMailConfig still returns true.
     */
    void StartSyncLoadWaiting()
    {
        ExitSyncTimeWaiting();
        if ( m_procebar == null && m_Cam != null && m_Cam.ISDeviceOnline() )
        {
            m_bTestOK = false;
            // At 2 s per tick, the ticks with counts 200 down to 1 each reschedule, and the 201st
            // tick reports the timeout, about 402 s after the start.
            m_nTestCounter = 200;
            Message msg = Message.obtain();
            msg.what = MSG_SYNC_TIMEOUT;
            m_MsgHandler.sendMessageDelayed(msg, 2000);
            // The first poll goes out at once; each later tick repeats it.
            m_Cam.reqEMailTestRes();
            // Indeterminate and cancelable; cancelling runs cancelListener, which ends the wait.
            m_procebar = ProgressDialog.show(
                    CamCfgEMailActivity.this,
                    m_Cam.getCameraName(),
                    getString(R.string.str_email_test_wait ), true, true, cancelListener);
        }
    }

    public void OnProcessTimeOut()
    {
        // After a pass the counter counts down to finish(); with the count of 1 set by
        // CheckEMailTestResult, the first tick closes the screen.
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
            // This waiting branch runs only while the dialog is up, so a tick after a cancel or a
            // failed result does nothing and the chain stops.
            if ( !m_Cam.ISDeviceOnline() )
            {
                ExitSyncTimeWaiting();
                ShowMsg(getString(R.string.str_oper_failed));
            }
            else
            {
                // Polled on every tick, including the one that then reports the timeout.
                m_Cam.reqEMailTestRes();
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
                    // Decremented after rescheduling, so a count of 1 still schedules one more
                    // tick, which finds 0 and times out.
                    m_nTestCounter--;
                }
            }
        }
    }

    void ShowMsg(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Appends a non-empty address to a ";"-separated list: "a@x", then "", then "b@y" gives
     * "a@x;b@y".
     */
    String AppendEMailRecv(String rcv, String nw)
    {
        if ( nw.length() >= 1 )
        {
            if ( rcv.length() > 0 )
                rcv += ";" + nw;
            else
                rcv = nw;
        }
        return rcv;
    }

    boolean SaveCurrentEMailConfig()
    {
        if ( m_Cam == null )
            return false;

        // The sender is kept as typed; the receivers and the SMTP host are trimmed.
        String snd = m_edSender.getText().toString();
        String rcv = m_edRecv1.getText().toString().trim();
        rcv = AppendEMailRecv(rcv, m_edRecv2.getText().toString().trim());
        rcv = AppendEMailRecv(rcv, m_edRecv3.getText().toString().trim());
        rcv = AppendEMailRecv(rcv, m_edRecv4.getText().toString().trim());
        String smtp = m_edSmtp.getText().toString().trim();
        // An empty port field saves 25. Only 1..32767 is accepted, and a bad value returns before
        // m_EMailCfg is touched.
        int prt = 25;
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

        m_Cam.m_EMailCfg.Sender = snd;
        m_Cam.m_EMailCfg.Recv = rcv;
        m_Cam.m_EMailCfg.Smtp = smtp;
        m_Cam.m_EMailCfg.Port = prt;
        // -1 means nothing is selected, which maps to the empty TLS entry.
        int pos = m_selTLS.getSelectedItemPosition();
        if( pos < 0 )
            pos = 0;
        m_Cam.m_EMailCfg.TLS = m_arrTLS[pos];
        m_Cam.m_EMailCfg.User = m_edUser.getText().toString();
        m_Cam.m_EMailCfg.Pwd = m_edPwd.getText().toString();

        // Tag is 1 only when both the sender and the joined receiver list are longer than one
        // character; a blank sender gives 0.
        if ( snd.length() <= 1 || rcv.length() <= 1 )
            m_Cam.m_EMailCfg.Tag = 0;
        else
            m_Cam.m_EMailCfg.Tag = 1;

        // With Tag 0 the screen closes right away; with Tag 1 the test wait starts. True means
        // only that the save call succeeded.
        if ( m_Cam.saveCurrEMailConfig() )
        {
            if ( m_Cam.m_EMailCfg.Tag == 0 )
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

    /**
     * Callbacks for other cameras are filtered out by P2P handle; the refresh itself runs later in
     * m_MsgHandler.
     */
    public void onDevRecvEMailConfigData(int hnd)
    {
        if ( m_Cam != null && hnd == m_Cam.getCameraP2PHandle() )
        {
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_DATA;
            m_MsgHandler.sendMessage(msg);
        }
    }

    void CheckEMailTestResult()
    {
        // Result 0 changes nothing, so a later poll can still bring an answer; 1 counts as passed
        // and any other value as failed.
        if ( m_Cam.m_EMailTest.Result == 0 )
            return;
        if( m_Cam.m_EMailTest.Result == 1 )
        {
            // Must come before the counter is set, because it resets the counter to 0.
            ExitSyncTimeWaiting();
            m_bTestOK = true;
            m_nTestCounter = 1;
            // A tick closes the screen, also when the wait was cancelled before the result came.
            m_MsgHandler.sendEmptyMessageDelayed(MSG_SYNC_TIMEOUT, 2000);
            ShowMsg(getString(R.string.str_oper_ok));
        }
        else
        {
            // On failure the screen stays open with the device's message on the label, so the
            // settings can be edited and saved again.
            ExitSyncTimeWaiting();
            m_lbTestRes.setText(m_Cam.m_EMailTest.Msg);
            ShowMsg(m_Cam.m_EMailTest.Msg);
        }
    }

    public void OnDevEMailTestRecv(int hnd)
    {
        if ( m_Cam != null && hnd == m_Cam.getCameraP2PHandle() )
        {
            Message msg = Message.obtain();
            msg.what = MSG_TEST_RES;
            m_MsgHandler.sendMessage(msg);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity, so every message is handled
     * there, one at a time, in the order posted.
     */
    private  Handler m_MsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch ( msg.what )
            {
                case MSG_REFRESH_DATA:
                    UpdateEMailConfigShow();
                    break;
                case MSG_SYNC_TIMEOUT:
                    OnProcessTimeOut();
                    break;
                case MSG_TEST_RES:
                    CheckEMailTestResult();
                    break;
            }
        }
    };

    /**
     * Ending the wait nulls m_procebar, so the next queued tick finds no dialog and stops polling.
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
