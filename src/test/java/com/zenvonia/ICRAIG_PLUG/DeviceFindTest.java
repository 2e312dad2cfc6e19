/*
 * Covers two ways to get a device UID into a screen: the LAN search screen and the QR capture
 * screen. Robolectric does not route activity results, so handBack and scanInto pass each child's
 * result to the screen that started it. The UID then shows in the add form's edPwd field or in the
 * Wi-Fi screen's edUID. qrFrame builds a synthetic preview frame, so the capture screen decodes a
 * real code. The form helpers are imported statically from DeviceAddTest.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.zenvonia.ICRAIG_PLUG.DeviceAddTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Finding a device's UID: LAN search (CamSehActivity) and QR scan (CaptureActivity). */
@RunWith(RobolectricTestRunner.class)
public class DeviceFindTest {
    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    static ListView searchList(CamSehActivity seh, int n) {
        // Waits up to 10 s until the search has found exactly n devices, then returns the list.
        ListView lst = seh.findViewById(R.id.lstFun);
        assertTrue(AppHost.waitFor(() -> lst.getAdapter().getCount() == n, 10000));
        return lst;
    }

    /** The position of uid in the search list. */
    static int find(ListView lst, String uid) {
        // The search list shows each UID in lbMoveDetLevel; the method returns -1 when no row
        // matches.
        ListAdapter a = lst.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (text(a.getView(i, null, lst), R.id.lbMoveDetLevel).equals(uid))
                return i;
        return -1;
    }

    /** Hands the finished child's result back to the activity that started it. */
    static void handBack(Activity parent, Activity child) {
        // Passes on the result code and intent that the child set before it finished.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void searchShowsNewAndAddedAndPickingANewOneOpensTheAddForm() {
        AppHost.prepare("PL2P00001/1234/4,PL2P00002/1234/4");
        AppHost.startMain();
        AppHost.addDevice("Plug", "PL2P00001", "1234", 4);
        CamListActivity.getInstance().findViewById(R.id.btnSeh).performClick();
        CamSehActivity seh = (CamSehActivity) AppHost.startNext();
        ListView lst = searchList(seh, 2);
        // Rows are located by UID, so the assertions do not depend on the order of search results.
        int added = find(lst, "PL2P00001"), fresh = find(lst, "PL2P00002");
        View r = lst.getAdapter().getView(added, null, lst);
        assertEquals("Already added", text(r, R.id.lbItemStatus));
        assertEquals("LAN IP address : 127.0.0.1:80", text(r, R.id.lbItemIPAddr));
        assertEquals("New device", text(lst.getAdapter().getView(fresh, null, lst), R.id.lbItemStatus));

        // Clicking the already added device starts nothing, while the new one opens the add form
        // with its UID filled in.
        lst.performItemClick(null, added, added);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        lst.performItemClick(null, fresh, fresh);
        CamDetailActivity form = (CamDetailActivity) AppHost.startNext();
        assertEquals("PL2P00002", text(form, R.id.edPwd));
        assertEquals("New device", text(form, R.id.lbSehCamera));
    }

    @Test
    public void searchOpenedFromTheAddFormFillsItsUid() {
        AppHost.prepare("PL2P00002/1234/4");
        AppHost.startMain();
        CamDetailActivity form = openAddForm();
        form.findViewById(R.id.btnCamDetSeh).performClick();
        CamSehActivity seh = (CamSehActivity) AppHost.startNext();
        ListView lst = searchList(seh, 1);
        lst.performItemClick(null, 0, 0);
        // Picking a result in a search opened from the form finishes the search with RESULT_OK,
        // and the handed-back result fills the form's UID.
        assertTrue(seh.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(seh).getResultCode());
        handBack(form, seh);
        assertEquals("PL2P00002", text(form, R.id.edPwd));
    }

    /** A camera preview frame (NV21) showing a QR code of txt. */
    static byte[] qrFrame(String txt, int w, int h) throws WriterException {
        // The BitMatrix is w by h, and get(x, y) is true for a dark module.
        BitMatrix m = new QRCodeWriter().encode(txt, BarcodeFormat.QR_CODE, w, h);
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; for 640x480 that
        // is 307200 + 153600 = 460800. Filling with 128 makes the chroma neutral, and the loop
        // then overwrites the luma plane with 0 for dark and 255 for light.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = (byte) (m.get(x, y) ? 0 : 255);
        return nv21;
    }

    @Test
    public void scannedQrCodeFillsTheAddFormUid() throws WriterException {
        AppHost.prepare("PL2P00002/1234/4");
        AppHost.startMain();
        CamDetailActivity form = openAddForm();
        // On the add form, btnOK opens the capture screen.
        form.findViewById(R.id.btnOK).performClick();
        CaptureActivity cap = (CaptureActivity) AppHost.startNext();
        Camera cam = cap.m_Camera;
        Camera.Size sz = cam.getParameters().getPreviewSize();
        // A single frame at the camera's own preview size is enough: the capture screen decodes
        // it, finishes, and returns the code under bar_code.
        shadowOf(cam).invokePreviewCallback(qrFrame("PL2P00002", sz.width, sz.height));
        assertTrue(cap.isFinishing());
        assertEquals("PL2P00002", shadowOf(cap).getResultIntent().getStringExtra("bar_code"));
        handBack(form, cap);
        assertEquals("PL2P00002", text(form, R.id.edPwd));
    }

    /** A scan handed back to the screen that asked for it. */
    static void scanInto(Activity screen, String code) {
        // The capture screen is only checked for opening. The result is built here, so no frame
        // decoding takes place.
        screen.findViewById(R.id.btnOK).performClick();
        Activity cap = AppHost.startNext();
        assertTrue(cap instanceof CaptureActivity);
        shadowOf(screen).receiveResult(cap.getIntent(), Activity.RESULT_OK, new Intent().putExtra("bar_code", code));
    }

    @Test
    public void scanIntoWifiSetupAndRefusalOfForeignCodes() {
        AppHost.prepare("PL2P00002/1234/4/setup");
        AppHost.startMain();
        // The phone is put on the HomeNet network before the Wi-Fi setup screen opens.
        WifiSetupTest.phoneOnWifi("HomeNet");
        WIFISetupActivity wifi = WifiSetupTest.openWifiSetup();
        scanInto(wifi, "PL2P00002");
        assertEquals("PL2P00002", text(wifi, R.id.edUID));
        // A web address is refused with Invalid UID and leaves the earlier UID in place.
        scanInto(wifi, "http://example.com/x");
        assertEquals("Invalid UID", ShadowToast.getTextOfLatestToast());
        assertEquals("PL2P00002", text(wifi, R.id.edUID));

        // The toast is reset so the next check reads the form's own refusal. XY2P00002 is refused,
        // and edPwd stays empty.
        ShadowToast.reset();
        CamDetailActivity form = openAddForm();
        scanInto(form, "XY2P00002");
        assertEquals("Invalid UID", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.edPwd));
    }
}
