/*
 * Displays stored alarm records for one camera or for all cameras. A camera picked in the
 * selection dialog becomes the filter, and a long press offers deleting one record or every listed
 * record. ShowCurrentRecords is the single refresh path: it closes the old cursor, queries a new
 * one, hands it to the adapter and updates the title. The static instance lets callers outside the
 * activity request a refresh through PostMsgDataChanged. That request goes through a handler that
 * reruns ShowCurrentRecords on the main thread.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.lang.ref.WeakReference;

public class CamAlarmView extends Activity 
	implements View.OnClickListener, CamListHelper.OnP2PCamlistSelectedIf, AdapterView.OnItemLongClickListener
{
	private static final int MSG_REFRESH = 1;
	
	/**
	 * Assigned at the end of onCreate and cleared in onDestroy, so it is null whenever no instance
	 * is live.
	 */
	private static CamAlarmView m_inst= null;
	private ListView m_lstRec = null;
	private TextView m_lbTitle = null;
	private ImageButton m_btnSeh;
	private CamAlarmRecApd m_AlarmRecApd;
	/**
	 * 0 selects the all-cameras title, and the value is passed to the query as its camera
	 * argument.
	 */
	private int m_nSelCamID = 0;
	/**
	 * Owned here. It is closed before each reload and on destroy; the adapter only reads it.
	 */
	private Cursor m_csrRecord = null;
	private MyHandler m_MsgHandler;
	/**
	 * The record under the last long press, read later by the menu callback.
	 */
	private BeanAlamRec m_AlmRecCurr = null;
	private CamListHelper m_CamListHelper = new CamListHelper();
	
	public static CamAlarmView GetInstance()
	{
		return m_inst;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature cannot be applied.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_alarm_view);
		
		// The adapter must exist before InitActivityControl attaches it. m_inst is set last, so
		// GetInstance stays null until the first load is done.
		m_MsgHandler = new MyHandler(this);
		m_AlarmRecApd = new CamAlarmRecApd(this);
		InitActivityControl();
		ShowCurrentRecords();
		m_inst = this;
	}
	
	void InitActivityControl()
	{
		m_btnSeh = (ImageButton)findViewById(R.id.btnReSeh);
		m_btnSeh.setOnClickListener(this);
		m_lstRec = (ListView)findViewById(R.id.lstFun);
		m_lstRec.setAdapter(m_AlarmRecApd);
		m_lstRec.setOnItemLongClickListener(this);
		m_lbTitle = (TextView)findViewById(R.id.lbSehCamera);
	}

	@Override
	public void onClick(View vw) {
		if( vw == m_btnSeh )
			m_CamListHelper.ShowCameraSelectDlg(getResources().getString(R.string.str_Cam), 
					getResources().getString(R.string.str_AllCam), this, this, false);
	}
	
	@Override
	public void OnP2PCamlistSelected(int nCamID, String nm) {
		// A negative ID means nothing was chosen, so the current filter stays.
		if( nCamID >= 0 )
		{
			m_nSelCamID = nCamID;
			ShowCurrentRecords();
		}
	}

	@Override
	public void OnP2PCamlistCanceled() {
	}

	@Override
	public void OnP2PDevMngPwdOK() {
	}

	@Override
	public void OnP2PDevMngPwdError() {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> aview, View vw, int pos,
			long id) {
		boolean rt;
		AlertDialog.Builder mnubld;
		
		// A null item returns false, so the long press is not consumed.
		m_AlmRecCurr = (BeanAlamRec)m_AlarmRecApd.getItem(pos);
		if( m_AlmRecCurr != null )
		{
			String[] mnuCamItem = {
					getResources().getString(R.string.str_DelAlarmRec),
					getResources().getString(R.string.str_delAll) };
			mnubld = new AlertDialog.Builder( this );
			mnubld.setTitle(m_AlmRecCurr.getAlmTime());
			mnubld.setItems( mnuCamItem , new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int idx ) 
				{
	            	switch( idx )
	            	{
	            	case 0:
	            		// A record with alarm ID 0 is left untouched.
	            		if( m_AlmRecCurr.getAlmID() != 0 )
	            		{
	            			DBCamStore.getInstance(CamAlarmView.this).DeleteAlarmRec( m_AlmRecCurr.getAlmID() );
	            			m_AlarmRecApd.DeleteAlarmRecordImg(m_AlmRecCurr, 0);
	            			m_AlarmRecApd.DeleteAlarmRecordImg(m_AlmRecCurr, 1);
	            			m_AlarmRecApd.DeleteAlarmRecordImg(m_AlmRecCurr, 2);
	            			// Requerying drops the deleted row from the list.
	            			ShowCurrentRecords();
	            		}
	            		break;
	            	case 1:
	            		m_AlarmRecApd.DeleteAllRecord( );
						// DeleteAllRecord leaves the cursor past its end, so a fresh query is
						// needed.
						ShowCurrentRecords();
	            		break;
	            	}
				}});
        	mnubld.setNegativeButton( getResources().getString(R.string.str_Cancel),
        			new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}});
        	mnubld.show();
			rt = true;
		}
		else
			rt = false;
		return rt;
	}
	
	@Override
	protected void onDestroy()
	{
		// Cleared before the cursor closes, so GetInstance cannot hand out an instance being torn
		// down.
		m_inst = null;
		CloseDBCursor();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean rt;
		MainActivity mact;
		
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			mact = MainActivity.getInstance();
			// Without a MainActivity instance, default back handling applies.
			if( mact != null )
			{
				mact.DoAppExitAsk();
				rt = true;
			}
			else
				rt = super.onKeyDown(keyCode, event);
		}
		else
			rt = super.onKeyDown(keyCode, event);
		return( rt );
	}
	
	@Override 
	public void onConfigurationChanged(Configuration config) 
	{ 
		// Any exception from the base handler is swallowed.
		try
		{
			super.onConfigurationChanged(config);
		}
		catch( Exception ex )
		{
		}
	}
	
	/**
	 * The handler was created on the main thread in onCreate, so the refresh runs there whichever
	 * thread calls this.
	 */
	public void PostMsgDataChanged()
	{
		Message msg;
		
		msg = Message.obtain();
		msg.what = MSG_REFRESH;
		m_MsgHandler.sendMessage(msg);
	}

	
	void CloseDBCursor( )
	{
		// Safe to call repeatedly; the field is nulled after closing.
		if(m_csrRecord != null)
		{
			m_csrRecord.close();
			m_csrRecord = null;
		}
	}
	
	void ReloadDBAllRecord( )
	{
		DBCamStore db;
		
		CloseDBCursor();
		db = DBCamStore.getInstance(CamAlarmView.this);
		// The first argument is fixed at -1; the second is the selected camera filter.
		m_csrRecord = db.SehAlarmRecord( -1, m_nSelCamID );
	}
	
	public void ShowCurrentRecords(  )
	{
		P2PCam cm;
		
		ReloadDBAllRecord();
		m_AlarmRecApd.SetupDBRecord(m_csrRecord);
		m_AlarmRecApd.notifyDataSetChanged();
		if( m_nSelCamID == 0 )
			m_lbTitle.setText(R.string.str_AllCam);
		else
		{
			cm = P2PCamMng.GetInstance().GetP2PCamByCamID( m_nSelCamID );
			if( cm != null )
				m_lbTitle.setText(cm.getCameraName());
			else
				m_lbTitle.setText("Unknow cam " + m_nSelCamID );
		}
	}
	
    /**
     * Static, and it holds only a weak reference, so messages still queued do not keep a destroyed
     * activity alive.
     */
    static class MyHandler extends Handler {
    	
    	WeakReference<CamAlarmView> m_Act;

        MyHandler(CamAlarmView act) {
            m_Act = new WeakReference<CamAlarmView >(act);
        }

        @Override
        public void handleMessage(Message msg) 
        {
        	// Null once the activity has been collected; its late messages are dropped.
        	CamAlarmView vw = m_Act.get();
        	if( vw == null )
        		return;
            
            switch (msg.what) {
            case MSG_REFRESH:
            	vw.ShowCurrentRecords();
            	break;        	
            }
        }
    }
}
