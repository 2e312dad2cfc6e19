/*
 * Builds camera pick lists and runs two dialogs whose results go to an OnP2PCamlistSelectedIf: a
 * device picker and a manage-password check. The picker reloads a CamSelAdapter, shows a notice
 * when it is empty, and otherwise sets m_bShowCamList while the list is open so
 * UpdateCamListCameraStatus redraws only a visible list. BulidCamearList and
 * BulidCamearList_Online fill parallel name and ID arrays with an optional leading entry. One
 * instance keeps the last callback, context, device and password field, so a new call replaces
 * what the listeners of earlier dialogs read.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;

public class CamListHelper
{

	/**
	 * The picker reports Canceled or Selected; the password check reports PwdOK or PwdError.
	 */
	public interface OnP2PCamlistSelectedIf
	{
		public void OnP2PCamlistCanceled( ) ;
		public void OnP2PCamlistSelected( int nCamId, String sCamName ) ;
		public void OnP2PDevMngPwdError( ) ;
		public void OnP2PDevMngPwdOK( ) ;
	}

	OnP2PCamlistSelectedIf m_CamSelCbk = null ;
	
	/**
	 * Parallel arrays: m_strItems[i] is a name and m_nIndexs[i] is its camera ID, with ID 0 for
	 * the leading entry and for empty slots.
	 */
	String[] m_strItems = null ; 
	int[] m_nIndexs = null ;
	CamSelAdapter m_CamSelApd = null ; 
	boolean m_bShowCamList = false ;


	void BulidCamearList(  String nullsel)
	{
		P2PCamMng mng = P2PCamMng.GetInstance( ) ;
		int cnt = mng.GetCameraCount( ) ;
		int nls = 0 ;
		// A leading entry is added only when nullsel is longer than one character; for example
		// "All" with 3 cameras gives 4 slots: slot 0 is "All" with ID 0, and slots 1 to 3 are
		// cameras 0 to 2.
		if(  nullsel.length( ) > 1 )
			nls = 1 ;
		cnt += nls ;
		
		m_strItems = new String[ cnt ] ; 
		m_nIndexs = new int[ cnt ] ;
		for( int i = 0 ; i < cnt ; i ++ )
		{
			if( nls > 0 && i == 0 )
			{
				m_strItems[ i ] = nullsel ;
				m_nIndexs[ i ] = 0 ;				
			}
			else
			{
				// Shifted back by the leading entry; a missing camera leaves an empty name and ID
				// 0.
				P2PCam cm = mng.GetP2PCamByIndex( i - nls ) ;
				if( cm != null )
				{
					m_strItems[ i ] = cm.getCameraName( ) ;
					m_nIndexs[ i ] = cm.getCameraID( ) ;
				}
				else
				{
					m_strItems[ i ] = "" ;
					m_nIndexs[ i ] = 0 ;
				}
			}
		}
		
	}

	
	void BulidCamearList_Online( String nullsel  )
	{
		P2PCamMng mng = P2PCamMng.GetInstance( ) ;
		// Same layout as BulidCamearList, but counting and indexing only online cameras.
		int cnt = mng.GetCameraCount_Online( ) ;
		int nls = 0 ;
		if( nullsel.length( ) > 1 )
			nls = 1 ;
		cnt += nls ;
		
		m_strItems = new String[ cnt ] ; 
		m_nIndexs = new int[ cnt ] ;
		int pos = 0 ;
		if( nls > 0 )
		{
			m_strItems[ pos ] = nullsel ;
			m_nIndexs[ pos ] = 0 ;
			pos ++ ;
		}
		for( ; pos < cnt ; pos ++ )
		{
			P2PCam cm = mng.GetP2PCamByOnlineIndex( pos - nls ) ;
			if( cm != null )
			{
				m_strItems[ pos ] = cm.getCameraName( ) ;
				m_nIndexs[ pos ] = cm.getCameraID( ) ;
			}
			else
			{
				m_strItems[ pos ] = "" ;
				m_nIndexs[ pos ] = 0 ;
			}
		}		
	}

	
	public void UpdateCamListCameraStatus( )
	{
		if( m_CamSelApd != null && m_bShowCamList )
			m_CamSelApd.notifyDataSetChanged( ) ;
	}

	
	Activity m_Context = null ;
	
	public void ShowCameraSelectDlg( String title, String nullsel,
			 					     Activity ctx, OnP2PCamlistSelectedIf cbk,
			 					     boolean bonline )
	{
		 m_CamSelCbk = cbk ;
		 m_Context = ctx ;
		 if( m_CamSelApd == null )
			 m_CamSelApd = new CamSelAdapter( ctx ) ;
		 // The adapter gets its own leading-row flag, set for any non-empty nullsel, and it
		 // decides the count tested next.
		 m_CamSelApd.ReloadCameraList( bonline, (nullsel.length( ) > 0) ) ;
		 
		 if( m_CamSelApd.getCount( ) == 0 )
		 {
			 AlertDialog.Builder builder = new AlertDialog.Builder( ctx ) ;
			 builder.setMessage( ctx.getString( R.string.stralm_nocamera_online  )  ) ;
			 builder.setTitle( ctx.getString( R.string.app_name  )  ) ;
			 builder.setPositiveButton( ctx.getString( R.string.str_OK ), new DialogInterface.OnClickListener( )
			 {
				  public void onClick(DialogInterface dialog, int whichButton)
				  {
	
				  }
			 } ) ;
			 
			 AlertDialog dlg = builder.create( ) ;
			 dlg.show( ) ;
		 }
		 else
		 {
			 AlertDialog.Builder mnubld = new AlertDialog.Builder( ctx ) ;
			 mnubld.setTitle( title ) ;
			 mnubld.setAdapter( m_CamSelApd, new DialogInterface.OnClickListener()
			 {
				@Override
				public void onClick(DialogInterface arg0, int idx) 
				{
					if( m_CamSelCbk != null )
					{
						m_bShowCamList = false ;
						// A null item is the leading row and is reported as ID 0 with the
						// all-cameras name.
						P2PCam cm = (P2PCam) m_CamSelApd.getItem( idx ) ;
						if( cm == null )
						{
							m_CamSelCbk.OnP2PCamlistSelected( 0, m_Context.getString( R.string.str_AllCam ) ) ;
						}
						else
						{							
							m_CamSelCbk.OnP2PCamlistSelected( cm.getCameraID( ), cm.getCameraName( ) ) ;
						}
					}
				}
			 } ) ;
			 mnubld.setNegativeButton( ctx.getResources().getString( R.string.str_Cancel ), new DialogInterface.OnClickListener()
			 {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					
					 m_bShowCamList = false ;
					 m_CamSelCbk.OnP2PCamlistCanceled( ) ;
				}
			 } ) ;
			 // Back or a touch outside counts as Cancel.
			 mnubld.setOnCancelListener( new DialogInterface.OnCancelListener()
			 {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					 m_bShowCamList = false ;
					 m_CamSelCbk.OnP2PCamlistCanceled( ) ;
				}
			 } ) ;
			 // Set just before showing, and cleared again by the item, the cancel or the back
			 // handler.
			 m_bShowCamList = true ;
			 mnubld.show( ) ;
		 } 
	}
	
	
	P2PCam m_cam ;
	EditText pwd ;
	/**
	 * Calls OnP2PDevMngPwdOK at once when no check is needed. Otherwise the result arrives later
	 * from the dialog, and Cancel or Back reports it as an error.
	 */
	public void ValidCurrentMngPwdAndCfg( Activity ctx, P2PCam cam,
			 							  OnP2PCamlistSelectedIf cbk )
    {
    	// The device and callback are stored on the instance because the dialog's OK listener
    	// reads them later.
    	if( cam.haveManagePwd( ) && !cam.pwdManageCheckOK() )
    	{
    		m_cam = cam ;
    		m_CamSelCbk = cbk ;
   			 AlertDialog.Builder mnubld = new AlertDialog.Builder( ctx ) ;
   			 mnubld.setTitle( ctx.getResources().getString(  R.string.str_fill_admin_pwd  )   ) ;
   			 pwd = new EditText( ctx ) ;
   			 pwd.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD  );
   			 mnubld.setView( pwd ) ;
   			 mnubld.setNegativeButton( ctx.getResources().getString(  R.string.str_Cancel  ), new DialogInterface.OnClickListener()
   			 {
   				@Override
   				public void onClick(DialogInterface dialog, int which)
   				{
       				m_CamSelCbk.OnP2PDevMngPwdError( ) ;	       				
   				}
   			 } ) ;
   			 // Back counts as Cancel, so the caller always gets a result.
   			 mnubld.setOnCancelListener( new DialogInterface.OnCancelListener()
   			 {
   				@Override
   				public void onCancel(DialogInterface dialog)
   				{
       				m_CamSelCbk.OnP2PDevMngPwdError( ) ;
   				}
   			 } ) ;
   			 mnubld.setPositiveButton( ctx.getResources().getString(  R.string.str_OK  ), new DialogInterface.OnClickListener()
   			 {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
   					// The text typed into the field is passed to validManagePwd, and the outcome
   					// picks between the OK and error callbacks.
   					if( m_cam.validManagePwd( pwd.getText().toString() ) )
       				{
   						m_CamSelCbk.OnP2PDevMngPwdOK( ) ;	
       				}
       				else
       				{
       					m_CamSelCbk.OnP2PDevMngPwdError( ) ;	
       				}
				}
   			 } ) ;
   			 mnubld.show( ) ;        		 
    	}
    	else
    	{
    		cbk.OnP2PDevMngPwdOK( ) ;	
    	}
    }			
}
