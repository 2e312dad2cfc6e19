/*
 * Android service that brings up the peer-to-peer camera layer and keeps it running. onCreate
 * hands this service's context to P2PCamMng and P2PCommDef and builds the audio player and
 * recorder. The first onStartCommand runs InitP2PComm and starts audio, and m_bruning stops later
 * start commands from doing this again. onDestroy tears everything down and clears m_inst. Other
 * code reaches the live service through the static GetInstance, and bound clients reach it through
 * P2PCommSevBinder.
 */
package com.zenvonia.p2pComm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zenvonia.ICRAIG_PLUG.MainActivity;
import com.zenvonia.ICRAIG_PLUG.R;
import com.zenvonia.p2pComm.tools.DBCamStore;

public class P2PCommSev extends Service {
	/**
	 * Set in onCreate and again in every onStartCommand, and cleared in onDestroy, so GetInstance
	 * returns null whenever no service is alive.
	 */
	private static P2PCommSev m_inst = null;
	
    private NotificationManager mNM;
    /**
     * Becomes true only after the native layer and audio are started, which limits that startup to
     * the first start command of each service instance.
     */
    private boolean m_bruning = false;
    
    public AudioPlayer m_ADPlayer = null;
    public AudioRec m_ADRecord = null;

    /**
     * Show a notification that opens MainActivity when selected.
     */
    public void showNotification(String title, String msg) {
        // Set the icon, scrolling text and timestamp
    	Notification notification = new Notification(R.drawable.ic_launcher, msg, System.currentTimeMillis());
    	// Auto-cancel removes the notification once the user taps it, and DEFAULT_SOUND plays the
    	// default notification sound.
    	notification.flags=Notification.FLAG_AUTO_CANCEL;
      	notification.defaults = Notification.DEFAULT_SOUND;

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across calls. The
        // fixed notify id also replaces the previous notification rather than stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
        		PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, title, msg ,contentIntent);

        // Send the notification.
        mNM.notify(R.string.str_P2PSevStart, notification);
    }
    
    /**
     * Returns 0 when Wi-Fi is off, otherwise the integer address from WifiInfo, which InitP2PComm
     * passes as the last argument of InitP2PServer.
     */
    int GetMYIPAddress()
    {
    	int nIPAddr=0;
    	//need wifi permission
		WifiManager wifiMgr=(WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		if( !wifiMgr.isWifiEnabled() )
		{
			return nIPAddr;
		}
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		wifiMgr.startScan();
		nIPAddr = wifiInfo.getIpAddress();
		return nIPAddr;
    }
    
    public void InitP2PComm()
    {
    	String str;
    	// The version toast appears only while a MainActivity instance exists. If the package
    	// lookup fails, the native library's version string is shown instead.
    	MainActivity act=MainActivity.getInstance();
    	if( act !=null ){
	    	try {
	    		PackageInfo info=act.getPackageManager().getPackageInfo(act.getPackageName(), 0);	
	    		str = "Ver " + info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				str = "Ver " + nvcP2PComm.getVersion(); 
			}
	    	Toast.makeText(act, str, Toast.LENGTH_SHORT).show();
    	}
    	
    	DBCamStore.getInstance(this).ClearDBRecordMaxRec();    	
    	AlarmMng.GetInstance(this);     
    	
    	// The server must be initialised before LoadAllCamToP2PComm registers the stored cameras
    	// with it. The record cleanup and the AlarmMng singleton are set up before either step.
    	nvcP2PComm.InitP2PServer("203.0.113.15"
    			, "p2p-server.example"
    			,"", "", (short)10200, GetMYIPAddress());  
    	nvcP2PComm.setH264DecoderMode(1);
    	P2PCamMng.GetInstance().LoadAllCamToP2PComm();
    	Log.i("P2PCommSev", "ELAIN_GetProtoVersion: " + nvcP2PComm.ELAINGetProtoVersion());
    }
    
    static public P2PCommSev GetInstance()
    {
    	return m_inst;
    }
    
    public boolean isRuning()
    {
    	return m_bruning;
    }
    
    /**
     * Lets a bound client get the service object itself and call its public methods directly.
     */
    class P2PCommSevBinder extends Binder {
        public P2PCommSev getService() {
            return P2PCommSev.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new P2PCommSevBinder();

    @Override
    public void onCreate() {
    	// The static contexts are assigned here, so they are already set when onStartCommand later
    	// runs InitP2PComm.
    	m_bruning = false;
    	P2PCamMng.m_Context = this;
    	P2PCommDef.m_Context = this;
    	m_ADPlayer = new AudioPlayer();
    	m_ADRecord = new AudioRec();
    	m_inst = this;

    	mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("P2PCommSev", "Received start id " + startId + ": " + intent);
        m_inst = this;
        if( m_bruning==false ){
	        InitP2PComm();
	        // Recorder and player are both started with 8000 and 2, so capture and playback use
	        // matching settings.
	        m_ADRecord.InitAudioRec(8000, 2);
	        m_ADPlayer.StartAudioPlayer(8000, 2); //Audio play
	        m_bruning = true;
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    	// Cameras are released before the native layer is destroyed, then audio is stopped. m_inst
    	// is cleared last, before the framework callback.
    	P2PCamMng.DestoryCamMng();
    	nvcP2PComm.DestoryP2PComm(); 
    	m_ADPlayer.StopAudioPlay();
    	m_ADPlayer = null;
    	m_ADRecord.DestoryAudioREcord();
    	m_ADRecord = null;
        Log.i("P2PCommSev", "Server Stop");
    	m_inst = null;
        super.onDestroy();
    } 
}
