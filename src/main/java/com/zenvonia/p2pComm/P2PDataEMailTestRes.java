package com.zenvonia.p2pComm;

/**
 * Result 0 is still testing and 1 is success; any other value is a failure described by Msg.
 */
public class P2PDataEMailTestRes {
    public int Result;
    public String Msg;

    public P2PDataEMailTestRes()
    {
    	Result = 0;
    	Msg = "";
    }
}
