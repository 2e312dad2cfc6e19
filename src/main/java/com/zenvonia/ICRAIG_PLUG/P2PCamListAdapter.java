/*
 * Supplies the list rows for the devices held in the shared m_lstCam list of P2PCamMng, inflating
 * a new row on every call and ignoring the recycled view. getView looks up the device at a
 * position and, by its device type, builds a sensor row, a power switch row, or a camera row,
 * which also covers any other type and a missing item. Each row tags its buttons with the row
 * position. The click handlers read that tag back, fetch the device again through getItem, and
 * pass it to CallP2PListItemEvent when a listener is set.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.SDCardTool;

public class P2PCamListAdapter extends BaseAdapter {

	private Context m_context = null;
	private CamListActivity m_Parent = null;
	
	/**
	 * Listener for row button clicks; while it is null, every click handler does nothing.
	 */
	public P2PCam_ListItemEvent CallP2PListItemEvent = null;
	
	/**
	 * Used to find a stored logo image file for a camera, keyed by its UID.
	 */
	private SDCardTool m_sdCard;
	
	public P2PCamListAdapter(Context ctx, CamListActivity prt) {
		m_context = ctx;
		m_Parent = prt;
		m_sdCard = new SDCardTool(ctx);
	}

	@Override
	public int getCount() {
		// The count is read from the shared manager list on every call, so changes to that list
		// appear on the next refresh.
		P2PCamMng pmng = P2PCamMng.GetInstance();
		return pmng.m_lstCam.size();
	}

	@Override
	public Object getItem(int pos) {
		P2PCamMng pmng = P2PCamMng.GetInstance();
		// A position outside the list gives null, which getView still turns into a blank camera
		// row.
		if(pos < pmng.m_lstCam.size() && pos >= 0)
			return pmng.m_lstCam.get(pos);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the position, so it does not follow a device if the list order changes.
		return position;
	}

	View getCameraView(final P2PCam cm, int pos, View contView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(m_context);
		// A fresh row is inflated each time, so state set on an earlier row never leaks into this
		// one.
		View view = inflater.inflate(R.layout.lstitem_p2pcam, null);
		ImageView lgo = (ImageView) view.findViewById(R.id.imgRecLogo);
		ImageView btnEdit = (ImageView) view.findViewById(R.id.btnCamEdit);
		TextView lbName = (TextView) view.findViewById(R.id.lbMoveDetLevel);
		TextView lbUID = (TextView) view.findViewById(R.id.lbRecFile);
		TextView lbstu = (TextView) view.findViewById(R.id.lbItemStatus);
		
		// The handlers resolve the device from this tag when clicked rather than capturing cm, so
		// they act on whatever sits at that position at click time.
		btnEdit.setTag(pos);
		lgo.setTag(pos);

		if(cm != null) {
			BeanCam dt = cm.getCamInfor();
			lbName.setText(dt.getName());
			lbUID.setText(dt.getUID());
			lbstu.setText(cm.getCamStatusMsg());
			if(cm.ISDeviceOnline())
				lbstu.setTextColor(m_context.getResources().getColor(R.color.clr_Blue));
			else
				lbstu.setTextColor(m_context.getResources().getColor(R.color.clr_Black));
			// A camera with no logo in memory gets one loaded from its stored image file, then the
			// bitmap is read again; if no file exists, the image view keeps its layout default.
			Bitmap bm = cm.GetCameraLogo();
			if(bm == null) {
				String img = m_sdCard.GetCameraImageFilePath(cm.GetUID());
				if(m_sdCard.FileExists(img)) {
					cm.UpdateCameraLogo(img);
					bm = cm.GetCameraLogo();
				}
			}
			if(bm != null)
				lgo.setImageBitmap(bm);
			// The edit button gets a handler only for a real device; a blank row's button does
			// nothing.
			btnEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					P2PCam cm = (P2PCam)P2PCamListAdapter.this.getItem(pos);
					if(P2PCamListAdapter.this.CallP2PListItemEvent != null) {
						P2PCamListAdapter.this.CallP2PListItemEvent.P2PCam_OnMoreBtnClick(cm);
					}
				}
			});
		}
		return view;
		
	}
	
	View getSensorView(final P2PCam cm, int pos, View contView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(m_context);
		View view = inflater.inflate(R.layout.lstitem_sensor, null);
		ImageView lgo = (ImageView) view.findViewById(R.id.imgRecLogo);
		ImageView btnSwitch = (ImageView) view.findViewById(R.id.btnSwitch);
		TextView lbName = (TextView) view.findViewById(R.id.lbMoveDetLevel);
		TextView lbUID = (TextView) view.findViewById(R.id.lbRecFile);
		TextView lbstu = (TextView) view.findViewById(R.id.lbItemStatus);
		
		// These defaults, the offline logo and the off switch, stay in place for an offline or
		// missing device.
		int lgid = R.drawable.pir_offline;
		int swhid = R.drawable.sel_off;
		btnSwitch.setTag(pos);
		lgo.setTag(pos);

		if(cm != null) {
			BeanCam dt = cm.getCamInfor();
			lbName.setText(dt.getName());
			lbUID.setText(dt.getUID());
			lbstu.setText(cm.getCamStatusMsg());
			// Example: an online sensor with alarm enabled but not active shows sel_on, pir_normal
			// and blue status text; if the alarm is active, it shows pir_alarm and red text
			// instead.
			if(cm.ISDeviceOnline()) {
				btnSwitch.setEnabled(true);
				if(cm.isAlarmEnabled())
					swhid = R.drawable.sel_on;
				else
					swhid = R.drawable.sel_off;
				if(cm.isAlarmActived()) {
					lgid = R.drawable.pir_alarm;
					lbstu.setTextColor(m_context.getResources().getColor(R.color.clr_Red));
				}
				else {
					lgid = R.drawable.pir_normal;
					lbstu.setTextColor(m_context.getResources().getColor(R.color.clr_Blue));
				}
			}
			else {
				lbstu.setTextColor(m_context.getResources().getColor(R.color.clr_Black));
			}
			
			btnSwitch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					P2PCam cm = (P2PCam)P2PCamListAdapter.this.getItem(pos);
					if(P2PCamListAdapter.this.CallP2PListItemEvent != null) {
						P2PCamListAdapter.this.CallP2PListItemEvent.P2PDev_OnSwitchClick(cm);
					}
				}
			});
			lgo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					P2PCam cm = (P2PCam)P2PCamListAdapter.this.getItem(pos);
					if(P2PCamListAdapter.this.CallP2PListItemEvent != null) {
						P2PCamListAdapter.this.CallP2PListItemEvent.P2PDev_OnLogoBtnClick(cm);
					}
				}
			});
		}
		else {
			// A blank row gets a disabled switch.
			btnSwitch.setEnabled(false);
		}
		btnSwitch.setImageResource(swhid);
		lgo.setImageResource(lgid);
		return view;
		
	}
	
	View getPowerSwitchView(final P2PCam cm, int pos, View contView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(m_context);
		// Power switches reuse the camera row layout, but the logo shows the switch state instead
		// of a camera image.
		View view = inflater.inflate(R.layout.lstitem_p2pcam, null);
		ImageView lgo = (ImageView) view.findViewById(R.id.imgRecLogo);
		ImageView btnEdit = (ImageView) view.findViewById(R.id.btnCamEdit);
		TextView lbName = (TextView) view.findViewById(R.id.lbMoveDetLevel);
		TextView lbUID = (TextView) view.findViewById(R.id.lbRecFile);
		TextView lbstu = (TextView) view.findViewById(R.id.lbItemStatus);
		
		btnEdit.setTag(pos);
		lgo.setTag(pos);
		int lgid = R.drawable.swh_offline;

		if(cm != null) {
			BeanCam dt = cm.getCamInfor();
			lbName.setText(dt.getName());
			lbUID.setText(dt.getUID());
			lbstu.setText(cm.getCamStatusMsg());
			if(cm.ISDeviceOnline()) {
				// A nonzero IRLED_Opened counts as switched on, giving swh_on and green text; zero
				// gives swh_off and blue text.
				if(cm.m_IRLedCfg.IRLED_Opened != 0) {
					lgid = R.drawable.swh_on;
					lbstu.setTextColor(Color.GREEN);
				}
				else {
					lgid = R.drawable.swh_off;
					lbstu.setTextColor(m_context.getResources().getColor(R.color.clr_Blue));
				}
			}
			else {
				lbstu.setTextColor(m_context.getResources().getColor(R.color.clr_Black));
			}
			
			btnEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					P2PCam cm = (P2PCam)P2PCamListAdapter.this.getItem(pos);
					if(P2PCamListAdapter.this.CallP2PListItemEvent != null) {
						P2PCamListAdapter.this.CallP2PListItemEvent.P2PCam_OnMoreBtnClick(cm);
					}
				}
			});
			lgo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					P2PCam cm = (P2PCam)P2PCamListAdapter.this.getItem(pos);
					if(P2PCamListAdapter.this.CallP2PListItemEvent != null) {
						P2PCamListAdapter.this.CallP2PListItemEvent.P2PDev_OnLogoBtnClick(cm);
					}
				}
			});
		}
		lgo.setImageResource(lgid);
		return view;
		
	}
	
	@Override
	public View getView(int pos, View contView, ViewGroup parent) {
		View view = null;
		// getItem can return null here, which falls through to a blank camera row.
		P2PCam cm = (P2PCam)getItem(pos);
		if(cm != null) {
			// device type 2: PIR sensor, 4: power switch
			switch(cm.GetDevType()) {
			case BeanCam.DEVTYPE_SENSOR:
				view = getSensorView(cm, pos, contView, parent);
				break;
			case BeanCam.DEVTYPE_POWERSW:
				view = getPowerSwitchView(cm, pos, contView, parent);
				break;
			default:
				view = getCameraView(cm, pos, contView, parent);
				break;
			}
		}
		else
			view = getCameraView(cm, pos, contView, parent);
		return view;
	}

	/**
	 * Callbacks for row buttons, each given the device found at the row's position, which may be
	 * null; this adapter ignores their boolean results.
	 */
	public interface P2PCam_ListItemEvent {
        public boolean P2PCam_OnMoreBtnClick(P2PCam cm);
        public boolean P2PDev_OnSwitchClick(P2PCam cm);
        public boolean P2PDev_OnLogoBtnClick(P2PCam cm);
	}
}
