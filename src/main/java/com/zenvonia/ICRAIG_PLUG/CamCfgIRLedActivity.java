/*
 * Lets the user edit one camera's IR LED mode (off, automatic with a light threshold, or a daily
 * time schedule) and send it back to the device. onCreate takes the camera from the "cam" intent
 * extra. Without one, a selection dialog and a management password check run first, and success
 * ends in UpdateLedConfigShow. UpdateLedConfigShow copies m_Cam.m_IRLedCfg into the radio buttons,
 * slider and time buttons. SaveCurrentLEDConfig writes the controls back into that same object
 * before setIRLedConfigCurrent. Config replies arrive through onDevRecvLedConfigData, which
 * refreshes the screen via a Handler message.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

import java.util.Calendar;

public class CamCfgIRLedActivity extends Activity implements View.OnClickListener, RadioButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, CamListHelper.OnP2PCamlistSelectedIf
{
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null whenever no
	 * screen is live; callers such as the config-reply path must check it.
	 */
	static CamCfgIRLedActivity m_inst = null;
	public static CamCfgIRLedActivity GetInstance()
	{
		return m_inst;
	}

	private Button m_btnOK = null;
	private Button m_btnCancel = null;
	private SeekBar m_sldLevel = null;
	private TextView m_lbLevel = null;
	protected Button m_btnHelp = null;

	private BeanCam m_CamData = null;
	private P2PCam  m_Cam = null;
	
	/**
	 * True when the loaded IR_DetHigh exceeds 100; it picks the slider scale for both loading and
	 * saving the threshold.
	 */
	private boolean m_bIRHiLev = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_cam_cfg_irled);
		// A missing extra or camera ID 0 leaves m_Cam null, which opens the selection dialog
		// below.
		m_CamData = (BeanCam) getIntent().getSerializableExtra("cam");
		if(m_CamData != null && m_CamData.getID() != 0)
		{
			P2PCamMng mng = P2PCamMng.GetInstance();
			m_Cam = mng.GetP2PCamByCamID(m_CamData.getID());
		}	

		// Runs before m_inst is set. With a known camera it requests fresh config from the device
		// and shows the cached values until the reply arrives.
		InitActivityControl();

		m_inst = this;
		if(m_Cam == null)
			m_CamListHelper.ShowCameraSelectDlg(getResources().getString(R.string.str_Cam_online), "", this, this, true);
	}

	@Override
	protected void onDestroy()
	{
		m_inst = null;

		super.onDestroy();
	}
	
	private CamListHelper m_CamListHelper = new CamListHelper();

	private RadioButton m_rdIRClose = null;
	private RadioButton m_rdIRAuto = null;
	private RadioButton m_rdIRSch = null;

	private Button m_btnStartTime = null;
	private Button m_btnEndTime = null;

	void InitActivityControl()
	{
		m_btnOK = (Button) findViewById(R.id.btnOK);
		m_btnCancel = (Button) findViewById(R.id.btnCancel);
		m_sldLevel = (SeekBar) findViewById(R.id.sekLevel);
		m_lbLevel = (TextView) findViewById(R.id.lbAlarmLevel);
		m_sldLevel.setOnSeekBarChangeListener(this);

		m_layAuto = (LinearLayout) findViewById(R.id.layIRAuto);
		m_laySch = (LinearLayout) findViewById(R.id.laySch);
		
		m_rdIRClose = (RadioButton) findViewById(R.id.rdClose);
		m_rdIRAuto = (RadioButton) findViewById(R.id.rdAuto);
		m_rdIRSch = (RadioButton) findViewById(R.id.rdSch);
		
		m_btnStartTime = (Button) findViewById(R.id.btnStartTime);
		m_btnEndTime = (Button) findViewById(R.id.btnEndTime);
		
		m_btnOK.setOnClickListener(this);
		m_btnCancel.setOnClickListener(this);
		
		m_rdIRAuto.setOnCheckedChangeListener(this);
		m_rdIRClose.setOnCheckedChangeListener(this);
		m_rdIRSch.setOnCheckedChangeListener(this);
		
		m_btnStartTime.setOnClickListener(this);
		m_btnEndTime.setOnClickListener(this);
		
		m_btnHelp = (Button) findViewById(R.id.btnHelp);
		m_btnHelp.setOnClickListener(this);
		m_btnHelp.setVisibility(View.GONE);
		
		if(m_Cam != null)
		{
			m_Cam.reqIRLedConfig();
			UpdateLedConfigShow();
		}
	}

	@Override
	public void OnP2PCamlistSelected(int idx, String nm)
	{
		// A negative index is ignored; the index is used directly as the camera ID. The password
		// check answers through OnP2PDevMngPwdOK or OnP2PDevMngPwdError.
		if(idx >= 0)
		{
			P2PCamMng mng = P2PCamMng.GetInstance();
			m_Cam = mng.GetP2PCamByCamID(idx);
			m_CamData = m_Cam.getCamInfor();
			m_CamListHelper.ValidCurrentMngPwdAndCfg(this, m_Cam, this);
		}
	}

	@Override
	public void OnP2PCamlistCanceled()
	{
		finish();
	}

	@Override
	public void OnP2PDevMngPwdOK()
	{
		UpdateLedConfigShow();
	}

	@Override
	public void OnP2PDevMngPwdError()
	{
		Toast.makeText(getApplicationContext(), getString(R.string.stralm_PwdError), Toast.LENGTH_LONG).show();
		OnP2PCamlistCanceled();
	}
	
	int m_nStartHour;
	int m_nStartMin;
	int m_nEndHour;
	int m_nEndMin;
	
	/**
	 * Saving in schedule mode is refused while this is false; the time picker or ReadIRSchValue
	 * sets it.
	 */
	boolean m_bChangeSchTime;
	
	boolean m_bSelTime_Start = true;
	void doSelectTime(boolean isstart)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());

		int hour = isstart ? m_nStartHour : m_nEndHour;
		int minute = isstart ? m_nStartMin : m_nEndMin;

		// The shared listener reads this field when the dialog returns, to know which end of the
		// range to overwrite.
		m_bSelTime_Start = isstart;
		TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute)
			{
				if(m_bSelTime_Start)
				{
					m_nStartHour = hour;
					m_nStartMin = minute;
				}
				else
				{
					m_nEndHour = hour;
					m_nEndMin = minute;
				}

				UpdateIRSchTimeShow();
				m_bChangeSchTime = true;
			}
		}, hour, minute, true);

		dialog.show();
	}

	@Override
	public void onClick(View v)
	{
		if(v == m_btnOK)
		{
			// The screen stays open when saving fails, for example when schedule times are
			// rejected.
			if(SaveCurrentLEDConfig())
				finish();
		}
		else if(v == m_btnCancel)
		{
			finish();
		}
		else if(v == m_btnStartTime)
			doSelectTime(true);
		else if(v == m_btnEndTime)
			doSelectTime(false);
	}
	
	void UpdateCurrentLedLevelShow()
	{
		m_lbLevel.setText(String.format("%d", m_sldLevel.getProgress()));
	}
	
	// Each schedule bit is a 15-minute slot of the day (96 slots in three ints)
	void ReadIRSchValue()
	{
		m_nStartHour = 0;
		m_nStartMin = 0;
		m_nEndHour = 0;
		m_nEndMin = 0;
				
		int nSchCnt = 0;
		boolean isActive = false;
		boolean bStart = false;
		boolean bEnd = false;
		int[] sch = new int[3];
		int sp = 0;
		sch[0] = m_Cam.m_IRLedCfg.IRLED_SCH_0;
		sch[1] = m_Cam.m_IRLedCfg.IRLED_SCH_1;
		sch[2] = m_Cam.m_IRLedCfg.IRLED_SCH_2;
		
		for(int i=0; i< 3; i++)
		{
			for(int j=0; j < 32; j++)
			{
				// sp is counted before the bit test, so bit j of word i is slot i*32+j = sp-1, and
				// (sp-1)*15 is that slot's starting minute.
				sp ++;
				if((sch[i] & (0x01<<j)) != 0)
				{
					if(!isActive)
					{
						if(!bStart)
						{
							// A run that begins at slot 0 never sets the start. With slots 0-23
							// and 72-95 set, the start comes from slot 72 (18:00) and the end from
							// slot 24 (06:00), giving a range that wraps past midnight.
							if(sp > 1)
							{
								bStart = true;
								int mns = sp * 15;
								if(mns > 0)
									mns -= 15;
								m_nStartHour = mns / 60;
								m_nStartMin = mns % 60;
							}
						}
						
						// nSchCnt counts rising and falling edges together; the wrapped example
						// above has three.
						nSchCnt ++;
					}
					
					isActive = true;
				}
				else
				{
					if(isActive)
					{
						nSchCnt ++;
						if(!bEnd)
						{
							int mns = sp * 15;
							if(mns > 0)
								mns -= 15;
							m_nEndHour = mns / 60;
							m_nEndMin = mns % 60;
							bEnd = true;
						}
					}
					
					isActive = false;
				}
			}
		}
		
		// A run still on at slot 95 with no end found shows 23:59 as its end.
		if(m_nEndHour == 0 && m_nEndMin == 0 && isActive && !bEnd)
		{
			m_nEndHour = 23;
			m_nEndMin = 59;
		}
		
		// One to three edges is treated as a schedule that start/end buttons can represent, so
		// saving is allowed without touching the pickers.
		m_bChangeSchTime = (nSchCnt > 0 && nSchCnt < 4);
	}
	
	void UpdateIRSchTimeShow()
	{
		m_btnStartTime.setText(String.format("%s %02d:%02d", 
						CamCfgIRLedActivity.this.getString(R.string.str_StartTime), m_nStartHour, m_nStartMin));
		m_btnEndTime.setText(String.format("%s %02d:%02d", 
						CamCfgIRLedActivity.this.getString(R.string.str_EndTime), m_nEndHour, m_nEndMin));
	}
		
	private LinearLayout m_layAuto = null;
	private LinearLayout m_laySch = null;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		UpdateCurrentLedLevelShow();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		UpdateIRCfgLayShow();
	}
	
	void UpdateIRCfgLayShow()
	{
		if(m_rdIRAuto.isChecked())
			m_layAuto.setVisibility(View.VISIBLE);
		else
			m_layAuto.setVisibility(View.GONE);
		
		if(m_rdIRSch.isChecked())
			m_laySch.setVisibility(View.VISIBLE);
		else
			m_laySch.setVisibility(View.GONE);
	}
	
	private final static int MSG_REFRESH_DATA = 1;
	/**
	 * The handler is built with the activity on the main thread, so refreshes posted to it update
	 * views there.
	 */
	private Handler m_MsgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_REFRESH_DATA:
				UpdateLedConfigShow();
				break;
			}
		}
	};
	
	public void UpdateLedConfigShow()
	{
		if(m_Cam != null)
		{
			m_Cam.readIRLedConfig();
			// 0 selects off and 2 selects schedule; any other value shows automatic. Checking a
			// button also fires onCheckedChanged.
			if(m_Cam.m_IRLedCfg.IRLED_Config == 0)
				m_rdIRClose.setChecked(true);
			else if(m_Cam.m_IRLedCfg.IRLED_Config == 2)
				m_rdIRSch.setChecked(true);
			else
				m_rdIRAuto.setChecked(true);
			
			int progress = m_Cam.m_IRLedCfg.IR_DetLow;
			// On the high scale the slider shows (IR_DetLow-100)/3, e.g. 250 gives 50; otherwise
			// it shows IR_DetLow itself, clamped to 0..99.
			m_bIRHiLev = (m_Cam.m_IRLedCfg.IR_DetHigh > 100);
			if(m_bIRHiLev)
				progress = (m_Cam.m_IRLedCfg.IR_DetLow - 100) / 3;

			if (progress < 0)
				progress = 0;
			else if (progress > 99)
				progress = 99;
			m_sldLevel.setProgress(progress);
			UpdateCurrentLedLevelShow();
			
			ReadIRSchValue();
			UpdateIRSchTimeShow();
			UpdateIRCfgLayShow();
		}
	}
	
	void ShowMsg(String msg)
	{
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	boolean SaveCurrentLEDConfig()
	{
		if(m_Cam != null)
		{
			if(m_rdIRClose.isChecked())
				m_Cam.m_IRLedCfg.IRLED_Config = 0;
			else if(m_rdIRAuto.isChecked())
			{
				// Keeps the gap between high and low thresholds (at least 7) so it moves with the
				// new low value.
				int rng = m_Cam.m_IRLedCfg.IR_DetHigh - m_Cam.m_IRLedCfg.IR_DetLow;
				if(rng < 7)
					rng = 7;
					
				m_Cam.m_IRLedCfg.IRLED_Config = 1;
				if(m_bIRHiLev)
				{
					// Slider 50 on the high scale gives 50*3+100 = 250, held within 100..400.
					m_Cam.m_IRLedCfg.IR_DetLow = (m_sldLevel.getProgress() * 3) + 100;

					if (m_Cam.m_IRLedCfg.IR_DetLow < 100)
						m_Cam.m_IRLedCfg.IR_DetLow = 100;
					else if (m_Cam.m_IRLedCfg.IR_DetLow > 400)
						m_Cam.m_IRLedCfg.IR_DetLow = 400;
				}
				else
				{
					m_Cam.m_IRLedCfg.IR_DetLow = m_sldLevel.getProgress();
					if (m_Cam.m_IRLedCfg.IR_DetLow < 3)
						m_Cam.m_IRLedCfg.IR_DetLow = 3;
				}

				// Example: old gap 10, slider 50 on the low scale gives low 50 and high 60.
				m_Cam.m_IRLedCfg.IR_DetHigh = m_Cam.m_IRLedCfg.IR_DetLow + rng;
			}
			else if(m_rdIRSch.isChecked())
			{
				// Rejects an empty range, or a schedule neither read from the device nor picked by
				// the user.
				if(!m_bChangeSchTime 
						|| (m_nStartHour == m_nEndHour && m_nStartMin == m_nEndMin))
				{
					ShowMsg(getString(R.string.str_AlmIRSchTime));
					return false;
				}
				
				m_Cam.m_IRLedCfg.IRLED_Config = 2;
				// Minutes since midnight; slot j covers minute j*15, so the 96 bits pack into
				// three ints.
				int scx = m_nStartHour * 60 + m_nStartMin;
				int ecx = m_nEndHour * 60 + m_nEndMin;
				int j = 0;
				int[] sch = {0, 0, 0};
				int vx;
				// Set one bit per 15-minute slot inside the start/end range (may wrap past midnight)
				for(vx = 0; vx < 24*60; vx+=15)
				{
					// Start after end means the range wraps midnight. For 18:00-06:00, scx=1080
					// and ecx=360 set slots 0-23 and 72-95. A start of 18:10 first sets the 18:15
					// slot.
					if(scx > ecx)
					{
						if(vx < ecx || vx >= scx)
							sch[j / 32] |= (0x01 << (j % 32));
					}
					else
					{
						if(vx < ecx && vx >= scx)
							sch[j / 32] |= (0x01 << (j % 32));
					}
					j++;
				}
				
				m_Cam.m_IRLedCfg.IRLED_SCH_0 = sch[0];
				m_Cam.m_IRLedCfg.IRLED_SCH_1 = sch[1];
				m_Cam.m_IRLedCfg.IRLED_SCH_2 = sch[2];
			}
			
			// Off mode changes only IRLED_Config; the device call's result decides whether the
			// screen closes.
			return m_Cam.setIRLedConfigCurrent();
		}
		
		return false;
	}

	public void onDevRecvLedConfigData(int hnd)
	{
		// Replies for other cameras are ignored; the refresh is queued instead of applied here.
		if(m_Cam != null && hnd == m_Cam.getCameraP2PHandle())
		{
			Message msg = Message.obtain();
			msg.what = MSG_REFRESH_DATA;
			m_MsgHandler.sendMessage(msg);
		}
	}
}
