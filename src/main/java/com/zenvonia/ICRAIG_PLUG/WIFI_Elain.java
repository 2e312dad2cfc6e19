/*
 * Picks an auth-mode byte for the target SSID from scan capability strings and drives the
 * nvcP2PComm ELAIN smart connection with it. SetupSSID must run before StartSmartCnnt, because it
 * stores the SSID and mode that start uses. OnConfigTimerSec is called once per tick by the owner.
 * It acts only while m_bSetupOK is set, which StartSmartCnnt does and StopSmartCnnt undoes, and it
 * alternates between sending and pausing.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.net.wifi.ScanResult;
import android.util.Log;

import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.List;

public class WIFI_Elain {

    private static final byte AuthModeOpen                      = 0x00;          // WEP Open System
    private static final byte AuthModeShared                    = 0x01;          // WEP Shared Key
    private static final byte AuthModeAutoSwitch                = 0x02;          // WEP Auto Switch
    private static final byte AuthModeWPA                       = 0x03;          // WPA
    private static final byte AuthModeWPAPSK                    = 0x04;          // WPA Pre-shared Key
    private static final byte AuthModeWPANone                   = 0x05;          // WPA_None
    private static final byte AuthModeWPA2                      = 0x06;          // WPA2
    private static final byte AuthModeWPA2PSK                   = 0x07;          // WPA2 Pre-shared Key
    private static final byte AuthModeWPA1WPA2                  = 0x08;          // WPA1/WPA2
    private static final byte AuthModeWPA1PSKWPA2PSK            = 0x09;          // WPA1PSK/WPA2PSK

    public String m_strSSID = "";
    public String m_strPwd = "";
    /**
     * Kept from an earlier call or this default when SetupSSID finds no exact SSID match.
     */
    byte m_nAuthMode = AuthModeWPA1WPA2;
    /**
     * Ticks spent in the current sending or paused phase.
     */
    int m_nCfgTimer = 0;

    /**
     * True while cycling is enabled; m_bStartCfg tells whether the sending phase is the active
     * one.
     */
    boolean m_bSetupOK = false;
    boolean m_bStartCfg = false;

    /**
     * Uses the first scan entry whose raw SSID equals ssid exactly, and the first matching check
     * below wins. For example "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives 0x09, and any WEP entry is
     * mapped to the open mode.
     */
    public void SetupSSID(String ssid, List<ScanResult> aplist)
    {
        m_strSSID = ssid;
        int len = aplist.size();
        for(int ni = 0; ni < len; ni ++)
        {
            ScanResult AccessPoint = aplist.get(ni);
            if(AccessPoint.SSID.equals(ssid))
            {
                boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");

                boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");

                boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");

                boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");

                if(AccessPoint.capabilities.contains("WEP"))
                {
                    m_nAuthMode = AuthModeOpen;
                    return;
                }
                else if(WpaPsk && Wpa2Psk)
                {
                    m_nAuthMode = AuthModeWPA1PSKWPA2PSK;
                    return;
                }
                else if(Wpa2Psk)
                {
                    m_nAuthMode = AuthModeWPA2PSK;
                    return;
                }
                else if(WpaPsk)
                {
                    m_nAuthMode = AuthModeWPAPSK;
                    return;
                }
                else if(Wpa && Wpa2)
                {
                    m_nAuthMode = AuthModeWPA1WPA2;
                    return;
                }
                else if(Wpa2)
                {
                    m_nAuthMode = AuthModeWPA2;
                    return;
                }
                else if(Wpa)
                {
                    m_nAuthMode = AuthModeWPA;
                    return;
                }
                else
                {
                    m_nAuthMode = AuthModeOpen;
                }
            }
        }
    }

    /**
     * Also used by the cycle to restart sending, which is why the password is kept in m_strPwd.
     */
    public void StartSmartCnnt(String pwd)
    {
        nvcP2PComm.ELAINInitSmartConnection(null, 0, 1);
        nvcP2PComm.ELAINStartSmartConnection(m_strSSID, pwd, "", m_nAuthMode);
        m_bStartCfg = true;
        m_bSetupOK = true;
        m_strPwd = pwd;
        Log.d("SCHITM", "ELain StartSmartCnnt");
    }

    public void StopSmartCnnt()
    {
        nvcP2PComm.ELAINStopSmartConnection();
        m_bStartCfg = false;
        m_bSetupOK = false;
        Log.d("SCHITM", "ELain StopSmartCnnt");
    }

    /**
     * Leaves m_bSetupOK untouched, so it only restarts the phase count.
     */
    public void ResetConfigTimer()
    {
        m_nCfgTimer = 0;
        m_bStartCfg = false;
    }

    // alternates sending and pausing the smart connection every ~20 seconds
    public void OnConfigTimerSec()
    {
        if(m_bSetupOK)
        {
            if(m_bStartCfg)
            {
                // The counter climbs 0 to 21 and the next tick switches phase, so each sending or
                // paused phase lasts 22 ticks.
                if(m_nCfgTimer > 20)
                {
                    Log.d("SCHITM", "Auto ELAINStopSmartConnection");
                    nvcP2PComm.ELAINStopSmartConnection();
                    m_bStartCfg = false;
                    m_nCfgTimer = 0;
                }
                else
                    m_nCfgTimer ++;
            }
            else
            {
                if(m_nCfgTimer > 20)
                {
                    StartSmartCnnt(m_strPwd);
                    m_nCfgTimer = 0;
                }
                else
                    m_nCfgTimer ++;
            }
        }
    }
}
