/*
 * Holds an outgoing mail account's settings, every text "" and every number 0 until filled in.
 */
package com.zenvonia.p2pComm;

/**
 * Recv holds the receivers joined with ";"; Tag 0 means mail is disabled.
 */
public class P2PDataEMailCfg {
    public String Sender;
    public String Recv;
    public String Smtp;
    public int Port;
    public String TLS;
    public String User;
    public String Pwd;
    public int Tag;

    public P2PDataEMailCfg()
    {
    	Sender = "";
    	Recv = "";
    	Smtp = "";
    	Port = 0;
    	TLS = "";
    	User = "";
    	Pwd = "";
    	Tag = 0;
    }

    public String[] GetRecevier()
    {
    	// An unset or empty Recv gives an empty array rather than one blank entry; "a;b" gives two
    	// names.
    	if( Recv==null || Recv.length()==0 )return new String[0];
    	return Recv.split(";");
    }
}
