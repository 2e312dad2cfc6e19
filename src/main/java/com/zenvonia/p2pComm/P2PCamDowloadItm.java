/*
 * Tracks one download of a file from a camera's storage card to a local path, backed by a media
 * record in the database. MakeDownloadMediaRec creates and stores that record, and the constructor
 * reads it back, taking the card file name from the name field and the file size from the
 * server-id field. LoadFileToDownload registers the file with the native library once,
 * OnRecvDownloadEvent records progress and finalizes the record when the download finishes, and
 * RemoveCurrentDownloadItem deletes both the native entry and the record.
 */
package com.zenvonia.p2pComm;

import android.util.Log;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class P2PCamDowloadItm {
	private P2PCam m_Cam;
	private String m_strSDFile;
	private String m_strLocalFl;
	private int m_nFileSize;
	private volatile int m_nPos;
	/**
	 * -2 means not yet registered and -1 means registered; after that it holds the library's last
	 * event code. Volatile so values written by OnRecvDownloadEvent are visible to readers on
	 * other threads.
	 */
	private volatile int m_nStatus;
	private BeanMediaRec m_Rec;
	public P2PCamDowloadItm(P2PCam cam, BeanMediaRec rec  ){
		m_Cam = cam;
		m_strSDFile = rec.getCamName();
		m_strLocalFl = rec.getMediaPath();
		m_nFileSize = rec.getSevID();
		m_nPos = 0;
		m_nStatus = -2;
		m_Rec = rec;
	}
	
	/**
	 * Inserts a record marked REC_DOWNLOAD_RUN and stores the returned row id, cast to int, as its
	 * MDID.
	 */
	public static BeanMediaRec MakeDownloadMediaRec(P2PCam cam,P2PDataRecFileItem sdfl )
	{
		
		SDCardTool sdt = new SDCardTool( P2PCamMng.m_Context);
        BeanMediaRec rec = new BeanMediaRec();
        rec.setCamID( cam.getCameraID() );
        rec.setCamName( sdfl.NamePath );
        rec.setMDID(0);
        rec.setMediaFormat(BeanMediaRec.MEDIA_TYPE_ASF);
        rec.setMediaType(BeanMediaRec.REC_TYPE_SDDOWNLOAD);

        String lcpath = sdt.MakeDownloadLocalFileName(cam.GetUID(),sdfl.NamePath);

        rec.setMediaPath( lcpath );
        rec.setStatus(BeanMediaRec.REC_DOWNLOAD_RUN);
        rec.setSevID(sdfl.Size);
        rec.setPHID(0);
        rec.setMediaTime( BeanAlamRec.TransCTimeIntToTimeStr(sdfl.RecStart ) );
        DBCamStore db = DBCamStore.getInstance();
		rec.setMDID( (int)db.NewCamMediaRecord(rec) );
		return rec;
	}
	
	public boolean isDownloadFile( String sdfl ){
		if( m_strSDFile.equals(sdfl) ){
			return true;
		}
		return false;
	}

	public String GetSDFileName(){
		return m_strSDFile;
	}
	public String GetLocalFileName(){
		return m_strLocalFl;
	}
	
	public int GetDownloadPos(){
		return m_nPos;
	}

	public int GetFileSize(){
		return m_nFileSize;
	}

	public int GetDownloadStatus(){
		return m_nStatus;
	}
	
	/**
	 * Calls the library only while the status is -2 or lower; a result of 0 moves the status to
	 * -1. Failure returns false and leaves the status at -2 so a later call retries, while an
	 * already registered item returns true.
	 */
	public boolean LoadFileToDownload(){
		boolean br = true;
		if( m_nStatus <= -2 ){
			if( nvcP2PComm.addDownloadFile(m_Cam.m_nLibCamID, GetSDFileName(), GetLocalFileName(), GetDownloadPos(), GetFileSize() ) == 0){
				m_nStatus = -1;
			}
			else
				br = false;
		}		
		return br;
	}

	public void OnRecvDownloadEvent( String sdfl, int nEvent, int nCurrPos, int nDownload ){
		
		m_nStatus = nEvent;
		m_nPos = nCurrPos;
		
		// status 2: download finished, mark the media record as complete
		if( m_nStatus == 2 ){
			Log.d("P2PCam", String.format("DownEvent %s Pos %d, Event:%d", GetSDFileName(), nCurrPos + nDownload, nEvent ));

			m_Rec.setCamName( m_Cam.getCameraName() );

			m_Rec.setPHID(0);
			m_Rec.setSevID(0);
			m_Rec.setStatus(BeanMediaRec.REC_DOWNLOAD_OK);

			DBCamStore.getInstance().UpdateCamMediaRecord(m_Rec);
		}
	}

	public void RemoveCurrentDownloadItem(){
		nvcP2PComm.delDownloadFile(m_Cam.m_nLibCamID, GetSDFileName());
		DBCamStore.getInstance().DeleteMediaRec(m_Rec.getMDID());
	}

}
