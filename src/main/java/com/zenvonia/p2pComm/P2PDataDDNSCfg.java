/*
 * Holds a device's dynamic-DNS settings: a status bit set, the port and WAN address, plus strings
 * for the embedded and the other DDNS provider. Everything starts empty, with port 80.
 */
package com.zenvonia.p2pComm;

public class P2PDataDDNSCfg {
	/**
	 * Single-bit flags that are combined in DDNSStatus, so several can be set at once.
	 */
	public static final int IPCP_DDNSSTU_SUPPORT = 1;
	public static final int IPCP_DDNSSTU_EMBEBN = 2;
	public static final int IPCP_DDNSSTU_UPNPSUPP = 4;
	public static final int IPCP_DDNSSTU_UPNPOK = 8;
	public static final int IPCP_DDNSSTU_UPNPPORT = 16;
	
    public int DDNSStatus;
    public int Port;
    public int WAN_IPADDR;
    
    //For Emb DDNS    
    public String EmbDDNSURL;
    public String EmbDDNSStatus;
    
    //For Other DDNS
    public String OthDDNSType;
    public String OthDDNSSev;
    public String OthDDNSDomain;
    public String OthDDNSUser;
    public String OthDDNSPwd;
    public String OthDDNSStatus;
    
    public P2PDataDDNSCfg()
    {
    	DDNSStatus = 0;
    	Port = 80;
    	WAN_IPADDR = 0;
    	EmbDDNSURL = "";
    	EmbDDNSStatus = "";
    	OthDDNSType = "";
    	OthDDNSSev = "";
    	OthDDNSDomain = "";
    	OthDDNSUser = "";
    	OthDDNSPwd = "";
    	OthDDNSStatus = "";
    }
    
    public boolean isSupportDDNS()
    {
    	// Tests one bit. For example, a status of 3 reports both support and embedded DDNS
    	// enabled, while 2 reports enabled but not supported.
    	if( (DDNSStatus&IPCP_DDNSSTU_SUPPORT)>0 )return true;
    	return false;
    }
    
    public boolean isEmbDDNSEnabled()
    {
    	if( (DDNSStatus&IPCP_DDNSSTU_EMBEBN)>0 )return true;
    	return false;
    }
}
