/*
 * Captures microphone audio as 16-bit PCM and hands it to P2PCamMng for sending. InitAudioRec
 * creates the AudioRecord and a capture thread that idles until StartRecord sets the record flag.
 * The thread then starts the recorder and passes each buffer it reads to PlayRecordDataNeedCam.
 * When that call keeps refusing data, the thread stops capturing and clears the flag, so
 * StartRecord must be called again. DestoryAudioREcord ends the thread and releases the recorder.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRec {

	private static final int AUDIO_REC_BUFFLEN	=	3840;
	
	private byte[]  m_bRecBuf         	=	null;		// audio recode buf 
	private volatile boolean          m_bRun		=	false; 

	private Thread		m_thdRec				=	null;
	private AudioRecord  m_adoRec		=	null;
	
	private	volatile boolean	m_bRec	=	false;

	public boolean InitAudioRec(int spr,int chn)
	{
		if ( m_bRun )
			return true;
		
		boolean	result	=	true;
		try
		{
			// Asks for three times the platform minimum buffer, while reads are made in fixed
			// 3840-byte chunks.
			int bufSize	=	AudioRecord.getMinBufferSize(spr, chn, AudioFormat.ENCODING_PCM_16BIT)*3;
			m_adoRec	 = new AudioRecord(MediaRecorder.AudioSource.MIC, spr, chn, AudioFormat.ENCODING_PCM_16BIT,bufSize); 
			// The buffer is kept after DestoryAudioREcord and reused on the next InitAudioRec.
			if ( m_bRecBuf == null )
				m_bRecBuf = new byte[AUDIO_REC_BUFFLEN];
			m_bRun	=	true;
			m_thdRec	=	new Thread(new AudioRecordthread());
			m_thdRec.start();
		}catch( Exception ex )
		{
			m_bRun	=	false;
			result	=	false;
		}

		return result;
	}//InitAudioRec()
	
	public void DestoryAudioREcord()
	{
		m_bRun		=	false; 
		m_bRec		=	false;
		
		Log.d("AudioRec","DestoryAudioREcord!");
		
		if ( m_thdRec != null  )
		{
			try
			{
				m_thdRec.join(1000);
			}catch( Exception ex ){}
			m_thdRec	=	null;
		}//if ( m_thdRec != null )
		
		if  ( m_adoRec != null )
		{
			// stop() is called only on a recorder that reached the initialized state; release()
			// runs in every case.
			if ( m_adoRec.getState() == AudioRecord.STATE_INITIALIZED )
			{
				m_adoRec.stop();
			}//if
			m_adoRec.release();
			m_adoRec = null;
		}//if ( m_adoRec != null )
		
	}//DestoryAudioREcord()
	
	public boolean StartRecord()
	{
		m_bRec	=	true;
		return true;
	}//StartRecord()
	
	public boolean	ISRecording()
	{
		return m_bRec;
	}//ISRecording()
	
	/////////////////////////////////////////////////////////////////
	// data send  thread
	class AudioRecordthread implements Runnable
	{
		@Override
		public void run() {
			int	 bufcnt	=	0;
			boolean	rec			=	false;
			Log.d("AudioRec","AudioRecordthread Start !");
			while ( m_bRun )
			{
				try{
					
					if ( m_bRec == false  )
					{
						Thread.sleep(100);
						continue;						
					}//if ( m_bRec == false  )
					
					if ( rec == false )
					{
						// Recording starts on the first pass after StartRecord and is followed by
						// a 300 ms pause before the first read.
						m_adoRec.startRecording();
						rec	=	true;
						bufcnt	=	0;
						Thread.sleep(300);
					}//if ( rec == false )
					
					
					int	len = m_adoRec.read(m_bRecBuf, 0,AUDIO_REC_BUFFLEN );
					if ( len > 0 )
					{
							P2PCamMng	mg	=	P2PCamMng.GetInstance();
							// Refusals are counted from the start of recording, and accepted reads
							// do not reset the count; on the 51st refusal the recorder stops and
							// m_bRec is cleared.
							if ( !mg.PlayRecordDataNeedCam(m_bRecBuf, len) )
							{
								bufcnt++;
								if ( bufcnt > 50 )
								{
									m_adoRec.stop();
									rec	=	false;
									bufcnt	=	0;
									m_bRec	=	false;
									
									Log.d("AudioRec",String.format("AudioRecord Pause !"  ));
								}//if ( bufcnt > 50 )
								
							}
					}//if ( len > 0 )
				}catch(Exception ex)
				{
					// A recorder that can't start (no microphone) drops the request, so the loop
					// waits for the next StartRecord instead of failing again at once.
					m_bRec	=	false;
					Log.e("AudioRec","AudioRecord Read Error !"+ex.getLocalizedMessage() );
				}
			}//while ( m_bRun )
			
			if ( rec )
				m_adoRec.stop();
			Log.d("AudioRec","AudioRecordthread Stop!");
		}//run()
	}//class AudioRecordthread 
	
	
}//class AudioRec
