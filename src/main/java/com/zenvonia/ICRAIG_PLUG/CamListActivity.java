/*
 * Shows the list of P2P devices and sends taps on its rows and buttons to other screens. A row tap
 * checks the device's online state and user count. It then opens the plug screen for power
 * switches, the device menu for other non-camera types, or the live view once the relay and
 * live-data requests succeed. A long tap or the row's more button opens the same menu, and
 * m_CurrCam holds the device that the menu actions, the password dialog and returned results work
 * on. The public Recv and Post methods only queue messages on MyHandler, which refreshes the list
 * and saves snapshots when it handles them.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.lang.ref.WeakReference;

public class CamListActivity extends 	Activity implements View.OnClickListener, P2PCamListAdapter.P2PCam_ListItemEvent
{

	/**
	 * Request codes for startActivityForResult; onActivityResult matches each one to decide
	 * whether to refresh the list or, for the live view, stop media.
	 */
	public static final int m_nReq_CamDet 	= 0 ;
	public static final int m_nReq_CamLive 	= 1 ;
	public static final int m_nReq_CamSeh	= 2 ;
	public static final int m_nReq_Win4		= 3 ;

	/**
	 * Values of Message.what that MyHandler switches on.
	 */
	private static final int 	 MSG_REFRESH_CAMLIST			= 1 ;
	private static final int 	 MSG_REFRESH_SNAPSHOT			= 2 ;
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null outside
	 * that span.
	 */
	private static CamListActivity m_inst = null ;
	private MyHandler m_MsgHandler ;

	public static CamListActivity getInstance( )
	{
		return m_inst ;
	}
	
	private SDCardTool  m_sdcard ;
	
	private ImageButton m_btnAdd = null ;
	private ImageButton m_btnSeh = null ;
	private ImageButton m_btnWin4= null ;
	private ImageView 	m_imgLogo = null ;
	private P2PCamListAdapter m_camapd ;
	private ListView   	 m_lstCam = null ;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before setContentView adds content, so this comes
		// first.
		super.requestWindowFeature( Window.FEATURE_NO_TITLE) ;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_list);
		m_MsgHandler = new MyHandler(this);
        
        m_sdcard = new SDCardTool( this ) ;
        // A missing SD card only warns here; ProceCamSnapshotMsg later checks again and skips
        // saving.
        if( !m_sdcard.SDCardOK() )
        {        	
    		 Toast.makeText(getApplicationContext(),
    				   				getResources().getString( R.string.stralm_NoSDCard ), 
    				   				Toast.LENGTH_LONG).show();        	    
        }
        
        // The adapter must exist before InitActivityControl, which attaches it to the list view.
        m_camapd = new P2PCamListAdapter( getApplicationContext(), this ) ;
        InitActivityControl() ;
        m_inst = this ;
        m_nShowLnkModeCnt = 0 ;
	}


	@Override
	protected void onDestroy() 
	{
		m_inst = null ;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{          
		boolean bProced = false ; 
		// Back asks MainActivity's exit question and consumes the key only when that instance
		// exists; otherwise the default Back handling runs.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			MainActivity mact = MainActivity.getInstance( ) ;
			if( mact != null )
			{
				mact.DoAppExitAsk( ) ;
				bProced = true ;
			}
		}
		if( !bProced )
			bProced = super.onKeyDown(keyCode, event) ;
		return bProced ;
	}
	
	/**
	 * Device picked by the last row tap, long tap or more-button tap; the menu, password and
	 * result code all read it.
	 */
	private P2PCam m_CurrCam = null ;
 		
	/**
	 * Message.obtain leaves arg1 at 0, so the handler forwards handle 0 to the plug screen for
	 * this plain refresh.
	 */
	public void PostUpdateDevStatusMsg( )
	{
    	Message msg = Message.obtain();
    	msg.what = MSG_REFRESH_CAMLIST ;
    	m_MsgHandler.sendMessage(msg);
	}
	
	void InitActivityControl( )
	{
		m_btnAdd = (ImageButton) findViewById(R.id.btnAdd) ;
		m_btnSeh = (ImageButton) findViewById(R.id.btnSeh) ;
		m_btnWin4 = (ImageButton) findViewById(R.id.btnWin4) ;
		m_lstCam = (ListView) findViewById( R.id.lstFun ) ;
		m_imgLogo = (ImageView) findViewById(R.id.imgLogo) ;
		m_btnAdd.setOnClickListener(this);
		m_btnSeh.setOnClickListener(this);
		m_btnWin4.setOnClickListener( this );
		m_imgLogo.setOnClickListener( CamListActivity.this );
		// The four-view button is hidden, so its branch in onClick runs only if the button is
		// shown again.
		m_btnWin4.setVisibility( View.GONE );
		
		
        m_lstCam.setAdapter( m_camapd ) ;
        // Lets the adapter report more-button, switch and logo taps on a row back to this
        // activity.
        m_camapd.CallP2PListItemEvent = this ;
        m_lstCam.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
	        @Override 
	        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
	        {
	        	// Checks run in order: offline, no online users, power switch, non-camera, relay,
	        	// live data; the first match decides.
	        	m_CurrCam = (P2PCam) m_camapd.getItem( pos ) ;
	        	if( m_CurrCam != null )
	        	{
	        		if( !m_CurrCam.ISDeviceOnline( ) )
	        		{
	        			ShowMsg( getResources().getString( R.string.stralm_CameraOffLine ) );
	        		}
	        		else if( m_CurrCam.GetDevOnlineUserCount( ) < 1 )
	        		{
	        			// Online but with fewer than 1 user counts as a timeout, and the
	        			// connection is closed.
	        			ShowMsg(getResources().getString( R.string.stralm_network_timeout )  ); 	
	        			m_CurrCam.closeDeviceConnection();
	        		}
	        		else if( m_CurrCam.isDevPowerSwitch() )
        		    {
	        			// Started without a request code, so nothing returns to onActivityResult
	        			// from the plug screen.
	        			Intent prm = new Intent( CamListActivity.this, PlugMacinActivity.class ) ;
	        			prm.putExtra("cam", m_CurrCam.getCamInfor() ) ;
	        			startActivity( prm ) ;
        		    }
	        		else if( !m_CurrCam.isDevTypeCamera( ) )
	        		{
	        			ShowCameraMoreMenu( ) ;
	        		}
	        		else if( m_CurrCam.CheckAndRequRelayConnect( ) < 1 && 
	        				 m_CurrCam.CheckAndRequRelayConnect( ) < 1 )
	        		{
	        			// Reached only when both consecutive relay checks returned below 1.
	        			ShowMsg( getResources().getString( R.string.stralm_network_timeout )  );
	        			m_CurrCam.closeDeviceConnection();
	        		}
	        		else
	        		{
	        			// Live data must be granted before the live screen opens; if it is
	        			// refused, the connection is closed and the user stays on the list.
	        			m_CurrCam.CheckCameraLinkModeNeed( ) ;
	        			if( !m_CurrCam.RequLiveData( true, false ) )
	        			{
	        				ShowMsg( getResources().getString( R.string.stralm_RequMediaErr ) );			        				
	        				m_CurrCam.closeDeviceConnection();
	        			}
	        			else
	        			{
	        				m_CurrCam.UpdateLiveMediaInfor();
		        			Intent prm = new Intent( CamListActivity.this, CamLiveActivity.class ) ;
		        			prm.putExtra("cam", m_CurrCam.getCamInfor() ) ;
		        			// Started for a result so that onActivityResult stops the media
		        			// streams when the live view closes.
		        			CamListActivity.this.startActivityForResult( prm, CamListActivity.m_nReq_CamLive ) ;
	        			}
	        		}
	        	}
	        }
        } );
        
        BuildCamItemLongClick( ) ;
	}
	
	
	void ShowMsg( String smsg )
	{		 
		 Toast.makeText(getApplicationContext(),  smsg  , Toast.LENGTH_LONG).show();
	}
	
	void ShowCameraMoreMenu( )
	{
		// With no selected device the method returns without showing anything.
		if( m_CurrCam != null ) 
		{
			String[] mnuCamItem ;
			// Devices below P2P version 2 get three items. The item index is the case number in
			// onClick, so case 3 (advance) is only reachable from version 2 up.
			if( m_CurrCam.getDeviceP2PVersion( ) < 2 )
			{
				mnuCamItem = new String[]{ getResources().getString( R.string.str_EditCamera ), 
					      getResources().getString( R.string.str_DelCamera  ), 
					      getResources().getString( R.string.str_ReCnnt  ) 				      
				 } ; 				
			}
			else
			{
				mnuCamItem = new String[]{ getResources().getString( R.string.str_EditCamera ), 
												      getResources().getString( R.string.str_DelCamera  ), 
												      getResources().getString( R.string.str_ReCnnt  ), 
												      getResources().getString( R.string.str_advance )
							 } ;
			}
			 
			 
			 AlertDialog.Builder mnubld = new AlertDialog.Builder( CamListActivity.this ) ;
			 mnubld.setTitle( m_CurrCam.getCameraName( ) ) ;
			 mnubld.setItems( mnuCamItem, new DialogInterface.OnClickListener()
			 {
				@Override
				public void onClick(DialogInterface dialog, int idx) 
				{
					if( m_CurrCam != null )
					{
						switch( idx )
						{
							case 0 :
							{
								Intent prm = new Intent( CamListActivity.this, CamDetailActivity.class ) ;
			        			prm.putExtra("cam", m_CurrCam.getCamInfor() ) ;
			        			startActivityForResult( prm, m_nReq_CamDet ) ;	 		
							}
							break ;
							case 1:
							{
								P2PCamMng mng = P2PCamMng.GetInstance( );
								// The device is removed from the manager, and m_CurrCam is cleared
								// so later results no longer touch it before the list is redrawn.
								mng.DeleteCamera( m_CurrCam ) ;
								m_CurrCam = null ;
								m_camapd.notifyDataSetChanged( ) ;
							}
							break ;
							case 2:
							{
								m_CurrCam.RedoConnect( ) ;
							}
							break ;
							case 3:
							{
								// Online state and version are checked again at tap time, because
								// the device may have changed since the menu opened.
								if( !m_CurrCam.ISDeviceOnline( ) )
								{
						    			ShowMsg(getResources().getString(  R.string.stralm_CameraOffLine  )  ); 
								
								}
								else if( m_CurrCam.getDeviceP2PVersion( ) < 2 )
								{
									ShowMsg( getResources().getString(  R.string.str_camNotSupport )  ); 
								}
								else	
								{
									ValidCurrentMngPwdAndCfg( ) ;
								}
							}
							break ;
						}
					}
				}
			} ) ;			 
			 // Cancel only dismisses the menu; m_CurrCam keeps its value.
			 mnubld.setNegativeButton( getResources().getString(  R.string.str_Cancel  ), new DialogInterface.OnClickListener()
			 {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{

				}
			 } ) ;
			 mnubld.show( ) ;
		} 
	}
	

	void BuildCamItemLongClick( )
	{
		
		m_lstCam.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View view, int pos, long id ) 
			{
				m_CurrCam = (P2PCam) m_camapd.getItem( pos ) ;
				ShowCameraMoreMenu( ) ;
				// Returning true consumes the long press, so the row's normal tap handler does not
				// also run.
				return true;
			}
		} );
		
	}

	@Override
	public boolean P2PCam_OnMoreBtnClick(P2PCam cm) 
	{
		m_CurrCam = cm ;
		 ShowCameraMoreMenu( ) ;
		return false;
	}
	
	public static final boolean VALID_CAMERA_MNG_PWD = true ; 
	/**
	 * Reads m_CurrCam without a null check; its callers run only after a device was picked.
	 */
	void DoAdvanceConfig( )
	{ 
		Intent prm = new Intent( CamListActivity.this, CamConfigFunActivity.class ) ;
		prm.putExtra("cam", m_CurrCam.getCamInfor() ) ;
		startActivity( prm ) ;
	}
	
 
	/**
	 * Holds the field of the most recent password dialog so that its OK listener can read the
	 * text.
	 */
	EditText pwd ;
	public void ValidCurrentMngPwdAndCfg()
    { 		 
    	// A dialog is needed only when the device has a manage password that has not yet passed
    	// the check; Cancel has no listener and just closes.
    	if( m_CurrCam.haveManagePwd( ) && !m_CurrCam.pwdManageCheckOK() )
    	{
   			 AlertDialog.Builder mnubld = new AlertDialog.Builder( CamListActivity.this ) ;
   			 mnubld.setTitle( getResources().getString(  R.string.str_fill_admin_pwd  )   ) ;
   			 pwd = new EditText( CamListActivity.this ) ;
   			 pwd.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD  );
   			 mnubld.setView( pwd ) ;
   			 mnubld.setNegativeButton( getResources().getString(  R.string.str_Cancel  ), null ) ;
   			 mnubld.setPositiveButton( getResources().getString(  R.string.str_OK  ), new DialogInterface.OnClickListener()
   			 {
   				@Override
   				public void onClick(DialogInterface dialog, int which)
   				{
   					if( m_CurrCam.validManagePwd( pwd.getText().toString() ) )
       				{
   						DoAdvanceConfig( ) ;	
       				}
       				else
       				{
       		        	ShowMsg( getString( R.string.stralm_PwdError ) );	       				
       				}
   				}
   			 } ) ;
   			 mnubld.show( ) ;        		 
    	}
    	else
    	{
    		DoAdvanceConfig( ) ;
    	}
    }		
	
	@Override
	public void onClick(View vw) 
	{
		// Views are compared by identity with the stored buttons.
		if( vw == m_btnSeh )
		{
			Intent prm = new Intent( CamListActivity.this, CamSehActivity.class ) ;
			startActivityForResult( prm, m_nReq_CamSeh ) ;
		}
		else if( vw == m_btnWin4 )
		{
			Intent prm = new Intent( CamListActivity.this, CamShow4Activity.class ) ;
			// The four-view screen gets an empty BeanCam rather than a selected device.
			prm.putExtra("cam", new BeanCam() ) ;	 					
			startActivityForResult( prm, m_nReq_Win4 ) ;
		}
		else if( vw == m_btnAdd )
		{
			Intent prm = new Intent( CamListActivity.this, CamAddSelectAvtivity.class ) ;
			startActivity( prm ) ;
		}
		else if( vw == m_imgLogo )
		{
			// Three logo taps flip the static link-mode flag that all rows read: counts 1 and 2 do
			// nothing, 3 is above 2, so it toggles, redraws and resets to 0.
			m_nShowLnkModeCnt ++ ;
			if( m_nShowLnkModeCnt > 2 )
			{
				P2PCam.m_bShowLinkMode = !P2PCam.m_bShowLinkMode ;
				m_camapd.notifyDataSetChanged( ) ;
				m_nShowLnkModeCnt  = 0 ;
			}
		}
	}
	
	/**
	 * Logo tap counter, also reset to 0 in onCreate.
	 */
	private int m_nShowLnkModeCnt = 0 ;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The detail screen's result redraws the list only with RESULT_OK and a non-null "cam"
		// extra.
		if( requestCode == m_nReq_CamDet && 
			resultCode == Activity.RESULT_OK )
		{
			BeanCam cm = (BeanCam) data.getSerializableExtra( "cam" ) ;
			if( cm != null )
			{
				m_camapd.notifyDataSetChanged();				
			}
		}

		// Media is stopped whatever result code the live view returns.
		if( CamListActivity.m_nReq_CamLive == requestCode )
		{
			if( m_CurrCam != null )
				m_CurrCam.StopAllMediaData( ) ;
		}

		if( CamListActivity.m_nReq_CamSeh  == requestCode )
		{
			m_camapd.notifyDataSetChanged();
		}

		if( CamListActivity.m_nReq_Win4  == requestCode )
		{
			m_camapd.notifyDataSetChanged();
		}
	}
	
	
	public void CameraListChanged( )
	{
		m_camapd.notifyDataSetChanged();
	}
	
	
	/**
	 * Runs when MyHandler handles the message. The bytes in msg.obj are written to a path built
	 * from the device UID, that path becomes the device logo, and the list is redrawn. Nothing
	 * happens without an SD card or when arg1 matches no known device.
	 */
	public void ProceCamSnapshotMsg( Message msg )
	{
		if( m_sdcard.SDCardOK() )
		{
			P2PCam cm = P2PCamMng.GetInstance( ).GetP2PCamByCamHandle( msg.arg1 ) ;
			if( cm != null )
			{
				String fl = m_sdcard.GetCameraImageFilePath( cm.GetUID( ) ) ;
				byte[ ] pData = (byte[] ) msg.obj ;
				m_sdcard.SaveByteArrayFile( fl, pData, pData.length, null, true ) ;
				cm.UpdateCameraLogo( fl ) ;				
				m_camapd.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Only packs the handle, image type and bytes into a message; ProceCamSnapshotMsg does the
	 * file work and does not read arg2.
	 */
	public void RecvCamSnapshotImage( int hnd, int imgtype, byte[] pData )
	{
		Message msg = Message.obtain() ;
    	msg.what = MSG_REFRESH_SNAPSHOT ;
    	msg.obj  = pData ;
    	msg.arg1 = hnd ;
    	msg.arg2 = imgtype ;
    	m_MsgHandler.sendMessage( msg ) ;	
	}

	@Override
	public boolean P2PDev_OnSwitchClick( P2PCam cm ) 
	{
		// Offline devices are ignored, and the list is redrawn only when SetAlarmEnabled reports
		// success.
		if( cm != null && 
			cm.ISDeviceOnline( ) )
		{
			if( cm.SetAlarmEnabled( !cm.isAlarmEnabled( ) ) )
				m_camapd.notifyDataSetChanged( ) ;
		}
		return false;
	}

	@Override
	public boolean P2PDev_OnLogoBtnClick( P2PCam cm ) 
	{
		if( cm != null )
		{
			switch( cm.GetDevType( ) )
			{
				case BeanCam.DEVTYPE_SENSOR :
					cm.ResetAlarm( ) ;
					m_camapd.notifyDataSetChanged( ) ;
					// falls through: the IR LED is toggled as well
				case BeanCam.DEVTYPE_POWERSW :
				{
					// The LED state is inverted: IRLED_Opened 0 sends 1, and any other value sends
					// 0.
					cm.setIRLedOn( (cm.m_IRLedCfg.IRLED_Opened == 0) ? 1 : 0 ) ;
					m_camapd.notifyDataSetChanged( ) ;
				}
				break ;
			}
		}
		return false;
	}	
	
	
    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive.
     */
    static class MyHandler extends Handler 
    {
	       WeakReference<CamListActivity> m_Actv ;
	 
	       MyHandler(CamListActivity act) 
	       {
	    	   m_Actv = new WeakReference<CamListActivity>(act);
	       }
	     
	       public void handleMessage(Message msg) 
	       {
	    	  // get() returns null once the activity has been collected; its late messages are
	    	  // dropped.
	    	  CamListActivity act = m_Actv.get() ;
	    	  if( act == null )
	    		  return ;
	          switch (msg.what) 
	          {
		      	case MSG_REFRESH_CAMLIST :
		      	{
		      		act.m_camapd.notifyDataSetChanged();
		      		// Besides redrawing the list, the device handle in arg1 is passed to the plug
		      		// screen when that screen exists.
		      		PlugMacinActivity plg = PlugMacinActivity.GetInstance( ) ;
		      		if( plg != null )
		      		{
		      			plg.OnWIFIPlugChangeEvent( msg.arg1 ) ;
		      		}
		      	}
		      	break ;
		      	case MSG_REFRESH_SNAPSHOT :
		      		act.ProceCamSnapshotMsg( msg ) ;
		      		break ;
	            default:
	                break;
	          }
	       }
    };
    
    
	/**
	 * Alarm events reuse the list-refresh message; the handler does not read arg2, the alarm type.
	 */
	public void RecvCamAlarmEvnet( int hnd, int almtype )
	{
    	Message msg = Message.obtain();
    	msg.what = MSG_REFRESH_CAMLIST ;
    	msg.obj  = null ;
    	msg.arg1 = hnd ;
    	msg.arg2 = almtype ;
    	m_MsgHandler.sendMessage(msg) ;		
	}

	public void RecvDevIRLedEvnet( int hnd )
	{
		// IR LED events post a refresh only for power-switch devices that the manager knows by
		// this handle.
		P2PCam cm = P2PCamMng.GetInstance( ).GetP2PCamByCamHandle( hnd ) ;
		if( cm != null && cm.isDevPowerSwitch( ) )
		{
	    	Message msg = Message.obtain();
	    	msg.what = MSG_REFRESH_CAMLIST ;
	    	msg.obj  = null ;
	    	msg.arg1 = hnd ;
	    	msg.arg2 = 0 ;
	    	m_MsgHandler.sendMessage(msg) ;
		}
	}

}
