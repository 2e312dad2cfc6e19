/*
 * Holds a single count, FileCnt, which starts at 0.
 */
package com.zenvonia.p2pComm;

public class P2PDataRecFileInfor {
    public int FileCnt;

    public P2PDataRecFileInfor()
    {
    	FileCnt = 0;
    }
}
