package com.zenvonia.p2pComm;

/**
 * The IPCP_WIFISTU_* constants are single bits combined in WifiStatus; IpAddr holds the first
 * octet in its low byte, as Android's WifiInfo does.
 */
public class P2PDataWifiInfor {
	public static final int IPCP_WIFISTU_APMODE = 1;
	public static final int IPCP_WIFISTU_CONNECT = 2;

    public int number;
    public int WifiStatus;
    public int IpAddr;

    public P2PDataWifiInfor()
    {
    	number = 0;
    	WifiStatus = 0;
    	IpAddr = 0;
    }

    public boolean isWifiApEnaled()
    {
    	if( (WifiStatus&IPCP_WIFISTU_APMODE)>0 )return true;
    	return false;
    }

    public boolean isWifiConnect()
    {
    	if( (WifiStatus&IPCP_WIFISTU_CONNECT)>0 )return true;
    	return false;
    }

    public String GetWifiIpAddr()
    {
    	return String.format("%d.%d.%d.%d", IpAddr&0xff, (IpAddr>>8)&0xff, (IpAddr>>16)&0xff, (IpAddr>>24)&0xff);
    }
}
