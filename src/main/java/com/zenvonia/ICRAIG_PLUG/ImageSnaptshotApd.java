/*
 * Feeds a Gallery with one ImageView per row of a cursor of media records, loading each record's
 * image from the SD card scaled to the size given in SetupImageRecord. When a record's image
 * cannot be loaded, the record is deleted from the camera store and a placeholder drawable is
 * shown instead. The count is zero whenever no cursor is set or the SD card check fails, so
 * nothing is read from the card then. m_MediaRec is overwritten by every image load, so it holds
 * the record of the most recently built view.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.ImageTools;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class ImageSnaptshotApd extends BaseAdapter {
    private Cursor m_csrRec = null;
    private int     m_nImgWd = 0;
    private int     m_nImgHi = 0;
    private Context m_Context = null;
    /**
     * When true, views get the fixed width and height from SetupImageRecord; otherwise they fill
     * the parent width and fit the image inside.
     */
    boolean     m_bZoom = false;



    /**
     * Public and replaced on each load; it is a fresh empty record when no view has been built
     * since SetupImageRecord.
     */
    public BeanMediaRec     m_MediaRec;


    /**
     * 构造函数
     * @param c
     *        Context
     *
     */
    public ImageSnaptshotApd(Context c)
    {
        m_Context = c;
        m_MediaRec = new BeanMediaRec();
    }

    /**
     * 设置数据记录
     * @param csr
     *        给出记录集合
     * @param wd
     *        缩放的图像宽度
     * @param hi
     *        缩放的图像高度
     */
    public void SetupImageRecord(Cursor csr,int wd,int hi,boolean zoom)
    {
        m_csrRec = csr;
        m_nImgHi = hi;
        m_nImgWd = wd;
        m_bZoom = zoom;

        m_MediaRec = new BeanMediaRec();
    }


    /**
     * 获取记录数
     * @return
     *         记录数
     */
    public int getCount() {
        int rs = 0;

        if(m_csrRec == null)
        {
            rs = 0;
        }
        else if (!SDCardTool.ChkSDCardOK())
        {
            rs = 0;
        }
        else
        {
            rs = m_csrRec.getCount();
            // A negative cursor count is reported as zero.
            if(rs <= 0)
                rs = 0;
        }

        return rs;
    }

    /**
     * 获取指定记录记录
     * @param position
     *                 位置
     * @return
     *         Object
     */
    public Object getItem(int position) {
        Object rs = null;
        if(m_csrRec != null &&
                m_csrRec.moveToPosition(position))
        {
            // Each call reads a new record from the cursor row; the result is null when the cursor
            // is unset or the position is out of range.
            rs = BeanMediaRec.ReadMediaRecFromDB(m_csrRec);
        }
        return rs;
    }

    /**
     * 获取ID
     * @param position
     *                 位置
     * @return
     *         ID
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取指定位置在sdcard中的图像，并缩放到指定大小
     * @param position
     *                记录位置
     * @param wd
     *                缩放的宽度
     * @param hi
     *                缩放的高度
     * @return
     *         Bitmap 缩放的图像位图
     */
    Bitmap LoadImageFromDBCursor(int position,Cursor csr,int wd,int hi)
    {
        Bitmap rs = null;
        if(csr == null)
        {
            return rs;
        }
        else
        {
            if(csr.moveToPosition(position))
            {
                m_MediaRec = BeanMediaRec.ReadMediaRecFromDB(csr);
                // An id of zero counts as no record, so no image is loaded and getView shows the
                // placeholder.
                if(m_MediaRec.getMDID() != 0)
                {
                    // 加载图片
                    rs = ImageTools.LoadSDCardImageToSize(m_MediaRec.getMediaPath(), wd, hi);
                    if(rs == null)
                    {
                        // 文件已经删除，删除该记录
                        DBCamStore.getInstance(m_Context).DeleteMediaRec(m_MediaRec.getMDID());
                    }
                }
            }
        }
        return rs;
    }

    /**
      * 创捷并获取指定的（位置）视图
      * Instances of these are fed directly into screen space.
      */
    public View getView(int position, View arg1, ViewGroup arg2) {
        ImageView img = new ImageView(m_Context);
        // 获取文件
        Bitmap bmp = LoadImageFromDBCursor(position, m_csrRec, m_nImgWd, m_nImgHi);
        if(bmp != null)
            img.setImageBitmap(bmp);
        else
            img.setImageResource(R.drawable.live_snp);

        img.setAdjustViewBounds(true);
        if (m_bZoom)
            img.setLayoutParams(new Gallery.LayoutParams(m_nImgWd, m_nImgHi));
        else {
            img.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        return img;
    }



}
