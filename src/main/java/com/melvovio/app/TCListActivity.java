/*
 * Base list screen that applies the shared appearance settings and reads the common intent extras.
 * It registers itself as App.act on create and on every resume, opens the database if needed, and
 * sets the divider colour and 1dp height, the background and the navbar. The title comes from the
 * "title" extra or "img", and "homebutton", true by default, shows a tinted home button.
 */
package com.melvovio.app;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

public class TCListActivity extends ListActivity {
    /**
     * Placeholder image id: the app icon unless the "ph" extra overrides it.
     */
    int ph = R.drawable.icon;
    protected ProgressDialog loading;
    protected String analytics = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.act = this;
        getListView().setDivider(new ColorDrawable(LO.getLo("cellSeparator")));
        getListView().setDividerHeight((int) Converter.convertDpToPixel(1, this));
        if (DB.isNull()) {
            DB.openDataBase(this);
        }
        TCApplication.updatelanguage(this);

        // A view missing from a subclass layout throws here, and the step is skipped.
        try {
            findViewById(android.R.id.content).setBackgroundColor(LO.getLo("backgroundColor"));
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
        if (b != null) {
            if (b.containsKey("ph")) {
                ph = b.getInt("ph");
            }
        }
        if (b == null || !b.containsKey("title")) {
            UI.setTitle("img");
        }

        // Built on App.act, which is this activity at this point, and left for subclasses to show.
        loading = new ProgressDialog(App.act);
        loading.setMessage(getString(R.string.loading));

        if (getIntent().getBooleanExtra("homebutton", true)) {
            UI.show(R.id.homebutton);
            UI.getColorOverlay(R.drawable.home_arrow, LO.getLo("navigationColor"));
        }
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        UI.setFont(parent);
    }

    /**
     * Returns to the launcher intent that LauncherUtil provides for this context.
     */
    public void home(View v) {
        startActivity(LauncherUtil.getLauncher(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        App.act = this;
    }
}
