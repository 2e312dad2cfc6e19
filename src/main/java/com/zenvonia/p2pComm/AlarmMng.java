/*
 * Turns camera alarm and doorbell events into stored records, saved images and notifications.
 * GetInstance(Context) creates one shared instance, which keeps the context and an SD-card helper
 * for resource strings and file writes. OnNewAlarmImageRecv finds the camera from its handle and
 * gets or builds the alarm record through GetAlarmRecord. It then stores the record, writes the
 * image, notifies once for each new record and asks the alarm view to refresh.
 * OnNewDoorBellButtonClick saves the button image as a snapshot media record and notifies.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.util.Log;

import com.zenvonia.ICRAIG_PLUG.CamAlarmView;
import com.zenvonia.ICRAIG_PLUG.R;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class AlarmMng {
	
	Context	m_ctx	=	null;
	SDCardTool m_sdcard = null;
	
	private static AlarmMng m_inst	=	null;
	
	/**
	 * Returns null until GetInstance(Context) has created the instance.
	 */
	public static AlarmMng GetInstance()
	{
		return m_inst;
	}//GetInstance()
	
	public static AlarmMng GetInstance(Context ctx)
	{
		if ( m_inst == null )
		{
			m_inst	=	new	AlarmMng(ctx);
		}//if ( m_inst == null )
		return m_inst;
	}//GetInstance(Context ctx)
	
	AlarmMng(Context ctx)
	{
		m_ctx	=	ctx;
		m_sdcard	=	new SDCardTool(ctx);
	}//AlarmMng(Context ctx)
	
	/**
	 * Looks up the stored record for this camera, alarm time string and type; if none exists,
	 * builds a fresh one with status 0 and a message chosen by type. Either way the result becomes
	 * the camera's current alarm record.
	 */
	BeanAlamRec GetAlarmRecord(int handle,int almtype,int almtmv,P2PCam	cm)
	{
		if ( cm == null )
			return null;
		
		BeanAlamRec	rc	=	null;
		String  szmvtime	=	BeanAlamRec.TransCTimeIntToTimeStr(almtmv);
		rc	=	DBCamStore.getInstance().GetAlarmRecCurrent(cm.getCameraID(),szmvtime,almtype);		
		if ( rc	==	null )
		{
			rc	=	new BeanAlamRec();
			
			rc.setCamID(cm.getCameraID());
			rc.setCamName(cm.getCameraName());
			rc.setUID(cm.GetUID());
			
			// alarm types: 2 = IO switch, 5 = ball switch, 6 = PIR, others = motion detection
			if ( almtype	==	2 )
			{
				rc.setAlmMsg(m_ctx.getResources().getString(R.string.str_AlmIO));
			}else if ( almtype == 5 )
			{
				rc.setAlmMsg("Ball Switch Alarm");
			}else if ( almtype == 6 )
				rc.setAlmMsg(m_ctx.getResources().getString(R.string.str_AlmPIR));
			else 
				rc.setAlmMsg(m_ctx.getResources().getString(R.string.str_AlmMoveDet));
			rc.setAlmtime(szmvtime);
			rc.setAlmType(almtype);
			rc.setAlmStatus(0);
		}//if ( rc	==	NULL )
		
		cm.m_AlmRec	=	rc;
		
		return	cm.m_AlmRec;
	}//GetAlarmRecord(int handle,int almtype,int almtmv,P2PCam	cm)
	
	public void	OnNewAlarmImageRecv(int handle,int sessionid,int msgid,int almtype,int almtmv,int phid,int imgidx,byte[] pImage )
	{
		P2PCam  cm	=	P2PCamMng.GetInstance().GetP2PCamByCamHandle(handle);
		BeanAlamRec  rc	=	GetAlarmRecord(handle,almtype,almtmv,cm);
		if ( rc == null || cm == null )
			return;
	
		cm.OnNewAlarm(almtype);
		
		boolean anew	=	false;
		// An AlmID of 0 marks a record not yet written: it gets the message and session ids, is
		// saved, and takes the id that UpdateAlarmRecord returns; only this case notifies. A
		// record with an id but no RECID is completed and saved again without a notification.
		if ( rc.getAlmID() == 0 )
		{
			anew	=	true;
			rc.setRECID(msgid);
			rc.setSevID(sessionid);
			rc.setAlmID((int) DBCamStore.getInstance().UpdateAlarmRecord(rc));
		}else if ( rc.getRECID() == 0 )
		{
			rc.setRECID(msgid);
			rc.setSevID(sessionid);
			rc.setAlmID((int) DBCamStore.getInstance().UpdateAlarmRecord(rc));
		}//if ( rc.getAlmID() == 0 )
		
		// The id must be settled first because the image file name is built from it; images of 32
		// bytes or fewer are skipped, and a file name of at most one character means no file could
		// be made.
		if ( pImage != null && pImage.length > 32 )
		{
			String fl	=	m_sdcard.MakeCameraAlarmImgFile(cm.GetUID(), rc.getAlmID(), rc.getAlmTime(), imgidx );
			if ( fl.length() > 1 )
			{
				m_sdcard.SaveByteArrayFile(fl,pImage,pImage.length,null,false);
			}else
			{
				Log.d("AlarmMng","Cannot Save Alarm Image");
			}	
		}//if ( pImage != null && pImage.length > 32 )
	
		if ( anew	)
		{
			showNotification(rc);
		}
	
		// The alarm list is refreshed only if its view currently exists.
		CamAlarmView	vw	=	CamAlarmView.GetInstance();
		if ( vw != null )
		{
			vw.PostMsgDataChanged();
		}//if ( vw != null )
		
	}//OnNewAlarmImageRecv()
	
	private void showNotification(BeanAlamRec rc)
	{
		P2PCommSev	sv	=	P2PCommSev.GetInstance();
		if ( sv != null )
		{
			sv.showNotification(rc.getCamName(),rc.getAlmMsg());
		}//if ( sv != null )
	}//showNotification(BeanAlamRec rc)
	
	/**
	 * Returns false when the handle matches no camera, the image is 128 bytes or smaller, or the
	 * file cannot be saved; otherwise the snapshot gets a media record and, if the service runs, a
	 * notification titled with the media time.
	 */
	public boolean OnNewDoorBellButtonClick(int handle,int tmv,int imgidx,byte[] pImgJPG)
	{
		boolean	result	=	true;
		P2PCam  cm	=	P2PCamMng.GetInstance().GetP2PCamByCamHandle(handle);
		if ( cm == null   )
			return false;

		if ( pImgJPG != null && pImgJPG.length > 128 )
		{
			String fl	=	m_sdcard.MakeCameraSnapshotTmvFile(cm.GetUID());
			if ( m_sdcard.SaveByteArrayFile(fl,pImgJPG,pImgJPG.length,null,true) )
			{
				BeanMediaRec rc	=	new BeanMediaRec();
				rc.SetupNewImageSnapshotJPG(fl,cm.getCamInfor());
				DBCamStore.getInstance(m_ctx).NewCamMediaRecord(rc);
			
				Log.d("AlarmMng", String.format("New DoorBell Button Clik %s - %s ",cm.getCameraName(),fl ));
			
				StringBuffer buf	=	new	StringBuffer(256);
				P2PCommSev	sv	=	P2PCommSev.GetInstance();
				if ( sv != null )
				{
					buf.append(rc.getCamName());
					buf.append(" - ");
					buf.append(m_ctx.getResources().getString(R.string.str_doorbell_button_click));
					sv.showNotification(rc.getMediaTime(),buf.toString());
				}
			
			}else
			{
				result	=	false;
			}//if ( m_sdcard.SaveByteArrayFile(fl,pImgJPG,pImgJPG.length,null,true) )
		}else 
			result	=	false;
			
		return result;
	}//OnNewDoorBellButtonClick()
	
}//class AlarmMng
