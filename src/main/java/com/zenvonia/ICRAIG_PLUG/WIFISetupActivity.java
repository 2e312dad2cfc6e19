/*
 * Guides the user through sending Wi-Fi credentials to a camera identified by a UID, then moves on
 * to camera search. The SSID spinner is filled from the latest scan results plus the network the
 * phone is on. StartWIFIConfig checks the input and starts both the nvcP2PComm config and the
 * WIFI_Elain smart connection. A one-second Timer posts MSG_TIMER to a main-thread Handler, so
 * ProcessOnTimer can count m_nWifiCfgTmv down from 180 and poll GetWIFIConfigStatus. After a
 * success it counts m_nWifiCnntDelay down from 40 before the button offers to add the camera.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WIFISetupActivity extends Activity implements View.OnClickListener {

    private EditText m_edUID = null;
    private Button m_btnScanUID = null;
    private Button m_btnSetup = null;
    private ImageButton m_btnReseh = null;
	private CheckBox m_chkPwd = null;
    private Spinner m_edSSID = null;
    private EditText m_edPwd = null;
    private ProgressBar m_progBar = null;
    private TextView m_lbStatus = null;
    private LinearLayout m_layUID = null;
    private LinearLayout m_layScan = null;

    private Timer m_Timer;

    static final int REQU_CALL_SCANBAR	= 1;
    /**
     * Holds the spinner entries in spinner order, so a spinner position indexes straight into it;
     * rebuilt by each MakeSSIDList call.
     */
    private String[] m_arrWifiSSID;
    private ArrayAdapter m_apdWifiSSID = null;
    public static final int MSG_TIMER			= 0;

    /**
     * Seconds left in the running config: -1 when idle, above 0 while counting, and 0 after a
     * timeout.
     */
    private int m_nWifiCfgTmv = -1;
    /**
     * Seconds left in the wait after a reported success; 0 means no wait is running.
     */
    private int m_nWifiCnntDelay = 0;
    /**
     * Once true, the setup button leaves for camera search instead of starting another config.
     */
    private boolean m_bWIFIOK = false;
    /**
     * UID taken when config starts, so later edits to the UID field don't change which device
     * report counts.
     */
    private String m_strCurrUID = "";

    public static final boolean WIFI_CFG_USE_ELAIN = true;
    WIFI_Elain m_eLain;

    /**
     * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null when no
     * activity is alive.
     */
    static WIFISetupActivity m_inst = null;
    public static WIFISetupActivity GetInstance()
    {
        return m_inst;
    }

    /**
     * Length of one config attempt in timer ticks (seconds); also the progress bar maximum.
     */
    public static final int WIFI_CFG_TIME = 180;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, or the framework throws.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_wifisetup);

		// Created before InitActivityControl, because MakeSSIDList passes the scan list to
		// m_eLain.SetupSSID.
		m_eLain = new WIFI_Elain();
		
        InitActivityControl();
		
        // Daemon timer that fires every second after a one-second delay; onDestroy cancels it.
        m_Timer = new Timer(true);
        m_Timer.schedule(task, 1000, 1000);

        m_inst = this;

	}

    @Override
    protected void onDestroy() {
        m_inst = null;
        m_Timer.cancel();
        super.onDestroy();
    }

    void InitActivityControl()
    {
        m_edUID = (EditText) findViewById(R.id.edUID);
        m_btnScanUID = (Button) findViewById(R.id.btnOK);
        m_btnSetup = (Button) findViewById(R.id.btnSetupCamWIFI);
        m_edSSID = (Spinner) findViewById(R.id.selSSID);
        m_edPwd = (EditText) findViewById(R.id.edPwd);
        m_chkPwd = (CheckBox) findViewById(R.id.chkShowPwd);
        m_progBar = (ProgressBar) findViewById(R.id.prgBar);
        m_lbStatus = (TextView) findViewById(R.id.lbShowProg);
        m_btnReseh = (ImageButton) findViewById(R.id.btnRefresh);
        m_layUID = (LinearLayout) findViewById(R.id.layUID);
        m_layScan = (LinearLayout) findViewById(R.id.layScan);

        m_btnScanUID.setOnClickListener(this);
        m_btnSetup.setOnClickListener(this);
        m_btnReseh.setOnClickListener(this);

        // With max equal to the countdown length, progress can be set to elapsed seconds directly.
        m_progBar.setMax(WIFI_CFG_TIME);
        m_progBar.setVisibility(View.INVISIBLE);
        m_progBar.setProgress(0);
        m_lbStatus.setText(R.string.str_WIFI_Tips);
        m_btnSetup.setText(getResources().getString(R.string.str_StartsetupWIFI));
        m_bWIFIOK = false;
        m_nWifiCnntDelay = 0;

        MakeSSIDList(GetWIFI_SSID());

        m_edSSID.setAdapter(m_apdWifiSSID);
        m_apdWifiSSID.notifyDataSetChanged();
        
        m_chkPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					m_edPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else
				{
					m_edPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				
			}});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup stays disabled until the phone is on Wi-Fi; otherwise the list is rebuilt and the
        // connected network is preselected.
        if(!MyPhoneISWIFIConnected())
        {
            m_btnSetup.setEnabled(false);
            m_btnSetup.setText(R.string.stralm_PhoneConnectWIFI);
            m_lbStatus.setText(R.string.stralm_PhoneConnectWIFI);
        }
        else
        {
            String cntsid = GetWIFI_SSID();
            m_btnSetup.setEnabled(true);
            m_btnSetup.setText(R.string.str_StartsetupWIFI);
            m_lbStatus.setText(R.string.str_WIFI_Tips);

            MakeSSIDList(cntsid);
            SelectSSIDByName(cntsid);

            nvcP2PComm.StartSehP2PDeviceStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen aborts any running config and resets the button and status, so
        // returning starts fresh.
        StopWIFIConfig();
    }

    @Override
	public void onClick(View v) {
		if(v == m_btnSetup)
        {
            // After a success the second press opens camera search and closes this screen.
            if(m_bWIFIOK)
            {
                AddNewCameraToApp();
                finish();
            }
            else
                StartWIFIConfig();

        }
		else if(v == m_btnScanUID)
        {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, REQU_CALL_SCANBAR);
        }
        else if(v == m_btnReseh)
        {
            if(MyPhoneISWIFIConnected())
            {
                String cntsid = GetWIFI_SSID();
                MakeSSIDList(cntsid);
                SelectSSIDByName(cntsid);
            }
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQU_CALL_SCANBAR) {
            if (resultCode == RESULT_OK) {
                // Only a scanned code that BeanCam.isUIDForMyApp accepts is copied into the UID
                // field; anything else shows a toast.
                String brc = (String)data.getSerializableExtra("bar_code");
                if(brc != null)
                {
                    if(!BeanCam.isUIDForMyApp(brc))
                    {
                        Toast.makeText(this, R.string.stralm_UIDInvalid, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        m_edUID.setText(brc);
                    }
                }
            }
        }
    }

    /**
     * Strips surrounding quotes from each scanned SSID and appends the connected SSID only when no
     * scanned name matches it. For example, scan ["Home","Cafe"] with connected "Office" gives
     * ["Home","Cafe","Office"], while connected "Home" gives two entries. An empty connected name
     * is never appended.
     */
    void MakeSSIDList(String cntsid)
    {
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> mWifiList = wifiManager.getScanResults();

        // add the connected SSID when the scan results don't contain it
        boolean addsel = true;
        if(cntsid.length() > 0)
        {
            for (int i = 0; i < mWifiList.size(); i++)
            {
                String sSSID = mWifiList.get(i).SSID;
                int len = sSSID.length();
                if( len > 2 &&
                        sSSID.charAt(0) == '"' &&
                        sSSID.charAt(len - 1) == '"')
                {
                    sSSID = sSSID.substring(1, len - 1);
                }
                // A scanned name counts as a match when it ends with the connected name, so
                // connected "Home" is also matched by "MyHome".
                if( sSSID.endsWith(cntsid))
                {
                    addsel = false;
                    break;
                }
            }
        }
        else
            addsel = false;

        if(addsel)
            m_arrWifiSSID = new String[mWifiList.size() + 1];
        else
            m_arrWifiSSID = new String[mWifiList.size()];
        for (int i = 0; i < mWifiList.size(); i++)
        {
            String sSSID = mWifiList.get(i).SSID;
            int len = sSSID.length();
            if( len > 2 &&
                    sSSID.charAt(0) == '"' &&
                    sSSID.charAt(len - 1) == '"')
            {
                sSSID = sSSID.substring(1, len - 1);
            }
            m_arrWifiSSID[i] = sSSID;
        }

        if(addsel)
            m_arrWifiSSID[mWifiList.size()] = cntsid;

        m_apdWifiSSID = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_arrWifiSSID);
        m_apdWifiSSID.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_edSSID.setAdapter(m_apdWifiSSID);
        m_apdWifiSSID.notifyDataSetChanged();

        // Lets m_eLain choose the auth mode for the connected network from this same scan list.
        m_eLain.SetupSSID(cntsid, mWifiList);

        // Requests a fresh scan; its results are what getScanResults returns on a later rebuild,
        // not this one.
        wifiManager.startScan();
    }
    /**
     * Preselects the entry equal to nm, ignoring case. Nothing is selected when nm equals the UID
     * text, so a camera's own access point is never chosen as the target. A name not in the list
     * leaves the selection unchanged.
     */
    void SelectSSIDByName(String nm)
    {
        String uid = m_edUID.getText().toString();
        if(nm.equals(uid))
            return;

        for(int ni = 0; ni < m_arrWifiSSID.length; ni ++)
        {
            if(m_arrWifiSSID[ni].equalsIgnoreCase(nm))
            {
                m_edSSID.setSelection(ni);
                return;
            }
        }
    }

    /**
     * Resetting m_nWifiCfgTmv to -1 stops ProcessOnTimer from polling or counting down.
     */
    void StopWIFIConfig()
    {
        nvcP2PComm.StopWIFIConfig();
        if( WIFI_CFG_USE_ELAIN)
            m_eLain.StopSmartCnnt();

        m_lbStatus.setText("");
        m_bWIFIOK = false;
        m_nWifiCnntDelay = 0;
        m_btnSetup.setText(R.string.str_StartsetupWIFI);
        m_btnSetup.setEnabled(true);
        m_nWifiCfgTmv = -1;
    }

    /**
     * Removes the quotes that WifiInfo puts around a readable SSID. A name without quotes, or
     * exactly two quote characters, is returned as is.
     */
    public String GetWIFI_SSID()
    {
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String sSSID = wifiInfo.getSSID();
        int len = sSSID.length();
        if( len > 2 &&
                sSSID.charAt(0) == '"' &&
                sSSID.charAt(len - 1) == '"')
        {
            sSSID = sSSID.substring(1, len - 1);
        }
        return sSSID;
    }

    boolean MyPhoneISWIFIConnected()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi.isConnected();
    }

    /**
     * Checks run in order and each failure shows a toast and returns. The target must not be the
     * camera UID. If an entry equal to the UID is visible, the phone must be connected to it. The
     * SSID must not be empty. The password must be empty or at least 8 characters, so "abc" is
     * rejected and "" is allowed.
     */
    void StartWIFIConfig()
    {
        String cntssid = GetWIFI_SSID();
        String ssid = "";
        String pwd = m_edPwd.getText().toString();
        m_strCurrUID = m_edUID.getText().toString();
        m_nWifiCnntDelay = 0;

        int nsel = m_edSSID.getSelectedItemPosition();
        if(nsel >= 0 && nsel < m_arrWifiSSID.length)
            ssid = m_arrWifiSSID[nsel];

        if(ssid.equalsIgnoreCase(m_strCurrUID))
        {
            Toast.makeText(this, R.string.stralm_invalid_ssid, Toast.LENGTH_SHORT).show();
            return;
        }

        // the camera's own AP is visible: the phone has to be connected to it
        if(m_strCurrUID.length() > 0)
        {
            for(int ni = 0; ni < m_arrWifiSSID.length; ni ++)
            {
                if(m_arrWifiSSID[ni].equalsIgnoreCase(m_strCurrUID))
                {
                    if(!cntssid.equalsIgnoreCase(m_strCurrUID))
                    {
                        Toast.makeText(this, R.string.stralm_please_cnntap, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                }
            }
        }

        if(ssid.length() < 1)
        {
            Toast.makeText(this, R.string.stralm_InputSSID, Toast.LENGTH_SHORT).show();
            return;
        }
        if(pwd.length() > 0 && pwd.length() < 8)
        {
            Toast.makeText(this, R.string.stralm_WIFIPwdLenError, Toast.LENGTH_SHORT).show();
            return;
        }
        m_btnSetup.setEnabled(false);

        nvcP2PComm.StartWIFIConfig(ssid, pwd, m_strCurrUID, 0, 0, 3);
        if(WIFI_CFG_USE_ELAIN)
        {
            // Resets the cycle counter first so StartSmartCnnt begins a full sending phase.
            m_eLain.ResetConfigTimer();
            m_eLain.StartSmartCnnt(pwd);
        }

        m_progBar.setVisibility(View.VISIBLE);
        m_progBar.setProgress(0);
        // Arms the countdown; the next timer tick starts polling status.
        m_nWifiCfgTmv = WIFI_CFG_TIME;

        String txt = String.format(getResources().getString(R.string.stralm_WIFICfgStart), m_nWifiCfgTmv);
        m_lbStatus.setText(txt);
    }

    void AddNewCameraToApp()
    {
        Intent intent = new Intent(this, CamSehActivity.class);
        startActivity(intent);
    }


    /**
     * When the configured UID is reported after success is already recorded, the remaining wait is
     * cut to 1, so the next tick finishes it. For example, a delay of 30 becomes 1, then 0 on the
     * next tick.
     */
    public void OnRecvLanP2PDeviceSehRes_FromP2P(String res)
    {
        if(m_strCurrUID.equals(res))
        {
            if(m_bWIFIOK)
            {
                if(m_nWifiCnntDelay > 1)
                    m_nWifiCnntDelay = 1;
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts a message; the UI work happens in the
     * Handler.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {

            Message message = Message.obtain();
            message.what = MSG_TIMER;
            m_MsgHandler.sendMessage(message);
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and handleMessage may touch views.
     */
    private Handler m_MsgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_TIMER:
                    ProcessOnTimer();
                    break;
            }
        }
    };

    /**
     * Each tick first advances the smart-connection cycle, then the post-success wait, then the
     * config countdown.
     */
    public void ProcessOnTimer()
    {
        if( WIFI_CFG_USE_ELAIN)
            m_eLain.OnConfigTimerSec();

        if(m_nWifiCnntDelay > 0)
        {
            m_nWifiCnntDelay --;
            if(m_nWifiCnntDelay == 0)
            {
                m_lbStatus.setText(getResources().getString(R.string.str_WIFI_SetupOK));
                m_btnSetup.setText(R.string.str_AddNewCamSel);
                m_btnSetup.setEnabled(true);
            }
        }

        if(m_nWifiCfgTmv > 0)
        {
            int stu = nvcP2PComm.GetWIFIConfigStatus();
            Log.d("WIFISetupActivity", String.format("GetWIFIConfigStatus %d", stu));
            // A positive status is treated as success: both config paths stop, the 40-second wait
            // starts, and polling ends.
            if(stu > 0)
            {
                nvcP2PComm.StopWIFIConfig();
                if( WIFI_CFG_USE_ELAIN)
                    m_eLain.StopSmartCnnt();

                m_lbStatus.setText(getResources().getString(R.string.str_wificfged_waitcnnt));
                m_bWIFIOK = true;

                m_nWifiCnntDelay = 40;
                m_nWifiCfgTmv = -1;
            }
            else
            {
                // Counts down and shows elapsed time, for example 180 to 179 gives progress 1. A
                // device search is triggered whenever the count is a multiple of 5 (175, 170, and
                // so on).
                m_nWifiCfgTmv --;
                m_progBar.setProgress(WIFI_CFG_TIME - m_nWifiCfgTmv);
                if((m_nWifiCfgTmv % 5) == 0)
                    nvcP2PComm.StartSehP2PDeviceStatus();
                // On timeout m_nWifiCfgTmv stays at 0, so later ticks skip this block until config
                // is started again.
                if(m_nWifiCfgTmv == 0)
                {
                    m_eLain.StopSmartCnnt();
                    m_btnSetup.setEnabled(true);
                    m_lbStatus.setText(getResources().getString(R.string.str_WIFI_SetupError));
                }
                else
                {
                    String txt = String.format(getResources().getString(R.string.stralm_WIFICfgStart), m_nWifiCfgTmv);
                    m_lbStatus.setText(txt);
                }
            }
        }
    }
}
