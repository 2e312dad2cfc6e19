package com.zenvonia.p2pComm.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's files on external storage: one folder per camera UID holding the list image and the
 * Snapshot, Record, Alarm and Download folders. Paths are "" when no folder can be made.
 */
public class SDCardTool {

	static final String APP_FOLDER		= "P2PCam";
	static final String LOGO_FILE		= "camera.jpg";
	static final String DIR_SNAPSHOT	= "Snapshot";
	static final String DIR_RECORD		= "Record";
	static final String DIR_ALARM		= "Alarm";
	static final String DIR_DOWNLOAD	= "Download";

	public SDCardTool(Context ctx)
	{
	}

	public static boolean ChkSDCardOK()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Opens the file in another app with ACTION_VIEW, typed by its extension (an ".asf" record is
	 * video/x-ms-asf); an unknown extension is sent as any type.
	 */
	public static void openFile(Context ctx, File f)
	{
		String nm = f.getName();
		String type = null;
		int pos = nm.lastIndexOf('.');
		if(pos >= 0)
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(nm.substring(pos + 1).toLowerCase());
		if(type == null)
			type = "*/*";

		Intent itn = new Intent(Intent.ACTION_VIEW);
		// Needed to start an activity from a context that is not an Activity.
		itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		itn.setDataAndType(Uri.fromFile(f), type);
		try
		{
			// When no app takes the type, nothing happens.
			ctx.startActivity(itn);
		}catch(ActivityNotFoundException e)
		{
		}
	}

	public boolean SDCardOK()
	{
		return ChkSDCardOK();
	}

	public boolean FileExists(String f)
	{
		if(f == null || f.length() == 0)
			return false;
		return new File(f).exists();
	}

	/**
	 * Returns the folder, created if needed, or null when the storage is not mounted or the folder
	 * cannot be made. sub null means the camera folder itself.
	 */
	File GetCameraDir(String uid, String sub)
	{
		// An empty uid also gives null, so no folder is made directly under APP_FOLDER.
		if(!SDCardOK() || uid == null || uid.length() == 0)
			return null;
		File dir = new File(Environment.getExternalStorageDirectory(), APP_FOLDER + "/" + uid);
		if(sub != null)
			dir = new File(dir, sub);
		// mkdirs also makes APP_FOLDER and the camera folder when they are missing.
		if(!dir.isDirectory() && !dir.mkdirs())
			return null;
		return dir;
	}

	/**
	 * A name from the current time, e.g. 20240131_142501.jpg; a second name within the same
	 * second gets _1, _2 ... so no earlier file is overwritten.
	 */
	String MakeTmvFile(String uid, String sub, String ext)
	{
		File dir = GetCameraDir(uid, sub);
		if(dir == null)
			return "";
		String nm = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File fl = new File(dir, nm + ext);
		// For example, a name taken twice in one second gives nm_1, then nm_2.
		for(int i = 1; fl.exists(); i++)
			fl = new File(dir, nm + "_" + i + ext);
		return fl.getAbsolutePath();
	}

	/**
	 * The camera's list image, the same path on every call.
	 */
	public String GetCameraImageFilePath(String uid)
	{
		File dir = GetCameraDir(uid, null);
		if(dir == null)
			return "";
		return new File(dir, LOGO_FILE).getAbsolutePath();
	}

	/**
	 * The same arguments always give the same path, since the alarm list reads the images back
	 * with it: Alarm/almid_almtime_idx.jpg, the time's spaces and other signs made "_".
	 */
	public String MakeCameraAlarmImgFile(String uid, int almid, String almtime, int idx)
	{
		File dir = GetCameraDir(uid, DIR_ALARM);
		if(dir == null)
			return "";
		// For example, "12:30:05" becomes "12_30_05". A null time with almid 3 and idx 0 gives
		// "3__0.jpg".
		String tm = (almtime == null) ? "" : almtime.replaceAll("[^0-9A-Za-z-]", "_");
		return new File(dir, almid + "_" + tm + "_" + idx + ".jpg").getAbsolutePath();
	}

	/**
	 * The library writes the recording as ASF, so the name ends in ".asf"; the caller keeps the
	 * record's image beside it with ".jpg" appended.
	 */
	public String MakeCameraRecordTmvFile(String uid)
	{
		return MakeTmvFile(uid, DIR_RECORD, ".asf");
	}

	public String MakeCameraSnapshotTmvFile(String uid)
	{
		return MakeTmvFile(uid, DIR_SNAPSHOT, ".jpg");
	}

	/**
	 * The whole remote path becomes the name, its "/" and other signs made "_", so files of the
	 * same name in different camera folders do not meet.
	 */
	public String MakeDownloadLocalFileName(String uid, String rmt)
	{
		if(rmt == null)
			return "";
		// Leading slashes are removed first, so "/sd/rec/a.asf" becomes "sd_rec_a.asf". Dots are
		// kept, so the extension stays.
		String nm = rmt.replaceAll("^/+", "").replaceAll("[^0-9A-Za-z._-]", "_");
		File dir = GetCameraDir(uid, DIR_DOWNLOAD);
		// A path of only slashes leaves an empty name and gives "".
		if(dir == null || nm.length() == 0)
			return "";
		return new File(dir, nm).getAbsolutePath();
	}

	public void CheckAllCameraUsedPath(String uid)
	{
		// Each folder is made ahead of use; the results are not needed.
		GetCameraDir(uid, null);
		GetCameraDir(uid, DIR_SNAPSHOT);
		GetCameraDir(uid, DIR_RECORD);
		GetCameraDir(uid, DIR_ALARM);
		GetCameraDir(uid, DIR_DOWNLOAD);
	}

	/**
	 * Writes the first len bytes of d to fl. With over false an existing file is kept and false is
	 * returned. On success ": " and the path are appended to msg, on failure the reason.
	 */
	public boolean SaveByteArrayFile(String fl, byte[] d, int len, StringBuffer msg, boolean over)
	{
		// A len past the end of d makes write throw, which returns false with the reason in msg.
		if(fl == null || fl.length() == 0 || d == null || len <= 0)
			return false;
		File f = new File(fl);
		if(f.exists() && !over)
			return false;

		FileOutputStream fos = null;
		boolean br = false;
		try
		{
			File dir = f.getParentFile();
			// If mkdirs fails, opening the stream throws and the reason goes to msg.
			if(dir != null && !dir.isDirectory())
				dir.mkdirs();
			fos = new FileOutputStream(f);
			fos.write(d, 0, len);
			br = true;
		}catch(Exception e)
		{
			if(msg != null)
				msg.append(": ").append(e.getMessage());
		}finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}catch(Exception e)
				{
					// A failed close also returns false, with no reason added to msg.
					br = false;
				}
			}
		}
		// The path is appended only on success.
		if(br && msg != null)
			msg.append(": ").append(fl);
		return br;
	}
}
