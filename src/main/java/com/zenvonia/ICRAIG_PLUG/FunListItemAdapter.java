/*
 * Keeps an in-memory list of function entries, each with an id, a logo drawable, a name and a tag,
 * and shows them as rows of an adapter view. Entries are added only through AddFunItem, which
 * appends the entry and then notifies the attached views and the optional FunListOperIntf
 * listener.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FunListItemAdapter extends BaseAdapter {
    private Context m_context = null;
    /**
     * Raw list; only FunListItem objects are added, and getItem and getView cast back to that
     * type.
     */
    private List m_lstFun = new ArrayList();
    private FunListOperIntf m_opCall = null;

    public FunListItemAdapter(Context ctx){
        m_context = ctx;
        m_opCall = null;

    }

    public void SetFunlistOperinterface(FunListOperIntf oper)
    {
        m_opCall = oper;
    }

    public void AddFunItem(int id,int imgLogo,String FunName,Object tag)
    {
        FunListItem itm = new FunListItem(id,imgLogo,FunName,tag);
        m_lstFun.add(itm);
        DoItemChanged();
    }

    void DoItemChanged()
    {
        // Adapter views are notified first; the listener is called only when one was set through
        // SetFunlistOperinterface.
        notifyDataSetChanged();
        if(m_opCall != null)
            m_opCall.OnNotifyDataChanged();
    }

    public int getCount() {
        return m_lstFun.size(); 
    }

    public Object getItem(int pos) {
        if(pos >= m_lstFun.size() ||
           pos < 0){
            return null;
        }
        return m_lstFun.get(pos); 
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View arg1, ViewGroup arg2) {
        View v = LayoutInflater.from(m_context).inflate(R.layout.lstitem_funitem, null);
        ImageView lgo = (ImageView) v.findViewById(R.id.imgLogo);
        TextView lbName = (TextView) v.findViewById(R.id.lbItemName);

        FunListItem itm = (FunListItem)getItem(pos);

        // m_nFunLogo is the drawable resource id that AddFunItem received as imgLogo.
        lgo.setImageDrawable(m_context.getResources().getDrawable(itm.m_nFunLogo));
        lbName.setText(itm.m_strFunName);

        return v;
    }
}
