/*
 * Represents one stored media item, either a snapshot image or a recording. It holds ids for the
 * item, its camera, a phone-side entry and a server-side entry, plus the camera name, file path,
 * time text, and codes for record type, file format and status. Entries are either read from a
 * cursor row by ReadMediaRecFromDB or started from a BeanCam by one of the two Setup methods,
 * which reset the ids to 0 and stamp the current time. ISSnapshot and ISRecord then tell the kinds
 * apart, but only once a non-zero id has been assigned.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BeanMediaRec implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int m_mdid = 0 ;	
	private int m_camid = 0 ;
	private String m_cam_name ="" ;
	private String m_rec_path ="" ;
	private String m_rec_time ="" ;
	private int m_rec_type = 0 ;
	private int m_format_type = 0 ;
	private int m_rec_status = 0 ;
	private int m_nrec_phid = 0 ;
	private int m_nrec_sevid = 0 ; 
	/**
	 * Uses the default locale's date and time style, so the times that setMediaTimeNow writes
	 * depend on the device's locale settings.
	 */
	private SimpleDateFormat m_dtfmt = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance() ;  
	public static BeanMediaRec ReadMediaRecFromDB(Cursor csr)
	{
		BeanMediaRec rec = new BeanMediaRec() ;
		rec.setMDID(csr.getInt(csr.getColumnIndex("mdid"))) ;
		rec.setCamID(csr.getInt(csr.getColumnIndex("camid"))) ; 
		rec.setCamName(csr.getString(csr.getColumnIndex("cam_name"))) ;
		rec.setMediaPath(csr.getString(csr.getColumnIndex("rec_path"))) ;
		rec.setMediaTime(csr.getString(csr.getColumnIndex("rec_time"))) ; 
		rec.setMediaType(csr.getInt(csr.getColumnIndex("rec_type"))) ; 
		rec.setMediaFormat(csr.getInt(csr.getColumnIndex("format_type"))) ; 
		rec.setStatus(csr.getInt(csr.getColumnIndex("rec_status"))) ;
		rec.setPHID(csr.getInt(csr.getColumnIndex("rec_phid"))) ;		 
		rec.setSevID(csr.getInt(csr.getColumnIndex("rec_sevid"))) ;
		return rec ;
	}
	
	public int getMDID(){			return m_mdid ; }
	public void setMDID(int m_mdid) { this.m_mdid = m_mdid; } 
	
	public int getCamID(){ return m_camid ; }
	public void setCamID(int m_camid) { this.m_camid = m_camid ; }
	
	public String getCamName(){ return m_cam_name ; }
	public void setCamName(String m_cam_name) { this.m_cam_name = m_cam_name ; }
	
	public String getMediaPath(){ return m_rec_path ; }
	public void setMediaPath(String m_rec_path) { this.m_rec_path = m_rec_path ; }
	
	 
	public String getMediaTime(){ return m_rec_time ; }
	public void setMediaTime(String m_rec_time) { this.m_rec_time = m_rec_time ; }	
	
	public void setMediaTimeNow(){  m_rec_time = m_dtfmt.format(new Date()); }
	
	public int getMediaType(){ return m_rec_type ; }
	public void setMediaType(int m_rec_type) { this.m_rec_type = m_rec_type ; }
	
	public int getMediaFormat(){ return m_format_type ; }
	public void setMediaFormat(int m_format_type) { this.m_format_type = m_format_type ; }
	
	public int getStatus(){  return m_rec_status ; }
	public void setStatus(int m_rec_status) { this.m_rec_status = m_rec_status ; }
	
	public int getPHID(){  return m_nrec_phid ; }
	public void setPHID(int phid) { m_nrec_phid = phid ; }

	public int getSevID(){  return m_nrec_sevid ; }
	public void setSevID(int sevid) { m_nrec_sevid = sevid ; }

	/**
	 * Resets every field, not only the new ones, so a reused instance keeps nothing from its
	 * earlier entry; the id becomes 0, so ISSnapshot returns false until setMDID gives a non-zero
	 * id.
	 */
	public void SetupNewImageSnapshotJPG(String pth,BeanCam cm){
		m_mdid = 0 ;
		m_camid = cm.getID() ;
		m_cam_name = cm.getName() ;
		m_format_type = MEDIA_TYPE_JPG ;
		m_rec_path = pth ;
		m_rec_status = 0 ;
		m_rec_type = REC_TYPE_SNAPSHOT ;
		m_nrec_phid = 0 ;
		m_nrec_sevid = 0 ;
		setMediaTimeNow();
	}
	/**
	 * Both conditions must hold: an entry with id 5 and type REC_TYPE_SNAPSHOT gives true, while
	 * id 0 or type REC_TYPE_RECORD gives false.
	 */
	public boolean ISSnapshot() { return ( m_mdid != 0) && (m_rec_type == REC_TYPE_SNAPSHOT) ; }
	
	/**
	 * Performs the same full reset as the snapshot setup, but with format MEDIA_TYPE_ASF and type
	 * REC_TYPE_RECORD, so ISRecord stays false until a non-zero id is set.
	 */
	public void SetupNewRecordAsf(String pth,BeanCam cm){
		m_mdid = 0 ;
		m_camid = cm.getID() ;
		m_cam_name = cm.getName() ;
		m_format_type = MEDIA_TYPE_ASF ;
		m_rec_path = pth ;
		m_rec_status = 0 ;
		m_rec_type = REC_TYPE_RECORD ;
		m_nrec_phid = 0 ;
		m_nrec_sevid = 0 ;
		setMediaTimeNow();
	}	
	
	public boolean ISRecord() { return (m_mdid != 0) && (m_rec_type == REC_TYPE_RECORD) ; }
	
	public static final int REC_TYPE_SNAPSHOT = 0 ;
	public static final int REC_TYPE_RECORD  = 1 ;
	public static final int REC_TYPE_SDDOWNLOAD  = 2 ;
	public static final int MEDIA_TYPE_JPG = 0 ;
	public static final int MEDIA_TYPE_ASF  = 1 ;
	public static final int MEDIA_TYPE_MP4  = 2 ;
	public static final int REC_DOWNLOAD_RUN = 0 ;
	public static final int REC_DOWNLOAD_OK = 1 ;
	
}
