package com.zenvonia.p2pComm;

/**
 * nRecMode 0 none, 1 on alarm, 2 all day; nRecLong in minutes. SDCardSize is the size in MB, or
 * -1 no card, -2 needs formatting, -3 formatting.
 */
public class P2PDataSDCardRecCfg {
    public int nRecMode;
    public int nRecFrameW;
    public int nRecFrameH;
    public int nRecLong;
    public int bRecVoice;
    public int bRecLoop;
    public int SDCardSize;
    public int SDCardFree;
    public int nRecStatus;

    public P2PDataSDCardRecCfg()
    {
    	nRecMode = 0;
    	nRecFrameW = 0;
    	nRecFrameH = 0;
    	nRecLong = 0;
    	bRecVoice = 0;
    	bRecLoop = 0;
    	// This 0 is a size of 0 MB, not one of the negative card states.
    	SDCardSize = 0;
    	SDCardFree = 0;
    	nRecStatus = 0;
    }
}
