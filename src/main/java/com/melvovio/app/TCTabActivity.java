/*
 * Base tab screen with the same setup as the other base screens. It becomes App.act, opens the
 * database if needed, and shows the tinted home button unless the "homebutton" extra is false. It
 * colours the main view and navbar and sets the title from the "title" extra or "img". Each resume
 * calls UI.hideNotification(false) and registers the screen as App.act again.
 */
package com.melvovio.app;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.List;

public class TCTabActivity extends TabActivity {
    protected ProgressDialog loading;
    protected List<CountDownTimer> timers;

    public void home(View v) {
        startActivity(LauncherUtil.getLauncher());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.act = this;

        if (DB.isNull()) {
            DB.openDataBase(this);
        }
        if (getIntent().getBooleanExtra("homebutton", true)) {
            UI.show(R.id.homebutton);
            UI.getColorOverlay(R.drawable.home_arrow, LO.getLo("navigationColor"));
        }

        // Layouts without a main or title view throw here, and that styling is skipped.
        try {
            findViewById(R.id.main).setBackgroundColor(LO.getLo("backgroundColor"));
        } catch (Exception ex) {
        }
        try {
            findViewById(R.id.title).setBackgroundDrawable(LO.getLoDrawable("navbar"));
        } catch (Exception ex) {
        }
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("title")) {
            try {
                UI.setTitle(b.getString("title"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (b == null || !b.containsKey("title")) {
            UI.setTitle("img");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UI.hideNotification(false);
        App.act = this;
    }

    /**
     * Passes every message straight on to the default Handler handling.
     */
    static class ConfHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    ConfHandler confhandler = new ConfHandler();

    /**
     * Results from started activities are ignored, and the base implementation is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
