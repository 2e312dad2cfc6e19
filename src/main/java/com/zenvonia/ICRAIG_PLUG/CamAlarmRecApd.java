/*
 * Backs a list of alarm records read from a database cursor. Each row shows the alarm time, the
 * camera name with the alarm message, and up to three images whose file paths are built from the
 * record's UID, alarm ID, time and an index from 0 to 2. The owner hands in the cursor through
 * SetupDBRecord and keeps it. The adapter only moves the cursor's position while reading rows and
 * deleting.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.ImageTools;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;

public class CamAlarmRecApd extends BaseAdapter {
	
	/**
	 * Shared with the owning activity. getItem and DeleteAllRecord both reposition it, so every
	 * read is preceded by a move. It stays null until SetupDBRecord is called.
	 */
	private Cursor m_csrRec;
	private Context m_Context;

	private SDCardTool m_sdcard;

	public CamAlarmRecApd( Context c )
	{
		super();
		
		m_csrRec = null;
		m_Context = null;
		m_sdcard = null;
		
		m_Context = c;
		m_sdcard = new SDCardTool( c );
	}
	
	/**
	 * The previous cursor is not closed here; the caller closes it. The caller must also call
	 * notifyDataSetChanged.
	 */
	public void SetupDBRecord( Cursor csr ) 
	{
		m_csrRec = csr;
	}

	@Override
	public int getCount() {
		int rs;
		
		// A null cursor or a non-positive count both give 0 rows, so the list shows empty.
		if( m_csrRec == null )
			rs = 0;
		else if( (rs=m_csrRec.getCount()) <= 0 )
			rs = 0;
		return rs;
	}

	@Override
	public Object getItem(int pos) {
		BeanAlamRec rc = null;
		
		// moveToPosition returns false for an out-of-range position. getItem then returns null,
		// and getView blanks both labels.
		if( m_csrRec != null && m_csrRec.moveToPosition(pos) )
			rc = BeanAlamRec.ReadAlarmRecFromDB(m_csrRec);
		return rc;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	
	/**
	 * If no file exists at the path built for idx, the view is set to GONE. For example, a record
	 * with only image 0 on disk shows one picture and collapses the other two.
	 */
	void SetupAlarmRecImgShow( ImageView vw, BeanAlamRec rc, int idx  )
	{
		File fl;
		String pth;
		Bitmap bmp;
		
		pth = m_sdcard.MakeCameraAlarmImgFile(rc.getUID(), rc.getAlmID(), rc.getAlmTime(), idx );
		fl = new File( pth );
		bmp = null;
		if( fl.exists() )
		{
			// If decoding fails, the view stays visible and clickable with whatever image the
			// layout gave it.
			bmp = ImageTools.LoadSDCardImageToSize(pth, 100, 100);
			if( bmp != null )
				vw.setImageBitmap(bmp);
			// The path travels in the view's tag, so the listener reads it from the clicked view.
			vw.setTag(pth);
			vw.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String imgPth = (String)v.getTag();
					
					File fl = new File(imgPth);
	                Intent itn = new Intent();
	                itn.setAction(Intent.ACTION_VIEW);
	                itn.setDataAndType(Uri.fromFile(fl), "image/*");
	                m_Context.startActivity(itn);
				}});
			vw.setVisibility(View.VISIBLE);
		}
		else
			vw.setVisibility(View.GONE);
	}
	
	public void DeleteAlarmRecordImg( BeanAlamRec rc, int idx )
	{
		File fl;
		String pth;
		
		pth = m_sdcard.MakeCameraAlarmImgFile(rc.getUID(), rc.getAlmID(), rc.getAlmTime(), idx );
		fl = new File( pth );
		if( fl.exists() )
			fl.delete();
	}
	
	/**
	 * Covers only the rows in the current cursor. For each one it deletes image files 0–2 and then
	 * the database row. The cursor ends after the last row, so the caller must reload.
	 */
	public void DeleteAllRecord( )
	{
		BeanAlamRec rc;
		DBCamStore db;
		
		if( m_csrRec != null )
		{
			db = DBCamStore.getInstance(m_Context);
			m_csrRec.moveToFirst();
			while( m_csrRec.isAfterLast() == false )
			{
				rc = BeanAlamRec.ReadAlarmRecFromDB(m_csrRec);
				if( rc != null )
				{
					DeleteAlarmRecordImg(rc, 0);
					DeleteAlarmRecordImg(rc, 1);
					DeleteAlarmRecordImg(rc, 2);
					db.DeleteAlarmRec(rc.getAlmID());
				}
				m_csrRec.moveToNext();
			}
		}
	}


	@Override
	public View getView(int pos, View contView, ViewGroup parent) {
		View itemView;
		TextView lbMsg;
		TextView lbTime;
		ImageView img1;
		ImageView img2;
		ImageView img3;
		BeanAlamRec rc;
		
		// contView is never reused, so every call inflates a fresh row.
		itemView = LayoutInflater.from(m_Context).inflate(R.layout.listitem_alarmrec, null);
		
		lbMsg = (TextView)itemView.findViewById(R.id.lbAlmMsg);
		lbTime = (TextView)itemView.findViewById(R.id.lbAlmTime);
		
		img1 = (ImageView)itemView.findViewById(R.id.imgAlmRec1);
		img2 = (ImageView)itemView.findViewById(R.id.imgAlmRec2);
		img3 = (ImageView)itemView.findViewById(R.id.imgAlmRec3);
		
		rc = (BeanAlamRec)getItem(pos);
		if( rc != null )
		{
			SetupAlarmRecImgShow(img1,rc,0);
			SetupAlarmRecImgShow(img2,rc,1);
			SetupAlarmRecImgShow(img3,rc,2);
			
			lbTime.setText( rc.getAlmTime());
			// For a camera named "Door" with message "Motion", this shows "Door, Motion".
			lbMsg.setText( rc.getCamName() + ", " + rc.getAlmMsg() );
		}
		else
		{
			lbMsg.setText( "" );
			lbTime.setText( "" );
		}
		return itemView;
	}

}
