/*
 * Holds one search result: the camera UID, device type, WAN and LAN addresses and ports, whether
 * P2PCamMng already had the UID, and a countdown that CamSehListApd uses to drop cameras that stop
 * answering.
 */
package com.zenvonia.ICRAIG_PLUG;

import com.zenvonia.p2pComm.P2PCamMng;

public class CamSehItem 
{
	private final int			MAX_SEH_TMS	= 3 ;
	
	protected String			m_UID ;
	protected int				m_nDevType ;
	
	protected int				m_nWanIP ;
	protected int				m_nWanPort ;
	protected int				m_nLanIP ;
	protected int				m_nLanPort ;
	protected int				m_nLanAppPort ;
	protected boolean			m_bISLanSeh ;
	
	protected boolean			m_bISAdded ;

	protected int				m_nSehTimes ;
	
	public CamSehItem( String uid, int Dev, 
			int wanip, int wanport,
			int lanip, int lanport, int lanAppPort, int isLanSeh )
	{
		m_UID = uid ;
		m_nDevType = Dev ;
		m_nWanIP = wanip ;
		m_nWanPort = wanport ;
		m_nLanIP = lanip ;
		m_nLanPort = lanport ;
		m_nLanAppPort = lanAppPort ;
		if( isLanSeh == 0 ) m_bISLanSeh = false ;
		else m_bISLanSeh = true ;
		
		// Read only here, so a camera added to P2PCamMng later does not change this item.
		m_bISAdded = P2PCamMng.GetInstance().HaveCameraThisUID( m_UID, 0 ) ;
		
		m_nSehTimes = MAX_SEH_TMS ;
	}
	
	static public String DWORDtoIPAddr( int dwIP )
	{
		int nA = dwIP>>24 ; nA &= 0x0FF ;
		int nB = dwIP>>16 ; nB &= 0x0FF ;
		int nC = dwIP>>8 ; nC &= 0x0FF ;
		int nD = dwIP ; nD &= 0x0FF ;
		
		return String.format( "%d.%d.%d.%d", nD, nC, nB, nA ) ;
	}

	/**
	 * Swaps the two low bytes and drops higher bits, e.g. 0x901F becomes 0x1F90 (8080).
	 */
	public int HostToNetS( int n )
	{
		int nH = n ; nH >>= 8 ; nH &= 0x00FF ;
		int nL = n ; nL &= 0x00FF ; nL <<= 8 ;
		n = nH | nL ;
		
		return n ;
	}
	
	public String GetLanAppAdder()
	{
		return String.format( "%s:%d", DWORDtoIPAddr( m_nLanIP ), HostToNetS( m_nLanAppPort ) ) ;
	}
	
	public boolean ISSameCamera( String uid )
	{	return (m_UID.equals( uid )) ;
	}
	
	public boolean ISCameraAdded()
	{	return m_bISAdded ;
	}
	
	public void ResetSehTimes()
	{
		m_nSehTimes = MAX_SEH_TMS ;
	}
	
	/**
	 * After a reset, the first three calls count down to zero and return false, and the fourth and
	 * later calls return true.
	 */
	public boolean CheckAndISSehTimesOut()
	{
		boolean bRet = false ;
		if( m_nSehTimes > 0 ) -- m_nSehTimes ;
		else bRet = true ;
		
		return bRet ;
	}
	
	public String getUID()	{ return m_UID ; }
	public int getWanIP() { return m_nWanIP ; }
	
}
