/*
 * Lists cameras from P2PCamMng for selection, either all of them or only the online ones, with an
 * optional leading null "all cameras" entry. Count and items are read from P2PCamMng on every
 * call; only the two flags are kept here.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class CamSelAdapter extends BaseAdapter {

	Context m_context = null ;
	SDCardTool m_sdCard ;
	
	boolean m_bShowNull = true ;
	boolean m_bShowOnlyOnline = false ;
	
	public CamSelAdapter( Context ctx )
	{
		m_context = ctx ;
		
		m_sdCard = new SDCardTool( ctx ) ;
	}
	
	/**
	 * Only stores the flags; the rows change once the list view next asks for count and items.
	 */
	public void ReloadCameraList( boolean bShowOnlyOnline, boolean bShowNull )
	{
		m_bShowNull = bShowNull ;
		m_bShowOnlyOnline = bShowOnlyOnline ;
	}
	
	@Override
	public int getCount() 
	{
		int cnt = 0 ;
		if( m_bShowNull ) cnt = 1 ;
		
		if( m_bShowOnlyOnline )
		{
			cnt += P2PCamMng.GetInstance().GetCameraCount_Online() ;
		}
		else
		{
			cnt += P2PCamMng.GetInstance().GetCameraCount() ;
		}
		
		return cnt ;
	}

	@Override
	public Object getItem( int pos )
	{
		// With the leading entry on, position 0 maps to null and the rest shift down; e.g. 3
		// cameras give a count of 4, and position 2 returns camera index 1.
		if( m_bShowNull )
		{
			if( pos == 0 ) return null ;
			else -- pos ;
		}
		
		if( m_bShowOnlyOnline )
		{
			return P2PCamMng.GetInstance().GetP2PCamByOnlineIndex( pos ) ;
		}
		else
		{
			return P2PCamMng.GetInstance().GetP2PCamByIndex( pos ) ;
		}
	}

	@Override
	public long getItemId( int pos )
	{
		return pos ;
	}

	@Override
	public View getView( int pos, View view, ViewGroup parent )
	{
		LayoutInflater fac = LayoutInflater.from( m_context ) ;
		view = fac.inflate( R.layout.lstitem_camsel, null ) ;
		
		ImageView lgo = (ImageView)view.findViewById( R.id.imgRecLogo ) ;
		TextView lbName = (TextView)view.findViewById( R.id.lbMoveDetLevel ) ;
		
		P2PCam cm = (P2PCam)getItem( pos ) ;
		if( cm != null )
		{
			lbName.setText( cm.getCamInfor().getName()+"("+cm.getCamStatusMsg()+")" ) ;
			if( cm.ISDeviceOnline() )
			{
				lbName.setTextColor( m_context.getResources().getColor(R.color.clr_Blue) ) ;
			}
			else
			{
				lbName.setTextColor( m_context.getResources().getColor(R.color.clr_Black) ) ;
			}
		
			// A camera with no logo in memory loads one from its SD card image file when that file
			// exists; otherwise the image view keeps the layout's image.
			Bitmap bm = cm.GetCameraLogo() ;
			if( bm == null )
			{
				String img = m_sdCard.GetCameraImageFilePath( cm.GetUID() ) ;
				if( m_sdCard.FileExists( img ) )
				{
					cm.UpdateCameraLogo( img );
					bm = cm.GetCameraLogo() ;
				}
			}
			if( bm != null ) lgo.setImageBitmap( bm ) ;
		}
		else
		{
			// The null entry at position 0 is drawn as the all-cameras row.
			lbName.setText( R.string.str_AllCam ) ;
			lgo.setImageResource( R.drawable.img_cam_spl ) ;
		}
		
		return view;
	}

}
