/*
 * Adapter that lists a camera's schedule items, read directly from the camera's m_lstSchItem list,
 * as rows with an icon, a time line and a description line. getView inflates a row for each
 * position and fills it through the getSchItemMsg helpers, which switch on the item's SchType.
 * Both text lines take one of two colours, depending on whether the item turns the plug off
 * (SchOper 0) or on. The constructor builds the icon and weekday tables once from resources, and
 * DoItemChanged is the hook for redrawing after the list changes.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataSchItem;

public class DevSchInforAdapter extends BaseAdapter
{
    private Context   m_context = null;
    private P2PCam  m_Cam = null;

    /**
     * Indexed by schedule type minus 1, so getView expects types 1 to 5 in the order timer,
     * one-time, day, week, month.
     */
    public int[]        m_arSchImg;
    /**
     * Indexed by bit position in a weekly mask, from bit 0 for Sunday to bit 6 for Saturday.
     */
    public String[]     m_arSchWeek;

    public DevSchInforAdapter(Context ctx, P2PCam cm)
    {
        m_context = ctx;
        m_Cam = cm;
        m_arSchImg = new int[5];
        m_arSchImg[0] = R.drawable.sch_timer;
        m_arSchImg[1] = R.drawable.sch_one;
        m_arSchImg[2] = R.drawable.sch_day;
        m_arSchImg[3] = R.drawable.sch_week;
        m_arSchImg[4] = R.drawable.sch_month;

        m_arSchWeek = new String[7];
        m_arSchWeek[0] = m_context.getString(R.string.str_SchSunday);
        m_arSchWeek[1] = m_context.getString(R.string.str_SchMonday);
        m_arSchWeek[2] = m_context.getString(R.string.str_SchTuesday);
        m_arSchWeek[3] = m_context.getString(R.string.str_SchWednesday);
        m_arSchWeek[4] = m_context.getString(R.string.str_SchThursday);
        m_arSchWeek[5] = m_context.getString(R.string.str_SchFriday);
        m_arSchWeek[6] = m_context.getString(R.string.str_SchSaturday);
    }

    void DoItemChanged()
    {
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null camera gives an empty list rather than failing.
        return (m_Cam == null)? 0 : m_Cam.m_lstSchItem.size();
    }

    @Override
    public Object getItem(int pos)
    {
        // Out-of-range positions or a missing camera yield null, which getView renders as a blank
        // row.
        if(m_Cam != null && pos >= 0 && pos < m_Cam.m_lstSchItem.size() )
        {
            return m_Cam.m_lstSchItem.get(pos);
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public String MakeShowTimerString(int nTimer)
    {
        int hr=0, mn=0, sc=0;
        // Splits a count of seconds into hours, minutes and seconds: 3725 leaves 5 s, then 62 min
        // gives 2 min and 1 h, shown as 01:02:05; hours are not capped at 24.
        sc = nTimer % 60;
        nTimer /= 60;
        mn = nTimer%60;
        hr = nTimer/60;

        return String.format("%02d:%02d:%02d", hr, mn, sc);
    }

    public String getSchItemMsgTime(P2PDataSchItem itm)
    {
        String str = "";
        // Timer items reuse SchMask as a count of seconds; an unknown type returns an empty
        // string.
        switch (itm.SchType)
        {
            case P2PDataSchItem.P2PDEVSCH_TIMER:
                str = String.format("%s / %s", MakeShowTimerString(itm.SchMask), itm.MakeSchTimeStringShow());
                break;
            case P2PDataSchItem.P2PDEVSCH_ONE:
                str = String.format("%s %s", itm.MakeSchOnetimeDateShow(), itm.MakeSchTimeStringShow());
                break;
            case P2PDataSchItem.P2PDEVSCH_DAY:
            case P2PDataSchItem.P2PDEVSCH_WEEK:
            case P2PDataSchItem.P2PDEVSCH_MONTH:
                str = itm.MakeSchTimeStringShow();
                break;
        }
        return str;
    }

    String getSchItemPlugOper(P2PDataSchItem itm)
    {
        // Only SchOper 0 is treated as off; any other value reads as on.
        return (itm.SchOper == 0? m_context.getString(R.string.str_PlugOFF) :
                    m_context.getString(R.string.str_PlugOn));
    }

    int getSchItemPlugOperColor(P2PDataSchItem itm)
    {
        return (itm.SchOper == 0? m_context.getResources().getColor(R.color.clr_tabtxt) :
                m_context.getResources().getColor(R.color.clr_tabtxt_a));
    }

    public String getSchItemMsgSch(P2PDataSchItem itm)
    {
        String str = "";
        switch (itm.SchType)
        {
            case P2PDataSchItem.P2PDEVSCH_TIMER:
                str = String.format("%s [%s]", m_context.getString(R.string.str_SchTimer), getSchItemPlugOper(itm));
                break;
            case P2PDataSchItem.P2PDEVSCH_ONE:
                str = String.format("%s [%s]", m_context.getString(R.string.str_SchOneTimes), getSchItemPlugOper(itm));
                break;
            case P2PDataSchItem.P2PDEVSCH_DAY:
                str = String.format("%s [%s]", m_context.getString(R.string.str_SchDay), getSchItemPlugOper(itm));
                break;
            case P2PDataSchItem.P2PDEVSCH_WEEK:
            {
                StringBuilder stb = new StringBuilder(1024);
                stb.append(m_context.getString(R.string.str_SchWeek)).append(":");
                // Mask 0x05 sets bits 0 and 2, giving ": Sunday Tuesday" after the week label.
                for(int i=0; i<7; i++)
                {
                    if((itm.SchMask & (1<<i)) > 0)
                        stb.append(" ").append(m_arSchWeek[i]);
                }
                stb.append(" [").append(getSchItemPlugOper(itm)).append("]");
                str = stb.toString();
                break;
            }
            case P2PDataSchItem.P2PDEVSCH_MONTH:
            {
                StringBuilder stb = new StringBuilder(1024);
                stb.append(m_context.getString(R.string.str_SchMonth)).append(":");
                // Bits 0 to 30 map to days 1 to 31; mask 0x3 appends days 1 and 2, each
                // right-aligned to two characters.
                for(int i=0; i<31; i++)
                {
                    if ((itm.SchMask & (1 << i)) > 0)
                        stb.append(" ").append(String.format("%2d", i+1));
                }
                stb.append(" [").append(getSchItemPlugOper(itm)).append("]");
                str = stb.toString();
                break;
            }
        }
        return str;
    }

    @Override
    public View getView(int pos, View contView, ViewGroup parent)
    {
        // A new row is inflated on every call; contView is not reused.
        View view = LayoutInflater.from(m_context).inflate(R.layout.lstitem_schitem, null);
        ImageView lgo = (ImageView)view.findViewById(R.id.imgLogo);
        TextView lbName = (TextView)view.findViewById(R.id.lbItemName);
        TextView lbDet = (TextView)view.findViewById(R.id.lbItemDet);

        P2PDataSchItem itm = (P2PDataSchItem)getItem(pos);
        if(itm != null)
        {
            // Type minus 1 picks the icon, which requires a type from 1 to 5.
            lgo.setImageDrawable(m_context.getResources().getDrawable(m_arSchImg[itm.GetSchType()-1]));
            lbName.setText(getSchItemMsgTime(itm));
            lbDet.setText(getSchItemMsgSch(itm));

            int clr = getSchItemPlugOperColor(itm);
            lbName.setTextColor(clr);
            lbDet.setTextColor(clr);
        }
        else
        {
            lgo.setImageDrawable(null);
            lbName.setText("");
            lbDet.setText("");
        }
        return view;
    }
}
