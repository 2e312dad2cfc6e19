/*
 * Shows up to four P2P cameras at once, one per display window, with each window tied to a saved
 * UID slot in P2PCamMng's m_camWin4 that is read at start and rewritten whenever a window gets or
 * loses a camera. A background Win4Playthread walks those slots and asks each online camera that
 * is not yet streaming for live data. It then posts to m_MsgHandler so status refreshes run on the
 * main thread. The volatile m_bPausePlay flag is shared by lifecycle callbacks, the full-screen
 * switch, the worker thread and incoming frame routing, and playback, frame routing and status
 * updates all check it. Slot writes and the worker's slot reads both lock on the activity
 * instance.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.LayCamShow;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

public class CamShow4Activity extends Activity
        implements View.OnClickListener, LayCamShow.OnLayCamShowEvent,
        CamListHelper.OnP2PCamlistSelectedIf
{
    /**
     * Set in onStart and cleared in onDestroy, so getInstance returns null before the first start
     * and after destruction.
     */
    private static CamShow4Activity m_inst = null;

    public static CamShow4Activity getInstance()
    {
        return m_inst;
    }
    public final boolean m_bAutoPlay = false;
    /**
     * Message codes handled by m_MsgHandler; each maps to one method run on the main thread.
     */
    final int MSG_RELAYOUT_TOOLS = 0;
    final int MSG_TIMER = 1;
    final int MSG_LOAD_CAM = 2;
    final int MSG_CAM_STATUS = 3;

    /**
     * Request code for the full-screen live activity; onActivityResult uses it to clear the pause
     * flag.
     */
    final int ACT_REQ_LIVE = 0;

    private CamListHelper m_CamListHelper;
    /**
     * Four windows; index ix is also the window's m_nCamIndex and its slot in m_camWin4.
     */
    private LayCamShow m_win[];
    private FrameLayout m_layTools;
    /**
     * The worker loop keeps running while this is true; onDestroy clears it to stop the thread.
     */
    boolean m_bRuning = false;
    /**
     * Read by the worker thread and by the frame and status callbacks; true while the activity is
     * paused or the full-screen view is open.
     */
    volatile boolean m_bPausePlay = false;
    /**
     * The toolbar's width is unknown until it has been laid out once, so the first placement uses
     * x = 0 and then schedules a relayout.
     */
    boolean m_bFirstLoadTools = true;
    /**
     * The camera handed to the full-screen view; reset in onStart and StopAllLiveCamera.
     */
    P2PCam m_openLiveCam = null;

    private ImageView m_toolClose;
    private ImageView m_toolSetups;
    private ImageView m_toolDel;
    private ImageView m_imgWin1;
    private ImageView m_imgRefresh;
    private TextView m_lbTitle;

    /**
     * Null until the first window is selected; the toolbar, setup, remove and full-screen actions
     * all act on this window.
     */
    LayCamShow m_curSelWin = null;
    Thread m_thdPlay = null;

    /**
     * Built with the no-argument Handler constructor on the main thread, so handleMessage runs
     * there and other threads can trigger UI work by posting a code.
     */
    @SuppressLint("HandlerLeak")
    private Handler m_MsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_RELAYOUT_TOOLS:
                    RelayoutToolsLayout();
                    break;
                case MSG_TIMER:
                    ProcessTimerEvct();
                    break;
                case MSG_LOAD_CAM:
                    LoadSavedCameraWin();
                    break;
                case MSG_CAM_STATUS:
                    UpdateCameraListStatus();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature must be requested before setContentView, or Android throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Keeps the display awake while cameras are shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cam_show4);

        m_win = new LayCamShow[4];
        m_CamListHelper = new CamListHelper();

        InitActivityControl();
        // Saved cameras are loaded through the handler 200 ms later, after onCreate has returned,
        // not inline.
        Message msg = Message.obtain();
        msg.what = MSG_LOAD_CAM;
        m_MsgHandler.sendMessageDelayed(msg, 200);
        // The flag is set before the thread starts so the worker's while condition is true on its
        // first check.
        m_bRuning = true;
        m_thdPlay = new Thread(new Win4Playthread());
        m_thdPlay.start();
    }

    void InitActivityControl()
    {
        m_lbTitle = (TextView) findViewById(R.id.lbWin4Title);
        m_layTools = (FrameLayout) findViewById(R.id.layLiveTools);
        m_layTools.setVisibility(View.GONE);

        m_toolClose = (ImageView) findViewById(R.id.imgToolClose);
        m_toolSetups = (ImageView) findViewById(R.id.imgToolSetup);
        m_toolDel = (ImageView) findViewById(R.id.imgToolDel);
        m_imgWin1 = (ImageView) findViewById(R.id.imgWin1);
        m_imgRefresh = (ImageView) findViewById(R.id.imgRefresh);

        m_toolClose.setOnClickListener(this);
        m_toolDel.setOnClickListener(this);
        m_toolSetups.setOnClickListener(this);
        m_imgWin1.setOnClickListener(this);
        m_imgRefresh.setOnClickListener(this);

        m_win[0] = (LayCamShow) findViewById(R.id.camShow_Win1);
        m_win[1] = (LayCamShow) findViewById(R.id.camShow_Win2);
        m_win[2] = (LayCamShow) findViewById(R.id.camShow_Win3);
        m_win[3] = (LayCamShow) findViewById(R.id.camShow_Win4);
        for (int ix = 0; ix < m_win.length; ix++)
        {
            // Each window reports taps to this activity and knows its own slot index, which later
            // slot updates use.
            m_win[ix].CallCamShowEvent = this;
            m_win[ix].m_nCamIndex = ix;
        }
    }

    void LoadSavedCameraWin()
    {

        P2PCamMng mng = P2PCamMng.GetInstance();

        for (int ix = 0; ix < m_win.length; ix++)
        {
            // Reloads each window from its saved slot; a cleared slot holds the empty string
            // written by RemoveCurrentCamera.
            m_win[ix].LoadP2PCamera(mng.m_camWin4[ix].m_strValue);
        }
    }

    /**
     * Pausing stops and refreshes every window and hides the toolbar; unpausing only clears the
     * flag, after which the worker thread resumes live requests.
     */
    public void SetPauseAllPlayCam(boolean pus)
    {
        if (pus)
        {
            for (int ix = 0; ix < m_win.length; ix++)
            {
                m_win[ix].StopCurrentCamPlay();
                m_win[ix].RefreshCameraStatus();
            }
            m_layTools.setVisibility(View.GONE);
        }
        m_bPausePlay = pus;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        m_inst = this;
        nvcP2PComm.setP2PDecoderWorkMode(4, 0);

        // Returning from another activity clears the pause and forgets the camera that was opened
        // full screen.
        m_bPausePlay = false;
        m_openLiveCam = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_bPausePlay = false;
        nvcP2PComm.setP2PDecoderWorkMode(4, 0);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the worker's live requests and makes OnRecvVideoData and OnRecvCameraStatusChanged
        // ignore input until onResume.
        m_bPausePlay = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the worker before stopping the windows, waiting at most 1 s; each loop pass sleeps
        // 100 to 300 ms, so the flag is normally seen well within that time.
        m_bRuning = false;
        if (m_thdPlay != null)
        {
            try
            {
                m_thdPlay.join(1000);
            } catch (Exception e)
            {

            }
            m_thdPlay = null;
        }

        StopAllLiveCamera();
        m_inst = null;
        System.gc();
        super.onDestroy();
    }

    public void StopAllLiveCamera()
    {
        for (int ix = 0; ix < m_win.length; ix++)
            m_win[ix].StopCurrentCamPlay();
        m_openLiveCam = null;
    }


    /**
     * Undoes HideCameraInforBtn on the selected window, but only when it holds a camera.
     */
    void RestoreInforTools()
    {
        if (m_curSelWin != null && m_curSelWin.m_Cam != null)
            m_curSelWin.m_btnInfor.setVisibility(View.VISIBLE);
    }

    void RemoveCurrentCamera()
    {
        if (m_curSelWin != null)
        {
            // Locks on the activity so the worker thread cannot read this slot while the window
            // and the saved slot are cleared.
            synchronized (this)
            {
                m_curSelWin.LoadP2PCamera("");
                P2PCamMng.GetInstance().UpdateCamWin4Camera("", m_curSelWin.m_nCamIndex);
            }
        }
        m_layTools.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        if (v == m_toolClose)
        {
            RestoreInforTools();
            m_layTools.setVisibility(View.GONE);
        } else if (v == m_toolDel)
        {
            doAskDeviceRemove();
        } else if (v == m_imgWin1)
        {
            SwitchToFullScreen();
        } else if (v == m_toolSetups)
        {
            // Setup needs a selected window with a camera; offline devices and devices reporting
            // P2P version below 2 get a message instead, otherwise the password check runs.
            if (m_curSelWin != null && m_curSelWin.m_Cam != null)
            {
                m_layTools.setVisibility(View.GONE);
                RestoreInforTools();
                if (!m_curSelWin.m_Cam.ISDeviceOnline())
                    ShowMsg(getResources().getString(R.string.stralm_CameraOffLine));
                else if (m_curSelWin.m_Cam.getDeviceP2PVersion() < 2)
                    ShowMsg(getResources().getString(R.string.str_camNotSupport));
                else
                    ValidCurrentMngPwdAndCfg();
            }
        } else if (v == m_imgRefresh)
        {
            for (int ix = 0; ix < m_win.length; ix++)
                m_win[ix].PlayP2PCamera(false);
        }
    }


    /**
     * Runs 10 ms after the toolbar is first shown, when its width is known, and aligns its right
     * edge with the selected window's right edge. Example: window right 720, top 300, height 200,
     * toolbar width 120 gives x = 600, y = 308; for windows 2 and 3, y becomes 308 + 4 + 200 =
     * 512. It relies on m_curSelWin having been set by OnCamShow_InforClick.
     */
    void RelayoutToolsLayout()
    {
        if (m_CamListHelper != null)
        {
            int x = m_curSelWin.getRight() - m_layTools.getWidth();
            int y = m_curSelWin.getTop() + 8;
            int h = m_curSelWin.getHeight();
            if (m_curSelWin == m_win[3] || m_curSelWin == m_win[2])
            {
                h = 4;
                y += h + m_curSelWin.getHeight();
            }

            FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            prm.setMargins(x, y, 0, 0);
            m_layTools.setLayoutParams(prm);
            m_bFirstLoadTools = false;
        }
    }

    /**
     * Selects the sender if it is not already selected, places the toolbar beside it, hides the
     * window's own info button and shows the toolbar. Example after the first layout: right 720,
     * width 120, top 300, height 200 gives x = 596, y = 304, or y = 504 for windows 2 and 3. On
     * the first call x is 0 - 4 = -4 until the scheduled relayout corrects it.
     */
    @Override
    public boolean OnCamShow_InforClick(LayCamShow sender)
    {
        if (m_curSelWin != sender)
            doCamShowWinSelect(sender);

        int x = 0;
        if (!m_bFirstLoadTools)
            x = m_curSelWin.getRight() - m_layTools.getWidth();
        int y = m_curSelWin.getTop() + 8;
        int h = m_curSelWin.getHeight();

        if (m_curSelWin == m_win[3] || m_curSelWin == m_win[2])
            y += h;
        x -= 4;
        y -= 4;
        FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        prm.setMargins(x, y, 0, 0);
        m_layTools.setLayoutParams(prm);
        m_curSelWin.HideCameraInforBtn();
        m_layTools.setVisibility(View.VISIBLE);

        if (m_bFirstLoadTools)
        {
            // Tool bar width is only known after the first layout pass
            Message msg = Message.obtain();
            msg.what = MSG_RELAYOUT_TOOLS;
            m_MsgHandler.sendMessageDelayed(msg, 10);
        }
        return false;
    }

    /**
     * Handles MSG_TIMER, posted by the worker after a successful live request; skipped while
     * paused.
     */
    void ProcessTimerEvct()
    {
        if (!m_bPausePlay)
        {
            for (int ix = 0; ix < m_win.length; ix++)
            {
                m_win[ix].RefreshCameraStatus();
            }
        }

    }

    @Override
    public boolean OnCamShow_BtnAddClick(LayCamShow sender)
    {
        // If the sender was already selected, doCamShowWinSelect first stops its playback, then it
        // is restarted here with true. An empty window opens the camera picker instead, whose
        // choice comes back through OnP2PCamlistSelected.
        doCamShowWinSelect(sender);
        if (m_curSelWin.m_Cam != null)
        {
            m_curSelWin.PlayP2PCamera(true);
        } else
        {

            DOSelectCameraFilter();
        }
        return true;
    }

    /**
     * Needs a selected window with a camera. Pauses before launching so the worker and frame
     * routing stand down while CamLiveActivity runs; the pause is lifted in onActivityResult,
     * onStart or onResume. Returns false when nothing can be shown.
     */
    boolean SwitchToFullScreen()
    {
        if (m_curSelWin != null && m_curSelWin.m_Cam != null)
        {
            m_openLiveCam = m_curSelWin.m_Cam;
            m_bPausePlay = true;
            System.gc();
            m_curSelWin.PlayP2PCamera(false);

            BeanCam cmi = null;
            if (m_curSelWin != null && m_curSelWin.m_Cam != null)
                cmi = m_curSelWin.m_Cam.getCamInfor();
            else
                cmi = new BeanCam();

            Intent prm = new Intent(CamShow4Activity.this,
                    CamLiveActivity.class);
            // The live view receives the camera's BeanCam and the tag "win4" naming the calling
            // screen.
            prm.putExtra("cam", cmi);
            prm.putExtra("call_win", "win4");
            startActivityForResult(prm, ACT_REQ_LIVE);
            m_bPausePlay = true;
            return true;
        } else
            return false;
    }

    @Override
    public boolean OnCamLiveDoubleClick(LayCamShow sender)
    {
        return false;
    }

    @Override
    public boolean OnCamSelectClick(LayCamShow sender)
    {
        doCamShowWinSelect(sender);
        return true;
    }

    @Override
    public void OnP2PCamlistSelected(int nCamId, String sCamName)
    {
        // Ignores unknown camera ids and calls that arrive with no window selected.
        P2PCam cm = P2PCamMng.GetInstance().GetP2PCamByCamID(nCamId);
        if (cm == null || m_curSelWin == null)
            return;

        String uid = cm.GetUID();
        // A UID is allowed in at most one window; choosing a camera that is already shown only
        // shows a message.
        if (CheckCameraisLoaded(uid))
            ShowMsg(getString(R.string.stralm_camera_started));
        else
        {
            synchronized (this)
            {
                m_curSelWin.LoadP2PCamera(cm.GetUID());
                P2PCamMng.GetInstance().UpdateCamWin4Camera(cm.GetUID(), m_curSelWin.m_nCamIndex);
            }
        }
    }

    /**
     * Linear scan of the four windows comparing UIDs with the given one; empty windows are
     * skipped.
     */
    boolean CheckCameraisLoaded(String uid)
    {

        for (int ix = 0; ix < m_win.length; ix++)
        {
            if (m_win[ix].m_Cam != null && m_win[ix].m_Cam.GetUID().equals(uid))
                return true;
        }
        return false;
    }

    /**
     * Places the camera in the lowest-indexed empty window and saves it to that slot. Example:
     * windows 0 and 1 occupied and 2 empty means it goes to window and slot 2. It does nothing if
     * the camera is already shown or all four windows are full.
     */
    public void OnPlayCameraFromDevList(String uid)
    {
        if (CheckCameraisLoaded(uid))
            return;

        for (int ix = 0; ix < m_win.length; ix++)
        {
            if (m_win[ix].m_Cam == null)
            {
                synchronized (this)
                {
                    m_win[ix].LoadP2PCamera(uid);
                    P2PCamMng.GetInstance().UpdateCamWin4Camera(uid, m_win[ix].m_nCamIndex);
                }
                break;
            }
        }
    }

    @Override
    public void OnP2PCamlistCanceled()
    {

    }

    @Override
    public void OnP2PDevMngPwdOK()
    {

    }

    @Override
    public void OnP2PDevMngPwdError()
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Any result code from the live view unpauses the grid.
            case ACT_REQ_LIVE:
            {
                m_bPausePlay = false;
                break;
            }
        }
    }

    void ShowMsg(String msg)
    {
        Toast.makeText(getApplicationContext(),
                msg, Toast.LENGTH_LONG).show();
    }

    void DOSelectCameraFilter()
    {
        // The activity implements CamListHelper.OnP2PCamlistSelectedIf, so the picked camera
        // arrives through OnP2PCamlistSelected.
        m_CamListHelper.ShowCameraSelectDlg(getResources().getString(R.string.str_Cam), "", this, this, false);
    }

    void doCamShowWinSelect(LayCamShow w)
    {

        // Tapping the selected window again keeps it selected but stops its playback, refreshes
        // its status and hides the toolbar.
        if (m_curSelWin == w)
        {
            m_curSelWin.StopCurrentCamPlay();
            m_curSelWin.RefreshCameraStatus();
            m_layTools.setVisibility(View.GONE);
        } else
        {
            if (m_curSelWin != null)
                m_curSelWin.doSelected(false);
            // Must run before m_curSelWin is reassigned so the info button is restored on the
            // window being left.
            RestoreInforTools();
            m_layTools.setVisibility(View.GONE);
            m_curSelWin = w;
            m_curSelWin.doSelected(true);
        }
    }

    // advance setting
    void DoAdvanceConfig()
    {
        // Reached from ValidCurrentMngPwdAndCfg once any manage password has been accepted; opens
        // the config screen with the camera's BeanCam.
        if (m_curSelWin != null && m_curSelWin.m_Cam != null)
        {
            Intent prm = new Intent(CamShow4Activity.this,
                    CamConfigFunActivity.class);
            prm.putExtra("cam", m_curSelWin.m_Cam.getCamInfor());
            startActivity(prm);
        }
    }

    /**
     * Holds the password box of the latest dialog so its OK listener can read the typed text;
     * replaced each time the dialog is built.
     */
    EditText pwd;

    /**
     * Assumes the selected window and its camera are non-null, which the setup branch of onClick
     * checks first. Prompts only when the camera has a manage password not yet verified; cancel
     * does nothing, and a wrong password shows an error instead of opening config.
     */
    public void ValidCurrentMngPwdAndCfg()
    {
        if (m_curSelWin.m_Cam.haveManagePwd() && !m_curSelWin.m_Cam.pwdManageCheckOK())
        {
            AlertDialog.Builder mnubld = new AlertDialog.Builder(this);
            mnubld.setTitle(
                    getResources().getString(R.string.str_fill_admin_pwd));
            pwd = new EditText(this);
            pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_CLASS_TEXT);
            mnubld.setView(pwd);

            mnubld.setNegativeButton(
                    getResources().getString(R.string.str_Cancel), null);
            mnubld.setPositiveButton(
                    getResources().getString(R.string.str_OK),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            if (m_curSelWin.m_Cam.validManagePwd(pwd.getText().toString()))
                                DoAdvanceConfig();
                            else
                                ShowMsg(getString(R.string.stralm_PwdError));
                        }
                    });

            mnubld.show();
        } else
            DoAdvanceConfig();
    }

    /**
     * OK removes the selected window's camera and clears its saved slot; with no window selected
     * it only hides the toolbar.
     */
    public void doAskDeviceRemove()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.strask_removeCam));
        builder.setTitle(getString(R.string.app_name));

        builder.setPositiveButton(getString(R.string.str_OK),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,
                                        int whichButton)
                    {
                        RemoveCurrentCamera();
                    }
                });

        builder.setNegativeButton(getString(R.string.str_Cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,
                                        int whichButton)
                    {
                    }
                });
        builder.create().show();
    }

    // Cycles through the four saved windows and requests live data for online cameras not yet streaming
    class Win4Playthread implements Runnable
    {
        @Override
        public void run()
        {
            // slp counts 100 ms ticks; every third tick, about 300 ms, one slot is handled, so
            // each of the four slots is revisited about every 1.2 s while not paused.
            int slp = 0;
            Log.d("CamShow4Activity", "Win4Playthread Start !");
            int idx = 0;
            while (m_bRuning)
            {
                try
                {
                    Thread.sleep(100);
                    slp++;
                    if (slp >= 3)
                    {
                        slp = 0;
                        if (!m_bPausePlay)
                        {
                            // idx runs 0 to 3 and wraps back to 0 before reading a slot.
                            if (idx > 3)
                                idx = 0;
                            synchronized (CamShow4Activity.this)
                            {
                                // idx is advanced before the empty check, so an empty slot is
                                // skipped and the next pass moves on to the following slot.
                                String uid = P2PCamMng.GetInstance().m_camWin4[idx].m_strValue;
                                idx++;

                                // Slots whose UID has length 1 or less are treated as empty;
                                // continue leaves the synchronized block and releases the lock.
                                if (uid.length() <= 1)
                                    continue;
                                P2PCam cm = P2PCamMng.GetInstance().GetP2PCamByCamUID(uid);
                                if (cm != null
                                        && cm.ISDeviceOnline())
                                {
                                    if (!cm.ISLiveMedia())
                                    {
                                        // Live data is requested only when the relay check returns
                                        // a positive value; the windows then follow the camera.
                                        if (cm.CheckAndRequRelayConnect() > 0 && cm.RequLiveData(true, false))
                                            m_MsgHandler.sendEmptyMessage(MSG_TIMER);
                                    }
                                }
                            }
                        } else
                        {
                            // While paused, each tick that reaches this point waits an extra 200
                            // ms before the loop re-checks m_bRuning.
                            Thread.sleep(200);
                            continue;
                        }
                    } else
                        continue;
                } catch (Exception sleErr)
                {
                    Log.e("CamShow4Activity", "Win4Playthread !" + sleErr.getLocalizedMessage());
                    continue;
                }
            }
            Log.d("CamShow4Activity", "Win4Playthread Stop!");
        }
    }

    /**
     * Offers the frame to each window in index order and stops at the first that accepts it.
     * Returns false when paused or when no window claims the handle.
     */
    public boolean OnRecvVideoData(int handle, int frmid, int tmv, int wd, int hi, int FrameType, byte[] pFrame, int pkLen, byte[] pUData, byte[] pVData)
    {
        if (!m_bPausePlay)
        {
            for (int ix = 0; ix < m_win.length; ix++)
            {
                if (m_win[ix].OnRecvVideoData(handle, frmid, tmv, wd, hi, FrameType, pFrame, pkLen, pUData, pVData))
                    return true;
            }
        }
        return false;
    }

    /**
     * Handles MSG_CAM_STATUS by refreshing the statuses shown in the camera picker list.
     */
    void UpdateCameraListStatus()
    {
        if (m_CamListHelper != null)
            m_CamListHelper.UpdateCamListCameraStatus();
    }

    /**
     * Drops the change and returns false while paused; otherwise the list update is posted so it
     * runs on the main thread, and the method returns true.
     */
    public boolean OnRecvCameraStatusChanged()
    {
        if (m_bPausePlay)
            return false;
        Message msg = Message.obtain();
        msg.what = MSG_CAM_STATUS;
        m_MsgHandler.sendMessage(msg);
        return true;
    }

}
