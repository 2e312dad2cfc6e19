/*
 * Maps numeric device codes to display text: status and error codes through string resources, link
 * modes to fixed names.
 */
package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.ICRAIG_PLUG.R;

/**
 * Texts of the library's device codes; m_Context is set by P2PCommSev.
 */
public class P2PCommDef {
    public static Context m_Context = null;

    /**
     * Gives "" rather than failing while no context is set, so status and error texts stay empty
     * until then.
     */
    static String GetText(int id)
    {
        if( m_Context == null )
            return "";
        return m_Context.getResources().getString(id);
    }

    public static String getP2PDevClientStatusMsg(int s)
    {
        // Codes 0..4 run from unconfigured to online; any other value, negative too, gets the
        // unknown text.
        switch (s) {
            case 0: return GetText(R.string.str_Unconfig);
            case 1: return GetText(R.string.str_Logging);
            case 2: return GetText(R.string.str_RequSev);
            case 3: return GetText(R.string.str_Cnnting);
            case 4: return GetText(R.string.str_Online);
        }
        return GetText(R.string.str_Unknow);
    }

    public static String getP2PDevClientErrorMsg(int e)
    {
        // 0 has no case, so it reads as an unknown error too.
        switch (e) {
            case 1: return GetText(R.string.stralm_UIDInvalid);
            case 2: return GetText(R.string.stralm_PwdError);
            case 3: return GetText(R.string.stralm_SevError);
            case 4: return GetText(R.string.stralm_DevOffline);
            case 5: return GetText(R.string.stralm_CnntFull);
            case 6: return GetText(R.string.stralm_TalkBusy);
            case 7: return GetText(R.string.stralm_TalkError);
        }
        return GetText(R.string.stralm_UnknowErr);
    }

    public static String getP2PDevClientLinkModeStr(int m)
    {
        switch (m) {
            case 1: return "Relay";
            case 2: return "P2P";
            case 3: return "LAN";
        }
        // An unknown mode gives "", not a resource text.
        return "";
    }
}
