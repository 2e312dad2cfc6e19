/*
 * Lists locally stored media records from a database cursor, one row per record, for a ListView.
 * The host activity passes in a cursor with SetupDBRecord and then calls notifyDataSetChanged.
 * getView reads each row through getItem, which turns the cursor row into a BeanMediaRec. A record
 * that is still downloading from a camera's SD card shows live progress from that camera's
 * download item. Any other record shows its file name, its size on disk and its time.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamDowloadItm;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.ImageTools;

import java.io.File;

public class CamRecFilesApd extends BaseAdapter {

    /**
     * Owned by the caller, which closes it and replaces it. The adapter only moves its position.
     */
    private Cursor m_csrRec = null;
    private Context m_Context = null;
    /**
     * Camera last looked up for a downloading row. It is kept so that rows from the same camera
     * skip a new lookup in P2PCamMng.
     */
    private P2PCam m_Cam = null;

    public CamRecFilesApd(Context ctx)
    {
        m_Context = ctx;
    }

    public void SetupDBRecord(Cursor csr)
    {
        m_csrRec = csr;
    }

    @Override
    public int getCount() {
        int rs = 0;
        if(m_csrRec == null){
            rs = 0;
        }else{
            // A negative count from the cursor is clamped to 0, so the ListView never sees a
            // negative size.
            rs = m_csrRec.getCount();
            if(rs <= 0)
                rs = 0;
        }
        return rs;
    }

    @Override
    public Object getItem(int position) {
        // The shared cursor is moved to the requested row, and a new BeanMediaRec is built from it
        // on each call. A position that moveToPosition rejects gives null.
        return m_csrRec != null &&  m_csrRec.moveToPosition(position) ?
            BeanMediaRec.ReadMediaRecFromDB(m_csrRec) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contView, ViewGroup parent) {
        // Each call inflates a new row from lstitem_rec, so every row starts from the layout's
        // default image and visibility.
        View view = LayoutInflater.from(m_Context).inflate(R.layout.lstitem_rec, null);
        ImageView lgo = (ImageView)view.findViewById(R.id.imgRecLogo);
        TextView lbName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
        TextView lbFile = (TextView)view.findViewById(R.id.lbRecFile);
        TextView lbTime = (TextView)view.findViewById(R.id.lbItemStatus);
        ProgressBar prbar = (ProgressBar)view.findViewById(R.id.prgDownload);

        boolean showprg = false;

        BeanMediaRec rc = (BeanMediaRec)getItem(position);
        if(rc != null) {
            // Only SD-download records can show a progress bar, and only while their status is
            // REC_DOWNLOAD_RUN. Every other case takes the file-details branch below.
            if(rc.getMediaType() == BeanMediaRec.REC_TYPE_SDDOWNLOAD) {
                if (rc.getStatus() == BeanMediaRec.REC_DOWNLOAD_RUN)
                    showprg = true;
                else
                    showprg = false;
            }

            if(showprg){
                // The camera is looked up again only when the cached one is absent or belongs to
                // another camera ID than this row.
                if(m_Cam == null || m_Cam.getCameraID() != rc.getCamID()) {
                    m_Cam = P2PCamMng.GetInstance().GetP2PCamByCamID(rc.getCamID());
                }

                boolean rd = false;
                if(m_Cam != null) {
                    // The record's camera name is used as the key for the camera's active download
                    // item.
                    P2PCamDowloadItm itm = m_Cam.GetDownloadItem(rc.getCamName());
                    if(itm != null){
                        rd = true;

                        lbName.setText(itm.GetSDFileName());
                        // The maximum is GetFileSize as given, and the progress is the byte
                        // position divided by 1024, so both sides are in KB. For example, position
                        // 512000 with size 1000 gives progress 500 and the label "500.00KB /
                        // 1000.00KB".
                        prbar.setMax(itm.GetFileSize());
                        prbar.setProgress(itm.GetDownloadPos() / 1024);
                        float sz = itm.GetFileSize();
                        float ps = itm.GetDownloadPos() / 1024.0f;
                        lbFile.setText(String.format("%.2fKB / %.2fKB", ps, sz));
                    }
                }

                // No live download item was found, so the row falls back to the stored record,
                // with zero progress and getSevID() as the size.
                if(!rd){
                    lbName.setText(rc.getCamName());
                    prbar.setMax(rc.getSevID());
                    prbar.setProgress(0);
                    float sz = rc.getSevID();
                    lbFile.setText(String.format("0.0KB / %.2fKB", sz));
                }
            }else{
                File fl = new File(rc.getMediaPath());
                String fnm = fl.getName();
                if(fl.exists()){
                    float sz = fl.length();
                    // Bytes are converted to MB. For example, 3145728 bytes gives ", 3.00MB" after
                    // the file name. A missing file shows its name only.
                    sz = sz / (1024.0f * 1024.0f);
                    fnm += String.format(", %.2fMB",  sz);
                }
                lbName.setText(rc.getCamName());
                lbFile.setText(fnm);
                lbTime.setText(rc.getMediaTime());
            }

            if(rc.getMediaType() == BeanMediaRec.REC_TYPE_RECORD ||
                    rc.getMediaType() == BeanMediaRec.REC_TYPE_SDDOWNLOAD){
                // The thumbnail sits beside the media file with ".jpg" appended and is scaled to
                // 80x80. If it cannot be loaded, the layout's default image stays.
                Bitmap bmp = ImageTools.LoadSDCardImageToSize(rc.getMediaPath() + ".jpg", 80, 80);
                if(bmp != null)
                    lgo.setImageBitmap(bmp);
            }
        }

        // Only one of the two occupies the row's space at a time: the progress bar while
        // downloading, the time label otherwise.
        if(showprg){
            prbar.setVisibility(View.VISIBLE);
            lbTime.setVisibility(View.GONE);
        }
        else {
            prbar.setVisibility(View.GONE);
            lbTime.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
