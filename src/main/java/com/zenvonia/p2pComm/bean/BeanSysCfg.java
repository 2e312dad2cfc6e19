/*
 * Loads one key/value configuration row into public fields that callers read and write directly;
 * the SYSKEY constants are four fixed key strings, numbered 1 to 4, for such rows.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

public class BeanSysCfg implements Serializable
{
    private static final long serialVersionUID = 1L;
    public int m_nCfgID = 0;
    public String m_strKey = "";
    public String m_strValue = "";

    public static BeanSysCfg ReadSysConfigFromDB(Cursor csr)
    {
        BeanSysCfg rec = new BeanSysCfg();
        rec.m_nCfgID = csr.getInt(csr.getColumnIndex("cfgid"));
        rec.m_strKey = csr.getString(csr.getColumnIndex("cfg_key"));
        rec.m_strValue = csr.getString(csr.getColumnIndex("cfg_value"));
        // Every loaded row is logged at debug level with its id, key and value.
        Log.d("BeanSysCfg", String.format("Load Win4 %d - %s - %s", rec.m_nCfgID, rec.m_strKey, rec.m_strValue));
        return rec;
    }

    public static final String SYSKEY_WIN4_1 = "camwin4_1";
    public static final String SYSKEY_WIN4_2 = "camwin4_2";
    public static final String SYSKEY_WIN4_3 = "camwin4_3";
    public static final String SYSKEY_WIN4_4 = "camwin4_4";
}
