/*
 * Checks the code-to-text lookups: client status 0 to 5 map to resource strings and -1 falls back
 * to Unknown; error codes 0 to 8 map to alarm strings, with 0 and 8 both the unknown error; link
 * modes 1 to 3 give Relay, P2P and LAN, while 0 and 4 give empty strings.
 */
package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.ICRAIG_PLUG.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The library's status, error and link-mode codes and the texts the device list shows for them. */
@RunWith(RobolectricTestRunner.class)
public class P2PCommDefTest {
    @Test
    public void codesGiveTheirTexts() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Static context set before any lookup; the lookup methods take no Context argument.
        P2PCommDef.m_Context = ctx;
        int[] st = {R.string.str_Unconfig, R.string.str_Logging, R.string.str_RequSev, R.string.str_Cnnting,
                R.string.str_Online, R.string.str_Unknow};
        for (int i = 0; i < st.length; i++)
            assertEquals("status " + i, ctx.getString(st[i]), P2PCommDef.getP2PDevClientStatusMsg(i));
        // A code below the range gives the same Unknown text as status 5.
        assertEquals(ctx.getString(R.string.str_Unknow), P2PCommDef.getP2PDevClientStatusMsg(-1));

        int[] err = {R.string.stralm_UnknowErr, R.string.stralm_UIDInvalid, R.string.stralm_PwdError,
                R.string.stralm_SevError, R.string.stralm_DevOffline, R.string.stralm_CnntFull,
                R.string.stralm_TalkBusy, R.string.stralm_TalkError, R.string.stralm_UnknowErr};
        for (int i = 0; i < err.length; i++)
            assertEquals("error " + i, ctx.getString(err[i]), P2PCommDef.getP2PDevClientErrorMsg(i));

        // Link modes are compared with plain strings, not resources, so they do not change with
        // the locale.
        String[] lnk = {"", "Relay", "P2P", "LAN", ""};
        for (int i = 0; i < lnk.length; i++)
            assertEquals("link " + i, lnk[i], P2PCommDef.getP2PDevClientLinkModeStr(i));
    }
}
