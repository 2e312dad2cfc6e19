/*
 * Shows a full-screen splash layout, starts the app service through the existing MainActivity
 * about 50 ms after creation, then closes itself 3 s later, with both steps run as delayed
 * messages on m_MsgHandler.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

public class StartupActivity extends Activity {

    private final static int MSG_STARTUP = 1;
    private final static int MSG_EXIT = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_startup);

        Message msg = Message.obtain();
        msg.what = MSG_STARTUP;
        // Posting with a short delay lets onCreate return and the layout appear before the service
        // starts.
        m_MsgHandler.sendMessageDelayed(msg, 50);
    }

    private Handler m_MsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STARTUP: {
                    // Relies on MainActivity.getInstance() returning an existing instance when
                    // this message runs.
                    MainActivity.getInstance().StartMyService();
                    DoDelayForStartup();
                    break;
                }

                case MSG_EXIT: {
                    finish();
                    break;
                }
            }

        }
    };

    void DoDelayForStartup() {
        Message msg = Message.obtain();
        msg.what = MSG_EXIT;
        // The screen closes about 3050 ms after onCreate, that is 50 ms plus 3000 ms.
        m_MsgHandler.sendMessageDelayed(msg, 3000);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 将菜单添加到操作栏中（如果存在）。
        getMenuInflater().inflate(R.menu.startup, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }
}
