/*
 * Keeps camera, alarm, media-record and key/value settings rows in one SQLite database opened
 * through SQLiteOpenHelper, with a shared instance handed out by getInstance. The constructor
 * opens one writable handle, and every query and write goes through it inside a block synchronized
 * on the instance. Save methods insert when the bean's id is 0 and otherwise update that row,
 * returning the row id either way. Search methods build their WHERE clause from optional filters
 * and return an open Cursor ordered newest first, which the caller must close.
 */
package com.zenvonia.p2pComm.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;

public class DBCamStore extends SQLiteOpenHelper {
	private final static String DBCAM_NAME = "zg_p2p_cam_db";
	private static DBCamStore m_inst = null;
	/**
	 * Schema version; a database stored with a lower number is passed to onUpgrade when opened.
	 */
	private static final int VERSION = 3;
	private static final String TABLE_CAMREC = "camera_rec";
	private static final String TABLE_ALM = "alarm_rec";
	private static final String TABLE_MEDIA = "media_rec";
	private static final String TABLE_SYSCFG = "syscfg_rec";
	
	private static final String SQL_CAMREC_CTABLE = "create table " + TABLE_CAMREC + " (camid integer primary key autoincrement, cam_name text not null, cam_uid text not null, cam_user text not null," +
			"cam_pwd text not null, cam_type integer not null, cam_imgpath text not null, cam_param text not null);";
	private static final String SQL_ALARMREC_CTABLE = "create table " + TABLE_ALM + " (almid integer primary key autoincrement, camid integer not null, cam_name text not null, alm_msg text not null, alm_time text not null," +
			"alm_type integer not null, alm_status integer not null,  cam_uid text not null, alm_recid integer not null,  alm_sevid integer not null);";
	private static final String SQL_MEDIAREC_CTABLE = "create table " + TABLE_MEDIA + " (mdid integer primary key autoincrement,  camid integer not null, cam_name text not null, rec_path text not null, rec_time text not null," +
			"rec_type integer not null, format_type integer not null, rec_status integer not null, rec_phid integer not null, rec_sevid integer not null);";
	private static final String SQL_SYSCFG_CTABLE = "create table " + TABLE_SYSCFG + " (cfgid integer primary key autoincrement,  cfg_key text not null, cfg_value text not null);";
	
	/**
	 * Single writable handle opened in the constructor and used by every method below.
	 */
	private SQLiteDatabase m_db = null;
	
	public DBCamStore(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		// Opening here makes onCreate or onUpgrade run during construction rather than on the
		// first query.
		m_db = getWritableDatabase();
	}
	
	public DBCamStore(Context context, String name, int version)
	{
		this(context, name, null, version);
	}
	
	public DBCamStore(Context context, String name)
	{
		this(context, name, null, VERSION);
	}
	
	public DBCamStore(Context context)
	{
		this(context, DBCAM_NAME);
	}
	
	/**
	 * Builds the shared instance from the first context passed; later calls return it and ignore
	 * their context.
	 */
	public static DBCamStore getInstance(Context ctx)
	{
		if(m_inst == null)
			m_inst = new DBCamStore(ctx);
		return m_inst;
	}
	/**
	 * Returns null until getInstance(Context) has been called once.
	 */
	public static DBCamStore getInstance()
	{
		return m_inst;
	}	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates all four tables in their newest shape, so a fresh database never goes through
		// onUpgrade.
		db.execSQL(SQL_CAMREC_CTABLE);
		db.execSQL(SQL_ALARMREC_CTABLE);
		db.execSQL(SQL_MEDIAREC_CTABLE);
		db.execSQL(SQL_SYSCFG_CTABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Steps are cumulative: a version-1 database gets the version-2 and then the version-3
		// changes, a version-2 database only the version-3 changes.
		if(oldVersion < 2)
			UpdateDBVersionToVer2(db);
		if(oldVersion < 3)
			UpdateDBVersionToVer3(db);
	}
	
	void UpdateDBVersionToVer2(SQLiteDatabase db){
		db.execSQL("ALTER TABLE "+TABLE_ALM+" ADD COLUMN cam_uid text");
		db.execSQL(SQL_SYSCFG_CTABLE);
	}
	void UpdateDBVersionToVer3(SQLiteDatabase db){
		db.execSQL("ALTER TABLE "+TABLE_ALM+" ADD COLUMN alm_recid integer");
		db.execSQL("ALTER TABLE "+TABLE_ALM+" ADD COLUMN alm_sevid integer");
		db.execSQL("ALTER TABLE "+TABLE_MEDIA+" ADD COLUMN rec_phid integer");
		db.execSQL("ALTER TABLE "+TABLE_MEDIA+" ADD COLUMN rec_sevid integer");
	}

	public long UpdateCamInfor(BeanCam cm)
	{
		ContentValues prm = new ContentValues();
		
		prm.put("cam_name ", cm.getName());
		prm.put("cam_uid", cm.getUID());
		prm.put("cam_user", cm.getUser());
		prm.put("cam_pwd", cm.getPwd());
		prm.put("cam_type", cm.getCamType());
		prm.put("cam_imgpath", cm.getImagePath());
		prm.put("cam_param", cm.getParams());
		
		long n = 0;
		synchronized(this)
		{
			// An id of 0 marks a camera not stored yet; the insert returns the new camid, while
			// the update path returns the given id whether or not a row matched.
			if(cm.getID() == 0)
				n = m_db.insertOrThrow(TABLE_CAMREC, null, prm);
			else
			{
				m_db.update(TABLE_CAMREC, prm, "camid="+cm.getID(), null);
				n = cm.getID();
			}
		}
		return n;
	}
	
	public Cursor SehAllCamera()
	{
		synchronized(this)
		{
			// The cursor stays open after return; the caller owns and closes it.
			return m_db.rawQuery("Select * From " + TABLE_CAMREC + ";", null); 
		}
	}
	
	public void DeleteCamera(int vid)
	{
		synchronized(this)
		{
			m_db.delete(TABLE_CAMREC, "camid="+vid, null);
		}
		// After the camera row is gone, also removes that camera's rec_type 2 media rows whose
		// rec_status is not 1.
		DeleteMediaRecDownloadTempCam(vid);
	}

	/**
	 * Trims table tb to about the newest maxcnt rows by key: it reads the top maxcnt keys in
	 * descending order and, when that many exist, deletes every row whose key is below the last
	 * and smallest one. With maxcnt 20000 and ids 1 to 25000, the last key read is 5001, so ids 1
	 * to 5000 are removed. tb and key are pasted into the SQL, so they must be a table and column
	 * name.
	 */
	public void CheckRecordMaxRec(String tb, String key, int maxcnt)
	{
		synchronized(this)
		{
			Cursor csr = m_db.rawQuery("Select " + key + " From " + tb + " Order by " + key + " DESC Limit " + maxcnt + " ;", null);
			if(csr.getCount() >= maxcnt)
			{
				if(csr.moveToLast())
				{
					int vid = csr.getInt(csr.getColumnIndex(key));
					// A zero key at the cut-off leaves the table untouched.
					if(vid != 0)
						m_db.delete(tb, key+"<"+vid, null);
				}
			}
			csr.close();
		}
	}
	
	public void ClearDBRecordMaxRec()     //清理数据库数据
	{
		// Both the media and alarm tables are capped at this row count.
		final int cst_maxrec = 20000;
		CheckRecordMaxRec(TABLE_MEDIA, "mdid", cst_maxrec);
		CheckRecordMaxRec(TABLE_ALM, "almid", cst_maxrec);
	}

	/**
	 * Always inserts, whatever the bean's mdid, and returns the new row id; insertOrThrow throws
	 * on failure rather than returning -1.
	 */
	public long NewCamMediaRecord(BeanMediaRec rec)
	{
		ContentValues prm = new ContentValues();
		prm.put("camid ", rec.getCamID());
		prm.put("cam_name", rec.getCamName());
		prm.put("rec_path", rec.getMediaPath());
		prm.put("rec_time", rec.getMediaTime());
		prm.put("rec_type", rec.getMediaType());
		prm.put("format_type", rec.getMediaFormat());
		prm.put("rec_status", rec.getStatus());
		prm.put("rec_phid", rec.getPHID());
		prm.put("rec_sevid", rec.getSevID());
		
		synchronized(this)
		{
			return m_db.insertOrThrow(TABLE_MEDIA, null, prm);
		}
	}
	
	public long UpdateCamMediaRecord(BeanMediaRec rec)
	{
		ContentValues prm = new ContentValues();
		prm.put("camid ", rec.getCamID());
		prm.put("cam_name", rec.getCamName());
		prm.put("rec_path", rec.getMediaPath());
		prm.put("rec_time", rec.getMediaTime());
		prm.put("rec_type", rec.getMediaType());
		prm.put("format_type", rec.getMediaFormat());
		prm.put("rec_status", rec.getStatus());
		prm.put("rec_phid", rec.getPHID());
		prm.put("rec_sevid", rec.getSevID());
		
		long n = 0;
		synchronized(this)
		{
			// Same insert-or-update rule as cameras, keyed by mdid.
			if(rec.getMDID() == 0)
				n = m_db.insertOrThrow(TABLE_MEDIA, null, prm);
			else
			{
				m_db.update(TABLE_MEDIA, prm, "mdid=" + rec.getMDID(), null);
				n = rec.getMDID();
			}
		}
		return n;
	}
	
	/**
	 * A negative rectype or a cmid of 0 or less turns that filter off; with both on, rectype 1 and
	 * cmid 5 give "where rec_type = 1 and camid = 5". Rows come newest mdid first.
	 */
	public Cursor SehCameraMediaRecord(int rectype, int cmid)
	{
		boolean ad = false;
		StringBuffer sb = new StringBuffer(256);
		sb.append("Select * From ");
		sb.append(TABLE_MEDIA);
		if(rectype >= 0)
		{
			sb.append(" where rec_type = " + rectype);
			ad = true;
		}
		if(cmid > 0)
		{
			if(ad)
				sb.append(" and ");
			else
				sb.append(" Where ");
			sb.append("camid = " + cmid);
		}
		sb.append(" Order by mdid DESC ;");
		
		synchronized(this)
		{
			return m_db.rawQuery(sb.toString(), null); 
		}
	}
	
	public void DeleteMediaRec(int mdid)
	{
		synchronized(this)
		{
			m_db.delete(TABLE_MEDIA, "mdid="+mdid, null);
		}
	}
	public void DeleteMediaRecDownloadTempCam(int camid)
	{
		synchronized(this)
		{
			// Rows with rec_status 1 are kept; every other rec_type 2 row of this camera is
			// deleted.
			m_db.delete(TABLE_MEDIA, "rec_status <> 1 and rec_type=2 and camid="+camid, null);
		}
	}
	
	/**
	 * Same filters as SehCameraMediaRecord plus rec_status, skipped when dwnstu is negative; ad is
	 * set after each added condition so the next one is joined with "and".
	 */
	public Cursor SehCameraDownloadRecord(int rectype, int cmid, int dwnstu)
	{
		boolean ad = false;
		StringBuffer sb = new StringBuffer(256);
		sb.append("Select * From ");
		sb.append(TABLE_MEDIA);
		if(rectype >= 0)
		{
			sb.append(" where rec_type = " + rectype);
			ad = true;
		}
		if(cmid > 0)
		{
			if(ad)
				sb.append(" and ");
			else
				sb.append(" Where ");
			ad = true;
			sb.append("camid = " + cmid);
		}
		if(dwnstu >= 0)
		{
			if(ad)
				sb.append(" and ");
			else
				sb.append(" Where ");
			sb.append("rec_status = " + dwnstu);
		}
		sb.append(" Order by mdid DESC ;");
		
		synchronized(this)
		{
			return m_db.rawQuery(sb.toString(), null); 
		}
	}
	
	public long UpdateAlarmRecord(BeanAlamRec rec)
	{
		ContentValues prm = new ContentValues();
		prm.put("camid ", rec.getCamID());
		prm.put("cam_name", rec.getCamName());
		prm.put("alm_msg", rec.getAlmMsg());
		prm.put("alm_time", rec.getAlmTime());
		prm.put("alm_type", rec.getAlmType());
		prm.put("alm_status", rec.getAlmStatus());
		prm.put("cam_uid", rec.getUID());
		prm.put("alm_recid", rec.getRECID());
		prm.put("alm_sevid", rec.getSevID());
		
		long n = 0;
		synchronized(this)
		{
			// almid 0 means insert and return the new id; otherwise the row with that almid is
			// updated and its id returned.
			if(rec.getAlmID() == 0)
				n = m_db.insertOrThrow(TABLE_ALM, null, prm);
			else
			{
				m_db.update(TABLE_ALM, prm, "almid=" + rec.getAlmID(), null);
				n = rec.getAlmID();
			}
		}
		return n;
	}
	public void DeleteAlarmRec(int almid)
	{
		synchronized(this)
		{
			m_db.delete(TABLE_ALM, "almid="+almid, null);
		}
	}
	
	/**
	 * Returns the first alarm matching camera, type and time, or null when none does. almtime is
	 * bound as a LIKE pattern, so % and _ in it act as wildcards.
	 */
	public BeanAlamRec GetAlarmRecCurrent(int cmid, String almtime, int almtype)
	{
		synchronized(this)
		{
			Cursor csr = m_db.rawQuery(String.format("Select * From %s Where camid=%d and alm_type=%d and alm_time like ?;", TABLE_ALM, cmid, almtype), new String[] { String.valueOf(almtime) });
			BeanAlamRec rec = null;
			csr.moveToFirst();
			if(!csr.isAfterLast())
			{
				rec = BeanAlamRec.ReadAlarmRecFromDB(csr);
			}
			csr.close();
			return rec;
		}
	}
	
	public BeanAlamRec GetAlarmRecCamLastRECID(int cmid){
		synchronized(this){
			// Newest alarm of the camera, by highest almid, whose alm_recid is nonzero, or null if
			// there is none.
			Cursor csr = m_db.rawQuery(String.format("Select * From %s Where camid=%d and alm_recid <> 0 order by almid DESC Limit 1;", TABLE_ALM, cmid), null);
			BeanAlamRec rec = null;
			csr.moveToFirst();
			if(!csr.isAfterLast())
			{
				rec = BeanAlamRec.ReadAlarmRecFromDB(csr);
			}
			csr.close();
			return rec;
		}
	}
	
	/**
	 * A negative almtype or a cmid of 0 or less drops that filter; rows come newest almid first.
	 */
	public Cursor SehAlarmRecord(int almtype, int cmid)
	{
		boolean ad = false;
		StringBuffer sb = new StringBuffer(256);
		sb.append("Select * From ");
		sb.append(TABLE_ALM);
		if(almtype >= 0)
		{
			sb.append(" where alm_type = " + almtype);
			ad = true;
		}
		if(cmid > 0)
		{
			if(ad)
				sb.append(" and ");
			else
				sb.append(" Where ");
			sb.append("camid = " + cmid);
		}
		sb.append(" Order by almid DESC ;");
		
		synchronized(this)
		{
			return m_db.rawQuery(sb.toString(), null); 
		}
	}
	
	public long updateSysConfigRec(BeanSysCfg cfg)
	{
		ContentValues prm = new ContentValues();
		prm.put("cfg_key ", cfg.m_strKey);
		prm.put("cfg_value", cfg.m_strValue);
		
		long n = 0;
		synchronized(this)
		{
			// cfgid 0 means insert and return the new id; otherwise that row is updated and its id
			// returned.
			if(cfg.m_nCfgID == 0)
				n = m_db.insertOrThrow(TABLE_SYSCFG, null, prm);
			else
			{
				m_db.update(TABLE_SYSCFG, prm, "cfgid=" + cfg.m_nCfgID, null);
				n = cfg.m_nCfgID;
			}
		}
		return n;
	}
	
	/**
	 * Never returns null: when no cfg_key matches, a new bean is returned with only m_strKey set
	 * to the key. The key is bound as a LIKE pattern.
	 */
	public BeanSysCfg GetSysConfigByKey(String key)
	{
		synchronized(this)
		{
			Cursor csr = m_db.rawQuery(String.format("Select * From %s Where cfg_key like ?;", TABLE_SYSCFG), new String[] { String.valueOf(key) });
			BeanSysCfg rec = null;
			csr.moveToFirst();
			if(!csr.isAfterLast())
			{
				rec = BeanSysCfg.ReadSysConfigFromDB(csr);
			}else
			{
				rec = new BeanSysCfg();
				rec.m_strKey = key;
			}
			csr.close();
			return rec;
		}
	}
}
