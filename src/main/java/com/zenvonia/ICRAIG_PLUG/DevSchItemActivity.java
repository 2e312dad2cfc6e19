/*
 * Edits one on/off schedule entry for a networked plug and sends it to the device, retrying until
 * the device confirms or the retries run out. onCreate finds the camera through P2PCamMng using
 * the ID of the "cam" extra, and takes the item at the "idx" extra or starts a new one.
 * InitActivityControl binds the views, and UpdateSchItemShow draws the item, with
 * SetRadioButtonSel keeping the radio choice, the day panels and SchType in step. OK runs
 * SavecurrentSchItem, which checks the entry by type and then calls StartSaveLoadWaiting; that
 * sends through doSaveSchItem and chains MSG_SAVE_TIMEOUT ticks on m_MsgHandler. OnSaveOKEvent
 * only sets a flag and posts MSG_SAVE_OK, so closing the dialog and finishing run inside
 * handleMessage.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.bean.BeanCam;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DevSchItemActivity extends Activity 
							    implements View.OnClickListener, EsnCheckBox.OnEsnCheckBoxEvent, RadioGroup.OnCheckedChangeListener {
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null whenever no
	 * such screen exists.
	 */
	static DevSchItemActivity m_inst=null;
	public static DevSchItemActivity GetInstance(){return m_inst;}
	TextView m_lbTitle=null;
	
	Button   m_btnOK=null;
	Button   m_btnCancel=null;

	RadioGroup m_rdGroup=null;
	RadioButton m_rdTimer=null;
	RadioButton m_rdOneTimes=null;
	RadioButton m_rdDay=null;
	RadioButton m_rdWeek=null;
	RadioButton m_rdMonth=null;
	/**
	 * The button currently highlighted; SetRadioButtonSel compares against it to skip repeat
	 * selections and to reset its colors when another button is chosen.
	 */
	RadioButton m_rdLastSel=null;
	
	Button      m_btnTime=null;
	
	LinearLayout  m_layWeek;
	CheckBox      m_chkWeek[];
	/**
	 * Entry i of this id array is checkbox i, which stands for bit i of SchMask in
	 * MakeWeekSelRepeat and UpdateWeekSelShow.
	 */
	private int[] m_chkIDWeek=null;

	LinearLayout  m_layMonth;
	CheckBox      m_chkMon[];
	/**
	 * Same mapping for the month: day 1 is index 0 and bit 0, and day 31 is bit 30.
	 */
	private int[] m_chkIDMonth=null;
	
	TextView      m_lbPlugOper=null;
	EsnCheckBox   m_chkPlugON=null;
	
	
	private BeanCam 	 m_CamData=null;
	private P2PCam       m_Cam=null;
	private P2PDataSchItem m_SchItem=null;
	/**
	 * -1 means the item is new and not yet in m_Cam.m_lstSchItem; 0 or more means it was taken
	 * from that list at this index.
	 */
	private int          m_nSchItemIdx=-1;
	
	private static final int MSG_SAVE_TIMEOUT=1;
	private static final int MSG_SAVE_OK     =2;
	/**
	 * Delay in milliseconds between save ticks.
	 */
	private static final int OPER_TIMER_OUT=4000;
	/**
	 * Set once the device confirms; OnSaveTimeOut checks it so a tick that arrives after
	 * confirmation finishes the screen instead of resending.
	 */
	private boolean          m_bSaveOK=false;
	// remaining save retries while waiting for the device
	private int              m_nSaveCounter=0;
	private ProgressDialog  m_procebar=null;
	/**
	 * Built with no Looper argument during field setup, so it runs on the thread that creates the
	 * activity, and UI work posted to it is safe to do there.
	 */
	private Handler         m_MsgHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SAVE_TIMEOUT:
				OnSaveTimeOut();
				break;
			case MSG_SAVE_OK:
				OnSaveOKMsg();
				break;
			}
		}
	};
	
	/**
	 * Runs when the user cancels the progress dialog; it stops the retry chain and asks the device
	 * for its schedule list again.
	 */
	private DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			ExitSaveTimeWaiting();
			m_Cam.reqDeviceSchInfor();
		}		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView; after it the platform throws.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dev_sch_item);
		
		// If the extra is missing or its ID is 0, m_Cam stays null and SavecurrentSchItem then
		// returns false without sending.
		m_CamData=(BeanCam ) getIntent().getSerializableExtra("cam");
		if(m_CamData!=null && m_CamData.getID()!=0){
        	P2PCamMng  CamObjMng=P2PCamMng.GetInstance();
        	m_Cam=CamObjMng.GetP2PCamByCamID(m_CamData.getID());

        	Integer  schidx=(Integer )getIntent().getSerializableExtra("idx");
        	if(null==schidx)
        		schidx=-1;
        	// An index outside the list leaves m_SchItem null, so the screen treats the entry as a
        	// new item.
        	if(schidx>=0 && schidx<m_Cam.m_lstSchItem.size()){ 
        		m_SchItem=m_Cam.m_lstSchItem.get(schidx);
        		m_nSchItemIdx=schidx;
        	}
		}
		if(null==m_SchItem)
			m_SchItem=new P2PDataSchItem();
		
		// The arrays must exist before InitActivityControl fills them with the checkbox views.
		m_chkWeek=new CheckBox[7];
		m_chkIDWeek=new int[]{R.id.chkWeek0,R.id.chkWeek1,R.id.chkWeek2,R.id.chkWeek3
				             ,R.id.chkWeek4,R.id.chkWeek5,R.id.chkWeek6};
		m_chkMon=new CheckBox[31];
		m_chkIDMonth=new int[]{R.id.chkMon1,R.id.chkMon2,R.id.chkMon3,R.id.chkMon4,R.id.chkMon5
				,R.id.chkMon6,R.id.chkMon7,R.id.chkMon8,R.id.chkMon9,R.id.chkMon10
				,R.id.chkMon11,R.id.chkMon12,R.id.chkMon13,R.id.chkMon14,R.id.chkMon15
				,R.id.chkMon16,R.id.chkMon17,R.id.chkMon18,R.id.chkMon19,R.id.chkMon20
				,R.id.chkMon21,R.id.chkMon22,R.id.chkMon23,R.id.chkMon24,R.id.chkMon25
				,R.id.chkMon26,R.id.chkMon27,R.id.chkMon28,R.id.chkMon29,R.id.chkMon30
				,R.id.chkMon31};
		
		InitActivityControl();
		
		m_inst=this;
	}
	
	@Override
	protected void onDestroy() {
		m_inst=null;
		super.onDestroy();
	}
	
	/**
	 * Binds every view and registers the listeners. UpdateSchItemShow is called last because it
	 * needs all of them.
	 */
	void InitActivityControl(){
		m_btnOK=(Button)findViewById(R.id.btnOK);
		m_btnCancel=(Button)findViewById(R.id.btnCancel);
		
		m_btnOK.setOnClickListener(this);
		m_btnCancel.setOnClickListener(this);		
		
		m_lbTitle=(TextView)findViewById(R.id.lbTitle);

		m_rdGroup=(RadioGroup) findViewById(R.id.rdgrpSch);
		m_rdTimer=(RadioButton) findViewById(R.id.rdTimer);
		m_rdOneTimes=(RadioButton) findViewById(R.id.rdOneTime);
		m_rdDay=(RadioButton) findViewById(R.id.rdDay);
		m_rdWeek=(RadioButton) findViewById(R.id.rdWeek);
		m_rdMonth=(RadioButton) findViewById(R.id.rdMonth);
		// setChecked inside SetRadioButtonSel fires this listener again. That nested call returns
		// at once because m_rdLastSel is already set to the same button.
		m_rdGroup.setOnCheckedChangeListener(this);
		
		m_layWeek=(LinearLayout) findViewById(R.id.layWeek);
		for(int i=0;i<7;i++)
			m_chkWeek[i]=(CheckBox) findViewById(m_chkIDWeek[i]);
		m_layMonth=(LinearLayout) findViewById(R.id.layMonth);
		for(int i=0; i<31; i++)
			m_chkMon[i]=(CheckBox) findViewById(m_chkIDMonth[i]);

		m_lbPlugOper=(TextView)findViewById(R.id.lbPlugOper);
		m_chkPlugON=(EsnCheckBox)findViewById(R.id.chkPlugOper);
		m_btnTime=(Button)findViewById(R.id.btnSetTime);
		
		m_chkPlugON.CallCheckBoxEvent=this;
		m_btnTime.setOnClickListener(this);
		
		UpdateSchItemShow();
	}
	
	/**
	 * Checks and restyles the chosen button, shows only the day panel that matches it, and copies
	 * the checked radio type into SchType. Selecting the same button again does nothing.
	 */
	void SetRadioButtonSel(RadioButton rd){
		if(m_rdLastSel==rd)
			return;
		if(m_rdLastSel!=null){
			m_rdLastSel.setBackgroundResource(R.color.clr_NULL);
			m_rdLastSel.setTextColor(getResources().getColor(R.color.clr_tabtxt));
		}
		m_rdLastSel=rd;
		m_rdLastSel.setChecked(true);
		m_rdLastSel.setBackgroundResource(R.color.clr_livetool_bg);
		m_rdLastSel.setTextColor(getResources().getColor(R.color.clr_tabtxt_a));
		
		if(m_rdLastSel==m_rdTimer || m_rdLastSel==m_rdOneTimes || m_rdLastSel==m_rdDay){
			m_layMonth.setVisibility(View.GONE);
			m_layWeek.setVisibility(View.GONE);
		}
		else if(m_rdLastSel==m_rdWeek){
			m_layMonth.setVisibility(View.GONE);
			m_layWeek.setVisibility(View.VISIBLE);
			// The week and month panels both read the same SchMask, so switching type shows the
			// current mask bits as days of the new type.
			UpdateWeekSelShow();
		}else if(m_rdLastSel==m_rdMonth){
			m_layMonth.setVisibility(View.VISIBLE);
			m_layWeek.setVisibility(View.GONE);
			UpdateMonthSelShow();
		}
		
		// schedule types: 1 timer, 2 one time, 3 per day, 4 per week, 5 per month
		if(m_rdTimer.isChecked())
			m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_TIMER;
		else if(m_rdOneTimes.isChecked())
			m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_ONE;
		else if(m_rdDay.isChecked())
			m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_DAY;
		else if(m_rdWeek.isChecked())
			m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_WEEK;
		else if(m_rdMonth.isChecked())
			m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_MONTH;
		
		UpdateTimerShowText();
		// Any SchOper other than 0 shows the plug as switched on.
		m_chkPlugON.SetBtnChecked(m_SchItem.SchOper==0?false:true);
		UpdatePlugOperMsg();
	}
	
	void UpdateTimerShowText(){
		// Only one-time entries carry a date, so only they show the date before the time.
		if(m_rdLastSel==m_rdOneTimes){
			m_btnTime.setText(String.format("%s : %s %s", 
				getString(R.string.str_TimeOper)
				,	m_SchItem.MakeSchOnetimeDateShow()
				,	m_SchItem.MakeSchTimeStringShow()));
		}else{
			m_btnTime.setText(String.format("%s : %s",
				getString(R.string.str_TimeOper)
				,	m_SchItem.MakeSchTimeStringShow()));
		}
	}
	
	void UpdatePlugOperMsg(){
		if(m_chkPlugON.GetBtnChecked()){
			m_lbPlugOper.setText(R.string.str_PlugOn);
		}else{
			m_lbPlugOper.setText(R.string.str_PlugOFF);
		}		
	}
	
	void UpdateWeekSelShow(){
		for(int i=0; i<7; i++)
			m_chkWeek[i].setChecked(m_SchItem.isSchmaskSelected(i));
	}
	void UpdateMonthSelShow(){
		for(int i=0; i<31; i++)
			m_chkMon[i].setChecked(m_SchItem.isSchmaskSelected(i));
	}
	
	/**
	 * Selects the radio button for SchType, which in turn redraws the panels, time text and plug
	 * switch. An unknown type falls back to the timer button.
	 */
	public void UpdateSchItemShow(){
		switch(m_SchItem.SchType){
		case P2PDataSchItem.P2PDEVSCH_TIMER:
			SetRadioButtonSel(m_rdTimer);
			break;
		case P2PDataSchItem.P2PDEVSCH_ONE:
			SetRadioButtonSel(m_rdOneTimes);
			break;
		case P2PDataSchItem.P2PDEVSCH_DAY:
			SetRadioButtonSel(m_rdDay);
			break;
		case P2PDataSchItem.P2PDEVSCH_WEEK:
			SetRadioButtonSel(m_rdWeek);
			break;
		case P2PDataSchItem.P2PDEVSCH_MONTH:
			SetRadioButtonSel(m_rdMonth);
			break;
		default:
			SetRadioButtonSel(m_rdTimer);
			break;
		}
		if(m_nSchItemIdx>=0){//Can't modify to timing
			m_rdTimer.setVisibility(View.GONE);
		}else{
			m_rdTimer.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v==m_btnOK){
			SavecurrentSchItem();
		}else if(v==m_btnCancel){
			finish();
		}else if(v==m_btnTime){
			// One-time entries need a date as well as a time, so they get the combined dialog; the
			// other types pick only a time.
			if(this.m_rdOneTimes.isChecked())
				doSelectDateTime();
			else
				doSelectTime();
		}
	}
	
	@Override
	public boolean OnEsnCheckBox_Click(EsnCheckBox sender) {
		// Keeps the on/off label in step with the switch after the user toggles it.
		UpdatePlugOperMsg();
		return false;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reads the group's checked id rather than checkedId; -1, meaning nothing is checked, is
		// skipped.
		int rdid=group.getCheckedRadioButtonId();
		if(rdid>=0){
			RadioButton rd=(RadioButton ) findViewById(rdid);
			if(rd!=null)
				SetRadioButtonSel(rd);
		}
	}
	
	void doSelectDateTime(){
		View view=View.inflate(this, R.layout.dlg_datetime_sel, null);
		final DatePicker datePicker=(DatePicker) view.findViewById(R.id.sel_date);
		final TimePicker timePicker=(TimePicker)view.findViewById(R.id.sel_time);
		
		// A SchMask of 0 means no date has been stored yet, so the pickers start at the current
		// date and time. The stored month is 1-based, while DatePicker and Calendar are 0-based,
		// hence the -1 here and the +1 on save.
		if(m_SchItem.SchMask==0){
			Calendar c=Calendar.getInstance();
			datePicker.init(c.get(Calendar.YEAR)
					,c.get(Calendar.MONTH)
					,c.get(Calendar.DAY_OF_MONTH), null);
			timePicker.setIs24HourView(false);
			timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		}else{
			datePicker.init(m_SchItem.GetSchMaskDateYear()
					,m_SchItem.GetSchMaskDateMonth()-1
					,m_SchItem.GetSchMaskDateDay(), null);
			timePicker.setIs24HourView(false);
			timePicker.setCurrentHour(m_SchItem.SchHour);
			timePicker.setCurrentMinute(m_SchItem.SchMinute);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setTitle(R.string.str_TimeOper);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					m_SchItem.SetSchMaskDateValue(datePicker.getYear(), datePicker.getMonth()+1, datePicker.getDayOfMonth());
					m_SchItem.SchHour=timePicker.getCurrentHour();
					m_SchItem.SchMinute=timePicker.getCurrentMinute();
					m_SchItem.SchSec=0;

					UpdateTimerShowText();
					// Only shows a warning; the chosen values stay in the item even if the check
					// fails, and SavecurrentSchItem checks them again.
					CheckOneTimesOpenTime();
				}
			});
		builder.show();		
	}
	
	void doSelectTime(){
		TimePickerDialog dialog=new TimePickerDialog(this, 
				new TimePickerDialog.OnTimeSetListener(){
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						m_SchItem.SchHour=hour;
						m_SchItem.SchMinute=minute;
						m_SchItem.SchSec=0;
						UpdateTimerShowText();
					}}
			,m_SchItem.SchHour, m_SchItem.SchMinute, 
			m_SchItem.SchType==P2PDataSchItem.P2PDEVSCH_TIMER);
		dialog.show();
	}
	
	void ShowMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns true (and can show a toast) unless the hour is in 0..23 and the minute in 0..59.
	 */
	boolean isSchTimerInvalid(boolean showmsg){
		boolean bres=false;
		if( m_SchItem.SchHour<0 || m_SchItem.SchMinute<0
			 || m_SchItem.SchHour>23 || m_SchItem.SchMinute>59
		){
			if(showmsg)
				ShowMsg(getString(R.string.stralm_invalid_time));
			bres=true;
		}
		return bres;
	}
	
	/**
	 * Returns true when the one-time moment is not at least 3 minutes from now. Example: at
	 * 10:00:30, 10:03 (seconds 0) is before 10:03:30, so it is rejected; at exactly 10:00:00,
	 * 10:03 passes.
	 */
	boolean isSchOneTimesDatetimeInvalid(boolean showmsg){
		boolean bres=false;
		try{
			//consider 3 minutes as limit
			Calendar  ctv=new GregorianCalendar(m_SchItem.GetSchMaskDateYear()
					, m_SchItem.GetSchMaskDateMonth()-1, m_SchItem.GetSchMaskDateDay()
					, m_SchItem.SchHour, m_SchItem.SchMinute, 0);
			Date schdt=ctv.getTime();
			Calendar cla=Calendar.getInstance();
			cla.setTime(new Date());
			cla.add(Calendar.MINUTE, 3);
			if(schdt.before(cla.getTime())){
				if(showmsg)
					ShowMsg(getString(R.string.stralm_invalid_time));					
				bres=true;
			}
		}catch(Exception ee){
			if(showmsg)
				ShowMsg(getString(R.string.stralm_invalid_time));			
			bres=true;
		}
		return bres;		
	}
	
	/**
	 * Returns true for an out-of-range time, and also for 00:00, which counts as an empty
	 * countdown for a timer.
	 */
	boolean isSchTimerISNull(boolean showmsg){
		boolean bres=false;
		if((m_SchItem.SchHour==0 && m_SchItem.SchMinute==0)
			|| isSchTimerInvalid(false)
		){
			bres=true;
			if(showmsg)
				ShowMsg(getString(R.string.stralm_invalid_time));
		}
		return bres;
	}
	
	/**
	 * Example: Sunday-side boxes 0 and 2 checked gives 1|4 = 5; no box checked gives 0, which the
	 * save rejects.
	 */
	int MakeWeekSelRepeat(){
		int m=0;
		for(int i=0; i<7; i++)
			if(m_chkWeek[i].isChecked())
				m|=(1<<i);
		return m;
	}
	int MakeMonthSelRepeat(){
		int m=0;
		for(int i=0; i<31; i++)
			if(m_chkMon[i].isChecked())
				m|=(1<<i);
		return m;
	}
	
	/**
	 * The checks run in order (stored date, time range, at least 3 minutes ahead) and stop at the
	 * first failure, so at most one toast appears.
	 */
	boolean CheckOneTimesOpenTime(){
		boolean bres=false;
		if(!m_SchItem.isSchMaskDateOK()){
			ShowMsg(getString(R.string.stralm_invalid_time));
		}else if(isSchTimerInvalid(true) || isSchOneTimesDatetimeInvalid(true)){
		}else{
			bres=true;
		}
		return bres;
	}
	
	/**
	 * Copies the plug switch into SchOper, checks the fields for the chosen type, and returns
	 * false after the first failing check. It returns true once a send has been attempted, even if
	 * StartSaveLoadWaiting then reports a failure.
	 */
	boolean SavecurrentSchItem(){
		boolean bres=false;
		if(m_Cam==null)
			return false;
		// An offline device shows its status text, and the method returns false.
		if(m_Cam!=null && !m_Cam.ISDeviceOnline()){
			ShowMsg(m_Cam.getCamStatusMsg());
		}else{
			if(m_chkPlugON.GetBtnChecked())
				m_SchItem.SchOper=1;
			else
				m_SchItem.SchOper=0;
			
			if(m_rdTimer.isChecked()){
				if(isSchTimerISNull(true))
					return false;
				// Timer items have their own capacity check; every other type uses
				// isDevSchItemFull.
				if(m_Cam.isDevSchTimerItemFull()){
					ShowMsg(getString(R.string.stralm_schitem_full));
					return false;
				}
				// Timer mask is seconds into the day, for example 01:30:00 gives 3600+1800+0 =
				// 5400.
				m_SchItem.SchMask=m_SchItem.SchHour*3600+m_SchItem.SchMinute*60+m_SchItem.SchSec;
				m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_TIMER;
			}else if(m_rdOneTimes.isChecked()){
				if(!CheckOneTimesOpenTime())
					return false;
				if(m_Cam.isDevSchItemFull()){
					ShowMsg(getString(R.string.stralm_schitem_full));
					return false;
				}
				m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_ONE;
			}else if(m_rdDay.isChecked()){
				if(isSchTimerInvalid(true))
					return false;
				if(m_Cam.isDevSchItemFull()){
					ShowMsg(getString(R.string.stralm_schitem_full));
					return false;
				}
				
				m_SchItem.SchMask=0;
				m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_DAY;
			}else if(m_rdWeek.isChecked()){
				if(isSchTimerInvalid(true))
					return false;
				if(m_Cam.isDevSchItemFull()){
					ShowMsg(getString(R.string.stralm_schitem_full));
					return false;
				}
				// A weekly item with no day checked is rejected here, before anything is sent.
				m_SchItem.SchMask=MakeWeekSelRepeat();
				if(m_SchItem.SchMask==0){
					ShowMsg(getString(R.string.stralm_selrepeat_date));
					return false;
				}
				m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_WEEK;
			}else if(m_rdMonth.isChecked()){
				if(isSchTimerInvalid(true))
					return false;
				if(m_Cam.isDevSchItemFull()){
					ShowMsg(getString(R.string.stralm_schitem_full));
					return false;
				}
				m_SchItem.SchMask=MakeMonthSelRepeat();
				if(m_SchItem.SchMask==0){
					ShowMsg(getString(R.string.stralm_selrepeat_date));
					return false;
				}
				m_SchItem.SchType=P2PDataSchItem.P2PDEVSCH_MONTH;
			}
			
		  
			// A new non-timer item is added to the camera's list before the send, because
			// SaveCurrentSchInfor sends that list, and only once when OK is pressed again. Timer
			// items go through addDevSchTimerItem instead.
			if(m_SchItem.SchType!=P2PDataSchItem.P2PDEVSCH_TIMER 
				&& m_nSchItemIdx==-1 && !m_Cam.m_lstSchItem.contains(m_SchItem))
				m_Cam.m_lstSchItem.add(m_SchItem);
			StartSaveLoadWaiting();
			bres=true;
			Log.d("SCHITM", "SchMsk:"+m_SchItem.SchMask+", SchOper:"+m_SchItem.SchOper);
		}
		return bres;
	}
	
	/**
	 * Sends one timer item on its own, or else the camera's whole schedule list. A false result
	 * makes StartSaveLoadWaiting show a failure without opening the dialog.
	 */
	public boolean doSaveSchItem(){
		boolean bres=true;
		if(m_SchItem.SchType==P2PDataSchItem.P2PDEVSCH_TIMER)
			bres=m_Cam.addDevSchTimerItem(m_SchItem);
		else
			bres=m_Cam.SaveCurrentSchInfor();
		return bres;
	}
	
	/**
	 * Only sets the flag and posts MSG_SAVE_OK; dismissing the dialog and finishing happen in
	 * OnSaveOKMsg on the handler's thread.
	 */
	public void OnSaveOKEvent(){
		m_bSaveOK=true;
		
		Message msg=Message.obtain();
		msg.what=MSG_SAVE_OK;
		m_MsgHandler.sendMessage(msg);		
	}
	
	public void OnSaveOKMsg(){
		m_bSaveOK=true;
		ExitSaveTimeWaiting();
		
		// Result code 1 tells the caller the item was saved.
		this.setResult(1);
		finish();
	}
	
	/**
	 * Runs every OPER_TIMER_OUT ms while the progress dialog is up. Each run resends the item, and
	 * after 6 retries (about 24 s in total) the connection is closed and a timeout is shown.
	 */
	public void OnSaveTimeOut(){
		// A null dialog means the wait has already ended, so a late tick does nothing.
		if(m_procebar!=null){
			if(m_bSaveOK){
				ExitSaveTimeWaiting();
				this.setResult(1);
				finish();
			}else{
				// If the device went offline during the wait, the retries stop and a failure is
				// shown.
				if(!m_Cam.ISDeviceOnline()){
					ExitSaveTimeWaiting();
					ShowMsg(getString(R.string.str_oper_failed));
				}else {
					doSaveSchItem();
					if(m_nSaveCounter<1){
						m_Cam.closeDeviceConnection();
						ExitSaveTimeWaiting();
						ShowMsg(getString(R.string.stralm_oper_timeout));
					}else{
						Message msg=Message.obtain();
						msg.what=MSG_SAVE_TIMEOUT;
						m_MsgHandler.sendMessageDelayed(msg, OPER_TIMER_OUT);
						m_nSaveCounter--;			
					}
				}
			}
		}
	}
	
	/**
	 * Clearing the dialog reference and the queued tick ends the wait's retries.
	 */
	void ExitSaveTimeWaiting(){
		if(m_procebar!=null){
			m_MsgHandler.removeMessages(MSG_SAVE_TIMEOUT);
			m_nSaveCounter=0;
			m_procebar.dismiss();
			m_procebar=null;
		}
	}
	
	/**
	 * Ends any earlier wait first so that only one tick chain runs. The dialog and retries start
	 * only if the first send succeeds.
	 */
	void StartSaveLoadWaiting(){
		ExitSaveTimeWaiting();
		
		if(m_procebar==null
				&& m_Cam!=null && m_Cam.ISDeviceOnline()
		){			
			if(!doSaveSchItem()){
				ShowMsg(getString(R.string.str_oper_failed));
			}else{
				m_bSaveOK=false;
				// With 5, the chain gives 6 ticks in total: 5 that resend and reschedule, then a
				// 6th that resends and gives up.
				m_nSaveCounter=5;
				Message msg=Message.obtain();
				msg.what=MSG_SAVE_TIMEOUT;
				m_MsgHandler.sendMessageDelayed(msg, OPER_TIMER_OUT);
				
				
				// The dialog is indeterminate and cancelable, with cancelListener handling a
				// cancel.
				m_procebar=ProgressDialog.show(this, "", "", true, true, cancelListener);
			}
		}
	}
	
}
