/*
 * Changes a camera's access password. The camera's data comes in the "cam" extra and is used to
 * look up the live P2PCam. OK checks that the new password matches its confirmation, then sends
 * the old and new passwords to the camera. The screen closes on success or Cancel and stays open
 * after any failure.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CAmCfgSetAccPwdActivity extends Activity implements View.OnClickListener {
	private EditText  m_edOldPwd   = null;
	private EditText m_edNewPwd  = null;
	private EditText m_edCfmPwd   = null;
	private Button      m_btnOK    = null;
	private Button      m_btnCancel = null;
	private BeanCam   m_CamData = null;
	private P2PCam m_Cam         = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cam_cfg_set_acc_pwd);
		m_CamData = (BeanCam)getIntent().getSerializableExtra("cam");
		// ID 0 marks an unsaved camera, so m_Cam stays null in that case and OK changes nothing.
		if( m_CamData.getID() != 0 ){
			P2PCamMng mng= P2PCamMng.GetInstance();
			m_Cam = mng.GetP2PCamByCamID(m_CamData.getID());
		}
		InitActivityControl();
	}

	void InitActivityControl()
	{
		m_edOldPwd    = (EditText)findViewById(R.id.edOldPwd);
		m_edNewPwd   = (EditText)findViewById(R.id.edNewPwd);
		m_edCfmPwd    = (EditText)findViewById(R.id.edCfmPwd);
		m_btnOK      = (Button)findViewById(R.id.btnOK);
		m_btnCancel  = (Button)findViewById(R.id.btnCancel);
		m_btnOK.setOnClickListener(this);
		m_btnCancel.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if( v == m_btnOK ){
			   if( setCamAcccPwd() )finish();
		} else if( v == m_btnCancel )finish();
	}
	
	void ShowMsg(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	boolean setCamAcccPwd(){
		boolean rvb = false;
		String opwd = m_edOldPwd.getText().toString();
		String npwd = m_edNewPwd.getText().toString();
		String cfmpwd = m_edCfmPwd.getText().toString();
		int rs = 0;
		do {
			// Exact string comparison; on a mismatch a message is shown and nothing is sent.
			if( npwd.compareTo(cfmpwd) != 0 ){
				ShowMsg(getString(R.string.stralm_newpwd_err));
				break;
			}
			if( m_Cam == null )
				break;
			rs = m_Cam.setCameraAccpwd(opwd, npwd);
			// 0 means success; a device that is not a camera type is then rebooted and the user is
			// told.
			if( rs ==  0 ){
				if( !m_Cam.isDevTypeCamera() ){
					m_Cam.doDevReboot();
					ShowMsg(getString(R.string.strfun_rebootdev));
				}
				rvb = true;
				break;
			}
			// Results below -1 report a wrong old password; -1 or a positive result fails without
			// a message.
			if( rs  < -1 ){
				ShowMsg(getString(R.string.stralm_oldpwd_err));
				break;
			}
		}while(false);
		return rvb;
	}
}
