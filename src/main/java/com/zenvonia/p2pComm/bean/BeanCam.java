/*
 * Describes one device entry: a row id, display name, UID, login user and password, a type code, a
 * status, an image path and a free-form parameter string. ReadCamFromDB copies a database cursor
 * row into a new instance. The static constants name the type codes, and isUIDForMyApp screens UID
 * strings by their prefix.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.io.Serializable;

public class BeanCam implements Serializable
{

    private static final long serialVersionUID = 1L;
    private int m_nID = 0;
    /**
     * These defaults stay in effect for any field never set, so a new entry starts with this name
     * and a preset password until a database row or a caller overrides them.
     */
    private String m_strName = "Plug";
    private String m_strUID = "";
    private String m_strUser = "";
    private String m_strPwd = "8888";
    private int m_nCamType = 0;
    private int m_nStatus = 0;
    private String m_strImagePath = "";
    private String m_strParams = "";

    /**
     * Status is not among the columns read, so a loaded entry keeps status 0 until setStatus is
     * called; the cursor must be on a row and must hold every named column.
     */
    public static BeanCam ReadCamFromDB(Cursor csr)
    {
        BeanCam cm = new BeanCam();
        cm.setID(csr.getInt(csr.getColumnIndex("camid")));
        cm.setName(csr.getString(csr.getColumnIndex("cam_name")));
        cm.setUID(csr.getString(csr.getColumnIndex("cam_uid")));
        cm.setUser(csr.getString(csr.getColumnIndex("cam_user")));
        cm.setPwd(csr.getString(csr.getColumnIndex("cam_pwd")));
        cm.setCamType(csr.getInt(csr.getColumnIndex("cam_type")));
        cm.setImagePath(csr.getString(csr.getColumnIndex("cam_imgpath")));
        cm.setParams(csr.getString(csr.getColumnIndex("cam_param")));
        return cm;
    }

    /**
     * Accepts a UID only if it has at least five characters and its first three are P, L and 2, so
     * "PL2AB" passes while "PL2A" and "pl2AB" fail; a null argument throws, since length() is
     * called on it.
     */
    public static boolean isUIDForMyApp(String uid)
    {
        if ((uid.length() >= 5) && (uid.charAt(0) == 'P') && (uid.charAt(1) == 'L') && (uid.charAt(2) == '2'))
            return true;
        return false;
    }

    public int getID()
    {
        return m_nID;
    }

    public void setID(int m_nID)
    {
        this.m_nID = m_nID;
    }

    public String getName()
    {
        return m_strName;
    }

    public void setName(String m_strName)
    {
        this.m_strName = m_strName;
    }

    public String getUID()
    {
        return m_strUID;
    }

    public void setUID(String m_strUID)
    {
        this.m_strUID = m_strUID;
    }

    public String getUser()
    {
        return m_strUser;
    }

    public void setUser(String m_strUser)
    {
        this.m_strUser = m_strUser;
    }

    public String getPwd()
    {
        return m_strPwd;
    }

    public void setPwd(String m_strPwd)
    {
        this.m_strPwd = m_strPwd;
    }

    public int getCamType()
    {
        return m_nCamType;
    }

    public void setCamType(int m_nCamType)
    {
        this.m_nCamType = m_nCamType;
    }

    public int getStatus()
    {
        return m_nStatus;
    }

    public void setStatus(int m_nStatus)
    {
        this.m_nStatus = m_nStatus;
    }

    public String getImagePath()
    {
        return m_strImagePath;
    }

    public void setImagePath(String m_strImagePath)
    {
        this.m_strImagePath = m_strImagePath;
    }

    // setup params
    public String getParams()
    {
        return m_strParams;
    }

    public void setParams(String m_strParams)
    {
        this.m_strParams = m_strParams;
    }

    public static final int DEVTYPE_CAMERA = 0;
    public static final int DEVTYPE_MAPP = 1;
    public static final int DEVTYPE_SENSOR = 2;
    public static final int DEVTYPE_GAS = 3;
    public static final int DEVTYPE_POWERSW = 4;
    public static final int DEVTYPE_LIGHT = 5;

    public static final boolean DEV_SHOW_SENEOR = false;
}
