/*
 * Lets the user choose between adding a camera that is already online and setting up a camera's
 * Wi-Fi. The first choice opens CamDetailActivity with a new empty BeanCam, the second opens
 * WIFISetupActivity. Either choice finishes this screen, so going back from the next screen skips
 * it.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvonia.p2pComm.bean.BeanCam;

public class CamAddSelectAvtivity extends Activity implements View.OnClickListener {
	private Button m_btnAddOnline = null;
	private Button m_btnSetWIFI = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_add_select);
		InitActivityControl();
	}
	
	void InitActivityControl()
	{
		m_btnAddOnline =(Button)findViewById(R.id.btnAddOnlineCam);
		m_btnSetWIFI =(Button)findViewById(R.id.btnSetupCamWIFI);
		m_btnAddOnline.setOnClickListener(this);
		m_btnSetWIFI.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if( v == m_btnAddOnline ){
			Intent prm = new Intent(this, CamDetailActivity.class);
			prm.putExtra("cam",new BeanCam());
			startActivity(prm);
			finish();
		}else if(v == m_btnSetWIFI){
			Intent prm = new Intent(this, WIFISetupActivity.class);
			startActivity(prm);
			finish();
		}
	}
}
