/*
 * Holder for one queued frame: a byte array, its valid length, and a FRMTYPE_ kind code that
 * defaults to normal.
 */
package com.zenvonia.p2pComm;

public class FrameBuffer {
	public static final int FRMTYPE_NORMAL = 0;
	public static final int FRMTYPE_VIDEO = 1;//视频帧
	public static final int FRMTYPE_AUDIO = 2;//音频帧
	public static final int FRMTYPE_TALK = 3;//对讲帧
	
	public byte[] m_data = null;
	public int m_nLen;
	//数据类型
	public int m_nDataType = 0;
	
	public FrameBuffer() {
		m_nDataType = FRMTYPE_NORMAL;
	}
	
}
