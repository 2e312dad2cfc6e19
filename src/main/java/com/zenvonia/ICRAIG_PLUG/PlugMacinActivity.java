/*
 * Shows the control screen for one plug device passed in the "cam" extra, with buttons that open
 * the schedule, time setup and password screens and one that toggles the plug. onCreate finds the
 * live P2PCam by the bean's ID in P2PCamMng and requests its NTP config and schedule before wiring
 * the buttons. A static instance, set at the end of onCreate and cleared in onDestroy, lets other
 * code reach the open screen and call OnWIFIPlugChangeEvent to redraw the plug icon.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

public class PlugMacinActivity extends Activity implements  View.OnClickListener{

	/**
	 * Null until onCreate finishes and again after onDestroy, so callers of GetInstance must check
	 * for null.
	 */
	private static PlugMacinActivity m_inst = null;
	private BeanCam m_CamData = null;
	private P2PCam m_Cam = null;

	private ImageButton m_btnFilter;
	private ImageView m_btnSch;
	private ImageView m_btnSetup;
	private ImageView m_btnPlug;
	private ImageView m_btnPwd;
	private TextView m_lbTitle;

	public static PlugMacinActivity GetInstance() { return m_inst; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plug_macin);
		Intent it = getIntent();
		// The caller must supply the "cam" extra, because its ID is read straight away.
		m_CamData = (BeanCam) it.getSerializableExtra("cam");
		// An ID of 0 leaves m_Cam null, so every button does nothing and the plug icon is never
		// set.
		if(m_CamData.getID() != 0) {
			P2PCamMng pmng = P2PCamMng.GetInstance();
			m_Cam = pmng.GetP2PCamByCamID(m_CamData.getID());
			m_Cam.reqNTPConfig();
			// The time and password screens re-send this copy of the schedule.
			m_Cam.readDeviceSchInfor();
		}
		InitActivityControl();
		// Set only after the controls exist, so status callbacks reached through GetInstance find
		// the buttons ready.
		m_inst = this;
	}
	@Override
	protected void onDestroy() {
		m_inst = null;
		super.onDestroy();
	}
	// -------------- Init Controls --------------
	void InitActivityControl() {
		m_btnFilter = (ImageButton) findViewById(R.id.btnFilter);
		m_btnSch = (ImageView)findViewById(R.id.btn_sch);
		m_btnSetup = (ImageView)findViewById(R.id.btn_Setup);
		m_btnPlug = (ImageView)findViewById(R.id.btn_Plug);
		m_btnPwd = (ImageView)findViewById(R.id.btn_Pwd);
		m_lbTitle = (TextView)findViewById(R.id.lbTitle);

		m_btnFilter.setOnClickListener(this);
		m_btnSch.setOnClickListener(this);
		m_btnSetup.setOnClickListener(this);
		m_btnPlug.setOnClickListener(this);
		m_btnPwd.setOnClickListener(this);

		if(m_CamData != null)
			m_lbTitle.setText(String.format("%s[%s]", getString(R.string.str_DevSwitch), m_CamData.getName()));
		UpdateWiFiPlugStatus();
	}
	// ---------------- onClick -------------
	@Override
	public void onClick(View v) {
		if(m_Cam != null) {
			if(v == m_btnSch) {
				Intent prm = new Intent(this, PulgSchActivity.class);
				prm.putExtra("cam", m_CamData);
				startActivity(prm);
			}else if(v == m_btnSetup) {
				Intent prm = new Intent(this, CamCfgNTPActivity.class);
				prm.putExtra("cam", m_CamData);
				startActivity(prm);
			}else if(v == m_btnPlug) {
				// Toggles the requested state, 0 becoming 1 and any nonzero value becoming 0, then
				// redraws the icon from the current config value.
				m_Cam.setIRLedOn(m_Cam.m_IRLedCfg.IRLED_Opened == 0 ? 1 : 0);
				UpdateWiFiPlugStatus();
			}else if(v == m_btnFilter) {
				// the filter button has no action
			}else if(v == m_btnPwd) {
				Intent prm = new Intent(this, CAmCfgSetAccPwdActivity.class);
				prm.putExtra("cam", m_CamData);
				startActivity(prm);
			}
		}
	}

	public void UpdateWiFiPlugStatus() {
		if (m_Cam != null) {
			// Offline shows plug_disable; online shows plug_on or plug_off according to
			// IRLED_Opened.
			int lgid = R.drawable.plug_disable;
			if (m_Cam.ISDeviceOnline()) {
				if (m_Cam.m_IRLedCfg.IRLED_Opened != 0) {
					lgid = R.drawable.plug_on;
				} else {
					lgid = R.drawable.plug_off;
				}
			}
			m_btnPlug.setImageResource(lgid);
		}
	}
	public void OnWIFIPlugChangeEvent(int hnd) {
		// Events for other devices are ignored by matching the P2P handle against this screen's
		// device.
		if(m_Cam != null && m_Cam.getCameraP2PHandle() == hnd)
			UpdateWiFiPlugStatus();
	}
}
