/*
 * One user account with name, password, group and tag. The group is kept between admin (1) and
 * guest (3) and maps to a zero-based selection index.
 */
package com.zenvonia.p2pComm;

public class P2PDataUserItem {
	public static final int IPCP_USERGRP_ADMIN = 1;
	public static final int IPCP_USERGRP_USER = 2;
	public static final int IPCP_USERGRP_GUEST = 3;
	
    public String User;
    public String Pwd;
    public int Group;
    public int Tag;
    
    public P2PDataUserItem()
    {
    	User = "";
    	Pwd = "";
    	Group = 0;
    	Tag = 0;
    }
    
    public void CheckGroupSet()
    {
    	// Clamps the group into 1..3, so 0 becomes admin and 7 becomes guest.
    	if( Group<IPCP_USERGRP_ADMIN )Group = IPCP_USERGRP_ADMIN; 
    	else if( Group>IPCP_USERGRP_GUEST )Group = IPCP_USERGRP_GUEST;
    }
    
    public void SetGroupSelect(int sel)
    {
    	Group = sel+1;
    	CheckGroupSet();
    }
    public int GetGroupSelIndex()
    {
    	// Group 1 gives index 0. Any group outside 1..3 falls back to index 1, the plain-user
    	// group.
    	int idx = Group-1;
    	if( idx<0 || idx>2 )idx = 1; //user 
    	return idx;
    }
}
