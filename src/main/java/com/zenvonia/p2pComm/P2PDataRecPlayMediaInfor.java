package com.zenvonia.p2pComm;

/**
 * Frame size of the SD-card file being played; VideoTag is its length in ms.
 */
public class P2PDataRecPlayMediaInfor {
    public int FrmW;
    public int FrmH;
    public int VideoTag;

    public P2PDataRecPlayMediaInfor()
    {
    	FrmW = 0;
    	FrmH = 0;
    	VideoTag = 0;
    }
}
