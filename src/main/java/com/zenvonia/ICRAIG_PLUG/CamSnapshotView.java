/*
 * Shows stored camera snapshots in two linked galleries, a full-size one and an 80x80 thumbnail
 * strip, both fed by adapters over a single database cursor. The cursor is queried for the camera
 * in m_nSelCamID, which the search button changes through a camera-picker dialog;
 * ShowCurrentSnapshot reloads the cursor and rebinds both adapters. Selecting in either gallery
 * moves the other to the same position and refreshes the detail label from the thumbnail gallery's
 * selected record. A long press on the full-size gallery offers to delete the snapshot (database
 * row and file) or open it in an external image viewer.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.io.File;

public class CamSnapshotView extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemLongClickListener,
        CamListHelper.OnP2PCamlistSelectedIf
{
    /**
     * Set at the end of onCreate and cleared in onDestroy, so GetInstance returns null whenever no
     * live, initialised instance exists.
     */
    private static CamSnapshotView m_inst = null;

    public static CamSnapshotView GetInstance()
    {
        return m_inst;
    }

    private Gallery m_gyShow = null;
    private Gallery m_gyList = null;

    /**
     * 0 selects the all-cameras title in ShowCurrentSnapshot; any other value is looked up as a
     * camera ID.
     */
    private int m_nSelCamID = 0;      //  Sel Camera ID
    /**
     * One cursor is shared by both adapters; ReloadDBAllSnapshot replaces it and CloseDBCursor
     * closes it and sets it to null.
     */
    private Cursor m_csrSnapshot = null;
    private DBCamStore m_db = null;

    private ImageSnaptshotApd m_imgApd = null;
    private ImageSnaptshotApd m_imgListApd = null;

    private TextView m_lbTitle = null;
    private TextView m_lbImageDetail = null;
    private ImageButton m_btnSeh;

    private CamListHelper m_CamListHelper = new CamListHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_snapshot_view);

        // The cursor must exist before InitActivityControl, which hands it to both adapters;
        // m_inst is set last so GetInstance callers never see unset views.
        m_db = DBCamStore.getInstance(this);
        ReloadDBAllSnapshot();
        InitActivityControl();
        m_inst = this;
    }

    void InitActivityControl()
    {
        m_gyList = (Gallery) findViewById(R.id.gyList);
        m_gyShow = (Gallery) findViewById(R.id.gyShow);
        // Only the full-size gallery gets the long-press menu.
        m_gyShow.setOnItemLongClickListener(this);

        // Both adapters read the same cursor, with 0,0,false for full-size images and 80,80,true
        // for the thumbnail strip; ShowCurrentSnapshot repeats these exact arguments after a
        // reload.
        m_imgApd = new ImageSnaptshotApd(this);
        m_imgApd.SetupImageRecord(m_csrSnapshot, 0, 0, false);
        m_imgListApd = new ImageSnaptshotApd(this);
        m_imgListApd.SetupImageRecord(m_csrSnapshot, 80, 80, true);

        m_gyShow.setAdapter(m_imgApd);
        m_gyShow.setOnItemSelectedListener(this);
        m_gyList.setAdapter(m_imgListApd);
        m_gyList.setOnItemSelectedListener(this);

        m_lbTitle = (TextView)findViewById(R.id.lbSehCamera);
        m_lbImageDetail = (TextView)findViewById(R.id.lbImgDetail);
        m_btnSeh = (ImageButton)findViewById(R.id.btnReSeh);
        m_btnSeh.setOnClickListener(this);
    }

    @Override
    protected void onDestroy()
    {
        // Cleared first so GetInstance stops returning this activity while it is being torn down.
        m_inst = null;
        CloseDBCursor();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bRet = false;
        // Back is consumed and routed to the main activity's exit prompt when that activity
        // exists; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            MainActivity mact = MainActivity.getInstance();
            if (mact != null)
            {
                mact.DoAppExitAsk();
                bRet = true;
            }
            else
                bRet = super.onKeyDown(keyCode, event);
        }
        else
            bRet = super.onKeyDown(keyCode, event);
        return bRet;
    }

    protected void onResume()
    {
        super.onResume();
        // Refreshes the detail label from the current thumbnail selection each time the activity
        // comes to the front.
        UpdateCurrentShowImageInfor();
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3)
    {
        // Keeps the galleries at the same position: a change in one moves the other, then the
        // label follows the thumbnail gallery's selection.
        if (arg0 == m_gyShow)
            m_gyList.setSelection(arg2);
        else
            m_gyShow.setSelection(arg2);
        UpdateCurrentShowImageInfor();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0){}

    /**
     * Never returns null: with no cursor or no selection it returns a new empty record, and
     * callers treat an MDID of 0 as nothing selected. It reads m_gyList, which onItemSelected
     * keeps aligned with m_gyShow.
     */
    BeanMediaRec getCurrentSelectRec()
    {
        BeanMediaRec rc;
        if (m_csrSnapshot == null)
        {
            rc = new BeanMediaRec();
        }
        else
        {
            rc = (BeanMediaRec)m_gyList.getSelectedItem();
            if (rc == null)
                rc = new BeanMediaRec();
        }
        return rc;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
    {
        boolean bRet = false;
        if (parent == m_gyShow)
        {
            // The menu appears only when the full-size adapter's record has a nonzero camera ID;
            // otherwise returning false lets the long press fall through.
            if (m_imgApd.m_MediaRec.getCamID() != 0)
            {
                // offer delete or open of the current snapshot
                String mnuCamItem[] = {
                        getResources().getString(R.string.str_DelSnapshot),
                        getResources().getString(R.string.str_OpenSnapshot)};
                final AlertDialog.Builder mnubld = new AlertDialog.Builder(this);
                mnubld.setTitle(m_imgApd.m_MediaRec.getMediaTime());
                mnubld.setItems(mnuCamItem, new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case 0:
                            {
                                // Deletes the database row before the file, then
                                // ShowCurrentSnapshot queries again so the removed snapshot drops
                                // out of both galleries.
                                BeanMediaRec rc = getCurrentSelectRec();
                                if(rc.getMDID() != 0)
                                {
                                    DBCamStore db = DBCamStore.getInstance(CamSnapshotView.this);
                                    db.DeleteMediaRec(rc.getMDID());
                                    File fl = new File(rc.getMediaPath());
                                    if (fl.exists())
                                        fl.delete();
                                    ShowCurrentSnapshot();
                                }
                                break;
                            }
                            case 1:
                            {
                                BeanMediaRec rc = getCurrentSelectRec();
                                if(rc.getMDID() != 0)
                                {
                                    // Opens only when the file is still on disk, handing it to any
                                    // activity that views images.
                                    File fl = new File(rc.getMediaPath());
                                    if (fl.exists())
                                    {
                                        Intent itn = new Intent();
                                        itn.setAction(Intent.ACTION_VIEW);
                                        itn.setDataAndType(Uri.fromFile(fl), "image/*");
                                        startActivity(itn);
                                    }
                                }
                                break;
                            }
                        }
                    }
                });
                mnubld.setNegativeButton(getResources().getString(R.string.str_Cancel),
                        new android.content.DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });
                mnubld.show();
                bRet = true;
            }
        }
        return bRet;
    }

    @Override
    public void onClick(View v)
    {
        if (v == m_btnSeh)
        {
            String camTitle = getResources().getString(R.string.str_Cam);
            String emptyTitle = getResources().getString(R.string.str_AllCam);
            // The picker reports back through OnP2PCamlistSelected or OnP2PCamlistCanceled on this
            // activity.
            m_CamListHelper.ShowCameraSelectDlg(camTitle, emptyTitle, this, this, false);
        }
    }

    @Override
    public void OnP2PCamlistSelected(int nCamID, String strCamName)
    {
        // Negative IDs are ignored; 0 is accepted and leads to the all-cameras title.
        if (nCamID >= 0)
        {
            m_nSelCamID = nCamID;
            ShowCurrentSnapshot();
        }
    }
    @Override
    public void OnP2PCamlistCanceled()  {}
    @Override
    public void OnP2PDevMngPwdOK()  {}
    @Override
    public void OnP2PDevMngPwdError()   {}

    void CloseDBCursor()
    {
        if(m_csrSnapshot != null)
        {
            m_csrSnapshot.close();
            // Set to null so getCurrentSelectRec returns an empty record and a later call does not
            // close it twice.
            m_csrSnapshot = null;
        }
    }

    void ReloadDBAllSnapshot()
    {
        CloseDBCursor();
        // Queries again with the current camera selection; the old cursor is closed first, so only
        // one stays open across reloads.
        m_csrSnapshot = m_db.SehCameraMediaRecord(0, m_nSelCamID);
    }

    void UpdateCurrentShowImageInfor()
    {
        BeanMediaRec rc = getCurrentSelectRec();
        // An empty record clears the label; otherwise the label shows the camera name, " - ", and
        // the media time.
        if(rc.getMDID() == 0)
            m_lbImageDetail.setText("");
        else
        {
            m_lbImageDetail.setText(rc.getCamName() + " - " + rc.getMediaTime());
        }
    }

    public void ShowCurrentSnapshot()
    {
        ReloadDBAllSnapshot();
        // m_imgApd is null until InitActivityControl runs, so an earlier call only reloads the
        // cursor.
        if (m_imgApd != null)
        {
            m_imgApd.SetupImageRecord(m_csrSnapshot, 0, 0, false);
            m_imgListApd.SetupImageRecord(m_csrSnapshot, 80, 80, true);

            m_imgApd.notifyDataSetChanged();
            m_imgListApd.notifyDataSetChanged();
            UpdateCurrentShowImageInfor();
            if (m_nSelCamID == 0)
                m_lbTitle.setText(R.string.str_AllCam);
            else
            {
                // A camera ID the manager does not know, such as 5, shows as "Unknow cam 5".
                P2PCam cm = P2PCamMng.GetInstance().GetP2PCamByCamID(m_nSelCamID);
                if (cm != null)
                    m_lbTitle.setText(cm.getCameraName());
                else
                    m_lbTitle.setText("Unknow cam "+m_nSelCamID);
            }
        }
    }
}
