/*
 * Plain holder for a device's time and NTP settings; the constructor zeroes the numbers and blanks
 * the strings.
 */
package com.zenvonia.p2pComm;

public class P2PDataNTPCfg {
    public int TimeV;
    public String TimeZone;
    public String TimeSev;
    public int NTPInterv;
    public int DSTEnabled;
    public int Tag;
    
    public P2PDataNTPCfg()
    {
    	TimeV = 0;
    	TimeZone = "";
    	TimeSev = "";
    	NTPInterv = 0;
    	DSTEnabled = 0;
    	Tag = 0;
    }
}
