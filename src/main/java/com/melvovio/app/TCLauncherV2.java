/*
 * Shows a paged grid of launcher entries for an app, venue or event, with an optional rotating ad
 * strip above it. onCreate picks the scope (type and typeid) from the intent, sizes the pager to a
 * whole number of 114dp rows and calls fill. fill reloads the ads, counts the launchers that
 * resolve to an intent, and builds one pager page per numRows * 3 of them, plus page markers. Each
 * page is built lazily by ViewPagerAdapter, which calls fillLauncher to rebuild the shared tabs
 * list for that page before wrapping it in a grid adapter. onResume refills when the launcher
 * count changes, and onDestroy cancels the ad timers.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.modules.SearchListAll;
import com.melvovio.app.modules.Settings;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Notifications;
import com.melvovio.app.utils.TCLauncherItem;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UserModule;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class TCLauncherV2 extends TCActivity implements ViewPager.OnPageChangeListener {
    /**
     * Items for the page most recently built by fillLauncher; it is reassigned to a fresh list
     * each time, so adapters for earlier pages keep their own lists.
     */
    List<TCLauncherItem> tabs = new ArrayList<TCLauncherItem>();
    TCLauncherV2Adapter adapter;
    /**
     * One image loader shared by ad images and launcher icons.
     */
    FastImageLoader fil = new FastImageLoader();
    /**
     * All launcher rows for the current scope as loaded by fill, including those without an
     * intent; onResume compares its size with the database count.
     */
    List<TCObject> list;
    /**
     * Grid rows per pager page, recalculated in onCreate and capped at 4; each page holds numRows
     * * 3 launchers.
     */
    int numRows = 3;
    /**
     * Shared by every ad view: slidein moves a view from one screen width to the right into place,
     * and slideout moves it one width to the left, both over 500 ms and held at their end
     * position.
     */
    TranslateAnimation slidein, slideout;
    /**
     * Ads currently rotating, in database order; showAds rebuilds it and onDestroy cancels its
     * timers.
     */
    List<Ad> adlist;
    /**
     * Index into the ad list of the ad on screen; the multi-ad click handler reads it so that a
     * tap opens the ad currently visible.
     */
    int active;

    /**
     * Opens the Settings screen; the View parameter lets it serve as a layout click handler.
     */
    public void showSettings(View v) {
        Intent i = new Intent(TCLauncherV2.this, Settings.class);
        startActivity(i);
    }

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.viewpager);
        super.onCreate(savedInstanceState);

        ((ImageView) findViewById(R.id.searchbtn)).setImageDrawable(UI.getColorOverlay(R.drawable.search, LO.getLo("navigationColor")));

        // analytics is appended to every logged path, so an extra passed in here carries the
        // caller's suffix into this screen's logs and into launched modules.
        if (getIntent().hasExtra("analytics")) {
            analytics = getIntent().getStringExtra("analytics");
        }
        if (DB.isNull()) {
            DB.openDataBase();
        }

        slidein = new TranslateAnimation(getWindowManager().getDefaultDisplay().getWidth(), 0, 0, 0);
        slideout = new TranslateAnimation(0, -getWindowManager().getDefaultDisplay().getWidth(), 0, 0);
        slidein.setDuration(500);
        slideout.setDuration(500);
        // FillAfter keeps a slid-out ad off screen after its animation ends, until Ad.unset clears
        // the animation.
        slideout.setFillAfter(true);
        slidein.setFillAfter(true);

        // Scope of the launcher: a venue or event id from the extras, otherwise the app scope with
        // a fixed id; type is also the column name used in every launcher and ad query.
        if (getIntent().hasExtra("venueid")) {
            type = "venueid";
            typeid = getIntent().getStringExtra("venueid");
        } else if (getIntent().hasExtra("eventid")) {
            type = "eventid";
            typeid = getIntent().getStringExtra("eventid");
        } else {
            type = "appid";
            typeid = "3213";
        }
        // calculate and set height of viewpager
        int windowheight = getWindowManager().getDefaultDisplay().getHeight();
        // The 100 px taken off here matches the fixed height of each ad ImageView.
        if (DB.getSize("ad") > 0)
            windowheight -= 100; // imageheight
        windowheight -= Converter.convertDpToPixel(60, this); // header + footer
        int celheight = ((int) Converter.convertDpToPixel(114, this));
        numRows = 0;
        // Counts whole cells only while strictly more space than one cell remains. For example, a
        // 1280 px screen with ads leaves 1180 px; minus 120 px for 60dp at density 2 that is 1060
        // px. With 228 px cells the loop runs 4 times (832, 604, 376, 148), giving 4 rows.
        while (windowheight > celheight) {
            windowheight -= celheight;
            numRows++;
        }
        numRows = numRows > 4 ? 4 : numRows;
        // The pager is exactly numRows cells high, so each page is a whole number of grid rows.
        findViewById(R.id.viewerpager).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, numRows * celheight));
        fill();
    }

    /**
     * Wraps one rotating ad view with its display timer; the constructor adds the view to the ad
     * container, and in and out run the shared slide animations.
     */
    private class Ad {
        private CountDownTimer timer;
        private ImageView imageview;

        public Ad(CountDownTimer timer, ImageView imageview, ViewGroup parent) {
            this.timer = timer;
            this.imageview = imageview;

            parent.addView(this.imageview);
        }

        /**
         * Hides the view and drops its animation, so a finished slideout no longer holds it off
         * screen before the next rotation.
         */
        public void unset() {
            hide();
            imageview.setAnimation(null);
        }

        public void hide() {
            imageview.setVisibility(View.GONE);
        }

        public void in() {
            imageview.setVisibility(View.VISIBLE);
            imageview.startAnimation(slidein);
        }

        public void out() {
            imageview.setVisibility(View.VISIBLE);
            imageview.startAnimation(slideout);
        }

        public void start() {
            timer.start();
        }
    }

    /**
     * Rebuilds the ad strip from the ad table for the current scope, highest order_value first.
     * Two or more ads rotate on timers, a single ad is shown statically, and with none the
     * container stays empty.
     */
    public void showAds() {
        final List<TCObject> ads = DB.getListFromDb("ad", type, typeid, "order_value +0 DESC");
        // A fill again replaces the ads of the last one and stops their timers.
        if (adlist != null)
            for (Ad ad : adlist)
                ad.timer.cancel();
        ((ViewGroup) findViewById(R.id.adcontainer)).removeAllViews();

        // multiple ads
        if (ads.size() > 1) {
            ViewGroup container = (ViewGroup) findViewById(R.id.adcontainer);
            adlist = new ArrayList<TCLauncherV2.Ad>();

            int len = ads.size();
            for (int i = 0; i < len; i++) {
                final int current = i;
                final TCObject ad = ads.get(i);

                final ImageView iv = new ImageView(this);
                iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        TCObject ad = ads.get(active);
                        if (ad.has("website")) {
                            TCAnalytics.log(TCLauncherV2.this, "/App/3213" + analytics + "/ad/detail/" + ad.get("id"), "2");
                            Actions.openWebview(ad.get("website"));
                        }
                    }
                });

                fil.getBitmap(ad.get("image", ""), new FastImageLoader.LoadBitmapListener() {

                    public void bitmapLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            iv.setImageBitmap(bitmap);
                            // Fills the space that CENTER_INSIDE leaves around the image with the
                            // colour of its top-left pixel, so the strip reads as one block.
                            int color = bitmap.getPixel(0, 0);
                            iv.setBackgroundColor(color);
                        }
                    }
                });

                // Display time comes from the ad's time column in seconds, default 1, so "5" gives
                // 5000 ms. The interval equals the total, so onTick has nothing to do and onFinish
                // drives the rotation.
                long time = Long.parseLong(ad.get("time", "1")) * 1000;
                CountDownTimer timer = new CountDownTimer(time, time) {

                    public void onTick(long millisUntilFinished) {
                    }

                    // Every ad is reset, the current one slides out, and the next one, wrapping to
                    // 0 after the last, slides in and starts its own timer. For example, with 3
                    // ads and current 2, 2 + 1 > 2, so index 0 is next.
                    public void onFinish() {
                        for (Ad ad : adlist) {
                            ad.unset();
                        }

                        adlist.get(current).out();
                        int i = current + 1 > adlist.size() - 1 ? 0 : current + 1;
                        adlist.get(i).in();
                        adlist.get(i).start();
                        active = i;
                    }
                };
                adlist.add(new Ad(timer, iv, container));
            }

            // All ads start hidden; only the first is slid in and timed, and each timer starts the
            // next, so one timer runs at a time.
            for (Ad ad : adlist)
                ad.hide();

            adlist.get(0).in();
            adlist.get(0).timer.start();

        }

        // one ad
        if (ads.size() == 1) {
            // A single ad gets no timer or animation and stays until the next fill.
            UI.show(R.id.adcontainer);

            ViewGroup container = (ViewGroup) findViewById(R.id.adcontainer);

            final ImageView iv = new ImageView(this);
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            container.addView(iv);

            final TCObject o = ads.get(0);

            fil.getBitmap(o.get("image", ""), new FastImageLoader.LoadBitmapListener() {

                public void bitmapLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                        int color = bitmap.getPixel(0, 0);
                        iv.setBackgroundColor(color);
                    }
                }
            });

            // A tap logs an ad-detail event and opens the ad's website, only when the ad has one.
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (o.has("website")) {
                        TCAnalytics.log(TCLauncherV2.this, "/App/3213" + analytics + "/ad/detail/" + o.get("id"), "2");
                        Actions.openWebview(o.get("website"));
                    }
                }
            });
        }
    }

    protected void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Logs a launcher view for the scope with "id" stripped from type, so "venueid" becomes
        // "venue".
        TCAnalytics.log(this, "/App/3213" + analytics + "/" + type.replace("id", "") + "/launcher", "1");

        // list includes launchers without an intent, and DB.getSize counts the same rows, so any
        // added or removed launcher triggers a rebuild.
        if (list.size() != DB.getSize("launchers", type, typeid)) {
            fill();
        }
        // When a launcher with moduletypeid 64 exists and a logged-in user has an id, the pages
        // are rebuilt again, which recomputes the badge counts in fillLauncher.
        if (DB.getSize("launchers", "moduletypeid", "64") > 0 && UserModule.isLoggedIn(this)) {
            String userid = UserModule.getUserId(this);
            if (userid != null) {
                fill();
            }

        }
        // A dialog is shown on every resume while Notifications.message is set.
        if (Notifications.message != null) {
            new Notifications.NotificationDialog(this).show();
        }
    }

    /**
     * Applies the launcher background (the drawable if the appearance defines one, otherwise a
     * colour), reloads the ads, and rebuilds the pager and its markers from the launcher table.
     */
    public void fill() {
        if (LO.getLoDrawable("launcherBackground") == null) {
            findViewById(R.id.screen).setBackgroundColor(LO.getLo("launcherBackgroundColor"));
        } else {
            findViewById(R.id.screen).setBackgroundDrawable(LO.getLoDrawable("launcherBackground"));
        }

        showAds();

        // Kept as a double so that the division below yields a fraction.
        double numlaunchers = DB.getSize("launchers", type, typeid);
        list = DB.getListFromDb("launchers", type, typeid, "order_value +0");

        // don't count launchers that do not have an intent
        for (TCObject item : list) {
            if (LauncherUtil.getIntent(item, type, typeid) == null) {
                numlaunchers--;
            }
        }

        // The page count is a ceiling taken through the decimal text. For example, 7 launchers on
        // 9 slots gives 0.777…, whose fraction digits are non-zero, so 0 becomes 1 page; 18 gives
        // 2.0, whose fraction is 0, so there are 2 pages.
        double pages = numlaunchers / (numRows * 3);
        long rest = Long.parseLong(("" + pages).split("\\.")[1]);
        pages = (int) pages;
        if (rest > 0) {
            pages++;
        }

        findViewById(R.id.header).setVisibility(View.GONE);

        ViewPagerAdapter vpadapter = new ViewPagerAdapter((int) pages, this, type, typeid);

        ViewPager vpager = (ViewPager) findViewById(R.id.viewerpager);
        vpager.setAdapter(vpadapter);
        // This activity receives page changes so it can move the active marker.
        vpager.setOnPageChangeListener(this);

        LinearLayout markers = (LinearLayout) findViewById(R.id.pager);
        markers.removeAllViews();

        // Markers appear only when there is more than one page; the first starts active because
        // the pager opens on page 0.
        if (pages > 1) {
            UI.getColorOverlay(R.drawable.viewpager_marker_active, LO.getLo("launcherTextColor"));
            UI.getColorOverlay(R.drawable.viewpager_marker_inactive, LO.getLo("launcherTextColor"));
            for (int i = 0; i < pages; i++) {
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 2;
                lp.rightMargin = 2;
                iv.setLayoutParams(lp);
                iv.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                markers.addView(iv);
            }
        }
    }

    /**
     * Scope column and id chosen in onCreate; they are passed to the pager adapter and used by
     * every launcher, ad and analytics call.
     */
    String type, typeid;

    /**
     * Creates one grid page per position. getCount is the page count computed in fill, and
     * saveState returns null, so nothing is kept for restore.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private Context context;
        private int pages;
        String type, typeid;

        public ViewPagerAdapter(int pages, Context context, String type, String typeid) {
            this.pages = pages;
            this.context = context;
            this.type = type;
            this.typeid = typeid;
        }

        public int getCount() {
            return pages; // the number of pages
        }

        public void finishUpdate(View container) {
        }

        public boolean isViewFromObject(View view, Object object) {
            View objectView = (View) object;
            return view == objectView;
        }

        /**
         * fillLauncher must run before the adapter is created, because the adapter takes the tabs
         * list that fillLauncher has just replaced with this page's items.
         */
        public Object instantiateItem(View collection, int position) {
            ViewPager viewPager = (ViewPager) collection;

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View view = inflater.inflate(R.layout.tclauncher, null);

            fillLauncher(position, type, typeid);

            adapter = new TCLauncherV2Adapter(context);
            GridView lv = (GridView) view.findViewById(R.id.grid);

            lv.setAdapter(adapter);

            viewPager.addView(view);

            return view;
        }

        /**
         * Removes the page view; a page scrolled back into range is rebuilt from the database.
         */
        public void destroyItem(View collection, int position, Object object) {
            ViewPager viewPager = (ViewPager) collection;
            View view = (View) object;
            viewPager.removeView(view);
        }

        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View container) {
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * Builds tabs for one page. It reloads the launchers in order_value order and drops those
     * without an intent, so indices match the count used in fill. It then takes the slice for the
     * page: with 3 rows, page 1 covers indices 9 to 17.
     */
    private void fillLauncher(int page, String type, String typeid) {
        tabs = new ArrayList<TCLauncherItem>();
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0");
        List<TCObject> toRemove = new ArrayList<TCObject>();

        Intent intent;
        TCObject tco;

        // remove launchers that do not have an intent
        for (TCObject item : list)
            if (LauncherUtil.getIntent(item, type, typeid) == null)
                toRemove.add(item);
        for (TCObject remove : toRemove)
            list.remove(remove);

        for (int i = page * (numRows * 3); i < list.size() && i < ((page + 1) * (numRows * 3)); i++) {
            tco = list.get(i);
            intent = LauncherUtil.getIntent(tco, type, typeid);
            int noticount = 0;
            // Launchers of module type 65 get a badge count only when a user is logged in. The
            // count is the unread push rows, replaced by the user's unread, undeleted messages
            // when a user id is known; otherwise it is 0.
            if (tco.get("moduletypeid").equals("65")) {
                if (UserModule.isLoggedIn(this)) {
                    noticount = DB.getSize("push", "read", "0");
                    String userid = UserModule.getUserId(this);
                    if (userid != null) {
                        noticount = DB.getSize("messages", "deleted == '0' AND userid == '" + UserModule.getUserId(this) + "' AND read", "0");
                    }
                }
            }
            if (intent != null) {
                String url = "";
                int resid = R.drawable.icon;
                if (tco.get("icon") != null) {
                    String u = tco.get("icon");
                    if (u.contains("http://")) {
                        url = u;
                    } else if (u.contains("upload")) {
                        url = App.act.getString(R.string.baseimgurl) + u;
                    } else {
                        try {
                            resid = getResources().getIdentifier(u, "drawable", getPackageName());
                        } catch (Exception ex) {
                        }
                    }
                }

                tabs.add(new TCLauncherItem(tco.get("id"), tco.get("title"), url, resid, intent, noticount));
            }
        }
    }

    /**
     * Grid adapter over one page's launcher items; rows are not selectable, and each row's own
     * click listener launches the module.
     */
    private class TCLauncherV2Adapter extends ArrayAdapter<TCLauncherItem> {
        /**
         * The context.
         */
        private Context context;

        /**
         * Instantiates a new launcher adapter over the current tabs.
         *
         * @param context  the context
         */
        public TCLauncherV2Adapter(Context context) {
            super(context, 0, tabs);
            this.context = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh cell each time and applies the font. It shows a URL icon through
            // the shared loader, or otherwise the item's resource id.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            final TCLauncherItem t = getItem(position);

            View rowView = inflater.inflate(R.layout.cell_launcher, null);
            UI.setFont((ViewGroup) rowView);
            if (t.getIconurl().equals("")) {
                ((ImageView) rowView.findViewById(R.id.icon)).setImageResource(t.defaulticon);
            } else {
                fil.DisplayImage(t.getIconurl(), (ImageView) rowView.findViewById(R.id.icon));
            }
            TextView noticountTv = (TextView) rowView.findViewById(R.id.number);
            // The badge shows only for a positive count.
            if (t.getNoticount() > 0) {
                noticountTv.setText("" + t.getNoticount());
                noticountTv.setVisibility(View.VISIBLE);
            } else {
                noticountTv.setVisibility(View.GONE);
            }
            TextView tv = (TextView) rowView.findViewById(R.id.text);
            tv.setText(t.getText());
            // The text colour comes from the launcherTextColor appearance row, which is read for
            // each cell and applied only when the row exists; its value is a hex string without
            // the leading #.
            TCObject textcolor = DB.getObject("appearance", "controlname", "launcherTextColor");
            if (textcolor.has("controlname"))
                tv.setTextColor(Color.parseColor("#" + textcolor.get("value")));

            rowView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        // When UserModule.doLogin returns false the launcher's intent starts
                        // directly; otherwise a login dialog for this item is shown. getIntent
                        // here is the activity's own intent, so analytics is forwarded only when
                        // this screen received it. Any exception is printed and nothing else
                        // happens.
                        if (!UserModule.doLogin(context, t)) {
                            Intent intent = t.getIntent();
                            if (getIntent() != null && getIntent().hasExtra("analytics"))
                                intent.putExtra("analytics", analytics);
                            context.startActivity(intent);
                        } else {
                            new UserModule.LoginDialog(context, t).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return rowView;
        }

    }

    public void onPageScrollStateChanged(int state) {

    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Marks the marker at the selected position active and every other marker inactive.
     */
    public void onPageSelected(int position) {
        LinearLayout markers = (LinearLayout) findViewById(R.id.pager);
        int len = markers.getChildCount();
        for (int i = 0; i < len; i++) {
            ImageView iv = (ImageView) markers.getChildAt(i);
            iv.setBackgroundDrawable(getResources().getDrawable(i == position ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
        }
    }

    /**
     * Opens the search screen over the nine listed tables.
     */
    public void search(View v) {
        Intent intent = new Intent(this, SearchListAll.class);
        String[] tables = new String[]{"attendees", "exhibitors", "sessions", "speakers", "sponsors", "events", "catalog", "venues", "groups"};
        intent.putExtra("tables", tables);
        startActivity(intent);
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Cancelling the ad timers first stops a pending rotation from touching the views of a
     * destroyed activity.
     */
    protected void onDestroy() {
        if (adlist != null)
            for (Ad ad : adlist)
                ad.timer.cancel();
        super.onDestroy();
    }
}
