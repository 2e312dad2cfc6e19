/*
 * List adapter over a camera's valid user accounts, showing each as a group icon and a "name
 * <group>" label. Count and items are read live from m_Cam.m_UserInfor, so callers must call
 * notifyDataSetChanged or DoItemChanged after that data changes. Without a camera, the list is
 * empty.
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
import com.zenvonia.p2pComm.P2PDataUserItem;

public class CamCfgUserAdapter extends BaseAdapter {
	
	private Context m_context = null;
	private P2PCam  m_Cam = null;
	/**
	 * Parallel arrays indexed by the user's GetGroupSelIndex: 0 admin, 1 operator, 2 guest.
	 */
	public int[]  m_arGrpImg;
	public String[] m_arUserGroup;
	
	public CamCfgUserAdapter(Context ctx,P2PCam cam) {		
		m_context = ctx;
		m_Cam = cam;
		
		m_arUserGroup = new String[3];
		m_arUserGroup[0] = ctx.getString( R.string.str_admin );
		m_arUserGroup[1] = ctx.getString( R.string.str_operator );
		m_arUserGroup[2] = ctx.getString( R.string.str_guest );
		
		m_arGrpImg = new int[3];
		m_arGrpImg[0] = R.drawable.usr_admin;
		m_arGrpImg[1] = R.drawable.usr_oper;
		m_arGrpImg[2] = R.drawable.usr_guest;
	}

	void DoItemChanged(){
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return( (m_Cam == null)?0:m_Cam.m_UserInfor.GetValidUserCount() );
	}

	@Override
	public Object getItem(int pos) {
		// A negative position gives null, and getView then shows a blank row.
		return( (pos < 0)?null:m_Cam.m_UserInfor.GetValidUserItemByIDX(pos));
	}

	@Override
	public long getItemId(int position) {	
		return position;
	}

	@Override
	public View getView(int pos, View contView, ViewGroup parent) {
		// A new row is inflated on every call, and contView is not reused.
		View view  = LayoutInflater.from(m_context).inflate(R.layout.lstitem_funitem, null);
        
        ImageView logo = (ImageView) view.findViewById(R.id.imgLogo);
        TextView lbName = (TextView) view.findViewById(R.id.lbItemName);
        P2PDataUserItem usr = (P2PDataUserItem)getItem(pos);
        if( usr != null ){
          logo.setImageDrawable(m_context.getResources().getDrawable(m_arGrpImg[usr.GetGroupSelIndex()]));
          lbName.setText(String.format("%s  <%s>",usr.User,m_arUserGroup[usr.GetGroupSelIndex()]));
        }else{
          logo.setImageDrawable(null);
          lbName.setText("");
        }
        return view;
	}
}
