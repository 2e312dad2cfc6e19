/*
 * Base screen that lists FunListItem rows in a ListView through FunListItemAdapter. Subclasses set
 * their layout in OnSetupLayoutRes, handle taps in OnSelectFunItem and add setup in
 * OnActivityCreated, which runs after the list is bound.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class FunListBaseActivity extends Activity
									implements FunListOperIntf,
										View.OnClickListener{
	protected ListView        m_lstFun=null;
	protected TextView        m_lbTitle;
	protected FunListItemAdapter m_FunApd=null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// The subclass layout must be set here, because InitActivityControl looks up lbTitle and
		// lstFun right after.
		OnSetupLayoutRes();
		
		m_FunApd=new FunListItemAdapter(getApplicationContext());
		
		InitActivityControl();
		InitFunListItem();
		
		OnActivityCreated();
	}
	
	protected void OnSetupLayoutRes(){}
	
	protected void OnActivityCreated(){}
	

	
	@Override
	public void OnNotifyDataChanged() {
	}
	
	@Override
	public void onClick(View v) {
	}

	void InitActivityControl(){
		m_lbTitle=(TextView)findViewById(R.id.lbTitle);
		m_lstFun=(ListView)findViewById(R.id.lstFun);
		
		m_lstFun.setAdapter(m_FunApd);
		m_lstFun.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// A null row is ignored, so subclasses get only real items.
				FunListItem fun=(FunListItem)m_FunApd.getItem(pos);
				if(fun!=null){
					OnSelectFunItem(fun);
				}
			}			
		});
	}
	public void OnSelectFunItem(FunListItem fun){}
	
	void InitFunListItem(){
		// Registers this screen with the adapter through FunListOperIntf.
		m_FunApd.SetFunlistOperinterface(this);
		m_FunApd.notifyDataSetChanged();
	}
}
