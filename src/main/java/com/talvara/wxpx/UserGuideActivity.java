/*
 * Inflates every guide layout up front and keeps the views in an array, which the pager adapter
 * adds to and removes from its container. isFirstIn is read once, before the start button can
 * change it, and that reading decides at the end whether the news screen follows.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * The user guide: its pages in a pager. The last page's start button ends the guide; "isFirstIn" in prefs
 * "app_pref" is then false. Opened from the start it goes on to the news, from More it closes.
 */
public class UserGuideActivity extends Activity {
    /**
     * Pages in order; the last layout must contain R.id.startButton, because onCreate looks for
     * the button there.
     */
    private static final int[] PAGES = { R.layout.guide_page1, R.layout.guide_page2,
            R.layout.guide_page3, R.layout.guide_page4, R.layout.guide_page5 };

    /** Whether the app has a guide to show. */
    public static boolean shouldshowguide() {
        // True whenever PAGES has an entry, which with the array above is always.
        return PAGES.length > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userguide);
        // Defaults to true when the key has never been written, so the first launch counts as
        // coming from the start.
        final boolean fromStart = getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                .getBoolean("isFirstIn", true);
        final View[] views = new View[PAGES.length];
        for (int i = 0; i < PAGES.length; i++)
            views[i] = getLayoutInflater().inflate(PAGES[i], null);
        // Only the last page gets a click handler.
        views[PAGES.length - 1].findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit()
                        .putBoolean("isFirstIn", false).commit();
                // When the guide is opened from More the flag is already false, so the guide only
                // closes.
                if (fromStart)
                    startActivity(new Intent(UserGuideActivity.this, NewsScreenActivity.class));
                finish();
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return views.length;
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // The same view objects are reused, so the pager must remove a page before adding it
            // again; the view is also the page key.
            public Object instantiateItem(View container, int position) {
                ((ViewGroup) container).addView(views[position]);
                return views[position];
            }

            public void destroyItem(View container, int position, Object object) {
                ((ViewGroup) container).removeView((View) object);
            }
        });
    }
}
