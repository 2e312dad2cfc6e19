/*
 * Shows and edits a P2P device's NTP settings: time zone, time server and daylight saving, along
 * with the device's current time. onCreate finds the P2PCam from the "cam" intent extra and asks
 * it for its NTP config. The reply comes back through onDevRecvNTPConfigData, which posts
 * MSG_REFRESH_DATA so that UpdateNTPConfigShow fills the controls from m_Cam.m_NTPCfg. OK and Sync
 * both first write the controls back into m_NTPCfg and save them. Sync then asks the device to
 * take the app's time and opens a wait dialog, which ends on the next config reply, on user
 * cancel, or after a 10-second timeout.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgNTPActivity extends Activity implements View.OnClickListener  {
    private static final int MSG_REFRESH_DATA = 0x0001;
    private static final int MSG_SYNC_TIMEOUT = 0x0002;

	/**
	 * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null before
	 * setup finishes and after the activity is destroyed.
	 */
	static CamCfgNTPActivity m_inst=null;
	private Spinner m_selTimeZone=null;
	private Spinner m_selTimeSev=null;
	private EditText m_edCurrTime=null;
	private Button m_btnOK=null;
	private Button m_btnCancel=null;
	private Button m_btnSync=null;
	private Button m_btnHelp=null;
	private EsnCheckBox m_chkDST=null;
	/**
	 * Wait dialog for a time sync; it is non-null only while a sync wait is in progress, and a
	 * MSG_SYNC_TIMEOUT may be queued during that time.
	 */
	private ProgressDialog m_procebar=null;
    private LinearLayout m_layTimeSev;

	private ArrayAdapter m_apdTimeZone;
    private ArrayAdapter m_apdTimeSev;
    /**
     * Display names for the time zone spinner, built in onCreate from string resources; all 41
     * names must keep the same order as the 41 codes in m_arrTmzVlu.
     */
    private String[] m_arrTimeZone;
    // Device time zone codes, index-aligned with the names in m_arrTimeZone
    private final String[] m_arrTmzVlu={
                "UCT_-11",
                "UCT_-10",
                "NAS_-09",
                "PST_-08",
                "MST_-07",
                "MST_-07",
                "CST_-06",
                "UCT_-06",
                "UCT_-05",
                "EST_-05",
                "AST_-04",
                "UCT_-04",
                "UCT_-03",
                "EBS_-03",
                "NOR_-02",
                "EUT_-01",
                "UCT_000",
                "GMT_000",
                "MET_001",
                "MEZ_001",
                "UCT_001",
                "EET_002",
                "SAS_002",
                "IST_003",
                "MSK_003",
                "UCT_004",
                "UCT_005",
                "UCT_5:30",
                "UCT_006",
                "UCT_007",
                "CST_008",
                "CCT_008",
                "SST_008",
                "AWS_008",
                "JST_009",
                "KST_009",
                "UCT_010",
                "AES_010",
                "UCT_011",
                "UCT_012",
                "NZS_012"};
    /**
     * Server names for the server spinner; the selected entry is written to TimeSev as it is, and
     * a device value not in this list is shown as the first entry.
     */
    private final String[] m_arrTimeSev={
                "time.nist.gov",
                "time.windows.com",
                "ntp0.broad.mit.edu",
                "time.stdtime.gov.tw"
            };

    public static CamCfgNTPActivity GetInstance(){
		return m_inst;	
	}

    /**
     * Device replies and the sync timeout both pass through this handler, so view updates run on
     * the thread that created the activity.
     */
    private Handler m_MsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			 
	        switch(msg.what) {
	        	case MSG_REFRESH_DATA:      
	        		UpdateNTPConfigShow();
					break;
				case MSG_SYNC_TIMEOUT:
					OnProcessTimeOut();
					break;
				default:
					break;
	        }
	    }	    
	};
	
	private BeanCam m_CamData = null;
	private P2PCam m_Cam=null; 	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_cam_cfg_ntp);
		
		// Launching this screen requires a BeanCam under "cam". An ID of 0 leaves m_Cam null: the
		// controls keep their defaults, OK does not close the screen, and Sync does nothing.
		m_CamData = (BeanCam) this.getIntent().getSerializableExtra("cam");
		if(m_CamData.getID()!=0){
			P2PCamMng cammng = P2PCamMng.GetInstance();
			m_Cam = cammng.GetP2PCamByCamID(m_CamData.getID());
			// This only starts the request; the data arrives later through onDevRecvNTPConfigData.
			m_Cam.reqNTPConfig();
		}
		
		m_arrTimeZone = new String[]{
				getString(R.string.strntp_mid_island), 
				getString(R.string.strntp_hawaii), 
				getString(R.string.strntp_alaska), 
				getString(R.string.strntp_pacific), 
				getString(R.string.strntp_mountain), 
				getString(R.string.strntp_arizona), 
				getString(R.string.strntp_central), 
				getString(R.string.strntp_mid_us), 
				getString(R.string.strntp_indiana_east), 
				getString(R.string.strntp_eastern), 
				getString(R.string.strntp_atlantic), 
				getString(R.string.strntp_bolivia), 
				getString(R.string.strntp_guyana), 
				getString(R.string.strntp_brazil_east), 
				getString(R.string.strntp_mid_atlantic), 
				getString(R.string.strntp_azores_islands), 
				getString(R.string.strntp_gambia),
				getString(R.string.strntp_england), 
				getString(R.string.strntp_czech_republic), 
				getString(R.string.strntp_germany), 
				getString(R.string.strntp_tunisia), 
				getString(R.string.strntp_greece), 
				getString(R.string.strntp_south_africa), 
				getString(R.string.strntp_iraq), 
				getString(R.string.strntp_moscow_winter), 
				getString(R.string.strntp_armenia), 
				getString(R.string.strntp_pakistan), 
				getString(R.string.strntp_india), 
				getString(R.string.strntp_bangladesh), 
				getString(R.string.strntp_thailand), 
				getString(R.string.strntp_chinacoast), 
				getString(R.string.strntp_taipei), 
				getString(R.string.strntp_singapore), 
				getString(R.string.strntp_australia_wa), 
				getString(R.string.strntp_japan), 
				getString(R.string.strntp_korean), 
				getString(R.string.strntp_guam), 
				getString(R.string.strntp_australia_qld), 
				getString(R.string.strntp_solomon_islands), 
				getString(R.string.strntp_fiji), 
				getString(R.string.strntp_newzealand)
				};
		m_apdTimeZone= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,m_arrTimeZone);
		m_apdTimeSev= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,m_arrTimeSev);
		
		InitActivityControl();
		// Published only after the controls exist, so code that reaches this screen through
		// GetInstance finds its views already set up.
		m_inst=this;
	}
	@Override
	protected void onDestroy() {
		m_inst=null;
		// Dismisses any open wait dialog and drops a pending timeout, so neither outlives the
		// activity.
		ExitSyncTimeWaiting();
		super.onDestroy();
	}	
	void InitActivityControl(){
		m_edCurrTime=(EditText)findViewById(R.id.edCurrentTime);
		m_btnOK=(Button)findViewById(R.id.btnOK);
		m_btnCancel=(Button)findViewById(R.id.btnCancel);
		m_btnSync=(Button)findViewById(R.id.btnTimeSync);
		m_btnHelp=(Button)findViewById(R.id.btnHelp);
		m_selTimeZone=(Spinner)findViewById(R.id.selTimeZone);
		m_selTimeSev=(Spinner)findViewById(R.id.selTimeSev);
		m_chkDST=(EsnCheckBox)findViewById(R.id.chkDST);
        m_layTimeSev=(LinearLayout)findViewById(R.id.layTimeSev);

		m_btnOK.setOnClickListener(this);
		m_btnCancel.setOnClickListener(this);
		m_btnSync.setOnClickListener(this);	
		m_btnHelp.setVisibility(View.GONE);
		m_apdTimeZone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_apdTimeSev.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_selTimeZone.setAdapter(m_apdTimeZone);
		m_selTimeSev.setAdapter(m_apdTimeSev);
		
		// Without a camera this block is skipped, and each spinner stays on its first entry.
		if(m_Cam!=null){
            // The server row is shown only for camera device types; when it is hidden,
            // SaveCurrentNTPConfig still writes whatever server the spinner holds.
            if(!m_Cam.isDevTypeCamera())
                m_layTimeSev.setVisibility(View.GONE);
            else
                m_layTimeSev.setVisibility(View.VISIBLE);
			m_Cam.reqNTPConfig();	
			// Fills the controls from what m_NTPCfg already holds; the reply to the request just
			// sent refreshes them again.
			UpdateNTPConfigShow();
		}
	}
	@Override
	public void onClick(View v) {
		if(v==m_btnOK){
			if(SaveCurrentNTPConfig()){
				finish();		
			}
		}else if(v==m_btnCancel){
			finish();	
		}else if(v==m_btnSync){
			// The save must succeed first, so the device gets the chosen zone and DST before it is
			// asked to sync to the app's time; the wait dialog opens only if the sync request
			// itself returns true.
			if(m_Cam!=null && SaveCurrentNTPConfig()){
				if(m_Cam.NTPSyncTimeWithApp())
					StartSyncLoadWaiting();
			}
		}
	}	
	/**
	 * Maps the spinner position to the code at the same index; with nothing selected (position -1)
	 * it returns an empty string, which SaveCurrentNTPConfig then stores as the zone.
	 */
	String GetTimeZoneSelectValue(){
		int tmzidx=m_selTimeZone.getSelectedItemPosition();
		if(tmzidx>=0 && tmzidx<m_arrTmzVlu.length)
			return m_arrTmzVlu[tmzidx];
		else
			return "";
	}
    /**
     * A case-insensitive linear search that returns the first match, so "MST_-07", listed at
     * positions 4 and 5, always selects position 4; an unknown code falls back to position 0.
     */
    int GetTimeZoneShowIndex(String tmz){
        for (int i=0;i<m_arrTmzVlu.length;i++) {
            if(tmz.equalsIgnoreCase(m_arrTmzVlu[i]))
                return i;
        }
        return 0;
    }
	/**
	 * The same lookup for the server name; with no match the first server is selected, so a later
	 * save replaces an unlisted server with that one.
	 */
	int GetTimeServerShowIndex(String sev){
        for (int i=0;i<m_arrTimeSev.length;i++) {
            if(sev.equalsIgnoreCase(m_arrTimeSev[i]))
                return i;
        }
        return 0;
    }
	
	/**
	 * Closing the wait first means a config reply that arrives during a sync ends the wait.
	 */
	public void UpdateNTPConfigShow(){
		ExitSyncTimeWaiting();
		if(m_Cam!=null ){			
			m_edCurrTime.setText(BeanAlamRec.TransCTimeIntToTimeStr(m_Cam.m_NTPCfg.TimeV));		
			m_selTimeZone.setSelection(GetTimeZoneShowIndex(m_Cam.m_NTPCfg.TimeZone)); 
			m_selTimeSev.setSelection(GetTimeServerShowIndex(m_Cam.m_NTPCfg.TimeSev)); 
			// Any positive DSTEnabled counts as on; saving writes back exactly 1 or 0.
			m_chkDST.SetBtnChecked(m_Cam.m_NTPCfg.DSTEnabled>0);					
		}
	}
	
	/**
	 * Does nothing when no dialog is open, so onDestroy, cancel, timeout and refresh can all call
	 * it; removing MSG_SYNC_TIMEOUT stops a stale timeout from firing after the wait has ended.
	 */
	void ExitSyncTimeWaiting(){
		if(m_procebar!=null){
			m_MsgHandler.removeMessages(MSG_SYNC_TIMEOUT);
			m_procebar.dismiss();
			m_procebar=null;
		}
	}
	/**
	 * The dialog is shown as cancelable, so the user can dismiss it, and that ends the wait the
	 * same way a reply does.
	 */
	private DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			ExitSyncTimeWaiting();
		}
	};			
	/**
	 * Only one wait dialog at a time, and only for an online device. The 10000 ms timeout is
	 * queued before the dialog opens; closing the dialog removes the queued message.
	 */
	void StartSyncLoadWaiting(){
		// An offline device gets neither a dialog nor a timeout.
		if(m_procebar==null && m_Cam!=null && m_Cam.ISDeviceOnline()){
			Message msg=Message.obtain();	
			msg.what = MSG_SYNC_TIMEOUT;	
			m_MsgHandler.sendMessageDelayed(msg, 10000); 					
			m_procebar = ProgressDialog.show(this, m_Cam.getCameraName(), getString(R.string.strntp_sync_app)+" ....", true,true,cancelListener);				
		}
	}
	/**
	 * Runs from the handler after 10 seconds; the null check ignores a timeout whose wait has
	 * already ended, so the toast appears only on a real timeout.
	 */
	public void OnProcessTimeOut(){
		if(m_procebar!=null){
			ExitSyncTimeWaiting();
			ShowMsg(getString(R.string.stralm_oper_timeout));
		}
	}
	void ShowMsg(String strshow){
		Toast.makeText(this, strshow, Toast.LENGTH_LONG).show();
	}

	boolean SaveCurrentNTPConfig(){
		if(m_Cam==null)
			return false;				
		// Writes into the shared m_NTPCfg before saving, so the in-memory config changes even if
		// saveCurrNTPConfig then returns false.
		m_Cam.m_NTPCfg.TimeZone=GetTimeZoneSelectValue();
		int sevidx=m_selTimeSev.getSelectedItemPosition();
		// With no server selected, the previous TimeSev is kept.
		if(sevidx>=0)
			m_Cam.m_NTPCfg.TimeSev=m_arrTimeSev[sevidx];		 
		// The sync interval is always set to 24, whatever the device reported.
		m_Cam.m_NTPCfg.NTPInterv=24;
		if(m_chkDST.GetBtnChecked()){
			m_Cam.m_NTPCfg.DSTEnabled=1;
		}else{
			m_Cam.m_NTPCfg.DSTEnabled=0;
		}
		// This result decides whether OK closes the screen and whether Sync goes on to request the
		// time sync.
		return m_Cam.saveCurrNTPConfig();
	}	
	/**
	 * Replies for other devices are ignored by comparing P2P handles; the refresh is posted rather
	 * than run here, so the views are touched on the handler's thread.
	 */
	public void onDevRecvNTPConfigData(int handle){
		if(m_Cam!=null && handle==m_Cam.getCameraP2PHandle()){
			Message msg=Message.obtain();	
			msg.what = MSG_REFRESH_DATA;	
			m_MsgHandler.sendMessage(msg); 
		}
	}
}
