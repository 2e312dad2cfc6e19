/*
 * Shows one device's schedule list, lets the user add items through DevSchItemActivity, and
 * deletes items with a request that is confirmed and retried. A one-second daemon Timer posts
 * MSG_TIMER to m_MsgHandler, so list ticks and all save timeouts run on the thread that built the
 * handler. A delete sends the request, opens a cancelable progress dialog and queues a
 * MSG_SAVE_TIMEOUT that re-sends until schedule data arrives, the device goes offline, the user
 * cancels or the counter runs out. The static m_inst lets onDevRecvDevSChConfigData reach the live
 * screen, and onDestroy clears it.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.bean.BeanCam;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Schedule list screen for one device. Deleting an item shows a progress dialog and re-sends the
 * delete every 3 s until the device answers or six retries run out.
 */
public class PulgSchActivity extends Activity implements View.OnClickListener{


    private final static int MSG_REFRESH_DATA = 1;
    private final static int MSG_TIMER        = 2;
    private final static int MSG_SAVE_TIMEOUT = 3;
    /**
     * Each retry round waits 3 * 1000 = 3000 ms, so a queued MSG_SAVE_TIMEOUT fires 3 s after it
     * is posted.
     */
    private final static int OPER_TIMER_OUT   = (1000*3);   //保存定时定时器时间

    private ListView m_lstSch = null;
    private BeanCam m_CamData = null;
    private P2PCam  m_Cam=null;

    /**
     * Set by OnSaveOKMsg and reset when a new wait starts; while it is true, a timeout that still
     * fires does nothing.
     */
    private boolean m_bSaveOK = false;
    /**
     * Retries left for the current delete; StartSaveLoadWaiting sets it to 5 and each timeout that
     * re-sends lowers it by one.
     */
    private int     m_nSaveCounter = 0;
    /**
     * Non-null only while a save is waiting, and refreshDevSchInfor uses this to decide whether
     * incoming data confirms a save.
     */
    private ProgressDialog m_procebar=null;

    private DevSchInforAdapter m_apdSchItem=null;

    private ImageButton m_btnAdd=null;
    private TextView  m_lbTitle=null;

    private Timer m_Timer;//时间定时器

    /**
     * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null when no
     * schedule screen exists.
     */
    static PulgSchActivity m_inst =null;
    public static PulgSchActivity GetInstance(){
        return m_inst;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_pulg_sch);

        Intent it = getIntent();
        // The caller must pass a BeanCam under "cam"; an ID of 0 leaves m_Cam null, which disables
        // adding, the item menu and the request in onStart.
        m_CamData = (BeanCam)it.getSerializableExtra("cam");
        if( m_CamData.getID() !=0 ) {
            P2PCamMng mng = P2PCamMng.GetInstance();
            m_Cam = mng.GetP2PCamByCamID(m_CamData.getID());
        }

        // Only m_arMenuDel is handed to the item menu below.
        m_arMenu = new String[2];
        m_arMenu[0] = getString(R.string.str_edit);
        m_arMenu[1] = getString(R.string.str_delete);
        m_arMenuDel  = new String[1];
        m_arMenuDel[0] = getString(R.string.str_delete);

        // Built before InitActivityControl, which attaches it to the list view.
        m_apdSchItem = new DevSchInforAdapter(getApplicationContext(), m_Cam);

        InitActivityControl();

        if(m_Timer == null)
        {
            // A daemon timer, so its thread does not keep the process alive; the task only posts
            // messages, which keeps UI work off the timer thread.
            m_Timer = new Timer(true);
            try {
                m_Timer.schedule(task, 1000, 1000); // 1s后启动任务，每间隔1s执行一次
                Log.d("SCHITM","m_Timer.schedule");
            }
            catch(Exception e){}
        }
        m_inst = this;
    }


    void InitActivityControl()
    {
        m_btnAdd  = (ImageButton)findViewById(R.id.btnAdd);
        m_lbTitle      = (TextView) findViewById(R.id.lbTitle);

        m_lstSch     = (ListView)findViewById(R.id.lstSch);
        m_lstSch.setAdapter(m_apdSchItem);
        m_lstSch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                OnSelectUserItem(position);
            }
        });

        m_btnAdd.setOnClickListener(this);

        if(m_CamData!=null)
        {
            // The title is the schedule label followed by the device name in brackets, for example
            // label[Kitchen].
            m_lbTitle.setText(String.format("%s[%s]", getString(R.string.str_DevSch),m_CamData.getName()));
        }
    }

    @Override
    protected void onDestroy() {
        m_inst = null;
        if(m_Timer != null)
        {
            // Cancelling stops further MSG_TIMER posts once the activity is gone.
            m_Timer.cancel();
            m_Timer = null;
        }
        Log.d("SCHITM","onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(m_Cam!=null ) {
            // Asks the device for fresh schedule data, then shows what the camera holds now; a
            // later onDevRecvDevSChConfigData call for this camera refreshes the list again.
            m_Cam.reqDeviceSchInfor();
            m_Cam.readDeviceSchInfor();
            m_apdSchItem.DoItemChanged();
        }
        Log.d("SCHITM","onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen drops any pending delete wait and removes its queued timeout, so no
        // retry is sent while the screen is hidden.
        ExitSaveTimeWaiting();
        Log.d("SCHITM","onStop");
    }

    @Override
    public void onClick(View v) {
        if(m_Cam==null)
            return;
        if(v == m_btnAdd )
        {
            AddSchItem();
        }
    }

    /**
     * Runs when device schedule data arrives. An open wait dialog means a save was pending, so
     * this reply counts as its confirmation, also during the last retry wait.
     */
    void refreshDevSchInfor(){

        if( m_Cam!= null){
            m_Cam.readDeviceSchInfor();
        }
        m_apdSchItem.DoItemChanged();
        if( m_procebar != null ){
            OnSaveOKMsg();
        }
    }
    public void AddSchItem()
    {
        Intent prm = new Intent(this, DevSchItemActivity.class);
        prm.putExtra("cam", m_Cam.getCamInfor());
        // Index -1 asks DevSchItemActivity for a new item; request code 1 is shared with the edit
        // launch, so onActivityResult treats both the same way.
        prm.putExtra("idx", -1);
        this.startActivityForResult(prm, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 for request 1 triggers a refresh, and that refresh also confirms a
        // pending save if the wait dialog is open.
        if(requestCode == 1 && resultCode==1)
        {
            refreshDevSchInfor();
        }
    }

    String[] m_arMenu;
    String[] m_arMenuDel;
    public void OnSelectUserItem(int pos )
    {
        // A null item opens no menu.
        P2PDataSchItem itm = (P2PDataSchItem)m_apdSchItem.getItem(pos);
        if( itm != null )
            ShowSchItemMoreMenu(itm, pos);
    }

    int m_nEditPos = -1;
    void ShowSchItemMoreMenu(P2PDataSchItem itm, int pos)
    {
        if( m_Cam!=null)
        {
            // The position is kept in a field because the dialog callback runs later and reads the
            // item from the adapter again at that index.
            m_nEditPos = pos;
            AlertDialog.Builder mnubld = new AlertDialog.Builder(this);
            mnubld.setTitle(m_lbTitle.getText());
            mnubld.setItems(m_arMenuDel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The menu has one entry, so which is 0 and which+1 selects case 1, the delete
                    // branch.
                    switch (which+1){
                        case 0:{
                            P2PDataSchItem itm = (P2PDataSchItem)m_apdSchItem.getItem(m_nEditPos);
                            if( itm != null) {
                                if( itm.SchType == P2PDataSchItem.P2PDEVSCH_TIMER){
                                    DeleteSchItem(itm, m_nEditPos);
                                }
                                else {
                                    Intent prm = new Intent(PulgSchActivity.this, DevSchItemActivity.class);
                                    prm.putExtra("cam", m_Cam.getCamInfor());
                                    prm.putExtra("idx", m_nEditPos);
                                    PulgSchActivity.this.startActivityForResult(prm, 1);
                                }
                            }
                            break;
                        }
                        case 1:{
                            P2PDataSchItem itm = (P2PDataSchItem)m_apdSchItem.getItem(m_nEditPos);
                            if( itm != null)
                                DeleteSchItem(itm, m_nEditPos);
                            break;
                        }
                    }
                }
            });
            // Cancel only closes the dialog.
            mnubld.setNegativeButton(getResources().getString(R.string.str_Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            mnubld.show();
        }
    }
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // 需要做的事:发送消息
            Message msg = Message.obtain();
            msg.what = MSG_TIMER;
            // Posting to m_MsgHandler moves the tick from the timer thread to the handler's
            // thread, where the adapter can be updated.
            m_MsgHandler.sendMessage(msg);
        }
    };

    private Handler m_MsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_DATA:
                {
                    refreshDevSchInfor();

                    break;
                }
                case MSG_TIMER:{
                    OnTimerSec();
                    break;
                }
                case MSG_SAVE_TIMEOUT:{
                    OnSaveTimeOut();
                    break;
                }
            }
        }
    };

    public void OnTimerSec()
    {
        if(m_Cam!=null ) {
            Log.d("SCHITM","Sec !" + m_Cam.m_lstSchItem.size() );
            // The list is redrawn only when the camera's per-second update returns true.
            if( m_Cam.OnSchItemTimerSec()) {
                m_apdSchItem.DoItemChanged();
            }
        }
    }

    P2PDataSchItem m_Operitm = null;
    int            m_nOperPos = 0;
    void DeleteSchItem(P2PDataSchItem itm, int pos )
    {
        if( m_Cam != null ){
            // Stored so that timeouts can re-send the same delete; the request goes out once
            // before the wait starts, and for an offline device no wait or retry follows.
            m_nOperPos = pos;
            m_Operitm  = itm;
            RedoSaveItemOnMsg();
            StartSaveLoadWaiting();
        }
    }

    void RedoSaveItemOnMsg()
    {
        // Needs m_Operitm set by DeleteSchItem; timer items take a single call, while other items
        // go through delDevSchItem, and SaveCurrentSchInfor runs only when that returns true.
        if( m_Operitm.isTimerSchItem() ){
            m_Cam.delDevSchTimerItem(m_Operitm);
        }
        else if( m_Cam.delDevSchItem(m_Operitm) ){
            m_Cam.SaveCurrentSchInfor();
        }
    }

    void ShowMsg(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the dialog ends the wait, then the schedule is requested again so a later
            // reply can refresh the list.
            ExitSaveTimeWaiting();
            m_Cam.reqDeviceSchInfor();
        }
    };

    public void OnSaveOKMsg()
    {
        // The flag makes a timeout that is already being delivered do nothing, and
        // ExitSaveTimeWaiting removes the one still queued.
        m_bSaveOK = true;
        ExitSaveTimeWaiting();
    }

    public void OnSaveTimeOut()
    {
        if(m_bSaveOK)
            return;
        if( m_procebar !=null ){
            // An offline device ends the wait at once with a failure message and no re-send.
            if( m_Cam .ISDeviceOnline() == false ){
                ExitSaveTimeWaiting();
                ShowMsg(getString(R.string.str_oper_failed));
            }
            else{
                RedoSaveItemOnMsg();
                // StartSaveLoadWaiting sets the counter to 5, so the delete is sent up to 7 times
                // in total: once at start and once per timeout. That takes about 18 s before the
                // connection is closed and a timeout is reported.
                if(m_nSaveCounter<1) {
                    m_Cam.closeDeviceConnection();
                    ExitSaveTimeWaiting();
                    ShowMsg(getString(R.string.stralm_oper_timeout));
                }
                else{
                    // Each pass queues the next timeout 3 s ahead before lowering the counter; for
                    // example, a counter of 1 queues one last round and becomes 0, and that round
                    // closes the connection.
                    Message msg = Message.obtain();
                    msg.what = MSG_SAVE_TIMEOUT;
                    m_MsgHandler.sendMessageDelayed(msg, OPER_TIMER_OUT);
                    m_nSaveCounter--;
                }
            }
        }
    }

    void ExitSaveTimeWaiting(){
        if(m_procebar!=null) {
            // Clearing the dialog also stops refreshDevSchInfor from treating later data as a save
            // confirmation, and removing the queued tick ends the retries.
            m_MsgHandler.removeMessages(MSG_SAVE_TIMEOUT);
            m_nSaveCounter = 0;
            m_procebar.dismiss();
            m_procebar = null;
        }
    }

    void StartSaveLoadWaiting() {
        // Clearing any earlier wait first means a second delete restarts the counter at 5 instead
        // of stacking timeouts.
        ExitSaveTimeWaiting();
        // A null camera or an offline device gets neither a dialog nor a timeout.
        if( m_procebar == null && m_Cam != null && m_Cam.ISDeviceOnline() ) {
            m_bSaveOK = false;
            //创建定时器
            m_nSaveCounter = 5;
            Message msg = Message.obtain();
            msg.what = MSG_SAVE_TIMEOUT;
            m_MsgHandler.sendMessageDelayed(msg, OPER_TIMER_OUT);
            // Indeterminate and cancelable, with an empty title and message; cancelling runs
            // cancelListener.
            m_procebar = ProgressDialog.show(this, "", "", true, true, cancelListener);
        }
    }

    public void onDevRecvDevSChConfigData(int hnd){
        // Comparing P2P handles ignores data from other connections.
        if( m_Cam != null && hnd == m_Cam.getCameraP2PHandle() ) {
            // An open item edit screen gets its save confirmation first, and the list refresh is
            // posted so it runs on the handler's thread.
            DevSchItemActivity schitm = DevSchItemActivity.GetInstance();
            if( schitm != null )
                schitm.OnSaveOKEvent();
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_DATA;
            m_MsgHandler.sendMessage(msg);
        }
    }
}
