/*
 * An image view that works as a two-state toggle: each click flips the stored state, shows the
 * matching on or off drawable, then tells the optional listener.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenvonia.ICRAIG_PLUG.R;

public class EsnCheckBox extends ImageView implements View.OnClickListener  {
	//未开启，关闭
	protected boolean m_bBtnChecked = false;

	//EsnCheckBox事件接口类
	public interface OnEsnCheckBoxEvent
	{
		/**
		 * Called after the state has already flipped, so GetBtnChecked gives the new value;
		 * onClick ignores the returned boolean.
		 */
		boolean OnEsnCheckBox_Click(EsnCheckBox esnButton);
	}
	public OnEsnCheckBoxEvent CallCheckBoxEvent = null;
	
	//设置checked
	public void SetBtnChecked(boolean chked)
	{
		// No constructor calls this, so the shown image matches m_bBtnChecked only after the first
		// call or click.
		m_bBtnChecked = chked;
		if( m_bBtnChecked )
			setImageResource(R.drawable.sel_on);
		else
			setImageResource(R.drawable.sel_off);
	}
	//读取checked
	public boolean GetBtnChecked()
	{
		return m_bBtnChecked;
	}
	public EsnCheckBox(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public EsnCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	    setOnClickListener(this);
	}

	public EsnCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);
	}
	//OnClick事件
	@Override
	public void onClick(View v) {
		if( v == this )
		{
			SetBtnChecked(!m_bBtnChecked);
			if( CallCheckBoxEvent != null )
			{
				CallCheckBoxEvent.OnEsnCheckBox_Click(this);
			}
			
		}
	}
}
