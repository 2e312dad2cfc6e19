/*
 * Holds a single count, SchCount, which starts at 0.
 */
package com.zenvonia.p2pComm;

public class P2PDataSchInfor {
    public int SchCount;

    public P2PDataSchInfor()
    {
    	SchCount = 0;
    }
}
