package com.zenvonia.p2pComm;

/**
 * A recording on the device's SD card: its path there, size in KB and start time in seconds.
 */
public class P2PDataRecFileItem {
    public String NamePath;
    public int Size;
    public int RecStart;

    public P2PDataRecFileItem()
    {
    	NamePath = "";
    	Size = 0;
    	RecStart = 0;
    }
}
