/*
 * Plays 16-bit PCM audio frames from one attached camera through an AudioTrack. StartAudioPlayer
 * opens the track and a playback thread, and PlayAudioSample queues frames in a FrameBufQueue. The
 * queue accepts frames only while the player runs, is not paused and the frame comes from the
 * attached handle. The thread drains the queue into the track and pre-buffers before each start.
 * CameraAttachPlayer and CameraDetachPlayer set which handle is accepted, with 0 meaning none, and
 * StopAudioPlay ends the thread, releases the track and clears the queue.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {

	/**
	 * Number of frames the queue must hold before playback starts or restarts; see the play
	 * thread.
	 */
	private int			m_nBufPlayCnt	=	1;
	private volatile boolean		m_bPause	=	false;
	private volatile boolean		m_bPlay		=	false;
	private Thread				m_thdPlay	=	null;
	
	private AudioTrack		m_adotrack	=	null;
	
	private int				m_nPlayCamHandle	=	0; 
	private FrameBufQueue	m_FrmQue			=	new	FrameBufQueue();
	
	public boolean StartAudioPlayer(int spr,int chn)
	{ 
		if ( m_bPlay )
			return true;
		
		boolean	result	=	true;
		try
		{
			// Uses twice the platform minimum buffer size for this sample rate and channel
			// setting.
			int bufSize	=	AudioTrack.getMinBufferSize(spr, chn, AudioFormat.ENCODING_PCM_16BIT)*2;
			m_adotrack	=	new AudioTrack(AudioManager.STREAM_MUSIC, spr, chn, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);					
			m_bPlay		=	true;
			m_thdPlay	=	new Thread(new AudioPlaythread());
			m_thdPlay.start();
		}catch( Exception ex )
		{
			m_bPlay	=	false;
			result	=	false;
		}
		
		return result;
	}//StartAudioPlayer()
	
	public void StopAudioPlay()
	{
		m_bPlay	=	false;
		if ( m_thdPlay != null )
		{
			try
			{
				// Waits at most one second for the thread to see the cleared flag before releasing
				// the track.
				m_thdPlay.join(1000);
			}catch( Exception ex ) {}
			m_thdPlay	=	null;
		}//if ( m_thdPlay != null )
		
		if ( m_adotrack != null )
		{
			m_adotrack.release();
			m_adotrack	=	null;
		}

		m_FrmQue.ClearQue();
	}//StopAudioPlay()
	
	public boolean PlayAudioSample(int cmHandle,byte[] pdata,int len )
	{
		if ( (!m_bPlay) || m_nPlayCamHandle != cmHandle || m_bPause )
			return false;
		
		return	m_FrmQue.AddFrame(pdata, len,FrameBuffer.FRMTYPE_AUDIO);
	}//PlayAudioSample()	
	
	
	public void PausePlayAudio(boolean bPause)
	{
		m_bPause	=	bPause; 
	}//PausePlayAudio()
	
	public int	GetPlayerCamHandle()
	{
		return m_nPlayCamHandle;
	}//GetPlayerCamHandle()
	
	public boolean CameraAttachPlayer(int cmhandle)
	{
		// Only one camera may own the player; a second attach fails until the owner detaches with
		// the same handle.
		if ( m_nPlayCamHandle != 0 )
			return false;
		m_nPlayCamHandle	=	cmhandle;
		return true;
	}//CameraAttachPlayer()
	
	public boolean CameraDetachPlayer(int cmhandle)
	{ 
		if ( m_nPlayCamHandle == cmhandle )
		{
			m_nPlayCamHandle	=	0;
			return true;
		}else
			return false;
	}//CameraDetachPlayer()
	
	public void	SetBufferPlayCount(int cnt)
	{
		m_nBufPlayCnt	=	cnt;
	}//SetBufferPlayCount()
	
	/////////////////////////////////////////////////////////////////
	// data play thread
	class AudioPlaythread implements Runnable
	{
		@Override
		public void run() {
			boolean	bply	=	false;
			int  bufcnt	=	0;
			FrameBuffer	 fb	=	null;
			Log.d("AudioPlayer","AudioPlaythread Start !");
			while ( m_bPlay )
			{
				try{
					// Before starting, waits in 40 ms steps until the queue holds m_nBufPlayCnt
					// frames or 30 steps (about 1.2 s) pass, then tries to play whatever is there.
					if ( bply == false && bufcnt < 30 && m_FrmQue.GetBufCount() < m_nBufPlayCnt )
					{
						Thread.sleep(40);
						bufcnt++;
						continue;
					}//if ( bply == false && bufcnt < 30 && m_FrmQue.GetBufCount() < m_nBufPlayCnt )
					
					fb	=	m_FrmQue.GetFrame();
					if ( fb != null )
					{
						if ( bply == false )
						{
							bufcnt	=	0;
							bply	=	true;
							m_adotrack.play();
						}//if ( bply == false )
						m_adotrack.write(fb.m_data, 0, fb.m_nLen);
					}else
					{
						// An empty queue stops the track, so the next frames go through
						// pre-buffering again; if the track was already stopped, the wait count
						// restarts.
						Thread.sleep(40);
						if ( bply )
						{
							m_adotrack.stop();
							bply	=	false;
						}else
						{
							bufcnt	=	0;
						}//if ( bply )
					}//if ( fb != null )
				}catch(Exception ex)
				{
					Log.e("AudioPlayer","AuidioTrakc Write Error !" + ex.getLocalizedMessage()  );
				}
			}//while ( m_bPlay )
			Log.d("AudioPlayer","AudioPlaythread Stop!");
		}//run()
	}//class AudioPlaythread implements Runnable
	

}//class AudioPlayer
