/*
 * Pages through the picture URLs in the picarray extra with a ViewPager; each page is a new
 * ImageView that ImageLoader fills. The indicator text is set once for the opening index and again
 * by the page listener on every page change, both from the same list size.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The picture viewer: the article's pictures (extra picarray) in a pager, opened at extra index,
 * with "n/total" below.
 */
public class ImageDetailsActivity extends Activity {
    /**
     * One loader per activity, shared by every page.
     */
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_details);
        imageLoader = new ImageLoader(this);
        // Read once; the adapter's count and the indicator's total both come from this list.
        final ArrayList<String> pics = getIntent().getStringArrayListExtra("picarray");
        final TextView indicator = (TextView) findViewById(R.id.page_indicator);
        ViewPager pager = (ViewPager) findViewById(R.id.zoom_image_view_gallery);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return pics.size();
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Object instantiateItem(View container, int position) {
                ImageView iv = new ImageView(ImageDetailsActivity.this);
                imageLoader.DisplayImage(pics.get(position), ImageDetailsActivity.this, iv);
                ((ViewGroup) container).addView(iv);
                return iv;
            }

            // Removes the view that instantiateItem added; that view is also the page key, as the
            // identity test in isViewFromObject expects.
            public void destroyItem(View container, int position, Object object) {
                ((ViewGroup) container).removeView((View) object);
            }
        });
        // Updates the indicator only when the selected page changes.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                indicator.setText((position + 1) + "/" + pics.size());
            }
        });
        int index = getIntent().getIntExtra("index", 0);
        // The indicator is also set directly below, so the opening page shows its number even when
        // no page-change callback runs for it. Example: index 2 with 5 pictures shows 3/5.
        pager.setCurrentItem(index);
        indicator.setText((index + 1) + "/" + pics.size());
    }
}
