/*
 * Lists a camera's user accounts and lets the user add, edit or delete them; changes go to the
 * camera only in onStop. InitActivityControl fills the list from the camera and asks the device
 * for fresh data. The reply comes back through onDevRecvUserConfigData as MSG_REFRESH_DATA, which
 * re-reads the data, refreshes the list and rechecks the user limit. Add and edit open
 * CamCfgUserItemActivity with an index (-1 for a new user). Delete clears the slot locally. Both
 * set m_bChanged, so onStop saves.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgUserGrpActivity extends Activity  implements View.OnClickListener{

	private static final int MSG_REFRESH_DATA = 1;
	
	static CamCfgUserGrpActivity m_inst = null;
	public static CamCfgUserGrpActivity GetInstance(){
		return( m_inst );
	}	
	
    protected ListView m_lstUser = null;
    private ImageButton m_btnAdd = null;
    private Button      m_btnHelp = null;
    protected CamCfgUserAdapter m_UserApd;
    
	private BeanCam   m_CamData = null;
	private P2PCam    m_Cam = null;
	/**
	 * Set by a delete or an accepted add or edit; it decides whether onStop sends the user list to
	 * the camera.
	 */
	private boolean   m_bChanged = false;
	
	String[] m_arMenu;
	private Handler m_MsgHandler = new Handler(){
		@Override
		public void handleMessage(Message message){
			switch(message.what){
			  case MSG_REFRESH_DATA:
				  if( m_Cam != null )
					  m_Cam.readUserInfor();
				  m_UserApd.notifyDataSetChanged();
			      CheckUserCount();		  
				  break;
			}
		}
	};	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cam_cfg_user_grp);

		m_CamData = (BeanCam)getIntent().getSerializableExtra("cam");
		if( m_CamData.getID() != 0 ){
			P2PCamMng mng = P2PCamMng.GetInstance();
			m_Cam = mng.GetP2PCamByCamID(m_CamData.getID());
		}	
		m_arMenu = new String[2];
		m_arMenu[0] = getString( R.string.str_edit );
		m_arMenu[1] = getString( R.string.str_delete );

		m_UserApd = new CamCfgUserAdapter(getApplicationContext(),m_Cam);
		InitActivityControl();
		m_inst = this;
	}
	
	@Override
	protected void onDestroy() {
		m_inst = null;
		super.onDestroy();
	}
	
	/**
	 * Saves only when something changed, and shows a toast if the camera save fails.
	 */
	protected void onStop() {
		
		if( m_bChanged ){
			if(!m_Cam.saveCurrUserInfor()){
				Toast.makeText(CamCfgUserGrpActivity.this,getString(R.string.str_oper_failed),Toast.LENGTH_LONG).show();
			}
		}
		super.onStop();
	}	
	
	void InitActivityControl(){
		m_btnAdd   = (ImageButton)findViewById(R.id.btnAdd);
		m_btnHelp = (Button)findViewById(R.id.btnHelp);
		m_btnAdd.setOnClickListener(this);
		m_btnHelp.setVisibility(View.GONE);
		
		m_lstUser = (ListView)findViewById(R.id.lstUsers);
		m_lstUser.setAdapter(m_UserApd);

		m_lstUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				OnSelectUserItem(pos);
			}
		});
		if( m_Cam != null ){
			// readUserInfor fills the list now, and reqUserInfor asks the device, whose reply
			// arrives through onDevRecvUserConfigData.
			m_Cam.readUserInfor();
			m_Cam.reqUserInfor();
			m_UserApd.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v) {
		if( v == m_btnAdd ){

			AddNewUser();
		}
	}
	
	/**
	 * Hides Add once the valid users reach the UserCount limit and returns false; only the delete
	 * path shows Add again.
	 */
	boolean CheckUserCount() {
		boolean ret = true;
		if( m_Cam.m_UserInfor.GetValidUserCount() >= m_Cam.m_UserInfor.UserCount ){
			m_btnAdd.setVisibility(View.GONE);
			ret = false;
		}
		return( ret );
	}
	
	public void AddNewUser(){
		
		if( CheckUserCount() ){
			Intent prm = new Intent(CamCfgUserGrpActivity.this,CamCfgUserItemActivity.class);
				prm.putExtra("cam", m_Cam.getCamInfor());
				// An index of -1 asks CamCfgUserItemActivity for a new user rather than an edit.
				prm.putExtra("idx", -1 );
			startActivityForResult(prm, 1);
		}
	}
		
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		super.onActivityResult(aRequestCode, aResultCode, aData);
	
		// Only RESULT_FIRST_USER on request 1 counts as a change; any other result leaves
		// m_bChanged untouched.
		if((aRequestCode == 1) && (aResultCode == RESULT_FIRST_USER)){
			m_UserApd.notifyDataSetChanged();
			m_bChanged = true;
			CheckUserCount();
		}
	}

	/**
	 * Keeps the tapped position for the dialog callback, which runs after ShowUserItemMoreMenu
	 * returns.
	 */
	int m_nEditPos = -1;
	public void OnSelectUserItem(int pos){	
		P2PDataUserItem usr = m_Cam.m_UserInfor.GetValidUserItemByIDX(pos);
		if( usr != null )
			ShowUserItemMoreMenu(usr,pos);
	}
	
	void   ShowUserItemMoreMenu(P2PDataUserItem usr,int pos) 
	{
		if( m_Cam != null )
		{
			m_nEditPos = pos;
			
			AlertDialog.Builder mnubld = new AlertDialog.Builder(this);
			        mnubld.setTitle(usr.User);
			        mnubld.setItems(m_arMenu,new DialogInterface.OnClickListener() {
			 
			            @Override
			            public void onClick(DialogInterface dialog, int idx) {
			                switch(idx){
			                case 0:
			    				Intent prm = new Intent(CamCfgUserGrpActivity.this,CamCfgUserItemActivity.class);
			    					prm.putExtra("cam", m_Cam.getCamInfor());
			    					prm.putExtra("idx", m_nEditPos );
			    				startActivityForResult(prm, 1);
			                	break;
			                case 1:
			                	// Deletes by storing null at that position, only in local data
			                	// until onStop saves it.
			                	m_Cam.m_UserInfor.SaveValidItemUserOK(null,m_nEditPos);
			                	m_bChanged = true;
			                	m_UserApd.notifyDataSetChanged();
			                	// One slot is now free, so Add can be offered again.
			                	m_btnAdd.setVisibility(View.VISIBLE);
			                	break;
			                }
			            }
			        });
			        mnubld.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {      
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            }
			        }); 
			        mnubld.show();
		}		
	}

	public void onDevRecvUserConfigData(int hnd) {
		if( m_Cam != null ){
			// Ignores reports whose P2P handle belongs to another camera.
			if( hnd == m_Cam.getCameraP2PHandle() ){
				Message msg = Message.obtain();
				msg.what = MSG_REFRESH_DATA;
				m_MsgHandler.sendMessage(msg);
			}
		}
	}
}
