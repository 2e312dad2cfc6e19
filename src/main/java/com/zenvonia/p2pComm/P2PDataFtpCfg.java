/*
 * Holds an FTP server's address, login and upload folder, texts "" and numbers 0 until filled in.
 */
package com.zenvonia.p2pComm;

/**
 * Tag 0 means FTP upload is disabled.
 */
public class P2PDataFtpCfg {
    public String FTPServer;
    public int Port;
    public String User;
    public String Pwd;
    public String Dir;
    public int Tag;

    public P2PDataFtpCfg()
    {
    	FTPServer = "";
    	Port = 0;
    	User = "";
    	Pwd = "";
    	Dir = "";
    	Tag = 0;
    }
}
