/*
 * Holds one alarm entry as a serializable value object. It stores ids for the alarm, its camera, a
 * record and a server-side entry, along with the camera's name and UID, a message, a time kept as
 * text, and integer type and status codes. ReadAlarmRecFromDB fills every field from the current
 * row of a database cursor through the setters, and the static TransCTimeIntToTimeStr turns a
 * seconds-based timestamp into display text.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BeanAlamRec implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared formatter whose pattern separates hours, minutes and seconds with hyphens rather than
     * colons, so any text it produces or parses uses that form.
     */
    public static SimpleDateFormat m_dtfmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    static boolean m_binitmtz = false;
    private int m_nalmid = 0;
    private int m_ncamid = 0;
    private String m_strcam_name = "";
    private String m_stralm_msg = "";
    private String m_stralm_time = "";
    private int m_nalm_type = 0;
    private int m_nalm_status = 0;
    private String m_strcam_uid = "";
    private int m_nalm_recid = 0;
    private int m_nalm_sevid = 0;

    /**
     * The cursor must already sit on a row and must hold every named column, because
     * getColumnIndex returns -1 for an absent name and the read then fails; a null string column
     * replaces the empty-string default with null.
     */
    public static BeanAlamRec ReadAlarmRecFromDB(Cursor csr) {
        BeanAlamRec rec = new BeanAlamRec();
        rec.setAlmID(csr.getInt(csr.getColumnIndex("almid")));
        rec.setCamID(csr.getInt(csr.getColumnIndex("camid")));
        rec.setCamName(csr.getString(csr.getColumnIndex("cam_name")));
        rec.setAlmMsg(csr.getString(csr.getColumnIndex("alm_msg")));
        rec.setAlmtime(csr.getString(csr.getColumnIndex("alm_time")));
        rec.setAlmType(csr.getInt(csr.getColumnIndex("alm_type")));
        rec.setAlmStatus(csr.getInt(csr.getColumnIndex("alm_status")));
        rec.setUID(csr.getString(csr.getColumnIndex("cam_uid")));
        rec.setRECID(csr.getInt(csr.getColumnIndex("alm_recid")));
        rec.setSevID(csr.getInt(csr.getColumnIndex("alm_sevid")));
        return rec;
    }

    public int getAlmID() {
        return m_nalmid;
    }


    public void setAlmID(int m_nalmid) {
        this.m_nalmid = m_nalmid;
    }

    public int getCamID() {
        return m_ncamid;
    }


    public void setCamID(int m_ncamid) {
        this.m_ncamid = m_ncamid;
    }

    public String getCamName() {

        return m_strcam_name;
    }

    public void setCamName(String m_strcam_name) {
        this.m_strcam_name = m_strcam_name;
    }

    public String getAlmMsg() {
        return m_stralm_msg;
    }

    public void setAlmMsg(String m_stralm_msg) {
        this.m_stralm_msg = m_stralm_msg;
    }

    public String getAlmTime() {
        return m_stralm_time;
    }

    public void setAlmtime(String m_stralm_time) {
        this.m_stralm_time = m_stralm_time;
    }

    public int getAlmType() {
        return m_nalm_type;
    }

    public void setAlmType(int m_nalm_type) {
        this.m_nalm_type = m_nalm_type;
    }


    public int getAlmStatus() {
        return m_nalm_status;
    }

    public void setAlmStatus(int m_nalm_status) {
        this.m_nalm_status = m_nalm_status;
    }

    public int getRECID() {
        return m_nalm_recid;
    }

    public void setRECID(int recid) {
        this.m_nalm_recid = recid;
    }

    public int getSevID() {
        return m_nalm_sevid;
    }

    public void setSevID(int sevid) {
        this.m_nalm_sevid = sevid;
    }

    // tmv is in seconds since the epoch
    public static String TransCTimeIntToTimeStr(int tmv) {
        Date vdt = new Date();
        // Widening to long before scaling avoids int overflow: 2,000,000,000 seconds times 1000
        // exceeds the int range but fits in a long, and 60 becomes 60000 ms, one minute after the
        // epoch, shown in the device's locale and time zone.
        long x = tmv;
        x *= 1000;
        vdt.setTime(x);
        return vdt.toLocaleString();
    }

    public String getUID() {
        return m_strcam_uid;
    }

    public void setUID(String m_struid) {
        this.m_strcam_uid = m_struid;
    }
}
