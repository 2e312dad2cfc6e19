/*
 * Queue of frames shared between threads: AddFrame appends at the tail and GetFrame takes from the
 * head, with every list access guarded by one lock.
 */
package com.zenvonia.p2pComm;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//帧缓冲
public class FrameBufQueue {

	private List<FrameBuffer> m_FrameBuff = new LinkedList<FrameBuffer>();
	private Lock m_lock = new ReentrantLock();
	
	public FrameBufQueue() {
	}
	//清空缓冲队列
	public void ClearQue()
	{
		m_lock.lock();
		try
		{
			m_FrameBuff.clear();
		}finally{
			m_lock.unlock();
		}
	}
	//缓冲的帧数
	public int GetBufCount()
	{
		m_lock.lock();
		try
		{
			return m_FrameBuff.size();
		}finally{
			m_lock.unlock();
		}
	}
	//从队列头获取一帧并删除
	public FrameBuffer GetFrame()
	{
		m_lock.lock();
		try
		{
			// Returns null instead of waiting when nothing is queued, so consumers must poll.
			if( m_FrameBuff.isEmpty() )
				return null;
			
			return m_FrameBuff.remove(0);
		}finally{
			m_lock.unlock();
		}
	}
	//保存一帧到缓冲
	public boolean AddFrame(FrameBuffer frm)
	{
		m_lock.lock();
		try
		{
			m_FrameBuff.add(frm);
		}finally{
			m_lock.unlock();
		}
		return true;
	}
	public boolean AddFrame(byte[] data, int len, int dataType)
	{
		FrameBuffer fb = new FrameBuffer();
		// The array is kept by reference, so later changes by the caller show in the queued frame.
		fb.m_data = data;
		fb.m_nLen = len;
		fb.m_nDataType = dataType;
		return AddFrame(fb);
	}
}
