/*
 * Shows live video from one P2P camera and gives the user controls for resolution, brightness,
 * contrast, audio, push-to-talk, snapshots, recording, PTZ and IR LEDs. onCreate looks up the
 * camera from the "cam" intent extra, builds the toolbar and resolution list, and starts a
 * one-second Timer whose task posts MSG_TIMER to m_MsgHandler. OnRecvVideoData passes frames
 * straight to the GL view's renderer. The status, record and IR LED callbacks each post a message
 * so that the view work runs inside handleMessage. Each timer tick counts seconds without data,
 * which drives the resolution drop, the relay switch and the final timeout, and it also updates
 * the fps and bitrate text and hides the toolbar. The lifecycle methods toggle m_bPlay and
 * m_bLiveRun, which gate frame handling and timer work, and the static m_inst exposes the instance
 * between onStart and onStop.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.CamZoomView;
import com.zenvonia.p2pComm.FrameBufQueue;
import com.zenvonia.p2pComm.FrameBuffer;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for clicks, spinner, seek bars, gestures and zoom-view events,
 * so each callback tells its sources apart by comparing the view argument with the stored fields.
 */
public class CamLiveActivity extends Activity implements View.OnClickListener ,
                                                         AdapterView.OnItemSelectedListener,
                                                         SeekBar.OnSeekBarChangeListener,
                                                        View.OnTouchListener, GestureDetector.OnGestureListener,
                                                        CamZoomView.OnCamZoomViewEvent, GLESMyCamView.OnCamZoomEvent {

    /**
     * Null when the intent's camera ID is 0 or P2PCamMng has no camera for that ID; many methods
     * check for null before using it.
     */
    private P2PCam m_Cam;
    /**
     * Values of Message.what for m_MsgHandler. Callers on other threads post one of these codes so
     * that view work happens on the thread the handler was created on.
     */
    public static final int MSG_VIDEO_DATA = 1;
    public static final int MSG_AUDIO_DATA = 2;
    public static final int MSG_TIMER = 3;
    public static final int MSG_UPDATEMEDIA = 4;
    public static final int MSG_RECEVT = 5;
    public static final int MSG_IRLED_CFG = 6;
    public static final int MSG_TAP_EVENT = 7;
    public static final int MSG_TALK_STOP = 8;
    public static final int MSG_VIDEO_STARTLIVE = 9;
    public static final int MSG_RECORD_CHD = 10;
    public static final int MSG_SWITCH_SCREEN = 11;

    /**
     * Set in onStart and cleared in onStop and onDestroy, so GetInstance returns null while the
     * activity is stopped.
     */
    private static CamLiveActivity m_inst = null;

    /**
     * Created as a daemon timer in onCreate and cancelled in onDestroy; it keeps firing while
     * paused, but ProcessOnTimer returns early when m_bLiveRun is false.
     */
    private Timer m_Timer;

    private GLESMyCamView m_lbLiveImg;
    private TextView m_lbLivecam;
    private TextView m_lbLiveTime;
    private TextView m_lbLiveFps;

    private SDCardTool m_sdCard;

    /**
     * Spinner labels: four entries (HD, High, Middle, Low) for an HD device, three otherwise, and
     * none without a camera. The index into this array is what SelectrVideoResultion and
     * UpdateCurrentMediaInfor translate to and from a frame size.
     */
    String[]  m_Resultion = {};
    private ArrayAdapter m_apdResul;

    /**
     * Gates ProcessOnTimer, so connection-timeout counting stops while the activity is paused.
     */
    private boolean m_bLiveRun;
    /**
     * m_nTmvCnt, m_nFpsCnt and m_nBpsCnt cover the current measuring window and are cleared by
     * ResetFpsCounter; m_nBpsSum keeps the total bytes since onCreate.
     */
    private int m_nTmvCnt;
    private int m_nFpsCnt;
    private int m_nBpsCnt;
    private int m_nBpsSum;
    /**
     * Seconds since data was last seen. The timer increments it, and video frames and audio byte
     * counts reset it.
     */
    private int m_nCnntTimeCnt = 0;

    private FrameBufQueue m_FrmQue;
    /**
     * Volatile because the lifecycle methods write it while OnRecvVideoData and VideoPlaythread
     * read it on other threads.
     */
    private volatile boolean m_bPlay;

    private RadioButton m_rdRecing = null;
    /**
     * Local view of recording. UpdateCurrentRecTimeing sets it on the first tick after the camera
     * reports recording, and doStopRecord and DoRecStatusChangedEvt clear it.
     */
    private boolean m_bRecing = false;
    private Date m_recStart;
    SimpleDateFormat m_recDataFmt = new SimpleDateFormat("hh:mm:ss");

    int m_nRecW = 0, m_nRecH = 0;
    /**
     * Set by DoRecStatusChangedEvt when the library stops recording while this activity still
     * counts as recording. The next real frame in OnRecvVideoData consumes it and posts
     * MSG_RECORD_CHD to restart the recording.
     */
    volatile boolean m_bNeedRestartRec = false;

    private FrameLayout m_layLiveTool = null;
    private Spinner m_selResoultion = null;
    private ImageView m_imgBrt = null;
    private ImageView m_imgCst = null;
    private SeekBar m_sekBrt = null;
    private SeekBar m_sekCst = null;
    private ImageView m_imgSpk = null;
    private ImageView m_imgTalk = null;
    private ImageView m_imgSnapshot = null;
    private ImageView m_imgRec = null;
    private ImageView m_imgPtzRV = null;
    private ImageView m_imgPtzRH = null;
    private ImageView m_imgFlipV = null;
    private ImageView m_imgFlipH = null;
    /**
     * Remaining timer ticks before the toolbar hides; 0 means hidden. Each button press resets it
     * to LIVETOOL_SHOW_TIME.
     */
    private int       m_nLayToolTickt = 0;
    private ImageView m_imgLed = null;
    private ImageView m_imgChat = null;

    private LinearLayout  m_layLedCtl = null;
    private ImageView     m_imgledCtl = null;
    private SeekBar       m_sekLedCtl = null;

    private LinearLayout  m_layToolBrt = null, m_layToolCst = null;
    private ImageView     m_imgToolBrt = null, m_imgToolCst = null, m_imgToolLedCtl = null;

    /**
     * Throttle counter for onProgressChanged, so that only every sixth change during a drag
     * reaches the camera.
     */
    private int       m_nSkbSkip = 0;
    /**
     * True only while UpdateCurrentMediaInfor sets the spinner and seek bars; onItemSelected and
     * onProgressChanged ignore events while it is set.
     */
    private boolean   m_bLockToolEvent = false;
    /**
     * Ticks left before UpdateCurrentMediaInfor may move the spinner again. A user selection sets
     * it to 10, so the camera gets about ten seconds before its reported size overrides the
     * spinner.
     */
    private int       m_nSetResluDelay = 0;
    private GestureDetector m_gesdetector = new GestureDetector(this);
    /**
     * False until the first real video frame arrives. While it stays false, the timer forces the
     * lowest resolution at 8 and 10 seconds without data.
     */
    private boolean  m_bAutoAdjRsu = false;

    private int state_height;
    private int window_width;
    private int window_height;
    private ViewTreeObserver viewTreeObserver;

    /**
     * When true, the talk button shows or hides a separate push-to-talk button instead of toggling
     * talk directly.
     */
    public static final boolean P2PUSE_CHAT_MODE = true;

    private SimpleDateFormat m_dtfmt = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();

    /**
     * Last single-buffer frame handed to the renderer. SaveCurrentCamImage writes these bytes out
     * as they are when there are more than 32 of them.
     */
    private byte[]    m_pVideoFrame = null;
    private int       m_nVideoFrameLen = 0;

    Bitmap            m_pVideoBmp = null;
    int               m_nBmpH = 0, m_nBmpW = 0;
    int               m_nFrameType = 0;
    /**
     * Time in milliseconds of the last tap that did not complete a double tap; UpdateclickEvent
     * compares against it.
     */
    long              m_nLiveDublClickTkt = 0;

    private Thread m_thdPlay = null;

    /**
     * Runs on the Timer thread, so it only posts MSG_TIMER, and ProcessOnTimer then runs on the
     * handler's thread.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = MSG_TIMER;
            m_MsgHandler.sendMessage(msg);
        }

    };

    int     m_nCamLnkMode = 0;
    /**
     * True while the push-to-talk button is held. The delayed MSG_TALK_STOP closes talk only if
     * this is still false when it fires, so a quick re-press keeps the channel open.
     */
    volatile boolean        m_bTalkActived = false;
    /**
     * Records that the orientation was forced by MSG_SWITCH_SCREEN; onStop switches back once if
     * the screen is landscape at that point.
     */
    boolean                 m_bSwitchScnPos = false;

    private Handler m_MsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_VIDEO_DATA:
                    ProcessVideoMsg(msg);
                    break;

                case MSG_TIMER:
                    ProcessOnTimer();
                    break;

                case MSG_UPDATEMEDIA:
                    UpdateCurrentMediaInfor();
                    break;

                case MSG_RECEVT:
                    DoRecStatusChangedEvt();
                    break;

                case MSG_IRLED_CFG:
                    UpdateIRLedStatus();
                    break;

                // onSingleTapUp never reads its MotionEvent, so passing null here works.
                case MSG_TAP_EVENT:
                    onSingleTapUp( null);
                    break;

                // Arrives 1.5 seconds after doChatTouchUp posted it.
                case MSG_TALK_STOP:
                    doChartTouchUpDelay();
                    break;

                case MSG_RECORD_CHD:
                    OnRecordResluChanged(msg);
                    break;

                case MSG_SWITCH_SCREEN:
                    SwitchScreenShowPos();
                    m_bSwitchScnPos = true;
                    break;
            }
        }
    };

    private ProgressDialog m_procebar = null;
    /**
     * Cancelling the loading dialog finishes the whole activity rather than leaving a blank live
     * view.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
            LiveviewExit();
        }
	};

    /**
     * Shows at most one loading dialog and only for an online device. ProcessVideoMsg, onStop or
     * the timeout branch of ProcessOnTimer dismiss it and reset the field to null.
     */
    void StartLiveLoadWaiting(){
        if ( m_procebar == null && m_Cam != null ) {
            if ( m_Cam.ISDeviceOnline() ){
                m_procebar = ProgressDialog.show(this, m_lbLivecam.getText(), getString( R.string.str_live_loading),
                        true, true, cancelListener);
            }
        }
    }

    public static CamLiveActivity GetInstance(){
        return m_inst;
    }

    /**
     * Window features must be requested before setContentView, which is why both flags come first.
     * The camera must be resolved and m_Resultion filled before InitActivityControl builds the
     * spinner adapter from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                ,WindowManager.LayoutParams.FLAG_FULLSCREEN); //去掉Activity上面的状态栏

        this.setContentView(R.layout.activity_cam_live);

        m_sdCard = new SDCardTool(this);
        // The caller must put a BeanCam under "cam"; without it getSerializableExtra returns null
        // and getID throws.
        BeanCam camBean =(BeanCam)getIntent().getSerializableExtra("cam");  //获取Bundle中的数据，注意类型和key
        // An ID of 0 means there is no camera. m_Resultion then stays empty, so the spinner set
        // up below has no entries.
        if ( camBean.getID() == 0 ) {
            m_Cam = null;
        }
        else {
            P2PCamMng camMgr = P2PCamMng.GetInstance();
            m_Cam = camMgr.GetP2PCamByCamID(camBean.getID());
        }

        if ( m_Cam != null ) {
            // Media info is refreshed first because ISHDDevice decides whether the resolution list
            // has three or four entries.
            m_Cam.UpdateLiveMediaInfor();
            m_sdCard.CheckAllCameraUsedPath(m_Cam.GetUID());

            if (m_Cam.m_MediaType.ISHDDevice()) {
                m_Resultion = new String[]{getString(R.string.str_resu_HD), getString(R.string.str_resu_High),
                        getString(R.string.str_resu_Middle),getString(R.string.str_resu_Low)};
            } else {
                m_Resultion = new String[]{getString(R.string.str_resu_High), getString(R.string.str_resu_Middle),
                        getString(R.string.str_resu_Low)};
            }
        }

        m_bRecing = false;
        m_nBpsSum = 0;

        InitActivityControl();
        // Daemon timer with the first tick after one second and then one tick per second.
        m_Timer = new Timer( true);
        m_Timer.schedule(task, 1000, 1000);
        m_nCnntTimeCnt = 0;

        m_FrmQue = new FrameBufQueue();
        m_bPlay = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        System.gc();
        m_bSwitchScnPos = false;
        // Dropping the old bitmap makes ProcessVideoMsg create a fresh one from the first frame's
        // size.
        m_pVideoBmp = null;
        m_inst = CamLiveActivity.this;

        m_nCnntTimeCnt = 0;
        m_nLiveDublClickTkt = 0;

        // Refreshes the cached window size; onResume and onConfigurationChanged call it again.
        UpdateImageScale();
        // The link mode that the timeout code later compares with 2.
        if ( m_Cam != null )
            m_nCamLnkMode = m_Cam.getDevP2PLinkMode();

        m_nSetResluDelay = 0;
        m_bPlay = true;
        m_bLiveRun = true;
        m_bAutoAdjRsu = false;

        UpdateLiveToolShowStatus();
        if ( m_Cam != null ) {
            nvcP2PComm.setP2PDecoderWorkMode(1, m_Cam.getCameraP2PHandle());
        }

        // Shown after the flags above are set, so a frame arriving right away finds m_bPlay true
        // and can dismiss the dialog.
        StartLiveLoadWaiting();
    }

    /**
     * Clears any fixed orientation request so the system chooses the orientation again, and
     * refreshes the recording label for state that changed while the activity was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ResetFpsCounter();
        DoRecStatusChangedEvt();
        UpdateImageScale();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        m_bPlay = true;
        m_bLiveRun = true;
    }


    /**
     * Both flags drop while paused, so frames are ignored and the no-data counter does not advance
     * in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        m_bPlay = false;
        m_bLiveRun = false;
     }

    /**
     * Leaving the screen always ends a recording. The dialog is dismissed so it does not stay
     * attached to a stopped activity, and a forced orientation is flipped back when it left the
     * screen in landscape.
     */
    @Override
    protected void onStop() {
        m_bPlay = false;
        m_bLiveRun = false;
        doStopRecord();
        if ( m_procebar != null ){
            m_procebar.dismiss();
            m_procebar = null;
        }

        if ( m_bSwitchScnPos
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
            SwitchScreenShowPos();
            m_bSwitchScnPos = false;
        }

        System.gc();

        m_inst = null;
        super.onStop();
    }

    /**
     * Stops the timer, waits up to one second for m_thdPlay and empties the frame queue before
     * saving the last picture as the camera's logo.
     */
    @Override
    protected void onDestroy() {
        m_bPlay = false;
        m_bLiveRun = false;
        m_Timer.cancel();

        if ( m_thdPlay != null ){
            try{ m_thdPlay.join( 1000);}catch (Exception e){}
            m_thdPlay = null;
        }
        m_FrmQue.ClearQue();

        // bShowMsg is false, so the logo is written without a toast or a media record. The camera
        // list is told to refresh only when the write succeeded.
        if ( m_sdCard.SDCardOK() && m_Cam != null ){
            String fl = m_sdCard.GetCameraImageFilePath( m_Cam.GetUID());
            if ( SaveCurrentCamImage(fl, false) ){
                m_Cam.UpdateCameraLogo(fl);
                CamListActivity listActivity = CamListActivity.getInstance();
                if ( listActivity != null )
                    listActivity.PostUpdateDevStatusMsg();
            }
        }
        m_pVideoBmp = null;
        m_inst = null;
        System.gc();

        super.onDestroy();
    }

    /**
     * Back while the loading dialog is up finishes the activity directly and reports the key as
     * handled; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        if ( keyCode == KeyEvent.KEYCODE_BACK ){
            if ( m_procebar != null ){
                LiveviewExit();
                bRet = true;
            }
            else bRet = super.onKeyDown(keyCode, event);
        }
        else bRet= super.onKeyDown(keyCode, event);
        return bRet;
    }

    void UpdateImageScale(){
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT  ) {
        }
        UpdateZoomViewWinSize();
    }

    /**
     * Only reached for changes the activity handles itself. Any exception thrown during the size
     * refresh is swallowed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            UpdateImageScale();
        }catch (Exception e){}
    }

    /**
     * Requests the orientation opposite to the current one, so two calls in a row return to the
     * start.
     */
    void SwitchScreenShowPos(){
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
        }
    }

    /**
     * Prefers the last frame buffer: when it holds more than 32 bytes it is written as is.
     * Otherwise the P2P library's own live snapshot is saved. Returns true only on a successful
     * write. With bShowMsg a JPG media record is added to DBCamStore and a toast is shown. For
     * example, a 20-byte m_pVideoFrame takes the library path.
     */
    boolean SaveCurrentCamImage( String filePath, boolean bShowMsg ){
        boolean bRet = false;
        byte[] pData = null;

        if ( m_pVideoFrame != null && m_pVideoFrame.length > 32)
            pData = m_pVideoFrame;
        else{
            if ( m_Cam != null ) {
                bRet = m_Cam.SaveCurrentP2PLibLiveSnapshot( filePath);
                if ( bRet ) {
                    if (bShowMsg) {
                        BeanMediaRec mdRec = new BeanMediaRec();
                        mdRec.SetupNewImageSnapshotJPG( filePath, m_Cam.getCamInfor());
                        DBCamStore.getInstance( this).NewCamMediaRecord( mdRec);
                        ShowMsg(getResources().getString(R.string.strinfo_SnapshotSave));
                    }
                }
            }
            // Returning here keeps the library path from also running the buffer-writing code
            // below.
            return bRet;
        }

        if ( pData != null && pData.length > 0){
            if ( bShowMsg ){
                // The buffer starts with the success text and is passed to SaveByteArrayFile. Its
                // final content is toasted only when the write succeeds.
                StringBuffer errMsg = new StringBuffer(256);
                errMsg.append(getResources().getString(R.string.strinfo_SnapshotSave));
                if ( m_sdCard.SaveByteArrayFile( filePath, pData, pData.length, errMsg, true)){
                    BeanMediaRec mdRec = new BeanMediaRec();
                    mdRec.SetupNewImageSnapshotJPG( filePath, m_Cam.getCamInfor());
                    DBCamStore.getInstance( this).NewCamMediaRecord( mdRec);
                    ShowMsg(errMsg.toString());
                    bRet = true;
                }
            }
            else
                bRet = m_sdCard.SaveByteArrayFile( filePath, pData, pData.length, null, true);
        }
        return bRet;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Caches the display size and the top of the visible window frame in state_height.
     */
    void UpdateZoomViewWinSize(){
        WindowManager manager = getWindowManager();

        window_width = manager.getDefaultDisplay().getWidth();
        window_height= manager.getDefaultDisplay().getHeight();

        Rect frame = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        state_height = frame.top;
    }

    /**
     * Must run after setContentView, since every view comes from findViewById. At the end it
     * requests the IR LED config, whose reply comes back through OnRecvIRLEDConfigEvent and
     * MSG_IRLED_CFG to UpdateIRLedStatus.
     */
    void InitActivityControl(){
        m_lbLivecam = (TextView)this.findViewById(R.id.lbMoveDetLevel);
        m_lbLiveTime = (TextView)this.findViewById(R.id.lbLiveTime);
        m_lbLiveFps = (TextView)this.findViewById(R.id.lbLiveFps);
        m_lbLiveImg = (GLESMyCamView)this.findViewById(R.id.liveImgView);
        // A click on the video toggles the toolbar, and the zoom view's own events reach this
        // class through onCamViewEventDo.
        m_lbLiveImg.setOnClickListener( this);
        m_lbLiveImg.setLongClickable( true);

        m_rdRecing = (RadioButton)findViewById(R.id.rdRecing);
        // Hidden until DoRecStatusChangedEvt sees the camera recording.
        m_rdRecing.setVisibility( View.GONE);

        WindowManager manager = getWindowManager();

        window_width = manager.getDefaultDisplay().getWidth();
        window_height= manager.getDefaultDisplay().getHeight();
        m_lbLiveImg.onCamViewEventDo = this;
        m_lbLiveImg.setBackGrdColor(0xFF000000);
        m_gesdetector.setIsLongpressEnabled(true);

        m_layLiveTool = (FrameLayout)findViewById(R.id.frmLiveTool);
        m_selResoultion = (Spinner) findViewById(R.id.selLiveResolution);
        m_imgBrt = (ImageView) findViewById(R.id.imgLiveBrt);
        m_sekBrt = (SeekBar)findViewById(R.id.sekLiveBrt);
        m_imgCst = (ImageView) findViewById(R.id.imgLiveCst);
        m_sekCst = (SeekBar)findViewById(R.id.sekLiveCst);
        m_imgSpk = (ImageView)findViewById(R.id.imgLiveSpk);
        m_imgTalk = (ImageView)findViewById(R.id.imgLiveTalk);
        m_imgSnapshot = (ImageView)findViewById(R.id.imgLiveSnapshot);
        m_imgRec = (ImageView)findViewById(R.id.imgLiveRec);
        m_imgPtzRH = (ImageView)findViewById(R.id.imgLivePTZRH);
        m_imgPtzRV = (ImageView)findViewById(R.id.imgLivePTZRV);
        m_imgFlipH = (ImageView)findViewById(R.id.imgLiveFlipH);
        m_imgFlipV = (ImageView)findViewById(R.id.imgLiveFlipV);
        m_imgLed = (ImageView)findViewById(R.id.imgLed);

        m_imgBrt.setOnClickListener(this);
        m_imgCst.setOnClickListener( this);
        m_imgSpk.setOnClickListener(this);
        m_imgTalk.setOnClickListener(this);
        m_imgSnapshot.setOnClickListener(this);
        m_imgRec.setOnClickListener( this);
        m_imgPtzRH.setOnClickListener( this);
        m_imgPtzRV.setOnClickListener( this);
        m_imgFlipH.setOnClickListener( this);
        m_imgFlipV.setOnClickListener( this);
        m_imgLed.setOnClickListener(this);

        m_imgChat = (ImageView) findViewById(R.id.btnChat );
        m_imgChat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                onChatTouchEvent( motionEvent);
                return false;
            }
        });
        // The push-to-talk button stays hidden until the talk button is pressed in chat mode.
        m_imgChat.setVisibility( View.GONE);

        // With no camera m_Resultion is empty, so the spinner has nothing to select.
        m_apdResul = new ArrayAdapter(this, android.R.layout.simple_spinner_item, m_Resultion);
        m_apdResul.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selResoultion.setAdapter(m_apdResul);
        m_selResoultion.setOnItemSelectedListener(this);

        m_sekBrt.setOnSeekBarChangeListener( this);
        m_sekCst.setOnSeekBarChangeListener( this);

        m_layLedCtl = (LinearLayout)findViewById(R.id.layLedCtl);
        m_imgledCtl = (ImageView)findViewById(R.id.imgLedCtl);
        m_imgledCtl.setOnClickListener( this);
        m_sekLedCtl = (SeekBar)findViewById(R.id.sekLed);
        m_sekLedCtl.setOnSeekBarChangeListener( this);

        // All three sub-panels start hidden; ShowLiveToolSpiner opens them one at a time.
        m_layLedCtl.setVisibility( View.GONE);

        m_layToolBrt = (LinearLayout)findViewById(R.id.layToolBrt);
        m_layToolCst = (LinearLayout)findViewById(R.id.layToolCst);
        m_layToolBrt.setVisibility( View.GONE);
        m_layToolCst.setVisibility( View.GONE);

        m_imgToolBrt = (ImageView)findViewById(R.id.imgLiveToolBrt);
        m_imgToolCst = (ImageView)findViewById(R.id.imgLiveToolCst);
        m_imgToolLedCtl = (ImageView)findViewById(R.id.imgLedToolCtl);
        m_imgToolLedCtl.setVisibility( View.GONE);

        m_imgToolBrt.setOnClickListener(this);
        m_imgToolCst.setOnClickListener( this);
        m_imgToolLedCtl.setOnClickListener( this);

        if ( m_Cam != null ) {
            m_lbLivecam.setText(m_Cam.getCameraName());
            m_Cam.reqIRLedConfig();
        }
        else {
            m_lbLivecam.setText("");
        }

        m_lbLiveFps.setText("");
        UpdateCurrentTime();

        // With m_nLayToolTickt at 0 this hides the toolbar if the layout made it visible; the
        // media info call then syncs the spinner and seek bars to the camera.
        UpdateFrmLiveToolShow();
        UpdateCurrentMediaInfor();

    }

    /**
     * Opens the requested panel (1 brightness, 2 contrast, 3 LED) only if it is not already shown,
     * and hides the other two. Calling it twice with 1 therefore opens and then closes the
     * brightness panel, and 0 closes all three.
     */
    void ShowLiveToolSpiner( int idx){
        if ( idx == 1 && !m_layToolBrt.isShown() )
            m_layToolBrt.setVisibility( View.VISIBLE);
        else
            m_layToolBrt.setVisibility( View.GONE);

        if ( idx == 2 && !m_layToolCst.isShown() )
            m_layToolCst.setVisibility( View.VISIBLE);
        else
            m_layToolCst.setVisibility( View.GONE);

        if ( idx == 3 && !m_layLedCtl.isShown() )
            m_layLedCtl.setVisibility( View.VISIBLE);
        else m_layLedCtl.setVisibility( View.GONE);

    }

    /**
     * Push-to-talk: a press opens the talk channel and pauses local audio playback. Any action
     * other than a press or a move, such as up or cancel, schedules the stop. A failed request
     * shows the camera's last error and leaves the button state unchanged.
     */
    public void onChatTouchEvent( MotionEvent motionEvent ){
        if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
            if ( !m_Cam.RequLiveTalk( true)) {
                ShowMsg(m_Cam.GetLastError());
            } else {
                P2PCommSev sv = P2PCommSev.GetInstance();
                if (sv != null)
                    sv.m_ADPlayer.PausePlayAudio(true);

                m_bTalkActived = true;
                m_imgChat.setImageResource(R.drawable.btn_talk1);
            }
        }
        else if ( motionEvent.getAction() != MotionEvent.ACTION_MOVE )
            doChatTouchUp();
    }

    /**
     * Runs 1.5 seconds after release. If the user pressed again within that time, m_bTalkActived
     * is true and nothing closes. Example: release at 0 s and press at 1 s, so at 1.5 s the flag
     * is true and talk stays open.
     */
    void doChartTouchUpDelay(){
        if ( !m_bTalkActived ){
            if ( m_Cam.ISTalkOpened() )
                m_Cam.RequLiveTalk(false);
            P2PCommSev sv = P2PCommSev.GetInstance();
            if (sv != null)
                sv.m_ADPlayer.PausePlayAudio(false);

            m_imgChat.setImageResource(R.drawable.btn_talk0);
        }
    }
    /**
     * The flag is cleared before the delayed message is posted, so only a new press during the
     * delay can cancel the stop.
     */
    void doChatTouchUp(){
        m_bTalkActived = false;
        Message msg = Message.obtain();
        msg.what = MSG_TALK_STOP;
        m_MsgHandler.sendMessageDelayed( msg, 1500);
    }


    /**
     * The local flag is cleared even without a camera, so the recording clock stops on the next
     * tick.
     */
    void doStopRecord(){
        m_bRecing = false;
        if ( m_Cam != null )
            m_Cam.StopRecord();
    }

    /**
     * Each toolbar action sets m_nLayToolTickt to LIVETOOL_SHOW_TIME, which keeps the toolbar up
     * another ten ticks after the last use.
     */
    @Override
    public void onClick(View v) {
        if ( v == m_lbLiveImg ) {
            if ( m_nLayToolTickt == 0 )
                m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            else m_nLayToolTickt = 0;
            UpdateFrmLiveToolShow();
        }
        else if ( v == m_imgSpk )
        {
            // Flips the speaker by requesting live audio on or off according to the current
            // speaker state.
            if ( m_Cam.ISSpeakerOpened() )
                m_Cam.RequLiveData(true, false);
            else
                m_Cam.RequLiveData(true, true);
            m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            UpdateLiveToolShowStatus();
        }
        else if (v== m_imgTalk ){
            // In chat mode the talk button only shows or hides the push-to-talk button. Hiding it
            // also closes an open talk channel and resumes local audio playback.
            if ( P2PUSE_CHAT_MODE ){
                if ( m_imgChat.getVisibility() == View.VISIBLE){
                    if ( m_Cam.ISTalkOpened() )
                        m_Cam.RequLiveTalk(false);
                    P2PCommSev sv = P2PCommSev.GetInstance();
                    if (sv != null)
                        sv.m_ADPlayer.PausePlayAudio(false);

                    m_imgChat.setImageResource(R.drawable.btn_talk0);
                    m_imgChat.setVisibility( View.GONE);
                }
                else {
                    m_imgChat.setVisibility( View.VISIBLE);
                }
            }
            else
                m_Cam.RequLiveTalk( !m_Cam.ISTalkOpened() );


            m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            UpdateLiveToolShowStatus();
        }
        else if ( v == m_imgFlipH ){
            if ( m_Cam != null ) {
                m_Cam.SetVideoFlipSwitch(false, true);
                m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            }
        }
        else if ( v == m_imgFlipV ){
            if ( m_Cam != null ) {
                m_Cam.SetVideoFlipSwitch(true, false);
                m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            }
        }
        else if ( v == m_imgPtzRH ){
            if ( m_Cam != null ) {
                m_Cam.SetPTZCmd(11, 0);
                m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            }
        }
        else if ( v == m_imgPtzRV ){
            if ( m_Cam != null ) {
                m_Cam.SetPTZCmd(10, 0);
                m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            }
        }
        else if ( v == m_imgSnapshot ){
            // Needs a usable SD card; the target file name comes from the camera's UID.
            if ( m_sdCard.SDCardOK() && m_Cam != null ) {
                String fl = m_sdCard.MakeCameraSnapshotTmvFile( m_Cam.GetUID());
                this.SaveCurrentCamImage( fl, true);
                m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            }
        }
        else if ( v == m_imgRec ){
            // Decides from the camera's m_bRecing rather than the local flag, which only turns
            // true on the next timer tick after a start.
            if ( m_Cam != null ) {
                m_nLayToolTickt = LIVETOOL_SHOW_TIME;
                if ( m_Cam.m_bRecing )
                {
                    doStopRecord();
                    ShowMsg(getResources().getString(R.string.strinfo_RecStop));
                }
                else
                {
                    String filePath = m_sdCard.MakeCameraRecordTmvFile( m_Cam.GetUID());
                    // The preview picture sits next to the recording, for example "name" gives
                    // "name.jpg".
                    String snapPath = filePath + ".jpg";
                    if (m_Cam.StartRecord( filePath ))
                    {
                        // Remembers the frame size the recording started with.
                        m_nRecW = m_nBmpW;
                        m_nRecH = m_nBmpH;

                        BeanMediaRec mdRec = new BeanMediaRec();
                        mdRec.SetupNewRecordAsf( filePath, m_Cam.getCamInfor());
                        DBCamStore.getInstance( this).NewCamMediaRecord( mdRec);

                        SaveCurrentCamImage( snapPath, false);
                        ShowMsg(getResources().getString(R.string.strinfo_RecStart));
                    }
                }
                UpdateLiveToolShowStatus();
            }
        }
        else if (v == m_imgLed ){
            // IRLED_Opened of 0 means the LED is off, so the click turns it on and swaps the icon
            // to match.
            if ( m_Cam.m_IRLedCfg.IRLED_Opened == 0 ) {
                m_Cam.setIRLedOn(1);
                m_imgLed.setImageResource( R.drawable.led_on);
            }
            else {
                m_Cam.setIRLedOn(0);
                m_imgLed.setImageResource( R.drawable.led_off);
            }
        }
        else if ( v == m_imgledCtl ){
            // When PWM output is open, it is closed while the stored level is kept. When it is
            // closed, it opens at the stored level, or 90 when that level is below 1 (for example
            // a stored 0 becomes 90), and the seek bar moves to match.
            if ( m_Cam.m_IRLedCfg.isLedPwm0Opened() ) {
                m_Cam.setIRPwm0Out(0, m_Cam.m_IRLedCfg.getLedPwm0Value());
                m_imgledCtl.setImageResource( R.drawable.btn_led_c);
                m_imgToolLedCtl.setImageResource( R.drawable.btn_led_c);
            }
            else {
                m_imgledCtl.setImageResource( R.drawable.btn_led_o);
                m_imgToolLedCtl.setImageResource( R.drawable.btn_led_o);
                int vlu = m_Cam.m_IRLedCfg.getLedPwm0Value();
                if ( vlu < 1 ) vlu = 90;
                m_Cam.setIRPwm0Out(1, vlu);
                m_sekLedCtl.setProgress( vlu);
            }
        }
        else if ( v == m_imgToolBrt ){
            this.ShowLiveToolSpiner( 1);
        }
        else if ( v == m_imgToolCst ){
            this.ShowLiveToolSpiner( 2);
        }
        else if ( v == m_imgToolLedCtl ){
            this.ShowLiveToolSpiner( 3);
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A user choice is sent at once, and the spinner is then protected from camera-driven
        // resets for ten ticks.
        if ( parent == m_selResoultion && !m_bLockToolEvent ){
            SelectrVideoResultion(position);
            m_nSetResluDelay = 10;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Throttles drags: the counter rises 0 to 5 on five events and the sixth sends the value and
     * resets it. The LED bar is never sent here; onStopTrackingTouch sends the final value of all
     * three bars, so no skipped level is left applied.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if ( m_Cam != null && !m_bLockToolEvent ) {
            m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            if (m_nSkbSkip < 5)
                m_nSkbSkip++;
            else {
                m_nSkbSkip = 0;
                if (seekBar == m_sekBrt) {
                    m_Cam.SetVideoBrightness(progress);
                } else if (seekBar == m_sekCst) {
                    m_Cam.SetVideoContrast(progress);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Restarting the count on each touch makes every drag begin with the same skip pattern.
        m_nSkbSkip = 0;
        m_nLayToolTickt = LIVETOOL_SHOW_TIME;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if ( m_Cam != null ) {
            m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            if (seekBar == m_sekBrt) {
                m_Cam.SetVideoBrightness( seekBar.getProgress() );
            } else if (seekBar == m_sekCst) {
                m_Cam.SetVideoContrast( seekBar.getProgress());
            }
            else if ( seekBar == m_sekLedCtl ){
                // The LED icon switches to "on" only if the camera accepted the new PWM level.
                if (m_Cam.setIRPwm0Out( 1, seekBar.getProgress())) {
                    m_imgledCtl.setImageResource(R.drawable.btn_led_o);
                }
            }
        }
    }

    /**
     * Index mapping for the four-entry HD list and the three-entry SD list. The two 640x480 HD
     * entries differ only in the third argument, and on SD any index past 1 gives 160x120.
     */
    boolean SetVideoResluSelAllSupp(int idx) {
        boolean bRet = false;
        if ( m_Cam.m_MediaType.ISHDDevice() ){
            switch ( idx ){
                case 0:
                    bRet = m_Cam.SetVideoResultion( 1280, 720, 2);
                    break;

                case 1:
                    bRet = m_Cam.SetVideoResultion( 640, 480, 1);
                    break;

                case 2:
                    bRet = m_Cam.SetVideoResultion( 640, 480, 3);
                    break;

                case 3:
                    bRet = m_Cam.SetVideoResultion( 320, 240);
                    break;
            }
        }
        else {
            int ww = 0, wh = 0;
            switch ( idx ){
                case 0:
                    ww = 640; wh = 480;
                    break;

                case 1:
                    ww = 320; wh = 240;
                    break;

                case 2:
                default:
                    ww = 160; wh = 120;
                    break;

            }
            bRet = m_Cam.SetVideoResultion( ww, wh);
        }
        return bRet;
    }

    /**
     * Returns false for an index outside m_Resultion, for a missing camera, or when the camera
     * rejects the size. On an HD device with a three-entry list the index shifts by one, so index
     * 0 becomes case 1 and asks for 640x480 with argument 1. ProcessOnTimer calls this with the
     * last index to force the lowest size.
     */
    public boolean SelectrVideoResultion(int idx) {
        boolean bRet = false;
        if ( idx < 0 || idx >= m_Resultion.length )return false;
        if ( m_Cam == null ) return bRet;
        int idSelped = 0;
        if ( m_Cam.m_MediaType.ISHDDevice() ){
            // a three-entry list has no HD item, so shift to the four-entry numbering
            if ( m_Resultion.length == 3 )
                idSelped = idx+1;
            else
                idSelped = idx;
            switch (idSelped) {
                case 0:                                 //  HD
                    bRet = m_Cam.SetVideoResultion(1280, 720, 2);
                    break;

                case 1:                                 // High
                    bRet = m_Cam.SetVideoResultion(640, 480, 1);
                    break;

                case 2:                                //  Middle
                    bRet = m_Cam.SetVideoResultion(640, 480, 3);
                    break;

                case 3:                     // Low
                    bRet = m_Cam.SetVideoResultion(320, 240);
                    break;
            }
        }
        else {
            int ww = 0, wh = 0;
            if (idx == 0) {
                ww = 640;
                wh = 480;
            } else if (idx == 1) {
                ww = 320;
                wh = 240;
            } else {
                ww = 160;
                wh = 120;
            }
            bRet = m_Cam.SetVideoResultion(ww, wh);
        }
        return bRet;
    }

    /**
     * Uses the application context so the toast does not depend on this activity's window.
     */
    void ShowMsg( String msg){
        Toast.makeText( getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Makes the toolbar's visibility match m_nLayToolTickt. Before showing, the icons are
     * refreshed; when hiding, the sub-panels are closed too, so they do not reappear with the
     * toolbar.
     */
    void UpdateFrmLiveToolShow(){
        if ( m_layLiveTool.getVisibility() == View.GONE ){
            if ( m_nLayToolTickt > 0 ) {
                UpdateLiveToolShowStatus();
                m_layLiveTool.setVisibility(View.VISIBLE);
            }
        }
        else {
            if ( m_nLayToolTickt < 1 ) {
                m_layLiveTool.setVisibility(View.GONE);
                ShowLiveToolSpiner(0);
            }
        }
    }
    /**
     * Shows the LED button only when the camera supports LED control, and the PWM tool only when
     * it supports PWM0. Their icons and the seek bar are taken from the camera's IR LED config.
     */
    void UpdateIRLedStatus(){
        if ( m_Cam != null ) {
            if ( m_Cam.m_IRLedCfg.SupportLedCtl()) {
                if ( m_Cam.m_IRLedCfg.IRLED_Opened == 0 )
                    m_imgLed.setImageResource(R.drawable.led_off);
                else
                    m_imgLed.setImageResource(R.drawable.led_on);
                m_imgLed.setVisibility( View.VISIBLE);
            }
            else
                m_imgLed.setVisibility( View.GONE);
            if ( m_Cam.m_IRLedCfg.SupportLedPwm0() ){
                m_imgToolLedCtl.setVisibility( View.VISIBLE);
                m_sekLedCtl.setProgress( m_Cam.m_IRLedCfg.getLedPwm0Value());
                m_imgledCtl.setImageResource( m_Cam.m_IRLedCfg.isLedPwm0Opened() ? R.drawable.btn_led_o : R.drawable.btn_led_c);
                m_imgToolLedCtl.setImageResource( m_Cam.m_IRLedCfg.isLedPwm0Opened() ? R.drawable.btn_led_o : R.drawable.btn_led_c);
            }
            else
                m_imgToolLedCtl.setVisibility( View.GONE);
        }
    }

    /**
     * The talk icon follows the push-to-talk button's visibility, not whether the talk channel is
     * open.
     */
    void UpdateLiveToolShowStatus(){
        if ( m_Cam != null ) {
            if ( !m_Cam.ISSpeakerOpened() )
                m_imgSpk.setImageResource(R.drawable.voc_0);
            else
                m_imgSpk.setImageResource(R.drawable.voc_1);

            if ( m_imgChat.getVisibility() == View.GONE )
                m_imgTalk.setImageResource(R.drawable.mic_0);
            else
                m_imgTalk.setImageResource(R.drawable.mic_1);

            if (m_Cam.m_bRecing)
                m_imgRec.setImageResource(R.drawable.live_recing);
            else
                m_imgRec.setImageResource(R.drawable.live_rec);
            UpdateIRLedStatus();
        }
    }


    void UpdateCurrentTime(){
        m_lbLiveTime.setText(m_dtfmt.format( new Date()));
    }

    /**
     * Decodes compressed image bytes with BitmapFactory at full size. Returns null when the data
     * cannot be decoded, and exceptions are caught and printed.
     */
    Bitmap decodeBitmapImg(byte[] data)
    {
        Bitmap bmp = null;
        InputStream input = null;
        try
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inInputShareable = true;
            opts.inPurgeable = true;
            input = new ByteArrayInputStream(data);
            SoftReference softRef = new SoftReference(BitmapFactory.decodeStream(input, null, opts));
            bmp = (Bitmap) softRef.get();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }finally {
            if ( input != null ){
                try{
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * Any message dismisses the loading dialog, even when play is stopped later. arg1 and arg2
     * both 0 means repaint only, which is what OnRecvVideoData and VideoPlaythread post. Otherwise
     * msg.obj must be a byte array. Frame type 2 is raw pixels copied into an ARGB_8888 bitmap,
     * which is reused while the size matches; 640x480 needs 640*480*4 = 1,228,800 bytes. Any other
     * type is decoded as a compressed image.
     */
    public void ProcessVideoMsg(Message msg)
    {
        if (!m_bPlay) return;
        if ( m_procebar != null ){
            m_procebar.dismiss();
            m_procebar = null;
        }

        boolean bInvat = false;
        // This early return also keeps the Bitmap that VideoPlaythread puts in msg.obj from being
        // cast to a byte array.
        if ( msg.arg1 == 0 && msg.arg2 == 0 ){
            m_lbLiveImg.invalidate();
            return;
        }

        byte[] pFrame = (byte[])msg.obj;
        m_nVideoFrameLen = pFrame.length;
        if ( m_nFrameType == 2)
        {
            if ( m_pVideoBmp == null )
                bInvat = true;
            else if ( msg.arg1 != m_nBmpW || msg.arg2 != m_nBmpH){
                bInvat = true;
            }
            // A new bitmap is created only on the first frame or a size change; other frames
            // overwrite the existing pixels in place.
            if ( bInvat ){
                if ( m_pVideoBmp != null ){
                    if ( !m_pVideoBmp.isRecycled() )
                        m_pVideoBmp.recycle();
                    m_pVideoBmp = null;
                }
                m_nBmpW = msg.arg1;
                m_nBmpH = msg.arg2;
                m_pVideoBmp = Bitmap.createBitmap(m_nBmpW, m_nBmpH, Bitmap.Config.ARGB_8888);
                bInvat = true;
                Log.d( "CamLiveActivity", String.format("Create Bitmap %d x %d", m_nBmpW, m_nBmpH));
            }

            ByteBuffer buffer = ByteBuffer.wrap(pFrame);
            m_pVideoBmp.copyPixelsFromBuffer(buffer);
        }
        else {
            if ( m_pVideoBmp != null ){
                if ( !m_pVideoBmp.isRecycled() )
                    m_pVideoBmp.recycle();
                m_pVideoBmp = null;
            }
            m_nBmpW = msg.arg1;
            m_nBmpH = msg.arg2;
            m_pVideoBmp = decodeBitmapImg( pFrame);
            bInvat = true;
        }

        if ( m_pVideoBmp != null ) {
            if (!bInvat)
                m_lbLiveImg.invalidate();
        }
        else {
            Log.d("CamLiveActivity", String.format("Decode Frame Error, FrmID %d, Len: %d", msg.arg1, m_nVideoFrameLen));
        }
    }

    /**
     * Restarts a running recording by stopping it and clearing both flags, so that onClick takes
     * its start branch and opens a new file. The pending-restart flag is cleared either way.
     */
    void OnRecordResluChanged( Message msg){
        if ( m_bRecing ){
            m_nRecH = msg.arg2;
            m_nRecW = msg.arg1;
            m_Cam.StopRecord();
            m_Cam.m_bRecing = false;
            m_bRecing = false;
            this.onClick( m_imgRec);
        }
        m_bNeedRestartRec = false;
    }
    /**
     * Frames whose handle does not match this camera are dropped. A buffer longer than one byte
     * counts as a frame: it resets the no-data counter, ends the automatic resolution drop and may
     * trigger a pending record restart. A non-empty udata means the three arrays go to the
     * renderer together; otherwise the single buffer is kept for snapshots. Returns true only when
     * a frame reached the renderer.
     */
    public boolean OnRecvVideoData( int handle, int frameId, int timeStamp,
                                     int Width, int Height, int frameType,
                                     byte[] videodata, int FrameSize,
                                     byte[] udata, byte[] vdate ){
        boolean bRet = false;
        if ( !m_bPlay ) return bRet;
        if ( m_Cam != null && m_Cam.getCameraP2PHandle() == handle ){
            m_nBpsCnt += FrameSize;
            m_nBpsSum += FrameSize;
            m_nFrameType = frameType;

            // After the first real frame, even a call with a buffer of one byte or less keeps the
            // no-data counter at zero.
            if( m_bAutoAdjRsu ) m_nCnntTimeCnt = 0;
            if ( videodata.length > 1 ) {
                m_bAutoAdjRsu = true;
                m_nCnntTimeCnt = 0;
                if ( m_bRecing && m_bNeedRestartRec ) {
                    m_bNeedRestartRec = false;
                    Message msg = Message.obtain();
                    msg.what = MSG_RECORD_CHD;
                    msg.arg1 = Width;
                    msg.arg2 = Height;
                    m_MsgHandler.sendMessage(msg);
                }

                m_nFpsCnt++;
                // The renderer is resized only when the size changes, and the stored size then
                // follows.
                if ( Width != m_nBmpW || Height != m_nBmpH ) {
                    m_lbLiveImg.m_pRender.update( Width, Height);
                    m_nBmpW = Width;
                    m_nBmpH = Height;
                }

                // Posting a repaint-only message lets the handler thread dismiss the loading
                // dialog on the first frame.
                if ( m_procebar != null ){
                    Message msg = Message.obtain();
                    msg.what = MSG_VIDEO_DATA;
                    msg.arg1 = 0;
                    msg.arg2 = 0;
                    msg.obj = null;

                    m_MsgHandler.sendMessage( msg);
                }
                if (udata != null && udata.length > 0) {
                    m_lbLiveImg.m_pRender.update(videodata, udata, vdate);
                    bRet = true;
                } else {
                    m_nVideoFrameLen = videodata.length;
                    m_pVideoFrame = videodata;
                    m_lbLiveImg.m_pRender.updateImage(videodata);
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * Maps the camera's current width and encode mode back to a spinner index, unless a user
     * selection is still within its ten-tick delay. Example: on a four-entry HD list, width 640
     * with encode index 1 selects 1 (High), and index 3 selects 2 (Middle). An unknown width
     * selects 1 on HD and 0 on SD. Brightness and contrast are applied only within 0..100, and
     * finally always releases the lock.
     */
    public void UpdateCurrentMediaInfor(){
        if ( m_Cam != null ) {
            m_bLockToolEvent = true;
            try {
                if (m_nSetResluDelay == 0) {
                    if (m_Cam.m_MediaType.ISHDDevice()) {
                        if (m_Cam.m_MediaType.vdFrame_Width == 1280)
                            m_selResoultion.setSelection(0);
                        else if (m_Cam.m_MediaType.vdFrame_Width == 640) {
                            if (m_Resultion.length == 3) {
                                if (m_Cam.m_MediaType.vdFrame_EncodeModeIdx < 2)
                                    m_selResoultion.setSelection(0);
                                else
                                    m_selResoultion.setSelection(1);
                            } else {
                                if (m_Cam.m_MediaType.vdFrame_EncodeModeIdx < 2)
                                    m_selResoultion.setSelection(1);
                                else
                                    m_selResoultion.setSelection(2);
                            }
                        } else if (m_Cam.m_MediaType.vdFrame_Width == 320) {
                            if (m_Resultion.length == 3)
                                m_selResoultion.setSelection(2);
                            else
                                m_selResoultion.setSelection(3);
                        } else
                            m_selResoultion.setSelection(1);
                    } else {            // SD DEVICE
                        if (m_Cam.m_MediaType.vdFrame_Width == 640)
                            m_selResoultion.setSelection(0);
                        else if (m_Cam.m_MediaType.vdFrame_Width == 320)
                            m_selResoultion.setSelection(1);
                        else if (m_Cam.m_MediaType.vdFrame_Width == 160)
                            m_selResoultion.setSelection(2);
                        else
                            m_selResoultion.setSelection(0);
                    }
                }

                if (m_Cam.m_MediaType.vdFrame_Brightness >= 0 && m_Cam.m_MediaType.vdFrame_Brightness <= 100)
                    m_sekBrt.setProgress(m_Cam.m_MediaType.vdFrame_Brightness);
                if (m_Cam.m_MediaType.vdFrame_Contrast >= 0 && m_Cam.m_MediaType.vdFrame_Contrast <= 100)
                    m_sekCst.setProgress(m_Cam.m_MediaType.vdFrame_Contrast);
            }finally {
                m_bLockToolEvent = false;
            }
        }
    }

    /**
     * For status 4 the media info is reloaded here and the spinner update is posted to the handler
     * thread.
     */
    public void OnCameraStatusChanged( int handle, int status){
        if ( m_Cam !=null && m_Cam.getCameraP2PHandle() == handle ){
            if ( status == 4 ){
                m_Cam.UpdateLiveMediaInfor();
                Message msg = Message.obtain();
                msg.what = MSG_UPDATEMEDIA;
                m_MsgHandler.sendMessage( msg);
            }
        }
    }

    /**
     * Clears only the per-window counters; the running byte total in m_nBpsSum is kept.
     */
    public void ResetFpsCounter(){
        m_nBpsCnt = 0;
        m_nTmvCnt = 0;
        m_nFpsCnt = 0;
    }
    /**
     * Audio bytes count toward the bitrate and reset the no-data counter, so audio alone keeps the
     * connection from timing out.
     */
    public void AddAudioBPS( int audioBPS ){
        m_nBpsCnt += audioBPS;
        m_nBpsSum += audioBPS;
        m_nCnntTimeCnt = 0;
    }

    void LiveviewExit(){
        this.finish();
    }

    /**
     * Reloads the camera's settings and rebuilds the resolution list, since a change of HD support
     * changes the number of entries.
     */
    void UpdateCameraInforSettings(){
        m_Cam.UpdateLiveMediaInfor();
        m_sdCard.CheckAllCameraUsedPath( m_Cam.GetUID());
        m_Cam.reqIRLedConfig();
        UpdateCurrentMediaInfor();
        if (m_Cam.m_MediaType.ISHDDevice())
            m_Resultion = new String[]{getString(R.string.str_resu_HD), getString(R.string.str_resu_High),
                    getString(R.string.str_resu_Middle),getString(R.string.str_resu_Low)};
        else
            m_Resultion = new String[]{getString(R.string.str_resu_High), getString(R.string.str_resu_Middle),
                    getString(R.string.str_resu_Low)};
        m_apdResul = new ArrayAdapter(this, android.R.layout.simple_spinner_item, m_Resultion);
        m_apdResul.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selResoultion.setAdapter( m_apdResul);
    }

    /**
     * Each tick without data advances m_nCnntTimeCnt. At 8 and 10 with no frame yet, the last
     * resolution index is requested (320x240 for four entries). At 15 the link switches to relay,
     * and above 25 the connection is closed and the activity ends. With no camera the list is
     * empty, so index -1 is rejected.
     */
    public void ProcessOnTimer()
    {
        if ( !m_bLiveRun ) return;

        m_nTmvCnt++;
        m_nCnntTimeCnt++;

        if ( m_nCnntTimeCnt == 8 || m_nCnntTimeCnt == 10){
            if ( !m_bAutoAdjRsu ) {
                Log.d("CamLiveActivity", "DEVP2P Switch To Lowbaund!");
                int idx = m_Resultion.length-1;
                SelectrVideoResultion(idx);
            }
        }
        else if ( m_nCnntTimeCnt == 15 && m_Cam != null ){
            m_Cam.setDevLinkModeToRelay();
            Log.d("CamLiveActivity", "DEVP2P Switch Link Mode To Relay!");
        }
        else if ( m_nCnntTimeCnt > 25 && m_Cam != null ) {
                if ( m_procebar != null ){
                    m_procebar.dismiss();
                    m_procebar = null;
                }
                ShowMsg(this.getString( R.string.stralm_network_timeout));
                // Asks for relay next time only if the link mode read in onStart was 2.
                m_Cam.m_bNeedSettorelay = m_nCamLnkMode == 2;
                m_Cam.closeDeviceConnection();
                m_nCnntTimeCnt = 0;
                this.finish();
                return;
        }

        // When the countdown reaches zero the spinner is synced once to the size the camera now
        // reports.
        if ( m_nSetResluDelay > 0 ){
            m_nSetResluDelay--;
            if ( m_nSetResluDelay == 0)
                UpdateCurrentMediaInfor();
        }

        // Stats are computed every third tick, since ResetFpsCounter restarts the window. Example:
        // 45 frames and 300,000 bytes over 3 ticks give 15 fps, sent as 16, and 292 KB / 3 = 97.3
        // KB per tick; sumMb is the total in MB.
        if ( m_nTmvCnt > 2 ){
            int bpskb = m_nBpsCnt/1024;
            float fps = m_nFpsCnt;
            fps /= m_nTmvCnt;
            float bps = bpskb;
            bps /= m_nTmvCnt;
            int nH264Fps = m_nFpsCnt;

            ResetFpsCounter();
            float sumMb = m_nBpsSum;
            sumMb /= (1024.f*1024.f);
            if ( m_Cam != null ) {
                m_Cam.UpdatePlayFps((int) (fps + 1));
            }
            m_lbLiveFps.setText(String.format(getResources().getString(R.string.strinfo_PlayFpsInfor), fps, bps, sumMb));
        }
        UpdateCurrentTime();
        UpdateCurrentRecTimeing();

        // The toolbar countdown pauses while the push-to-talk button is visible, so the toolbar
        // stays up during a conversation.
        if ( m_nLayToolTickt > 0 && m_imgChat.getVisibility() != View.VISIBLE) {
            m_nLayToolTickt--;
            if ( m_nLayToolTickt == 0 )
                UpdateFrmLiveToolShow();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Toolbar lifetime in timer ticks, which is about ten seconds.
     */
    public static final int LIVETOOL_SHOW_TIME = 10;

    /**
     * Maps fling speed to a step count: above 1000 gives 16, above 500 gives 10, above 200 gives
     * 6, otherwise 3. For example 600 gives 10.
     */
    int getPTZVelocityTmv( float velocity ){
        int ptzTmv = 3;
        float absVelocity = Math.abs(velocity);
        if (absVelocity > 1000)
            ptzTmv = 16;
        else if (absVelocity > 500)
            ptzTmv = 10;
        else if (absVelocity > 200)
            ptzTmv = 6;
        else
            ptzTmv = 3;
        return ptzTmv;
    }

    /**
     * One step per 20 pixels, with a floor of 2: 150 px gives 7 and 30 px gives 2.
     */
    int getPTZRunTmv(float distance ){
        int ptzTmv = (int)(Math.abs(distance)/20);
        if ( ptzTmv < 2 ) ptzTmv = 2;
        return ptzTmv;
    }

    /**
     * A move under 10 px on both axes counts as a tap only when bClck is set. Otherwise the drag
     * ends an open talk channel and sends a PTZ command on the dominant axis: 4 or 5 horizontally,
     * 2 or 3 vertically, with ties going vertical. Example: (100,100) to (300,130) gives dx 200
     * and dy 30, so command 5 with 200/20 = 10 steps.
     */
    void OnLiveVideFliping( int xs, int ys,
                            int xe, int ye, boolean bClck) {
        int dx = Math.abs(xs - xe), dy = Math.abs(ys - ye);
        if (dx < 10 && dy < 10 && bClck){
            Message msg = Message.obtain();
            msg.what = MSG_TAP_EVENT;
            m_MsgHandler.sendMessage(msg);
            return;
        }

        if ( m_imgChat.getVisibility() == View.VISIBLE  ){   // talk button is shown while dragging
            if ( m_Cam.ISTalkOpened() ){
                doChatTouchUp();
            }
        }

        float slopAngle = 0;
        int ptzCmd;
        if (dx > dy) {
            slopAngle = ((dy / dx) * 100);
        } else {
            slopAngle = ((dx / dy) * 100);
        }

        if ( dx > dy ){
            int ptzTmv = getPTZRunTmv( dx);
            if (xs > xe) {
                ptzCmd = 4;
                m_Cam.SetPTZCmd(ptzCmd, ptzTmv);
            } else {
                ptzCmd = 5;
                m_Cam.SetPTZCmd(ptzCmd, ptzTmv);
            }
        }
        else {
            int ptzTmv = getPTZRunTmv( dy);
            if (ys > ye) {
                ptzCmd = 2;
                m_Cam.SetPTZCmd(ptzCmd, ptzTmv);
            } else {
                ptzCmd = 3;
                m_Cam.SetPTZCmd(ptzCmd, ptzTmv);
            }
        }
    }

    /**
     * Zoom-view gestures may be taps, so bClck is true here.
     */
    @Override
    public boolean onCamZoomFling(int xs, int ys, int xe, int ye) {
        OnLiveVideFliping( xs, ys, xe, ye, true);
        return false;
    }

    /**
     * A fling from the gesture detector is never treated as a tap.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int xs = (int)e1.getX(),  ys = (int)e1.getY();
        int xe = (int)e2.getX(),  ye = (int)e2.getY();
        OnLiveVideFliping( xs, ys, xe, ye, false);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap while talking only ends the talk; any other tap checks for a double tap and toggles
     * the toolbar.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if ( m_imgChat.getVisibility() == View.VISIBLE  && m_Cam.ISTalkOpened()){
            doChatTouchUp();
        }
        else {
            UpdateclickEvent();
            if (m_nLayToolTickt == 0)
                m_nLayToolTickt = LIVETOOL_SHOW_TIME;
            else
                m_nLayToolTickt = 0;
            UpdateFrmLiveToolShow();
        }
        return false;
    }

    /**
     * Every touch goes to the gesture detector and is reported as consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        m_gesdetector.onTouchEvent( motionEvent);
        return true;
    }

    /**
     * Two taps within 400 ms flip the orientation. The second tap does not move the stamp, so with
     * taps at 0, 350 and 700 ms, the second flips the orientation and the third, 700 ms after the
     * stamp, becomes the new stamp.
     */
    boolean UpdateclickEvent()      // check is double click or not
    {
        long nCurTkt = System.currentTimeMillis();
        if ( nCurTkt - m_nLiveDublClickTkt < 400 ){
            SwitchScreenShowPos( );
        }
        else {
            m_nLiveDublClickTkt = nCurTkt;
        }
        return false;
    }

        /**
         * The clock starts on the first tick after the camera reports recording, so it can trail
         * the real start by up to a second. Example: 3725 s elapsed shows 01:02:05.
         */
        public void UpdateCurrentRecTimeing()
    {
        if ( m_Cam == null || !m_Cam.m_bRecing )return;
        if ( !m_bRecing ){
            m_bRecing = true;
            m_recStart = new Date();
        }
        Date now = new Date();
        long tmv = (now.getTime() - m_recStart.getTime())/1000L;

        int H = (int)(tmv/3600);
        tmv = tmv % 3600L;
        int M = (int)(tmv / 60);
        tmv = tmv % 60;
        m_rdRecing.setText( String.format("%02d:%02d:%02d", H, M, tmv));
    }

    /**
     * If this activity still counts as recording but the library is not recording, only a restart
     * is flagged; OnRecvVideoData acts on it with the next frame. Otherwise the label follows the
     * camera's recording flag, and the local flag is cleared when it is off.
     */
    public void DoRecStatusChangedEvt(){
        if ( m_bRecing && !m_Cam.isRecordRunP2PLib() ) {
            m_bNeedRestartRec = true;
        }
        else if ( m_Cam != null && m_Cam.m_bRecing ){
            m_rdRecing.setVisibility( View.VISIBLE);
            UpdateCurrentRecTimeing();
        }
        else{
            m_rdRecing.setVisibility( View.GONE);
            m_bRecing = false;

        }
    }
    /**
     * Only events for this camera's handle are forwarded, and the view update runs on the handler
     * thread.
     */
    public void OnRecordStatusChanged( int handle){
        if ( m_Cam != null && handle == m_Cam.getCameraP2PHandle() ){
            Message msg = Message.obtain();
            msg.what = MSG_RECEVT;
            m_MsgHandler.sendMessage( msg);
        }
    }

    /**
     * Only events for this camera's handle are forwarded, and the LED icons are updated on the
     * handler thread.
     */
    public void OnRecvIRLEDConfigEvent( int handle){
        if ( m_Cam != null && handle == m_Cam.getCameraP2PHandle() ){
            Message msg = Message.obtain();
            msg.what = MSG_IRLED_CFG;
            m_MsgHandler.sendMessage( msg);
        }
    }

    /**
     * Polls m_FrmQue while m_bPlay is true and sleeps 30 ms when it is empty. Each frame becomes
     * the snapshot buffer and is decoded to a Bitmap, which is posted with arg1 and arg2 at 0, so
     * ProcessVideoMsg only repaints. Exceptions are swallowed so the loop keeps running.
     */
    class VideoPlaythread implements Runnable {
        VideoPlaythread() {
        }
        @Override
        public void run() {
            while (m_bPlay) {
                try{
                    FrameBuffer fm = m_FrmQue.GetFrame();
                    if ( fm != null ){
                        m_pVideoFrame = fm.m_data;
                        m_nVideoFrameLen = m_pVideoFrame.length;
                        Message msg = Message.obtain();
                        msg.what = MSG_VIDEO_DATA;
                        msg.arg1 = 0;
                        msg.arg2 = 0;
                        msg.obj = null;
                        msg.obj = decodeBitmapImg( m_pVideoFrame);
                        m_MsgHandler.sendMessage( msg);
                    }
                    else Thread.sleep( 30);
                }catch ( Exception e){
                }

            }
        }
    }
}
