/*
 * Feeds the rotation gallery one ImageView per position from a fixed URL array. It reports a
 * near-endless count and maps every position back onto the array with a modulo, so the gallery
 * never reaches an end.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * The rotation gallery's pictures. The gallery runs round without end, so positions past the
 * last picture start again at the first.
 */
public class LazyImageAdapter extends BaseAdapter {
    private final Activity activity;
    private final String[] urls;
    /**
     * Created per adapter and public, so other code can reach the same loader.
     */
    public ImageLoader imageLoader;

    public LazyImageAdapter(Activity activity, String[] urls) {
        this.activity = activity;
        this.urls = urls;
        imageLoader = new ImageLoader(activity);
    }

    public int getCount() {
        // Integer.MAX_VALUE only when there is at least one URL, so the modulo below never divides
        // by zero. Example: with 3 URLs, position 7 maps to urls[1].
        return (urls == null || urls.length == 0) ? 0 : Integer.MAX_VALUE;
    }

    public Object getItem(int position) {
        return urls[position % urls.length];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            // Only new views get the scale type and full-size layout params; a recycled view keeps
            // them.
            iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Uses the same wrapped index as getItem, so the item and its picture always agree.
        imageLoader.DisplayImage(urls[position % urls.length], activity, iv, R.drawable.ad_wait);
        return iv;
    }
}
