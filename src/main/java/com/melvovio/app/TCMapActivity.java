/*
 * Base map screen with the same setup as the list screen. It becomes App.act, opens the database
 * if needed, and applies the font, the title (from the "title" extra or "img"), the background and
 * the navbar. The home button is shown in onResume unless the "homebutton" extra is false.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

public class TCMapActivity extends MapActivity {
    protected String analytics = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.act = this;
        if (DB.isNull()) {
            DB.openDataBase();
        }
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        UI.setFont(parent);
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
        // Failures here, such as a layout without these views, are ignored.
        try {
            findViewById(android.R.id.content).setBackgroundColor(LO.getLo("backgroundColor"));
        } catch (Exception ex) {
        }
        try {
            findViewById(R.id.title).setBackgroundDrawable(LO.getLoDrawable("navbar"));
        } catch (Exception ex) {
        }
    }

    public void home(View v) {
        startActivity(LauncherUtil.getLauncher());
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.act = this;

        if (getIntent().getBooleanExtra("homebutton", true)) {
            UI.show(R.id.homebutton);
            UI.getColorOverlay(R.drawable.home_arrow, LO.getLo("navigationColor"));
        }
    }

    /**
     * Required by MapActivity; these maps show no route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
}
