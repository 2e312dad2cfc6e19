/*
 * Hosts the app's tabbed main screen as an activity group, embedding CamListActivity or
 * AboutActivity in a client area chosen by a radio group. On creation it shows a full-screen
 * startup layout and posts a startup message. If the P2P service is not yet running, it starts the
 * service and waits two seconds before finishing startup; otherwise it finishes at once. Finishing
 * startup hides the startup layout, selects the device tab and starts device-status searching. The
 * static m_bExitService flag decides in onDestroy whether the service is stopped or left running
 * in the background.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MainActivity extends ActivityGroup {

    private static final int MSG_CMD_STARTUP  = 0;
    private static final int MSG_CMD_STARTUPOK = 1;

    private static final int MSG_CMD_NEWALARM = 1;

    private static final int REQ_ACTIVE_STARTUP = 0;

    /**
     * Static pointer to the live activity, set in onCreate and cleared in onDestroy, so
     * getInstance returns null outside that window.
     */
    private static MainActivity m_inst = null;
    /**
     * Set only by the Exit menu item or the dialog's Exit button and reset in onCreate; onDestroy
     * stops the service only when it is true.
     */
    public static boolean       m_bExitService = false;

    private MyHandler           m_MsgHandler;
    private LinearLayout        m_lay_Client = null;
    private FrameLayout         m_layStartup = null;

    private RadioButton         m_rdDev = null;
    private RadioButton         m_rdAbout = null;

    private RadioGroup          m_rdGrpTool = null;
    /**
     * The tab button currently shown as selected, plus the drawable it must get back when another
     * tab is chosen.
     */
    private RadioButton         m_rcSelTool = null;
    private int                 m_rcSelToolNormalimg = 0;

    /**
     * Read once in onCreate; when true, the startup message skips starting the service and its
     * two-second wait.
     */
    private boolean             m_bP2PSevRunAlready = false;


    /**
     * 返回当前实例
     * @return
     */
    public static MainActivity getInstance()
    {
        return m_inst;
    }

    /**
     * 获取本机Ip地址
     * @return
     */
    public int getLocalIpAddress() {
        // Returns the first non-loopback IPv4 address packed into an int with the first octet in
        // the high byte, or 0 when there is none or listing the interfaces fails.
        int rs = 0;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        byte[] padr = inetAddress.getAddress();
                        if(padr.length == 4) {
                            Log.d("MainActivity", String.format("IPAddr %d.%d.%d.%d\n", padr[0], padr[1], padr[2], padr[3]));
                            return (((padr[0]&0xFF)<<24)|((padr[1]&0xFF)<<16)|((padr[2]&0xFF)<<8)|(padr[3]&0xFF));
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        return rs;
    }


    void InitActivityControl()
    {
        m_rcSelTool = null;
        m_rcSelToolNormalimg = 0;
        m_lay_Client = (LinearLayout)findViewById(R.id.layClient);
        m_layStartup = (FrameLayout)findViewById(R.id.layStartup);

        m_rdDev = (RadioButton)findViewById(R.id.rdDevice);
        m_rdAbout = (RadioButton)findViewById(R.id.rdAbout);

        m_rdGrpTool = (RadioGroup)findViewById(R.id.grpRDTool);
        // Each checked change swaps the embedded activity; SwitchActiveView ignores a selection of
        // the tab already shown.
        m_rdGrpTool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged (RadioGroup group, int checkedId)
            {
                if(checkedId == R.id.rdDevice)
                {
                    SwitchActiveView(CamListActivity.class,m_rdDev,R.drawable.plug,R.drawable.plug1);
                }
                if(checkedId == R.id.rdAbout)
                {
                    SwitchActiveView(AboutActivity.class,m_rdAbout,R.drawable.about,R.drawable.about1);
                }


            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which follows.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        m_inst = this;
        m_bExitService = false;
        P2PCommSev sev = P2PCommSev.GetInstance();
        if(sev != null)
            m_bP2PSevRunAlready = sev.isRuning();

        m_MsgHandler = new MyHandler(this);

        InitActivityControl();

        Message msg = Message.obtain();
        msg.what = MSG_CMD_STARTUP;
        // The startup message runs 50 ms later on this thread's looper, after onCreate has
        // returned.
        m_MsgHandler.sendMessageDelayed(msg, 50);


    }

    static class MyHandler extends Handler {
        /**
         * Weak reference, so a queued message does not keep a destroyed activity alive; messages
         * that arrive after it is collected are dropped.
         */
        WeakReference<MainActivity> m_Act;

        MyHandler(MainActivity act) {
            m_Act = new WeakReference<MainActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity act = m_Act.get();
            if(act == null)
                return;
            switch (msg.what)
            {
                case MSG_CMD_STARTUP:
                {
                    // With the service already running, startup finishes now; otherwise the
                    // service is started and MSG_CMD_STARTUPOK finishes startup after 2000 ms.
                    if(!act.m_bP2PSevRunAlready) {
                        act.StartMyService();
                    }
                    else {
                        act.OnStartupOK();
                    }
                }
                break;

                case  MSG_CMD_STARTUPOK:
                {
                    act.OnStartupOK();
                }
                break;
            }
        }
    }

    protected void OnStartupOK()
    {
        // Undoes the full-screen flag set in onCreate, so the status bar returns along with the
        // tab screen.
        super.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        m_layStartup.setVisibility(View.GONE);
        // Checking the button fires the group listener, which already switches to CamListActivity;
        // the explicit call below then returns early, and it only does the work if the button was
        // checked before.
        m_rdDev.setChecked(true);
        SwitchActiveView(CamListActivity.class,m_rdDev,R.drawable.plug,R.drawable.plug1);

        //启动发送状态数据
        nvcP2PComm.m_bInitOK = true;
        // Runs after the switch above has started CamListActivity through the local activity
        // manager, and after m_bInitOK is set.
        CamListActivity.getInstance().PostUpdateDevStatusMsg();
        nvcP2PComm.StartSehP2PDeviceStatus();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.act_version)
        {
            // Shown only if reading the package version name throws.
            String ver = "1.2";
            try {
                ver = getPackageManager().
                        getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            Toast.makeText(MainActivity.getInstance(),
                    "Ver "+ver, Toast.LENGTH_SHORT).show();

        }
        else if (item.getItemId() == R.id.act_Exit)
        {
            // Finishing with the flag set makes onDestroy stop the P2P service.
            m_bExitService = true;
            finish();
        }
        return true;
    }

    /**
     * 提示退出程序
     */
    public void DoAppExitAsk() {
        Dialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.str_Exit)+" "+getString(R.string.app_name)+" ?");
        builder.setTitle(getString(R.string.app_name));

        builder.setPositiveButton(getString(R.string.str_Exit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                m_bExitService = true;
                finish();
            }

        });

        builder.setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }

        });

        // Background run leaves the activity and its service alive and brings the home screen to
        // the front.
        builder.setNeutralButton(getString(R.string.str_backgroud_run), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                GotoHomeActivity();
            }

        });

        dialog = builder.create();

        dialog.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Back never finishes the activity directly; it always opens the exit dialog and reports
        // the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DoAppExitAsk();
            res = true;
        } else
            res = super.onKeyDown(keyCode, event);

        return res;
    }

    boolean GotoHomeActivity()
    {
        PackageManager pm = getPackageManager();
        // Resolves the current home-screen activity and launches it as a new task, moving this app
        // to the background without finishing it.
        final ResolveInfo homeInfo = pm.resolveActivity (
                new Intent (Intent.ACTION_MAIN).addCategory (Intent.CATEGORY_HOME), 0);
        ActivityInfo ai = homeInfo.activityInfo;
        Intent startIntent = new Intent(Intent.ACTION_MAIN);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
        startActivitySafely(startIntent);
        return true;
    }

    private void startActivitySafely(Intent intent) {
        // NEW_TASK is added before the launch; launch failures are caught and only show a short
        // toast.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }

    }

    void StartMyService()
    {
        Intent intent = new Intent();
        intent.setClass(this, P2PCommSev.class);
        startService(intent);

        //启动定时通知启动完成事件
        Message msg = Message.obtain();
        msg.what = MSG_CMD_STARTUPOK;
        // Startup is treated as done after a fixed 2000 ms; nothing here waits for the service to
        // report that it is ready.
        m_MsgHandler.sendMessageDelayed(msg, 2000);
    }

    void StopMyService()
    {
        Intent intent = new Intent();
        intent.setClass(this, P2PCommSev.class);
        stopService(intent);
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "MainActivity.onDestroy");
        m_inst = null;
        // A startup message still queued must not run on the destroyed activity.
        m_MsgHandler.removeCallbacksAndMessages(null);

        // Without the exit flag, the service keeps running after the activity is destroyed.
        if(m_bExitService) {
            StopMyService();
        }
        super.onDestroy();
    }

    private void SwitchActiveView(Class actClass,RadioButton btn,int imgid,int selimg)
    {
        // Re-selecting the current tab does nothing, so the embedded activity is not restarted.
        if(btn == m_rcSelTool)
            return;

        if(m_rcSelTool != null) {
            // Restores the previous tab's normal icon and text colour before the new tab is
            // marked.
            m_rcSelTool.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(m_rcSelToolNormalimg), null, null);
            m_rcSelTool.setTextColor(getResources().getColor(R.color.clr_tabtxt));

        }
        m_rcSelTool = btn;
        m_rcSelToolNormalimg = imgid;
        m_rcSelTool.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(selimg),null,null);
        m_rcSelTool.setTextColor(getResources().getColor(R.color.clr_tabtxt_a));

        Intent intent = new Intent(MainActivity.this,actClass);
        // The activity is started in the local activity manager under its simple class name, and
        // its decor view replaces whatever the client area held.
        View actView = getLocalActivityManager().startActivity(actClass.getSimpleName(),intent).getDecorView();
        m_lay_Client.removeAllViews();
        m_lay_Client.setVisibility(View.VISIBLE);
        m_lay_Client.addView(actView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request code 0 also finishes startup, in the same way the handler does.
        if(requestCode == REQ_ACTIVE_STARTUP)
        {
            OnStartupOK();
        }
    }


}
