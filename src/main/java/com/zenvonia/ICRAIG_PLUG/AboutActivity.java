/*
 * Shows an about screen with the app version, read from the package info through MainActivity's
 * package manager. If there is no MainActivity instance or the lookup throws, the fixed fallback
 * text is shown instead. The back key opens MainActivity's exit prompt instead of closing this
 * screen.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

public class AboutActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		String strVer = "Ver 1.3.18";
		try{
			MainActivity minst = MainActivity.getInstance();
			if( minst != null ){
				PackageInfo pInfo = minst.getPackageManager().getPackageInfo(minst.getPackageName(), 0);
				strVer = "Ver "+pInfo.versionName;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		TextView lbver  = (TextView)findViewById(R.id.lbVer);
		lbver.setText(strVer);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) // 屏蔽返回键（不按系统默认处理）
	{
		boolean rvb = false;
		if( keyCode == KeyEvent.KEYCODE_BACK){
			MainActivity mact = MainActivity.getInstance();
			if( mact != null ){
				mact.DoAppExitAsk();
				rvb = true;
			}
		}
		// Any other key, or back when no MainActivity instance exists, gets the default handling.
		if( !rvb )rvb = super.onKeyDown(keyCode, event);
		return rvb;
	}
}
