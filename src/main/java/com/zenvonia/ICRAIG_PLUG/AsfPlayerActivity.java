/*
 * Full-screen player for recorded video, from either a local file (through the native ASF calls in
 * nvcP2PComm) or a file on a camera's SD card (through P2PCam). m_bLocalPlay and m_bRemotePlay
 * choose which backend each call uses, and StopPlay clears both. Frame and audio callbacks draw
 * straight to the GL renderer and post Messages to m_MsgHandler, so label and slider updates run
 * in the handler. A one-second Timer posts MSG_TIMER to the same handler, where onTimerFunc counts
 * down the tool bar's display time and the pending close in m_nClosePlayer.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

public class AsfPlayerActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, GLESMyCamView.OnCamZoomEvent{
	/**
	 * Message codes handled by m_MsgHandler; MSG_VIDEO_DATA carries the playback time in arg2 and
	 * MSG_PLAYER_STU carries the status in arg1.
	 */
	public static final int MSG_VIDEO_DATA = 1;
	public static final int MSG_AUDIO_DATA = 2;
	public static final int MSG_TIMER = 3;
	public static final int MSG_PLAYER_STU = 4;
	public static final int MSG_REMOEPLAYSTART = 5;
	
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null while no
	 * player screen exists.
	 */
	static AsfPlayerActivity m_inst = null;
	/**
	 * Number of one-second timer ticks the tool bar stays visible after a tap.
	 */
	public static final int         LIVETOOL_SHOW_TIME = 10;
	
	public static AsfPlayerActivity GetInstance(){
		return m_inst;
	}
	
	private TextView m_lbFileInfor = null;
	private TextView m_lbTimeInfor = null;
	private ImageButton m_btnPlay = null;
	private GLESMyCamView m_imgLive = null;
	private FrameLayout  m_layPlayTool = null;
	private SeekBar      m_sldPlayPos = null;
	private Timer  m_Timer;
	/**
	 * m_nLayToolTickt holds the seconds of tool bar display left. m_nClosePlayer is -1 when no
	 * close is pending; a positive value counts down once per tick, and finish() runs when it
	 * reaches 0, so 2 closes the player on the second tick.
	 */
	int   m_nLayToolTickt, m_nPlayFileTimeLong, m_nPlayTimerCnt, m_nClosePlayer;
	boolean            m_bPause = false;
	/**
	 * Index passed to every native ASF call and used to ignore callbacks meant for other players.
	 */
	public int  m_nPlayerIndex = 0;
	public String m_strPlayFile = null;
	Bitmap m_pVideoBmp = null;
	/**
	 * Size of the last frame; each incoming frame is compared with it to decide whether the
	 * renderer must be resized.
	 */
	int  m_nBmpH = 0, m_nBmpW = 0;
	int   m_nFrameType = 0;
	boolean m_bLocalPlay = true, m_bRemotePlay = false;
	P2PCam      m_cam = null;
	/**
	 * Set when no ".jpg" file exists beside the local video; the first non-empty frame then saves
	 * a snapshot to m_strSplashImg.
	 */
	boolean       m_bNeedSplashImg = false;
	String         m_strSplashImg = "";
	
	/**
	 * Runs on the Timer's own thread, so it only posts MSG_TIMER, and onTimerFunc does the UI work
	 * in the handler.
	 */
	TimerTask   task = new TimerTask() {
		
		@Override
		public void run() {
			Message msg = Message.obtain();
            msg.what = MSG_TIMER;
            m_MsgHandler.sendMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//LayoutParams.FLAG_KEEP_SCREEN_ON屏幕常亮常量
		setContentView(R.layout.activity_asf_player);
		Log.d("AsfPlayerActivity", "AsfPlayerActivity.onCreate");
		InitActivityControl();
		// Daemon timer: first tick after one second, then every second.
		m_Timer = new Timer(true);
		m_Timer.schedule(task, 1000, 1000);
		m_inst = this;
		System.gc();
		// A "file" extra selects local playback; without it, a "rmt_file" extra plus a "camid"
		// extra select playback from that camera's SD card.
		String fl = (String)getIntent().getSerializableExtra("file");
		if( fl != null ){
			m_bLocalPlay = true;
			// A file that fails to open, or a refused remote request, closes the player as the end
			// of playback does.
			if( !PlayRecordFile(fl,true) )
				OnPlayFailed();
			m_strSplashImg = fl+".jpg";
			SDCardTool tl = new SDCardTool(this);
			m_bNeedSplashImg = !tl.FileExists(m_strSplashImg);
		}else{
			fl = (String)getIntent().getSerializableExtra("rmt_file");
			Integer cmid = (Integer)getIntent().getSerializableExtra("camid");
			// If either extra is missing or the camera id is unknown, nothing plays and no close
			// countdown starts.
			if( (fl != null)&&(cmid != null)){
				m_bLocalPlay = false;
				m_cam = P2PCamMng.GetInstance().GetP2PCamByCamID(cmid.intValue());
				if( m_cam != null ){
					// Stops any SD card playback already running on that camera before the new
					// request.
					m_cam.stopSDCardRecFilePlay();
					m_bRemotePlay = true;
					if( !PlayRecordFile(fl,false) )
						OnPlayFailed();
				}
			}
		}
		UpdateImageScale();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("AsfPlayerActivity","AsfPlayerActivity.onDestroy");
		m_inst = null;
		// Cancelled so no further ticks are posted after the screen is gone.
		m_Timer.cancel();
		StopPlay();
		System.gc();
		super.onDestroy();
	}

	void OnPlayFailed(){
		Toast.makeText(getApplicationContext(), getString(R.string.str_oper_failed), Toast.LENGTH_LONG).show();
		m_nClosePlayer = 2;
	}
	
	void UpdateImageScale(){
		if( getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ){
	    	if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
	    	}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) { 
		Log.d("AsfPlayerActivity","AsfPlayerActivity.onConfigurationChanged");
		try{
			super.onConfigurationChanged(config);   
			UpdateImageScale();
		}catch(Exception e){
		}    
	} 
	
	void InitActivityControl()
	{
		m_lbFileInfor = (TextView)findViewById(R.id.lbPlayFile);
		m_lbTimeInfor = (TextView)findViewById(R.id.lbPlayTime);
		m_btnPlay = (ImageButton)findViewById(R.id.btnPlay);
		m_btnPlay.setOnClickListener(this);
		m_btnPlay.setVisibility(View.GONE);
		m_imgLive = (GLESMyCamView) findViewById(R.id.liveImgView);
		m_imgLive.setOnClickListener(this);
		m_imgLive.onCamViewEventDo = this;
		m_imgLive.setBackGrdColor(0xFF000000);
		m_layPlayTool = (FrameLayout)findViewById(R.id.layPlayerTool);
		m_sldPlayPos = (SeekBar)findViewById(R.id.sekPlayerPos);
		m_sldPlayPos.setOnSeekBarChangeListener(this);
		m_lbFileInfor.setText("");
		m_lbTimeInfor.setText("");
		UpdateFrmLiveToolShow();
		m_nPlayFileTimeLong = 0;
		// -1 turns the close countdown off, since onTimerFunc only counts down positive values.
		m_nClosePlayer = -1;
		m_sldPlayPos.setMax(100);
		m_sldPlayPos.setProgress(0);
		m_imgLive.m_pRender.ResetVideo();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The slider's maximum is the file length in the same units as the playback time, so its
		// progress is passed directly as the target time. Local playback seeks only while paused
		// and then resumes. Remote playback is never paused here, so it seeks on every release.
		if( seekBar == m_sldPlayPos ){
			if( m_bPause ){
				if( m_bLocalPlay ){
					nvcP2PComm.ASFGotoTimeV(m_nPlayerIndex, seekBar.getProgress());
					ResumePlayerToPlay();
				}else if( m_bRemotePlay )m_cam.playSDCardRecFileGoto(seekBar.getProgress());
			}else{
				if( m_bRemotePlay )m_cam.playSDCardRecFileGoto(seekBar.getProgress());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if( v == m_imgLive ){
			// A tap while paused with the tool bar showing hides the bar; any other tap restarts
			// the 10-tick display. After that, local playback is paused if it is running; for
			// remote playback a tap only toggles the bar.
			if(( m_nLayToolTickt != 0 )&&(m_bPause)){
				m_nLayToolTickt = 0;
			}else m_nLayToolTickt = LIVETOOL_SHOW_TIME;
			UpdateFrmLiveToolShow();
			if( !m_bPause ){
				if( m_bLocalPlay ){
					nvcP2PComm.ASFPausePlay(m_nPlayerIndex, 0);
					m_btnPlay.setVisibility(View.VISIBLE);
					m_bPause = true;
				}
			}
		}else if( v == m_btnPlay ){
			ResumePlayerToPlay();
		}
	}
	
	void ResumePlayerToPlay()
	{
		if( m_bPause ){
			if( m_bLocalPlay ){
				// 1 resumes, matching the 0 that onClick passes to pause.
				nvcP2PComm.ASFPausePlay(m_nPlayerIndex, 1);
				m_btnPlay.setVisibility(View.GONE);
				m_bPause = false;
			}
		}
	}
	
	/**
	 * Visibility changes only when it disagrees with the counter: shown while ticks remain, hidden
	 * at 0.
	 */
	void    UpdateFrmLiveToolShow(){
		if(m_layPlayTool.getVisibility() == View.GONE ){
			if( m_nLayToolTickt > 0){
				m_layPlayTool.setVisibility(View.VISIBLE);
			}
		}else{
			if( m_nLayToolTickt < 1)m_layPlayTool.setVisibility(View.GONE);
		}
	}
	
	void  doStartPlay(){
		m_nPlayFileTimeLong = 0;
		m_nClosePlayer = -1;
		if( m_bLocalPlay ){
			// The resolution comes packed with width in the high 16 bits and height in the low 16;
			// for example 0x050002D0 gives 1280 x 720.
			m_nPlayFileTimeLong = nvcP2PComm.ASFGetPlayFileTimeLong(m_nPlayerIndex);
			int rlu = nvcP2PComm.ASFGetPlayFileResultion(m_nPlayerIndex);
			m_nBmpW = rlu >> 16;
			 m_nBmpH = rlu  & 0xFFFF;
		}else if( m_bRemotePlay ){
			m_nPlayFileTimeLong = m_cam.getSDCardPlayFileTimeLong();
			m_nBmpH = m_cam.m_sdrecplayFileInfor.FrmH;
			m_nBmpW = m_cam.m_sdrecplayFileInfor.FrmW;
			// Shows a warning when the remote file's frame width is over 640.
			if(m_cam.m_sdrecplayFileInfor.FrmW > 640 ) {
				Toast.makeText(getApplicationContext(), getString(R.string.stralm_playback_hdfile), Toast.LENGTH_LONG).show();
			}
		}
		// Only the text after the last '/' is shown; with no '/', lastIndexOf gives -1 and the
		// whole string appears.
		m_lbFileInfor.setText(m_strPlayFile.substring(m_strPlayFile.lastIndexOf("/")+1));
		m_sldPlayPos.setMax(m_nPlayFileTimeLong);
		m_sldPlayPos.setProgress(0);
		m_imgLive.m_pRender.update(m_nBmpW, m_nBmpH);
		UpdateCurrentPlayTimeing(0);
	}
	
	/**
	 * tmv is in milliseconds; for example 3725500 gives 3725 s, which is 1 h, 125 s left, then 2
	 * min 5 s, shown as "01:02:05". The total after the slash is built the same way from
	 * m_nPlayFileTimeLong.
	 */
	void  UpdateCurrentPlayTimeing(int tmv){
		int tm = 0, hr=0, mn=0, sc=0, thr=0,tmn=0,tsc=0;
		m_sldPlayPos.setProgress(tmv);

		tm = tmv/1000;
		hr = tm / 3600;
		tm = tm % 3600;
		mn = tm / 60;
		sc = tm % 60;
		tm = m_nPlayFileTimeLong / 1000;
		thr = tm /3600;
		tm = tm%3600;
		tmn = tm / 60;
		tsc =tm % 60;
		
		m_lbTimeInfor.setText(String.format("%02d:%02d:%02d/%02d:%02d:%02d",hr,mn,sc,thr,tmn,tsc));
	}
	
	/**
	 * Runs once per second in the handler, driven by MSG_TIMER.
	 */
	void  onTimerFunc(){
		if( m_nLayToolTickt > 0 ){
			m_nLayToolTickt--;
			if( m_nLayToolTickt == 0)UpdateFrmLiveToolShow();
		}
		if( m_nClosePlayer > 0 ){
			m_nClosePlayer--;
			if( m_nClosePlayer == 0 )finish();
		}
	}
	
	/**
	 * Status 0 ends playback and closes the player two ticks later; status 2 detaches the audio
	 * player; other values are ignored.
	 */
	void onASFPlayerStatusChanged(int stu){
		switch(stu){
		case 0:
			Log.d("AsfPlayerActivity", "Play File Stop ");
			m_nClosePlayer = 2;
			break;
		case 2:
			P2PCommSev sev = P2PCommSev.GetInstance();
			if( sev != null ){
				 sev.m_ADPlayer.CameraDetachPlayer(m_nPlayerIndex);
			}
			break;
		}
	}
	
	boolean   isPlaying(){
		boolean rvb =false;
		if( m_bLocalPlay ){
			rvb = nvcP2PComm.ASFisPlaying(m_nPlayerIndex)>0;
		}else if( m_bRemotePlay )rvb = true;
		return rvb;
	}
	
	public boolean PlayRecordFile(String fl,boolean localplay){
		boolean rvb = false;
		// StopPlay releases any previous playback and clears both mode flags, which are then set
		// again from localplay.
		StopPlay();
		m_bLocalPlay =localplay;
		m_bRemotePlay = !m_bLocalPlay;
		m_nBmpH = 0;
		m_nBmpW = 0;
		// The do/while(false) lets each failure break out before rvb is set to true.
		do{
			if( m_bLocalPlay ){
				if( nvcP2PComm.ASFPlayFile(m_nPlayerIndex,fl) != 0 )break;
				m_strPlayFile = fl;
				// Local playback reads length and size at once; for remote playback doStartPlay
				// waits until OnRemotePlayStart posts MSG_REMOEPLAYSTART.
				doStartPlay();
				m_bPause = false;
			}else if( m_bRemotePlay ){
				m_strPlayFile = fl;
				m_bPause = false;
				// m_bRemotePlay is already true here, so even after a refused request the later
				// StopPlay still sends a stop to the camera.
				if( !m_cam.playSDCardRecFile(fl) )break;
			}
			rvb = true;
		}while(false);
		return rvb;
	}
	
	public void StopPlay(){
		if( m_bLocalPlay ){
			// The native stop is sent only while ASFisRuning reports the player running.
			if( nvcP2PComm.ASFisRuning(m_nPlayerIndex) > 0 )nvcP2PComm.ASFStopPlay(m_nPlayerIndex);
		}else if( m_bRemotePlay ){
			m_cam.stopSDCardRecFilePlay();
		}
		P2PCommSev sev = P2PCommSev.GetInstance();
		if( sev != null )sev.m_ADPlayer.CameraDetachPlayer(m_nPlayerIndex);
		if( m_pVideoBmp != null ){
			if( !m_pVideoBmp.isRecycled() ){
				m_pVideoBmp.recycle();
			}
			m_pVideoBmp = null;
		}
		System.gc();
		m_bRemotePlay = false;
		m_bLocalPlay  = false;
	}
	
	/**
	 * May be called for any player index; only the matching one is forwarded, and the work is
	 * deferred to the handler.
	 */
	public void OnPlayerStatusChanged(int Playeridx, int stu){
		if( m_nPlayerIndex == Playeridx ){
			Message msg = Message.obtain();
			msg.what = MSG_PLAYER_STU;
			msg.arg1 = stu;
			m_MsgHandler.sendMessage(msg);
		}
	}
	
	Bitmap decodeBitmapImg(byte[] pdata){
		Bitmap rb = null;
		InputStream is = null;
		try {
			BitmapFactory.Options op = new BitmapFactory.Options();
			SoftReference<Bitmap>  sr =  null;
			//操作位图
			op.inSampleSize = 1;
			//操作临时存储空间
			op.inInputShareable = true;
			//回收临时存储空间
			op.inPurgeable = true;
			is = new ByteArrayInputStream(pdata); 
			sr = new SoftReference<Bitmap>(BitmapFactory.decodeStream(is,null,op));
			rb = sr.get();
			}catch( Exception e ){
				e.printStackTrace();
			}finally{
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		return rb;
	}
	
	public void ProcessVideoMsg(Message msg){
		do{
			UpdateCurrentPlayTimeing(msg.arg2);
		}while(false);
	}
	
	public void OnRecvVideoData(int PlayerIndex,int tmv,byte[] pFrame,int pkLen,int FrameType,byte[] pUData,byte[] pVData,int FrmW,int FrmH){
		// Frames are used only when they are for this player and a playback mode is active.
		if(( m_nPlayerIndex == PlayerIndex )&&(( m_bRemotePlay )||( m_bLocalPlay )))
		{
			m_nFrameType = FrameType;
			// A frame-size change resizes the renderer before the frame is drawn.
			if((FrmW != m_nBmpW)||(FrmH != m_nBmpH))
			{
				m_nBmpH = FrmH;
				m_nBmpW = FrmW;
				m_imgLive.m_pRender.update(m_nBmpW,m_nBmpH);
			}
			// A frame of one byte or less carries no image and updates neither the picture nor the
			// time label.
			if( pFrame.length > 1 )
			{
				if( m_bNeedSplashImg ){
					nvcP2PComm.saveP2PDevSnapshot(1, m_strSplashImg, 0);
					m_bNeedSplashImg = false;
				}
				// Frame type 1 hands the whole frame to updateImage; other types pass the three
				// buffers to update.
				if( m_nFrameType == 1 )m_imgLive.m_pRender.updateImage(pFrame);
				else m_imgLive.m_pRender.update(pFrame, pUData, pVData);
				Message msg = Message.obtain();
				msg.what = MSG_VIDEO_DATA;
				msg.arg1 = pkLen;
				msg.arg2 = tmv;
				msg.obj = null;
				m_MsgHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Remote callbacks are matched by the camera's P2P handle; a frame of one byte or less marks
	 * the end of the remote file and starts the close countdown.
	 */
	public void OnRecvVideoDataremote(int hnd,int tmv,byte[] pFrame,int pkLen,int FrameType,byte[] pUData,byte[] pVData,int FrmW,int FrmH){
		if( (m_bRemotePlay )&&(m_cam.getCameraP2PHandle() == hnd) ){
			if( pFrame.length > 1 ){
				OnRecvVideoData(m_nPlayerIndex,tmv,pFrame,pkLen,FrameType,pUData,pVData,FrmW,FrmH);
			}else{
				Log.d("AsfPlayerActivity", "Play File Stop ");
				m_nClosePlayer = 2;
			}
		}
	}
	
	public void OnRecvAudioData(int plyidx,int tmv,byte[] pFrame,int pkLen){
		P2PCommSev sev = P2PCommSev.GetInstance();
		// Plays the whole pFrame on this screen's player index; plyidx and pkLen are not used.
		if( sev != null )sev.m_ADPlayer.PlayAudioSample(m_nPlayerIndex,pFrame,pFrame.length);
	}
	
	public void OnRecvAudioDataREmote(int hnd,int tmv,byte[] pFrame,int pkLen){
		if( (m_bRemotePlay )&&(m_cam.getCameraP2PHandle() == hnd) ){
			// An empty audio frame also marks the end of the remote file.
			if( pFrame.length > 0 ){
				OnRecvAudioData(m_nPlayerIndex,tmv,pFrame,pkLen);
			}else{
				Log.d("AsfPlayerActivity", "Play File Stop ");
				m_nClosePlayer = 2;
			}
		}
	}
	
	public void OnRemotePlayStart(int hnd){
		if( (m_bRemotePlay )&&(m_cam.getCameraP2PHandle() == hnd) ){
			Message msg = Message.obtain();
			msg.what = MSG_REMOEPLAYSTART;
			m_MsgHandler.sendMessage(msg);
		}
	}
	/**
	 * Created with no Looper argument while the activity is constructed, so messages are handled
	 * on the thread that built the activity.
	 */
	private Handler m_MsgHandler = new Handler(){
        public void handleMessage(Message msg){
           switch(msg.what) {
                case MSG_VIDEO_DATA: 
                	ProcessVideoMsg(msg);
                	break;
                case MSG_TIMER:
                	onTimerFunc();
                	break;
                case MSG_PLAYER_STU:
                	onASFPlayerStatusChanged(msg.arg1);
                	break;
                case MSG_REMOEPLAYSTART:
                	// Length and frame size of a remote file are read only after the camera
                	// reports that playback started.
                	if( m_bRemotePlay )doStartPlay();
                	break;
            } 
       }
  };

	@Override
	public boolean onCamZoomFling(int sx,int sy,int ex,int ey) {
		onClick(m_imgLive);
		return false;
	}
}
