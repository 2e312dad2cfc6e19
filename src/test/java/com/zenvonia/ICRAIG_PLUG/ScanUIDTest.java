package com.zenvonia.ICRAIG_PLUG;

import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A QR code read by CaptureActivity fills the UID field of the add form (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class ScanUIDTest {
    CamDetailActivity m_form;

    @Before
    public void setUp() {
        AppHost.prepare("PL2P00001/1234/4");
        AppHost.startMain();
        CamListActivity.getInstance().findViewById(R.id.btnAdd).performClick();
        AppHost.startNext().findViewById(R.id.btnAddOnlineCam).performClick();
        m_form = (CamDetailActivity) AppHost.startNext();
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    /** Presses the form's scan button, shows the code to the camera and hands the answer back. */
    void scan(String text) throws Exception {
        m_form.findViewById(R.id.btnOK).performClick();
        CaptureActivity cap = (CaptureActivity) AppHost.startNext();
        Camera.Size sz = cap.m_Camera.getParameters().getPreviewSize();
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sz.width, sz.height);
        byte[] nv21 = new byte[sz.width * sz.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < sz.height; y++)
            for (int x = 0; x < sz.width; x++)
                nv21[y * sz.width + x] = (byte) (m.get(x, y) ? 0 : 255);
        shadowOf(cap.m_Camera).invokePreviewCallback(nv21);
        assertTrue(cap.isFinishing());
        shadowOf(m_form).receiveResult(cap.getIntent(), shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
    }

    @Test
    public void scannedUIDFillsTheFormAndOtherTextIsRefused() throws Exception {
        EditText uid = m_form.findViewById(R.id.edPwd);
        scan("PL2P00001");
        assertEquals("PL2P00001", uid.getText().toString());

        scan("http://example.com/");
        assertEquals(m_form.getString(R.string.stralm_UIDInvalid), ShadowToast.getTextOfLatestToast());
        assertEquals("PL2P00001", uid.getText().toString());
    }
}
