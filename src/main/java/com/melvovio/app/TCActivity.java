/*
 * Prepares shared app state and themed chrome for fragment-based screens. onCreate stores the
 * instance in App.act, opens the database when DB reports none, applies the language, builds a
 * horizontal loading dialog, shows the tinted home button and applies the font to the whole
 * content view. onResume stores the instance again, hides the notification, restyles the
 * background and navbar from LO, and sets the title from the launching intent.
 */
package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.List;

public class TCActivity extends FragmentActivity {
    protected List<CountDownTimer> timers;
    protected String analytics = "";
    protected ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the helper calls below; onResume sets it again so it names this activity
        // whenever it returns to the front.
        App.act = this;
        
        // The database is opened only when DB reports no open connection, so later activities
        // reuse it.
        if (DB.isNull())
            DB.openDataBase(this);

        TCApplication.updatelanguage(this);
        if (!"3213".equals("")) {
            loading = new ProgressDialog(App.act);
            loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            loading.setMessage(getString(R.string.loading));
        }
        // The default is true, so the home button shows unless the intent passes homebutton as
        // false.
        if (getIntent().getBooleanExtra("homebutton", true)) {
            UI.show(R.id.homebutton);
            UI.getColorOverlay(R.drawable.home_arrow, LO.getLo("navigationColor"));
        }
        final ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        UI.setFont(parent);
    }

    public void home(View v) {
        startActivity(LauncherUtil.getLauncher(this));
    }

    public Handler confhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
    }

    @Override
    public void onResume() {
        super.onResume();
        UI.hideNotification(false);
        App.act = this;

        try {
            findViewById(android.R.id.content).setBackgroundColor(LO.getLo("backgroundColor"));
        } catch (final Exception e) {
        }
        // A layout without R.id.title makes this call throw, and the exception is ignored so the
        // rest of onResume still runs.
        try {
            findViewById(R.id.title).setBackgroundDrawable(LO.getLoDrawable("navbar"));
        } catch (final Exception e) {
        }

        final Bundle b = getIntent().getExtras();

        if (b != null && b.containsKey("title")) {
            try {
                UI.setTitle(b.getString("title"));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // The two checks cover every case: with no extras or no title extra, the title is set to
        // "img".
        if (b == null || !b.containsKey("title")) {
            UI.setTitle("img");
		}
    }
}
