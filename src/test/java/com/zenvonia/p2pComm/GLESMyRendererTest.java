/*
 * Feeds the renderer that GLESMyCamView creates a run of frame sizes and after each checks the
 * reported video size, the Y buffer's capacity and first byte, and the frame-ready flag, the last
 * two read by reflection. No GL drawing takes place, only the data path.
 */
package com.zenvonia.p2pComm;

import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.opengl.GLESMyRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The renderer's data path (OpenGL does not draw here): YUV frames whose size changes. */
@RunWith(RobolectricTestRunner.class)
public class GLESMyRendererTest {
    @Test
    public void sizeChangeInOneDimensionResizesBuffersAndTakesTheFrame() {
        GLESMyRenderer r = new GLESMyCamView(RuntimeEnvironment.getApplication()).m_pRender;
        // height only, width only, then both
        int[][] sizes = {{640, 480}, {640, 360}, {320, 360}, {160, 120}};
        for (int[] s : sizes) {
            r.update(s[0], s[1]);
            // Y plane has w*h bytes, U and V a quarter each: 640x480 gives 307200 and 76800.
            byte[] y = new byte[s[0] * s[1]];
            // Filled with the height as a byte (480 gives -32, 360 gives 104, 120 gives 120), so a
            // buffer left from the previous size shows the wrong first byte.
            Arrays.fill(y, (byte) s[1]);
            r.update(y, new byte[y.length / 4], new byte[y.length / 4]);

            assertEquals(s[0], r.GetVideoW());
            assertEquals(s[1], r.GetVideoH());
            ByteBuffer yb = ReflectionHelpers.getField(r, "y");
            assertEquals(y.length, yb.capacity());
            assertEquals((byte) s[1], yb.get(0));
            assertTrue((Boolean) ReflectionHelpers.getField(r, "m_bFrameDataOK"));
        }
    }
}
