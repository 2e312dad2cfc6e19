/*
 * Shows the cameras found by a device search and lets the user pick one that is not yet added.
 * Search results reach the live instance through PostRefreshMsg, and the handler adds them to
 * CamSehListApd. ResearchCamera ages out stale entries and restarts the search. It runs on the
 * button, in onResume, and every 5 seconds from a timer that exists only between onResume and
 * onPause. A pick either opens CamDetailActivity or returns the UID to the caller, depending on
 * the "start_from" extra.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.Timer;
import java.util.TimerTask;

public class CamSehActivity extends Activity
		implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final int 		MSG_REFRESH			= 1 ;
	private static final int 		MSG_TIMER			= 2 ;
	/**
	 * Static handle that CamSehListApd reads to deliver search results; set in onCreate and
	 * cleared in onDestroy, so results arriving while it is null are dropped.
	 */
	private static  CamSehActivity 	m_inst				= null ;
	
	private final int				REQ_ADD_CAM			= 1 ;
	/**
	 * 1 when the launching intent carries any "start_from" extra; the picked UID is then returned
	 * as this activity's result instead of opening the detail screen.
	 */
	private	int						m_nStartFrmAdd		= 0 ;
	
	private ImageButton				m_btnSeh ;
	private ListView				m_lstSeh ;
	public CamSehListApd			m_CamListApd ;
	
	private Timer					m_Timer ;
	
	public static CamSehActivity GetInstance() { return m_inst ; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.requestWindowFeature( Window.FEATURE_NO_TITLE );
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		setContentView(R.layout.activity_cam_seh);
		
		m_CamListApd = new CamSehListApd( this ) ;
		
		String stFrom = (String)getIntent().getSerializableExtra( "start_from" ) ;
		if( stFrom != null ) 
			 m_nStartFrmAdd = 1 ;
		else m_nStartFrmAdd = 0 ;
		
		InitActivityControl() ;
		
		m_inst = this;
		this.m_Timer = new Timer( true ) ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return false;
	}

	void InitActivityControl()
	{
		m_btnSeh = (ImageButton)findViewById( R.id.btnReSeh ) ;
		m_btnSeh.setOnClickListener( this ) ;

		m_lstSeh = (ListView)findViewById( R.id.lstFun ) ;
		m_lstSeh.setAdapter( m_CamListApd ) ;
		m_lstSeh.setOnItemClickListener( this ) ;
	}
	
	
	
	//+++++ 1. receive new seh camera +++++
	private Handler m_MsgHandler = new Handler( )
	{
		// Runs on the thread that created the handler, so adapter changes and notifyDataSetChanged
		// happen there, not on the thread that delivered the result.
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
			case MSG_REFRESH:
				CamSehItem itm = (CamSehItem)msg.obj ;
				msg.obj = null ;
				if( itm != null ) {
					m_CamListApd.AddNewSehCamera( itm ) ;
					m_CamListApd.notifyDataSetChanged() ;
				}
				break ;
			case MSG_TIMER:
				ResearchCamera() ;
				break ;
			default:
				break ;
			}
		}
	};
	
	public void PostRefreshMsg( CamSehItem itm )
	{
		Message msg = Message.obtain() ;
		msg.what = MSG_REFRESH ;
		msg.obj = itm ;
		m_MsgHandler.sendMessage(msg) ;
	}
	//------ 1. receive new seh camera ------
	
	//+++++ 2. research camera list +++++
	@Override
	public void onClick( View v )
	{
		if( v == m_btnSeh ) 
		{
			ResearchCamera() ;
		}
	}

	/**
	 * Does not empty the list: only items whose countdown has run out are removed, so recently
	 * seen cameras stay while the new search refreshes them.
	 */
	void ResearchCamera()
	{
		m_CamListApd.ClearAllSehItems() ;
		m_CamListApd.notifyDataSetChanged() ;

		nvcP2PComm.StartSehP2PDeviceStatus() ;
	}
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int pos, long id )
	{
		CamSehItem itm = (CamSehItem)m_CamListApd.getItem( pos ) ;
		// Cameras already known to P2PCamMng are listed but cannot be picked.
		if( itm != null && !itm.ISCameraAdded() )
		{
			if( m_nStartFrmAdd == 0 )
			{
				Intent prm = new Intent( this, CamDetailActivity.class ) ;
				prm.putExtra( "cam", new BeanCam() ) ;
				prm.putExtra( "bar_code", itm.getUID() ) ;
				startActivityForResult( prm, REQ_ADD_CAM ) ;
			}
			else
			{
				Intent prm = new Intent( this, CamDetailActivity.class ) ;
				prm.putExtra( "bar_code", itm.getUID() ) ;
				setResult( Activity.RESULT_OK, prm ) ;
				finish() ;
			}
		}
		
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode == REQ_ADD_CAM )
		{
			// Closes the search screen when the detail screen returns, whatever its result code.
			finish() ;
		}
	}
	//------ 2. research camera list ------
	
	
	@Override
	protected void onDestroy()
	{
		m_inst = null ;

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// onPause cancels and nulls the timer, so a later resume builds a fresh Timer and
		// TimerTask; the first resume uses the ones created at construction.
		if( m_Timer == null )
		{
			m_Timer = new Timer( true ) ;
			// a TimerTask can only be scheduled once
			task = new TimerTask()
			{
				@Override public void run()
				{
					Message msg = Message.obtain() ;
					msg.what = MSG_TIMER ;
					m_MsgHandler.sendMessage(msg) ;
				}
			};
		}
		try{
			// First tick 5 s after resume, then every 5 s; each tick posts MSG_TIMER so
			// ResearchCamera runs on the handler's thread.
			m_Timer.schedule( task, 5000, 5000 ) ;
		}catch( Exception e ){}
		
		ResearchCamera() ;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if( m_Timer != null ) 
		{
			m_Timer.cancel();
			m_Timer = null ;
		}
	}
	
	TimerTask task = new TimerTask()
	{
		@Override public void run()
		{
			Message msg = Message.obtain() ;
			msg.what = MSG_TIMER ;
			m_MsgHandler.sendMessage(msg) ;
		}
	};
	
	
}
