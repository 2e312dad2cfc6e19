package com.zenvonia.p2pComm;

import android.util.Log;

public class P2PCommCallback {
    static P2PCommCallback m_inst = null;


    /**
     * Lazy singleton without synchronization.
     */
    static public P2PCommCallback GetInstance(){
        if( m_inst == null ) {
            m_inst = new P2PCommCallback();
        }

        return m_inst;
    }

    /**
     * id is the native device handle.
     */
    public void Callback_OnP2PDeviceStatusChanged(int id, int st){
        P2PCamMng   pm = P2PCamMng.GetInstance();

        Log.d("P2PCommCallback", String.format("Callback_OnP2PDeviceStatusChanged %d -%d", id, st) );
        pm.UpdateCamDevClientStatus(id, st);
    }

}
