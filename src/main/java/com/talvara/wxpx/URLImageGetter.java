/*
 * Html.fromHtml calls getDrawable once per image. Each call returns a holder that at once has the
 * stub's size and starts a thread to download and decode the source. The holder is only changed on
 * the TextView's thread, through post. After that change the text is set again, so its spans are
 * measured with the holder's new bounds.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Pictures of an article's HTML body: a placeholder at once, the picture once it has loaded,
 * and the text laid out again around it.
 */
public class URLImageGetter implements Html.ImageGetter {
    private final Context context;
    private final TextView textView;

    /** Draws whichever drawable it holds, so the text keeps its place while the picture loads. */
    static class URLDrawable extends BitmapDrawable {
        /**
         * Replaced only on the UI thread; while it is null nothing is drawn.
         */
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null)
                drawable.draw(canvas);
        }
    }

    public URLImageGetter(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    public Drawable getDrawable(final String source) {
        final URLDrawable urlDrawable = new URLDrawable();
        setDrawable(urlDrawable, context.getResources().getDrawable(R.drawable.stub));
        // One new thread per picture, started at once.
        new Thread() {
            public void run() {
                try {
                    InputStream is = new URL(source).openStream();
                    final Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    // A reply that does not decode leaves the stub in place.
                    if (bmp == null)
                        return;
                    // Views may only be changed on their own thread, so the swap is posted to the
                    // TextView.
                    textView.post(new Runnable() {
                        public void run() {
                            setDrawable(urlDrawable, new BitmapDrawable(context.getResources(), bmp));
                            // Setting the same text again makes the TextView measure its spans
                            // afresh, now with the picture's bounds.
                            textView.setText(textView.getText());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return urlDrawable;
    }

    private static void setDrawable(URLDrawable holder, Drawable d) {
        // Intrinsic size, so the picture keeps its own size; the holder copies those bounds, so
        // the text leaves exactly that space.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        holder.drawable = d;
        holder.setBounds(d.getBounds());
    }
}
