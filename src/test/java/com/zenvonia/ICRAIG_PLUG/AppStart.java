package com.zenvonia.ICRAIG_PLUG;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start on this machine: Robolectric is its host and does the phone's part. It runs
 * MainActivity with the simulated devices of -Dp2p.devices (stored in the app on first start, as
 * the user would add them), lets the P2P service start and the device tab open, prints each device
 * row and writes target/main-screen.png. Run: mvn -B test -Dtest=AppStart -Dp2p.devices=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws IOException {
        String devices = System.getProperty("p2p.devices", "");
        // Without the property, three default devices of types 4, 0 and 2 are used.
        if (devices.isEmpty())
            devices = "PL2P00001/1234/4,PL2C00002/admin/0,PL2S00003/1234/2";
        AppHost.prepare(devices);
        MainActivity main = AppHost.startMain();
        int n = 0;
        // Each entry is UID/password/type. An entry with fewer fields or a non-numeric type
        // throws.
        for (String e : devices.split(",")) {
            String[] f = e.split("/");
            // Devices are named "Device 1", "Device 2", ... in entry order.
            AppHost.addDevice("Device " + (++n), f[0], f[1], Integer.parseInt(f[2]));
        }
        AppHost.idle(1000);     // the devices' settings arrive a P2P round trip after they are online
        // Redraws the rows once the settings have arrived, so the printed status includes them.
        CamListActivity.getInstance().PostUpdateDevStatusMsg();
        AppHost.idle(200);

        ListView lst = CamListActivity.getInstance().findViewById(R.id.lstFun);
        ListAdapter apd = lst.getAdapter();
        for (int i = 0; i < apd.getCount(); i++) {
            View row = apd.getView(i, null, lst);
            System.out.println(String.format("device: %s | %s | %s",
                    ((TextView) row.findViewById(R.id.lbMoveDetLevel)).getText(),
                    ((TextView) row.findViewById(R.id.lbRecFile)).getText(),
                    ((TextView) row.findViewById(R.id.lbItemStatus)).getText()));
        }

        View root = main.getWindow().getDecorView();
        // Uses the laid-out size of the window. A width or height of 0 makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Relative to the working directory; target must exist, or opening the file throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        AppHost.cleanUp();
    }
}
