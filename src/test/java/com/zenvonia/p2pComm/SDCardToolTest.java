/*
 * Checks, under Robolectric, how SDCardTool names and writes files: per-device paths that stay the
 * same across calls, snapshot names that avoid an existing file, the overwrite flag and byte count
 * of SaveByteArrayFile, and empty answers once storage is removed.
 */
package com.zenvonia.p2pComm;

import android.os.Environment;

import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** The storage rules that the list logo, snapshots, alarm images and downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class SDCardToolTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh tool on the
     * Robolectric application.
     */
    SDCardTool m_sd = new SDCardTool(RuntimeEnvironment.getApplication());

    @Test
    public void pathsPerDeviceAndOverwriteFlag() throws Exception {
        // Each test sets its own storage state, so neither test depends on the state the other
        // leaves behind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String logo = m_sd.GetCameraImageFilePath("PL2C00001");
        assertEquals(logo, m_sd.GetCameraImageFilePath("PL2C00001"));
        assertNotEquals(logo, m_sd.GetCameraImageFilePath("PL2C00002"));
        // Equal arguments must give equal alarm-image paths, while download names must differ when
        // only the remote folder differs.
        assertEquals(m_sd.MakeCameraAlarmImgFile("PL2C00001", 7, "2024-01-31 14:25:01", 1),
                m_sd.MakeCameraAlarmImgFile("PL2C00001", 7, "2024-01-31 14:25:01", 1));
        assertNotEquals(m_sd.MakeDownloadLocalFileName("PL2C00001", "/sdcard/a/x.rec"),
                m_sd.MakeDownloadLocalFileName("PL2C00001", "/sdcard/b/x.rec"));

        // two snapshots in the same second do not share a file
        String s1 = m_sd.MakeCameraSnapshotTmvFile("PL2C00001");
        // s1 is written to disk before s2 is asked for, so the check covers a new name chosen
        // while the first file already exists.
        assertTrue(m_sd.SaveByteArrayFile(s1, new byte[]{1}, 1, null, false));
        String s2 = m_sd.MakeCameraSnapshotTmvFile("PL2C00001");
        assertNotEquals(s1, s2);
        assertTrue(new File(s2).getParentFile().isDirectory());

        // an alarm image already stored is kept; a logo is replaced
        assertFalse(m_sd.SaveByteArrayFile(s1, new byte[]{2, 2}, 2, null, false));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(s1).toPath()));
        StringBuffer msg = new StringBuffer();
        // Only the first 2 of the 3 bytes are written, and the message buffer receives ": "
        // followed by the path.
        assertTrue(m_sd.SaveByteArrayFile(s1, new byte[]{3, 3, 3}, 2, msg, true));
        assertArrayEquals(new byte[]{3, 3}, Files.readAllBytes(new File(s1).toPath()));
        assertEquals(": " + s1, msg.toString());
    }

    @Test
    public void noStorageGivesNoPaths() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(m_sd.SDCardOK());
        // With no storage, each path maker answers an empty string, and the file calls reject that
        // empty path.
        assertEquals("", m_sd.GetCameraImageFilePath("PL2C00001"));
        assertEquals("", m_sd.MakeCameraSnapshotTmvFile("PL2C00001"));
        assertEquals("", m_sd.MakeCameraRecordTmvFile("PL2C00001"));
        assertFalse(m_sd.FileExists(""));
        assertFalse(m_sd.SaveByteArrayFile("", new byte[]{1}, 1, null, true));
    }
}
