package com.zenvonia.p2pComm;

/**
 * An access point the device sees; Status 1 means the device is connected to it.
 */
public class P2PDataWifiApItem {
    public String ssid;
    public int Status;

    public P2PDataWifiApItem()
    {
    	ssid = "";
    	Status = 0;
    }

    public boolean isConnectAp()
    {
    	// Only 1 counts; other nonzero values do not.
    	if( Status==1 )return true;
    	return false;
    }
}
