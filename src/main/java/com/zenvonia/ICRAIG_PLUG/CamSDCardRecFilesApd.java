/*
 * Lists the recording files on the SD card of one camera, straight from that camera's in-memory
 * file list, for the activity's remote source. The activity sets the camera with SetupP2PCam.
 * RefreshSDCardFiles then asks the camera to send its list, or just to read the list it already
 * holds, and every count, item and row is read from m_sdrecFileList.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataRecFileItem;

public class CamSDCardRecFilesApd extends BaseAdapter {

    /**
     * Public because the activity reads it directly to queue downloads. When it is null the list
     * is empty.
     */
    public P2PCam m_Cam = null;
    private Context m_Context = null;

    public CamSDCardRecFilesApd(Context ctx)
    {
        m_Context = ctx;
    }

    public void SetupP2PCam(P2PCam cam)
    {
        m_Cam = cam;
    }

    /**
     * With req true, a new file list is requested from the device before reading. With req false,
     * only the list already held by the camera is read, as after a data-arrived notice.
     */
    public void RefreshSDCardFiles(boolean req)
    {
        if(m_Cam != null) {
            if(req)
                m_Cam.reqSDCardFiles();
            m_Cam.readDevSDCardFiles();
        }
    }

    public int GetCameaP2PHandle()
    {
        // Returns 0 when no camera is set. The activity compares this value with incoming handles.
        return (m_Cam == null) ? 0 : m_Cam.getCameraP2PHandle();
    }

    public void DeleteRecFile(String fl)
    {
        if(m_Cam != null) {
            m_Cam.delSDCardrecFile(fl);
            // The list is notified right after the camera is told to delete, so the row stays
            // while the camera's list still holds the file.
            notifyDataSetChanged();
        }
    }

    public void DeleteRecFile(int pos)
    {
        P2PDataRecFileItem itm = (P2PDataRecFileItem)getItem(pos);
        if(itm != null)
            DeleteRecFile(itm.NamePath);
    }

    @Override
    public int getCount() {
        return (m_Cam == null) ? 0 : m_Cam.m_sdrecFileList.size();
    }

    @Override
    public Object getItem(int position) {
        // Only the upper bound is checked against the list size. Positions past the end give null.
        return m_Cam != null && position < m_Cam.m_sdrecFileList.size() ?
                m_Cam.m_sdrecFileList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contView, ViewGroup parent) {
        View view = LayoutInflater.from(m_Context).inflate(R.layout.lstitem_rec, null);
        ImageView lgo = (ImageView)view.findViewById(R.id.imgRecLogo);
        TextView lbName = (TextView)view.findViewById(R.id.lbMoveDetLevel);
        TextView lbFile = (TextView)view.findViewById(R.id.lbRecFile);
        TextView lbTime = (TextView)view.findViewById(R.id.lbItemStatus);
        ProgressBar prbar = (ProgressBar)view.findViewById(R.id.prgDownload);

        // SD-card files never show download progress, so the progress bar is always hidden.
        prbar.setVisibility(View.GONE);

        P2PDataRecFileItem rc = (P2PDataRecFileItem)getItem(position);
        if(rc != null) {
            float ss = rc.Size;
            // Size divided by 1024 is shown as MB, so Size is taken as KB. For example, 2048 gives
            // ", 2.00MB". The size goes in the label that shows the time in local rows.
            String sz = String.format(", %.2fMB", ss / 1024.0f);
            lbName.setText(m_Cam.getCameraName());
            lbFile.setText(rc.NamePath);
            lbTime.setText(sz);
        }

        return view;
    }
}
