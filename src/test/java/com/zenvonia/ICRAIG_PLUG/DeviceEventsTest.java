/*
 * Checks that connection errors from the library show in the device list's status column. Two
 * devices are registered through UpdateCurrCamInfor: a prepared UID with a bad password, and a UID
 * the preparation never set up.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The library's connection errors reaching the device list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    /**
     * Used to load the expected messages from the app's string resources.
     */
    Context m_ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.prepare("PL2P00001/1234/4,PL2C00002/admin/0");
        AppHost.startMain();
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    ListView list() {
        return CamListActivity.getInstance().findViewById(R.id.lstFun);
    }

    String rowStatus(int i) {
        View row = list().getAdapter().getView(i, null, list());
        return ((TextView) row.findViewById(R.id.lbItemStatus)).getText().toString();
    }

    @Test
    public void wrongPasswordAndUnknownUIDShowTheirErrors() {
        // Row 0 gets the wrong password and row 1 gets the unknown UID, in this order.
        for (String uid : new String[]{"PL2P00001", "PL2X99999"}) {
            BeanCam cam = new BeanCam();
            cam.setName(uid);
            cam.setUID(uid);
            cam.setPwd("bad");
            cam.setCamType(4);
            P2PCamMng.GetInstance().UpdateCurrCamInfor(cam);
        }
        // Both rows are polled together for up to 5 s, since the errors arrive only after
        // registration.
        assertTrue(AppHost.waitFor(() -> rowStatus(0).equals(m_ctx.getString(R.string.stralm_PwdError))
                && rowStatus(1).equals(m_ctx.getString(R.string.stralm_UIDInvalid)), 5000));
        // The password failure leaves device 0 offline.
        assertFalse(P2PCamMng.GetInstance().GetP2PCamByIndex(0).ISDeviceOnline());
    }
}
