/*
 * Checks whether the device reports OpenGL ES 2.0 support and wraps android.util.Log behind the
 * SHOW_LOG switch; while it is false, each logging method returns 0 without writing anything.
 */
package com.zenvonia.p2pComm.opengl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

public class GLES20Det {

	static final boolean SHOW_LOG = false;
	static final String  SHOW_LOGID = "GLES";
	
	public static boolean detectOpenGLES20(Context context) {  
        ActivityManager am = (ActivityManager)   
                context.getSystemService(Context.ACTIVITY_SERVICE);  
        ConfigurationInfo info = am.getDeviceConfigurationInfo();  
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x00020000 means 2.0,
        // and a 3.0 device (0x00030000) also passes.
        return (info.reqGlEsVersion >= 0x00020000);  
    }  
	
	public static int LogD(String tag, String msg, Throwable tr){
		
		if(SHOW_LOG){
			// The tag is appended to SHOW_LOGID, so tag "X" logs under "GLESX".
			return android.util.Log.d(SHOW_LOGID+tag, msg, tr);
		}
		return 0;
		
	}
	
	public static int LogD(String tag, String msg){
		if(SHOW_LOG){
			return android.util.Log.d(SHOW_LOGID+tag, msg);
		}
		return 0;
	}
	
	public static int LogE(String msg){
		if(SHOW_LOG){
			return android.util.Log.e(SHOW_LOGID, msg);
		}
		return 0;
	}
	
	public static int LogE(String tag, String msg){
		if(SHOW_LOG){
			return android.util.Log.e(SHOW_LOGID+tag, msg);
		}
		return 0;

	}
	
}
