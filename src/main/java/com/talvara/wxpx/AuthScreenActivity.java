/*
 * Lists the share platforms as rows that all read "not yet authorized", each with an unchecked box
 * and the launcher icon, and nothing on the screen changes that state.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Account binding: the share platforms, each with its bound state. No sign-in service is
 * reached, so none is bound.
 */
public class AuthScreenActivity extends Activity {
    /**
     * String resource ids, one per row, in list order; getItem returns the id, not the text.
     */
    private static final int[] PLATFORMS = { R.string.sinaweibo, R.string.tencentweibo,
            R.string.wechat, R.string.wechatmoments };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_auth);
        ((ListView) findViewById(R.id.lvPlats)).setAdapter(new BaseAdapter() {
            public int getCount() {
                return PLATFORMS.length;
            }

            public Object getItem(int position) {
                return PLATFORMS[position];
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is; a new one is inflated against parent but not
                // attached, because the ListView attaches it.
                View v = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.auth_page_item, parent, false);
                CheckedTextView name = (CheckedTextView) v.findViewById(R.id.ctvName);
                name.setText(getString(PLATFORMS[position]) + " " + getString(R.string.not_yet_authorized));
                // Cleared on every bind so that a recycled row never keeps a checked state.
                name.setChecked(false);
                ((ImageView) v.findViewById(R.id.ivLogo)).setImageResource(R.drawable.ic_launcher);
                return v;
            }
        });
    }
}
