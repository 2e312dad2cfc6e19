/*
 * Backs the search list with a lock-guarded linked list of CamSehItem. Search results enter
 * through OnRecvNewSehItem, which filters by UID and forwards a new item to the activity. The
 * activity's handler then calls AddNewSehCamera, which merges entries by UID. ClearAllSehItems
 * runs before each new search and ages every entry, so a camera not reported again is removed on
 * the fourth search.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvonia.p2pComm.bean.BeanCam;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CamSehListApd extends BaseAdapter
{
	private List<CamSehItem> 	m_lstCam 	= new LinkedList<CamSehItem>() ;
	private Lock				m_lock		= new ReentrantLock() ;

	CamSehActivity		m_Context 	= null ;
	
	public CamSehListApd( CamSehActivity ctx )
	{
		m_Context = ctx ;
	}
	
	public void OnRecvNewSehItem( String uid, int DevType, 
			int Wanip, int Wanport, int Lanip, int Lanport, int LanAppPort, int isLanSeh )
	{
		// UIDs rejected by BeanCam.isUIDForMyApp are dropped before an item is built, and the item
		// is discarded if no activity instance exists.
		if( BeanCam.isUIDForMyApp(uid) )
		{
			CamSehItem itm = new CamSehItem( uid, DevType, 
					Wanip, Wanport, Lanip, Lanport, LanAppPort, isLanSeh );

			CamSehActivity vw = CamSehActivity.GetInstance() ;
			if( vw != null ) vw.PostRefreshMsg( itm ) ;
		}
	}
	
	public void AddNewSehCamera( CamSehItem itm )
	{
		// A repeat report of a listed UID only restarts its countdown; the listed item keeps its
		// original addresses and added flag.
		CamSehItem st = GetItemByUID( itm.getUID() ) ;
		// camera already listed: keep it from timing out
		if( st != null ) st.ResetSehTimes() ;
		else
		{
			m_lock.lock() ;
			try{
				m_lstCam.add( itm ) ;
			}finally{ m_lock.unlock() ; }
		}
	}
	
	public void ClearAllSehItems()
	{
		m_lock.lock() ;
		try{
			Iterator<CamSehItem> it = m_lstCam.iterator() ;
			while( it.hasNext() )
			{
				CamSehItem itm = it.next() ;
				// Each call ages the item by one step, and the iterator's remove drops expired
				// items while the list is walked.
				if( itm.CheckAndISSehTimesOut() )
				{
					it.remove() ;
				}
			}
		}finally{ m_lock.unlock() ; }
	}
	
	public CamSehItem GetItemByUID( final String uid )
	{
		CamSehItem itm = null ;
		m_lock.lock() ;
		try{
			Iterator<CamSehItem> it = m_lstCam.iterator() ;
			while( it.hasNext() )
			{
				CamSehItem cur = it.next() ;
				if( cur.ISSameCamera( uid ) ) { itm = cur ; break ; }
			}
		}finally{ m_lock.unlock() ; }
		
		return itm ;
	}
	
	@Override
	public int getCount() 
	{
		return m_lstCam.size();
	}

	@Override
	public Object getItem( int pos )
	{
		CamSehItem rc = null ;
		m_lock.lock();
		
		try{
			// Out-of-range positions yield null instead of throwing; getView and onItemClick both
			// check for null.
			if( pos >= 0 && pos < m_lstCam.size() )
			{
				rc = m_lstCam.get( pos );
			}
		}finally{ m_lock.unlock(); }
		
		return rc ;
	}

	@Override
	public long getItemId(int position) 
	{
		return position ;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		LayoutInflater fac = LayoutInflater.from( m_Context ) ;
		// A new row is inflated on every call; convertView is not reused.
		View view = fac.inflate( R.layout.lstitem_camsehitem, null ) ;

		TextView lbUID = (TextView)view.findViewById( R.id.lbMoveDetLevel ) ;
		TextView lbStatus = (TextView)view.findViewById( R.id.lbItemStatus ) ;
		TextView lbIP = (TextView)view.findViewById( R.id.lbItemIPAddr ) ;
		
		CamSehItem rc = (CamSehItem)this.getItem( position ) ;
		if( rc != null )
		{
			lbUID.setText( rc.getUID() ) ;
			lbIP.setText( m_Context.getResources().getString(R.string.str_LanIPAddr)
					+" : "+rc.GetLanAppAdder() ) ;
					
			if( rc.ISCameraAdded() ) 
			{
				lbStatus.setText( R.string.str_CamExists ) ;
				lbStatus.setTextColor( m_Context.getResources().getColor( R.color.clr_Black )) ;
			}else{
				lbStatus.setText( R.string.str_NewCamera ) ;
				lbStatus.setTextColor( m_Context.getResources().getColor( R.color.clr_Blue )) ;
			}
		}
		
		return view;
	}

}
