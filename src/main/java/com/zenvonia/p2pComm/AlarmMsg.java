/*
 * Carries one alarm event: camera handle, alarm type, alarm time value, image index and image
 * bytes, set in the constructor and read through getters.
 */
package com.zenvonia.p2pComm;

public class AlarmMsg {

	int	m_nhandle	=	0;
	int	m_nalmtype	=	0;
	int	m_nalmtmv	=	0;
	int m_nimgidx	=	0;
	byte[]	m_pImage	=	null;
	
	public AlarmMsg(int handle,int almtype,int almtmv,int imgidx,byte[]	pImage )
	{
		m_nhandle	=	handle;
		m_nalmtype	=	almtype;
		m_nalmtmv	=	almtmv;
		m_nimgidx	=	imgidx;
		m_pImage	=	pImage;
		
	}
	
	public int getCamHandle() { return m_nhandle; }
	public int getAlmType() { return m_nalmtype; }
	public int getAlmTmv() { return m_nalmtmv; }
	public int getImageIndx() { return m_nimgidx; }
	
	/**
	 * Returns the same array passed to the constructor.
	 */
	public byte[] GetImage() { return m_pImage; }
	
}//class AlarmMsg
