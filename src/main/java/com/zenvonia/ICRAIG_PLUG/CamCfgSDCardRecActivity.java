/*
 * Shows a camera's SD-card recording settings, lets the user edit them and can format the card.
 * onCreate finds the P2PCam whose ID is in the "cam" extra and builds the two spinner adapters.
 * InitActivityControl then binds the views and asks the camera for its current config. When config
 * data arrives, onDevRecvSDCArdRecConfigData posts MSG_REFRESH_DATA, so
 * UpdateSDCardRecCfgConfigShow repaints from m_Cam.m_SDCardRecCfg on the handler's thread. A
 * format runs a progress dialog and a 2-second MSG_SYNC_TIMEOUT poll that re-requests the config
 * until the card stops reporting -3, the device goes offline or m_nTestCounter runs out.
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgSDCardRecActivity extends Activity implements Button.OnClickListener {

	/**
	 * Message codes for m_MsgHandler: a config refresh, and one tick of the format-wait poll.
	 */
	private static final int MSG_REFRESH_DATA = 1;
	private static final int MSG_SYNC_TIMEOUT = 2;
	
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null when no
	 * screen is live.
	 */
	static CamCfgSDCardRecActivity m_inst = null;
	public static CamCfgSDCardRecActivity GetInstance(){
		return( m_inst );
	}

	private Spinner m_selRecord = null;
	private Spinner m_selReslution = null;
	private EditText m_edRecLen = null;
	private EsnCheckBox m_chkRecVoice = null;
	private EsnCheckBox m_chkRecLoop = null;
	private TextView m_lbSDCardStatus = null;
	private TextView m_lbFreeSapce = null;
	private ProgressBar m_proSpace = null;
	private TextView m_lbRecStu = null;
	private Button    m_btnFormat = null;
	private Button    m_btnOK = null;
	private Button    m_btnCancel = null;
	private LinearLayout m_layReslu = null;
	
	private BeanCam   m_CamData = null;
	private P2PCam    m_Cam = null;
	private ArrayAdapter m_apdRecPlan;
	private ArrayAdapter m_apdRecReslu;
	private String[] m_arrRecPlan;	
	private String[] m_arrRecReslu;
	
	/**
	 * Polls left in a format wait; a nonzero value tells UpdateSDCardRecCfgConfigShow that a wait
	 * is running and its dialog may need closing.
	 */
	private int m_nTestCounter = 0;
    private ProgressDialog m_procebar = null;
    
    /**
     * Created on the activity's thread, so messages posted from elsewhere are handled on the
     * thread that owns the views.
     */
    private Handler m_MsgHandler = new Handler(){
		@Override
		public void handleMessage(Message message){
			switch(message.what){
			  case MSG_REFRESH_DATA:
				  UpdateSDCardRecCfgConfigShow();
				  break;	
			  case MSG_SYNC_TIMEOUT:
				  OnProcessTimeOut();
				  break;	
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cam_cfg_sdcard_rec);
		
		m_CamData = (BeanCam)getIntent().getSerializableExtra("cam");
		// An ID of 0 leaves m_Cam null, and the guarded methods then skip all device work.
		if( m_CamData.getID() != 0 ){
			P2PCamMng mng = P2PCamMng.GetInstance();
			m_Cam = mng.GetP2PCamByCamID(m_CamData.getID());
		}

		// Order matters: the position is the nRecMode value, both for setSelection and as the
		// first argument of setSDCardRecConfig (0 none, 1 alarm, 2 all day).
		m_arrRecPlan  = new String[3];
		m_arrRecPlan[0] = getString( R.string.str_rec_none );
		m_arrRecPlan[1] = getString( R.string.str_rec_alarm );
		m_arrRecPlan[2] = getString( R.string.str_rec_allday );
		m_apdRecPlan = new ArrayAdapter<String>(this,
		                             android.R.layout.simple_spinner_item, m_arrRecPlan);		
		m_apdRecPlan.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Order must match GetRecordResultionSelIndex and the switch in SaveCurrentRecordCfg: 0 is
		// 1280x720, 1 is 640x480, 2 is 320x240.
		m_arrRecReslu  = new String[3];
		m_arrRecReslu[0] = getString( R.string.str_reslu_720p );
		m_arrRecReslu[1] = getString( R.string.str_reslu_vga );
		m_arrRecReslu[2] = getString( R.string.str_reslu_qvga );
		m_apdRecReslu = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, m_arrRecReslu);		
        m_apdRecReslu.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
		// Runs after both adapters exist, because it attaches them to the spinners.
		InitActivityControl();
		m_inst = this;
	}
	
	@Override
	protected void onDestroy() {
		m_inst = null;
		super.onDestroy();
	}	
	
	void InitActivityControl(){
		m_btnFormat = (Button)findViewById(R.id.btnFormat);
		m_btnOK = (Button)findViewById(R.id.btnOK);
		m_btnCancel = (Button)findViewById(R.id.btnCancel);
		m_selReslution = (Spinner)findViewById(R.id.selReslution);
		m_selRecord = (Spinner)findViewById(R.id.selRecord);
		m_edRecLen = (EditText)findViewById(R.id.edFileLen);
		m_chkRecVoice = (EsnCheckBox)findViewById(R.id.chkRecVoice);
		m_chkRecLoop = (EsnCheckBox)findViewById(R.id.chkRecLoop);
		m_layReslu = (LinearLayout)findViewById(R.id.layRecReslu);
		

		m_lbSDCardStatus = (TextView)findViewById(R.id.lbSCardStatus);
		m_proSpace = (ProgressBar)findViewById(R.id.prgSDCardSize);
		m_lbFreeSapce = (TextView)findViewById(R.id.lbSDCardFree);
		m_lbRecStu = (TextView)findViewById(R.id.lbSDRecStu);
		m_lbRecStu.setText("");
		
		m_btnFormat.setOnClickListener(this);
		m_btnOK.setOnClickListener(this);
		m_btnCancel.setOnClickListener(this);
		
		m_selRecord.setAdapter(m_apdRecPlan);
		m_apdRecPlan.notifyDataSetChanged();

		m_selReslution.setAdapter(m_apdRecReslu);
		m_apdRecReslu.notifyDataSetChanged();		
		
		if( m_Cam != null ){
			// Asks the device for fresh data, then shows the values already held; the device's
			// reply triggers a second repaint through MSG_REFRESH_DATA.
			m_Cam.requDevSDCardRecordCfg();
			UpdateSDCardRecCfgConfigShow();
			// The resolution row appears only for HD devices.
			if( !m_Cam.m_MediaType.ISHDDevice()){
				m_layReslu.setVisibility(View.GONE);
			}else{
				m_layReslu.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if( v == m_btnOK )
		{
			// The screen stays open when saving fails, so the user can correct the input.
			if( SaveCurrentRecordCfg() )
				finish();
		}
		else if( v == m_btnCancel ){

			finish();
		}
		else if( v == m_btnFormat && m_Cam != null )
		{
			if( !m_Cam.ISDeviceOnline() ){
				ShowMsg(getString(R.string.stralm_CameraOffLine));
			}else
			{
				// The wait starts only if the camera accepted the format command.
				if( m_Cam.SDCardDoFormat() )
					StartSynFormatWaiting();
			}
		}
	}
	
	/**
	 * Matches on width alone and ignores h; any width other than 1280 or 640, such as 320, gives
	 * index 2.
	 */
	int GetRecordResultionSelIndex(int w, int h){
		if( w == 1280 )
			return( 0 );
		else if( w == 640 )
			return( 1 );
		else
			return( 2 );
	}
					
	public void UpdateSDCardRecCfgConfigShow()
	{
		if( m_Cam != null ){
			
			// A mode of 3 or more leaves the spinner on its previous choice instead of passing an
			// index the adapter doesn't have.
			if( m_Cam.m_SDCardRecCfg.nRecMode < 3 )
				m_selRecord.setSelection( m_Cam.m_SDCardRecCfg.nRecMode );

			m_selReslution.setSelection( GetRecordResultionSelIndex(m_Cam.m_SDCardRecCfg.nRecFrameW, m_Cam.m_SDCardRecCfg.nRecFrameH) );
		
			m_edRecLen.setText(String.format("%d",m_Cam.m_SDCardRecCfg.nRecLong));
			m_chkRecVoice.SetBtnChecked(m_Cam.m_SDCardRecCfg.bRecVoice != 0 );
			m_chkRecLoop.SetBtnChecked(m_Cam.m_SDCardRecCfg.bRecLoop != 0 );
			
			// Format is allowed when the card needs formatting (-2), or when it has a size and
			// nothing is recording.
			m_btnFormat.setEnabled(
					(m_Cam.m_SDCardRecCfg.SDCardSize == -2)||
					((m_Cam.m_SDCardRecCfg.SDCardSize > 0)&&(m_Cam.m_SDCardRecCfg.nRecStatus == 0)));
			
			// Negative sizes are status codes: -1 no card, -2 needs formatting, -3 formatting in
			// progress. Any other value is a size in MB.
			if( m_Cam.m_SDCardRecCfg.SDCardSize == -1 ){
				m_proSpace.setProgress(0);
				m_lbSDCardStatus.setText(R.string.str_SD_not);
			}
			else if( m_Cam.m_SDCardRecCfg.SDCardSize == -2 ){
				m_proSpace.setProgress(0);
				m_lbSDCardStatus.setText(R.string.str_need_formatsdcard);
			}
			else if( m_Cam.m_SDCardRecCfg.SDCardSize == -3 ){
				m_proSpace.setProgress(0);
				m_lbSDCardStatus.setText(R.string.str_Formating);
			}else{
				m_lbSDCardStatus.setText(String.format("%s:%d MBytes",getString( R.string.str_SDTotal_Space),m_Cam.m_SDCardRecCfg.SDCardSize));
				m_lbFreeSapce.setText(String.format("%s:%d MBytes",getString( R.string.str_SDFree_Space),m_Cam.m_SDCardRecCfg.SDCardFree));
			
				if( m_Cam.m_SDCardRecCfg.SDCardSize == 0 )
				  m_proSpace.setProgress(0);
				else{
				  // Used percentage; e.g. size 8000 and free 2000 give 6000*100/8000 = 75.
				  int vlu = (m_Cam.m_SDCardRecCfg.SDCardSize - m_Cam.m_SDCardRecCfg.SDCardFree)*100/m_Cam.m_SDCardRecCfg.SDCardSize;
				  m_proSpace.setProgress(vlu);
				}
				if( m_Cam.m_SDCardRecCfg.nRecStatus != 0 )
					m_lbRecStu.setText(R.string.str_Recording);
			    else
				   m_lbRecStu.setText(R.string.str_Record_Stoped);				
			}
			// During a format wait, any size other than -3 means the format has ended, so the
			// dialog closes.
			if( (m_Cam.m_SDCardRecCfg.SDCardSize != -3)&&(m_nTestCounter != 0) )
				StopFormatCheck();
		}		
	}
	
	/**
	 * Closes the dialog and zeroes the counter. Timeout messages still queued then find m_procebar
	 * null and do nothing.
	 */
	void StopFormatCheck(){
		
		if( m_procebar != null ){
			m_procebar.dismiss();
			m_procebar = null;
		}	
		m_nTestCounter = 0 ;
	}

	/**
	 * Only reports for this camera's P2P handle are handled, and the view update is handed to
	 * m_MsgHandler instead of being done here.
	 */
	public void onDevRecvSDCArdRecConfigData(int hnd) {
		if( m_Cam != null ){
			if( hnd == m_Cam.getCameraP2PHandle() ){
				Message msg = Message.obtain();
				msg.what = MSG_REFRESH_DATA;
				m_MsgHandler.sendMessage(msg);
			}
		}
	}

	void ShowMsg(String msg){
		Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns false, after a toast, if the length is empty, not a number or outside 1 to 60 (e.g.
	 * "0" or "75"); otherwise it returns what the camera reports for the save.
	 */
	boolean SaveCurrentRecordCfg() {
		boolean ret = false;
		
		if( m_Cam != null){
			int w,h;
			int rlen;
			try{
			  String rl = m_edRecLen.getText().toString();
			  if( rl.length() < 1 ){
				  ShowMsg(getString(R.string.stralm_invalid_filelen));
				  return( ret );
			  }
			  rlen = Integer.parseInt(rl);
			  if( (rlen < 1)||(rlen > 60) ){
				  ShowMsg(getString(R.string.stralm_invalid_filelen));
				  return( ret );
			  }
			}catch(Exception e) 
			{
				ShowMsg(getString(R.string.stralm_invalid_filelen));
				return( ret );
			}	
			
			// Any position other than 1 or 2 falls back to 1280x720.
			switch(m_selReslution.getSelectedItemPosition()) {
			 case 1:
				 w = 640;
				 h = 480;
				 break;
			 case 2:
				 w = 320;
				 h = 240;
				 break;
			 default:
				 w = 1280;
				 h = 720;
				 break;
			}
			
			ret = m_Cam.setSDCardRecConfig(m_selRecord.getSelectedItemPosition(),
					w,h,rlen,
					m_chkRecVoice.GetBtnChecked()?1:0,
					m_chkRecLoop.GetBtnChecked()?1:0);
		}
		
		return( ret );
	}	
	
	/**
	 * Runs every 2 s while the format dialog is shown. If the device is offline, the wait stops
	 * with a failure text; otherwise the config is re-requested and the poll is posted again. From
	 * a start of 100, the last repost happens when the counter is 1, and the next tick (counter 0)
	 * gives up with a timeout toast: about 101 ticks, roughly 200 s.
	 */
	public void OnProcessTimeOut(){

		if( m_procebar != null ){
			 if( !m_Cam.ISDeviceOnline()){
				StopFormatCheck();
				m_lbSDCardStatus.setText(R.string.str_oper_failed);
			 }else{
				m_Cam.requDevSDCardRecordCfg(); 
				if( m_nTestCounter < 1 ){
					StopFormatCheck(); 
					ShowMsg(getString(R.string.stralm_oper_timeout));
				}else{
					Message msg = Message.obtain();
						msg.what = MSG_SYNC_TIMEOUT;
					m_MsgHandler.sendMessageDelayed(msg,2*1000);
					m_nTestCounter --;
				}
			}
		}
	}
	
	/**
	 * The null check on m_procebar keeps a second wait from starting while one is running.
	 */
	void StartSynFormatWaiting()
	{
		if(( m_procebar == null )&&( m_Cam != null )&&( m_Cam.ISDeviceOnline() )){
			m_nTestCounter = 100;
			Message msg = Message.obtain();
				msg.what = MSG_SYNC_TIMEOUT;
			m_MsgHandler.sendMessageDelayed(msg,2*1000);
			// The dialog can be cancelled; cancelling runs StopFormatCheck through cancelListener.
			m_procebar = ProgressDialog.show(this,m_Cam.getCameraName(),getString( R.string.str_Formating)+" ....",true,true, cancelListener);
		}	
	}
	
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){ 
      @Override
      public void onCancel(DialogInterface dialog) { 
    	  StopFormatCheck();
      } 
    };	
}
