package com.zenvonia.ICRAIG_PLUG;

/**
 * Callback that FunListItemAdapter invokes after each change to its item list.
 */
public interface FunListOperIntf {
    //更新数据
    void OnNotifyDataChanged();
}
