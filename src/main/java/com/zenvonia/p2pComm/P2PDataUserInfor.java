/*
 * Keeps a fixed array of six user slots. A user counts as valid when its slot is non-null and its
 * name is not blank. vidx and idx arguments count only valid users, skipping empty slots. Each
 * method locks on this object while it scans the array.
 */
package com.zenvonia.p2pComm;

public class P2PDataUserInfor {
	public static final int IPCP_USERCOUNT_DEF = 6;
	public int UserCount = IPCP_USERCOUNT_DEF;
    public P2PDataUserItem[] Users = new P2PDataUserItem[UserCount];
    
    public int GetValidUserCount()
    {
    	if( Users==null )return 0;
    	int cnt = 0;
    	synchronized( this ) {    	
			for ( int i = 0; i < Users.length; i++ ) {
				if( Users[i]==null )continue;
				if( Users[i].User.trim().length()>0 )
				cnt++;
			}
    	}
    	return cnt;
    }
    
    public P2PDataUserItem GetValidUserItemByIDX(int idx)
    {   	
    	if( Users==null )return null;    	
    	int cnt = 0;
    	synchronized( this ) {    	
			for ( int i = 0; i < Users.length; i++ ) {
				if( Users[i]==null )continue;
				if( Users[i].User.trim().length()>0 ){
					if( cnt==idx ){
						return Users[i];
					}
					cnt++;
				}
			}
    	}    	
    	return null;
    }
    
    /**
     * Returns true when the name is empty or no other valid user has it, compared
     * case-insensitively. Only the entry at position vidx may match without failing. The
     * comparison does not trim, although validity does.
     */
    public boolean CheckValidItemUserOK(P2PDataUserItem itm, int vidx)
    {
    	boolean bok = false;
    	if( Users==null )return bok;
    	synchronized( this ) {
    		if( itm.User.length()<1 )return true;
    		int vcnt = 0;
    		for ( int i = 0; i < Users.length; i++ ) {
    			if( Users[i]==null )continue;
    			if( Users[i].User.trim().length()>0 ){
    				if( Users[i].User.compareToIgnoreCase(itm.User)==0 ){
    					if( vidx!=vcnt ){
    						return bok;
    					}
    				}    				
    				vcnt++;
    			}
    		}
    		return true;
    	}    	
    }
    
    /**
     * A vidx of 0 or more replaces the vidx-th valid user. A vidx of -1 fills the first empty or
     * blank slot. When no slot qualifies, the array is unchanged.
     */
    public void SaveValidItemUserOK(P2PDataUserItem itm, int vidx)
    {
    	if( Users==null )return;
    	synchronized( this ) {
	    	int vcnt = 0;
			for ( int i = 0; i < Users.length; i++ ) {
				if( Users[i]!=null && Users[i].User.trim().length()>0 ){
					if( vidx==vcnt ){
						Users[i] = itm;
						return;
					}
					vcnt++;
				}
				else if( vidx==-1 ){
					Users[i] = itm;
					return;
				}
			}
    	}
    }
}
