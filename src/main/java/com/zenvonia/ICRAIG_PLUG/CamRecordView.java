/*
 * Activity that lists camera recordings from one of four sources, picked in a spinner: local
 * records (0), a camera's remote SD card (1), finished downloads (2) and running downloads (3).
 * ShowCurrentRecords is the central refresh step. It reads the spinner, points the ListView at
 * either the database adapter or the SD-card adapter, and sets the title from the chosen camera,
 * where ID 0 means all cameras. Camera callbacks come in through the static instance
 * (OnRemoteRecFilesData, OnDownloadEvent) and are posted to m_MsgHandler, so the list work runs on
 * the thread that created the activity. Long-press menus delete, download or open files, and a tap
 * starts playback.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamDowloadItm;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;
import java.util.Date;

public class CamRecordView extends Activity
        implements View.OnClickListener, CamListHelper.OnP2PCamlistSelectedIf,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null before
     * setup finishes and after teardown.
     */
    private static CamRecordView m_inst = null;

    private ListView m_lstRec = null;
    private TextView m_lbTitle = null;
    private CamRecFilesApd m_recApd;
    private CamSDCardRecFilesApd m_recSDCardApd;
    private Spinner m_selRecSrc = null;
    private ArrayAdapter m_apdRecSrc;
    private String[] m_arrRecSrc;
    private Date m_dtLastUpdate;
    /**
     * The spinner position copied at the last ShowCurrentRecords. The click and menu handlers read
     * this copy, not the live spinner.
     */
    private int m_nRecShowSource;

    private ImageButton m_btnSeh = null;

    /**
     * 0 means no single camera is chosen. The title then shows all cameras, and the SD-card source
     * opens the camera picker.
     */
    private int m_nSelCamID = 0;

    /**
     * Cursor for the database sources. It is shared with m_recApd and closed only here, by
     * CloseDBCursor.
     */
    private Cursor m_csrRecord = null;

    private CamListHelper m_CamListHelper = new CamListHelper();

    private BeanMediaRec m_CurrRec = null;

    public static final int MSG_READ_RMTFILES = 1;
    public static final int MSG_DOWNLOAD_EVENT = 2;

    /**
     * Created as a field, so the handler is bound to the looper of the thread that builds the
     * activity. The messages posted to it therefore touch the views on that thread.
     */
    private Handler m_MsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what){
                case MSG_READ_RMTFILES:{
                    // Remote file data has already arrived, so the adapter only reads the camera's
                    // list (false) and does not send a new request.
                    m_recSDCardApd.RefreshSDCardFiles(false);
                    m_recSDCardApd.notifyDataSetChanged();
                }break;
                case MSG_DOWNLOAD_EVENT:{
                    refreshDownloadEvent(msg.arg1);
                }break;
            }
        }
    };

    public static CamRecordView GetInstance()
    {
        return m_inst;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cam_record_view);
        m_recApd = new CamRecFilesApd(this);
        m_recSDCardApd = new CamSDCardRecFilesApd(this);
        // The order of these labels sets the source indices 0 to 3 that the rest of the class
        // compares against.
        m_arrRecSrc = new String[] {
                getString(R.string.str_rec_local),
                getString(R.string.str_rec_rmtsdcard),
                getString(R.string.str_Downloaded),
                getString(R.string.str_Downloading)
                };
        m_apdRecSrc = new ArrayAdapter(this, android.R.layout.simple_spinner_item, m_arrRecSrc);
        m_apdRecSrc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_nRecShowSource = 0;

        InitActivityControl();
        ShowCurrentRecords();
        m_inst = this;
    }

    void InitActivityControl()
    {
        m_btnSeh = (ImageButton)findViewById(R.id.btnReSeh);
        m_btnSeh.setOnClickListener(this);
        m_lstRec = (ListView)findViewById(R.id.lstRecordRecList);
        m_lstRec.setAdapter(m_recApd);
        m_lstRec.setOnItemClickListener(this);
        m_lstRec.setOnItemLongClickListener(this);

        m_lbTitle = (TextView)findViewById(R.id.lbSehCamera);

        m_selRecSrc = (Spinner)findViewById(R.id.selRecSource);
        m_selRecSrc.setAdapter(m_apdRecSrc);
        m_selRecSrc.setOnItemSelectedListener(this);
    }

    void DOSelectCameraFilter()
    {
        // The SD-card source needs one specific camera, so the picker gets no all-cameras label
        // and a true flag. The other sources offer "all cameras".
        if(m_nRecShowSource == 1)
            m_CamListHelper.ShowCameraSelectDlg(getResources().getString(R.string.str_Cam),
                    "", this, this, true);
        else
            m_CamListHelper.ShowCameraSelectDlg(getResources().getString(R.string.str_Cam),
                    getResources().getString(R.string.str_AllCam), this, this, false);
    }

    @Override
    public void onClick(View v) {
        if(v == m_btnSeh){
            DOSelectCameraFilter();
        }
    }

    @Override
    public void OnP2PCamlistSelected(int nCamID, String nm) {
        // A negative ID means nothing was chosen, and the current filter stays.
        if(nCamID >= 0) {
            m_nSelCamID = nCamID;
            ShowCurrentRecords();
        }
    }

    @Override
    public void OnP2PCamlistCanceled() {

    }

    @Override
    public void OnP2PDevMngPwdOK() {

    }

    @Override
    public void OnP2PDevMngPwdError() {

    }

    @Override
    protected void onDestroy() {
        // Cleared before the cursor closes so late callbacks stop reaching this instance, and a
        // queued refresh does not open a new cursor.
        m_inst = null;
        m_MsgHandler.removeCallbacksAndMessages(null);
        CloseDBCursor();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back asks the main activity to confirm leaving the app and consumes the key. Only
            // when no main activity exists does the default handling close this screen.
            MainActivity mact = MainActivity.getInstance();
            if (mact != null)
                mact.DoAppExitAsk();
            else
                return super.onKeyDown(keyCode, event);
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    void CloseDBCursor()
    {
        if(m_csrRecord != null){
            m_csrRecord.close();
            m_csrRecord = null;
        }
    }

    /**
     * Acts only while the spinner shows running downloads (3). Event 2 changes which records
     * exist, so the cursor is reloaded. Other events only change progress, so the rows are
     * redrawn.
     */
    void refreshDownloadEvent(int event)
    {
        if(m_selRecSrc.getSelectedItemPosition() == 3){
            if(event == 2)
                ShowCurrentRecords();
            else
                m_recApd.notifyDataSetChanged();
        }
    }

    /**
     * The old cursor is closed before the new query. The caller must hand the new cursor to
     * m_recApd before the list draws again, because the adapter still holds the closed one.
     */
    void ReloadDBAllRecord()
    {
        CloseDBCursor();
        DBCamStore db = DBCamStore.getInstance(this);
        int src = m_selRecSrc.getSelectedItemPosition();
        // Both download sources query SD-download records for the selected camera and differ only
        // in status: running for 3, done for 2. Source 0, and any other position, lists local
        // recordings.
        if(src == 3)
            m_csrRecord = db.SehCameraDownloadRecord(BeanMediaRec.REC_TYPE_SDDOWNLOAD,
                m_nSelCamID, BeanMediaRec.REC_DOWNLOAD_RUN);
        else if(src == 2)
            m_csrRecord = db.SehCameraDownloadRecord(BeanMediaRec.REC_TYPE_SDDOWNLOAD,
                    m_nSelCamID,BeanMediaRec.REC_DOWNLOAD_OK);
        else
            m_csrRecord = db.SehCameraMediaRecord(BeanMediaRec.REC_TYPE_RECORD, m_nSelCamID);
    }

    void ShowMsg(String msg)
    {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    public void ShowCurrentRecords()
    {
        m_nRecShowSource = m_selRecSrc.getSelectedItemPosition();
        m_dtLastUpdate = new Date();
        // The SD-card source uses the camera's live file list instead of the database.
        if(m_nRecShowSource == 1) {
            if (m_nSelCamID == 0) {
                // No camera is chosen yet: the list is cleared and the picker opens. Choosing a
                // camera calls back into OnP2PCamlistSelected, which runs this method again.
                m_recSDCardApd.SetupP2PCam(null);
                m_lstRec.setAdapter(m_recSDCardApd);
                DOSelectCameraFilter();
            } else {
                P2PCam cam = P2PCamMng.GetInstance().GetP2PCamByCamID(m_nSelCamID);
                if (cam != null) {
                    m_recSDCardApd.SetupP2PCam(cam);
                    // For an offline camera the list shows whatever file list the camera already
                    // holds, and no request is sent.
                    if (!cam.ISDeviceOnline())
                        ShowMsg(getString(R.string.stralm_CameraOffLine));
                    else
                        m_recSDCardApd.RefreshSDCardFiles(true);
                    m_lstRec.setAdapter(m_recSDCardApd);
                }
            }
        }
        else {
            // Order matters: the new cursor is loaded, the adapter is attached, the cursor is
            // handed over and only then is the list notified.
            ReloadDBAllRecord();
            m_lstRec.setAdapter(m_recApd);
            m_recApd.SetupDBRecord(m_csrRecord);
            m_recApd.notifyDataSetChanged();
        }

        if (m_nSelCamID == 0)
            m_lbTitle.setText(R.string.str_AllCam);
        else {
            P2PCam cm = P2PCamMng.GetInstance().GetP2PCamByCamID(m_nSelCamID);
            if(cm != null)
                m_lbTitle.setText(cm.getCameraName());
            else
                m_lbTitle.setText("Unknow cam " + m_nSelCamID);
        }
    }



    BeanMediaRec getCurrentSelectRec()
    {
        return m_CurrRec;
    }

    /**
     * Position of the long-pressed row, kept for the menu callback, which runs after this method
     * returns.
     */
    int m_nMnuSelpos = 0;

    @Override
    public boolean onItemLongClick(AdapterView<?> arg, View view, int pos, long id) {
        final String[] mnuCamItem;

        // Menu entries are matched by index in the click handler. Index 0 is always delete. Index
        // 1 is download for SD-card files, or open for local and downloaded files. Running
        // downloads offer delete only.
        if (m_nRecShowSource == 1)
            mnuCamItem = new String[]{
                    getResources().getString(R.string.str_DelRec),
                    getResources().getString(R.string.str_Download),
                };
        else if(m_nRecShowSource == 3) //downloading
            mnuCamItem = new String[]{
                    getResources().getString(R.string.str_DelRec),
            };
        else
            mnuCamItem = new String[]{
                    getResources().getString(R.string.str_DelRec),
                    getResources().getString(R.string.str_OpenFiles),
            };

        m_nMnuSelpos = pos;
        String nm;

        if(m_nRecShowSource == 1) {
            P2PDataRecFileItem fl = (P2PDataRecFileItem)m_recSDCardApd.getItem(pos);
            if(fl == null)
                return false;
            nm = fl.NamePath;
        }else {
            // Stored in a field so the menu callback acts on this record even if the cursor moves
            // in the meantime.
            m_CurrRec = (BeanMediaRec) m_recApd.getItem(pos);
            if (m_CurrRec == null)
                return (false);
            // Database rows are titled by their media time, and SD-card rows by their remote path.
            nm = m_CurrRec.getMediaTime();
        }

        AlertDialog.Builder mnubld = new AlertDialog.Builder(this);
        mnubld.setTitle(nm);

        mnubld.setItems(mnuCamItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int idx) {
                switch (idx){
                    case 0:{
                        if(m_nRecShowSource == 1){
                            m_recSDCardApd.DeleteRecFile(m_nMnuSelpos);
                        }else {
                            BeanMediaRec rc = getCurrentSelectRec();
                            // Deleting a record with MDID 0 does nothing. For a running download,
                            // the camera's transfer is removed first. Then the database row, the
                            // media file and its ".jpg" thumbnail go, and the list is reloaded.
                            if (rc.getMDID() != 0) {
                                if(rc.getMediaType() == BeanMediaRec.REC_TYPE_SDDOWNLOAD
                                        && rc.getStatus() == BeanMediaRec.REC_DOWNLOAD_RUN){
                                    P2PCam cm = P2PCamMng.GetInstance().GetP2PCamByCamID(rc.getCamID());
                                    if(cm != null)
                                        cm.RemoveDownloadFile(rc.getCamName());
                                }
                                DBCamStore db = DBCamStore.getInstance(CamRecordView.this);
                                db.DeleteMediaRec(rc.getMDID());
                                File fl = new File(rc.getMediaPath());
                                if (fl.exists())
                                    fl.delete();
                                File fl1 = new File(rc.getMediaPath() + ".jpg");
                                if(fl1.exists())
                                    fl1.delete();
                                ShowCurrentRecords();
                            }
                        }
                    }break;
                    case 1:{
                        // Source 3 has only one menu entry, so index 1 is not expected there. The
                        // check keeps it a no-op anyway.
                        if(m_nRecShowSource != 3) {
                            if (m_nRecShowSource == 1) {
                                P2PDataRecFileItem itm = (P2PDataRecFileItem) m_recSDCardApd.getItem(m_nMnuSelpos);
                                if (itm != null && m_recSDCardApd.m_Cam != null) {
                                    // The camera's download items are keyed by remote path, so a
                                    // file that is already queued is reported and not added again.
                                    // The break leaves the switch.
                                    P2PCamDowloadItm dld = m_recSDCardApd.m_Cam.GetDownloadItem(itm.NamePath);
                                    if (dld != null) {
                                        ShowMsg(String.format("%s %s", itm.NamePath, getString(R.string.str_already_exists)));
                                        break;
                                    }
                                    if (m_recSDCardApd.m_Cam.AddNewDownloadItem(itm)) {
                                        ShowMsg(String.format("%s %s", itm.NamePath, getString(R.string.str_Downloading)));
                                    }
                                }
                            } else {
                                BeanMediaRec rc = getCurrentSelectRec();
                                if (rc.getMDID() != 0) {
                                    File fl = new File(rc.getMediaPath());
                                    if (fl.exists())
                                        SDCardTool.openFile(CamRecordView.this, fl);
                                }
                            }
                        }
                    }break;
                }
            }
        });

        mnubld.setNegativeButton(getResources().getString(R.string.str_Cancel),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }
        );
        mnubld.show();

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> arg, View vide, int pos, long id) {
        // A remote file plays by camera ID and remote path. Nothing happens until a camera is
        // chosen.
        if(m_nRecShowSource == 1) {
            if(m_nSelCamID != 0) {
                P2PDataRecFileItem fl = (P2PDataRecFileItem) m_recSDCardApd.getItem(pos);
                if (fl != null){
                    Intent prm = new Intent(this, AsfPlayerActivity.class);
                    prm.putExtra("camid", m_nSelCamID);
                    prm.putExtra("rmt_file", fl.NamePath);
                    startActivity(prm);
                }
            }
        }
        else {
            // Rows still downloading do not play. Local and downloaded records play only if the
            // file exists on disk.
            if (m_nRecShowSource != 3) {
                BeanMediaRec rc = (BeanMediaRec) m_recApd.getItem(pos);
                if (rc != null) {
                    File fl = new File(rc.getMediaPath());
                    if (fl.exists()) {
                        Intent prm = new Intent(this, AsfPlayerActivity.class);
                        prm.putExtra("file", rc.getMediaPath());
                        startActivity(prm);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            super.onConfigurationChanged(config);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any change of source reruns the full refresh. This also covers the first selection the
        // spinner reports after setup.
        ShowCurrentRecords();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Camera file-list data is accepted only when the handle matches the camera the SD-card
     * adapter shows. A mismatch is ignored. With no camera set, the handle is 0.
     */
    public void OnRemoteRecFilesData(int hnd)
    {
        if(m_recSDCardApd.GetCameaP2PHandle() == hnd) {
            Message msg = Message.obtain();
            msg.what = MSG_READ_RMTFILES;
            m_MsgHandler.sendMessage(msg);
        }
    }

    public void OnDownloadEvent(int hnd, int event)
    {
        // Only while running downloads are shown. Event 1 passes at most once per 1000 ms, and
        // other events always pass. Each message is delivered 1000 ms later. For example, an event
        // 1 that comes 400 ms after the last accepted one is dropped, while an event 2 at that
        // moment is queued.
        if(m_nRecShowSource == 3) {
            Date nw = new Date();
            if(m_dtLastUpdate == null || event != 1
                    || nw.getTime() - m_dtLastUpdate.getTime() >= 1000)
            {
                m_dtLastUpdate = nw;
                Message msg = Message.obtain();
                msg.what = MSG_DOWNLOAD_EVENT;
                msg.arg1 = event;
                m_MsgHandler.sendMessageDelayed(msg, 1000);
            }
        }
    }
}
