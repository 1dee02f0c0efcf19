/*
 * Binds the live channel list: each row shows a channel image and title with two buttons, one
 * opening EPGScreenActivity for that channel and one starting playback in VideoScreenActivity
 * after the user picks a bitrate. Row views are recycled through a ViewInfoHolder, and the click
 * listeners read the channel from the button tag, which getView resets on every bind. Bitrate
 * choices come from the liverate and zbDomain fields of the app's SiteInfo and are rebuilt by
 * getStreamingUrls into the shared rateUrls and rateStrs arrays on each play click.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StreamingListAdapter extends BaseAdapter {

    private Activity activity;
    private ListItemData[] data;
    /**
     * Parallel to rateStrs: the index of the chosen dialog item selects the URL at the same index.
     * Both arrays are replaced on each getStreamingUrls call that finds a liverate value.
     */
    private String[] rateUrls;
    private String[] rateStrs;
    public ImageLoader imageLoader;                                             
    public WSLHApplication m_app;
    
    public StreamingListAdapter(Activity activity, ImageLoader imageLoader, ListItemData[] data) {
        this.activity = activity;
        m_app = (WSLHApplication)activity.getApplication();
        this.data = data;
        
        this.imageLoader = imageLoader;
    }

    /**
     * A null list shows no rows.
     */
    public int getCount() {
        return data == null ? 0 : data.length;
    }

    /**
     * Returns the position itself, not the ListItemData, so getItem gives no access to the
     * channel.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItemData item = data[position];

        LinearLayout rl = (LinearLayout)convertView;
        StreamingListAdapter.ViewInfoHolder holder;
        // Listeners are attached only when a row is inflated; because they take the channel from
        // the button tag at click time, one listener per button serves whatever item the recycled
        // row shows later.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rl = (LinearLayout)inflater.inflate(R.layout.streamingitem, null);

            holder = new StreamingListAdapter.ViewInfoHolder();
            holder.image = (ImageView)rl.findViewById(R.id.imageViewIcon);
            holder.title = (TextView)rl.findViewById(R.id.textViewTitle);

            holder.btnPlayRecorded = ((ImageButton)rl.findViewById(R.id.buttonPlayRecorded));
            holder.btnPlayRecorded.setTag(item);
            holder.btnPlayRecorded.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ListItemData clickedItem = (ListItemData)v.getTag();

                    Intent myInt = new Intent(activity, EPGScreenActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("title", clickedItem.title);
                    bundle.putString("itemId", clickedItem.videoUrl);
                    bundle.putString("imageUrl", clickedItem.imageUrl);
                    // date is optional; when present it is sent as the text produced by
                    // format3339(false).
                    if (clickedItem.date != null)
                        bundle.putString("date", clickedItem.date.format3339(false));  
                    
                    myInt.putExtras(bundle);
                    activity.startActivity(myInt);          
                }
            });
            
            holder.btnPlay = ((ImageButton)rl.findViewById(R.id.buttonPlay));
            holder.btnPlay.setTag(item);
            holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final ListItemData clickedItem = (ListItemData)v.getTag();

                    // showDialog returns the user's choice; only CANCEL aborts, and any other
                    // result goes on to the bitrate picker.
                    if (Utils.isMobileNetworkUsed(activity))// On a mobile network, ask before streaming
                    {
                        BlockedDialog dialog = new BlockedDialog(activity);
                        int res = dialog.showDialog();
                        if (res == BlockedDialog.CANCEL)
                            return;
                    }

                    // Called for its effect on rateUrls and rateStrs; the dialog below lists
                    // rateStrs and sends rateUrls[which] as the url extra.
                    getStreamingUrls(clickedItem);

                    final Intent myInt = new Intent(activity, VideoScreenActivity.class);

                    final Bundle bundle = new Bundle(); 

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("请选择码流").setItems(rateStrs, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes the arrays as they were when this dialog was built;
                            // only this url extra reaches the player.
                            bundle.putString("url", rateUrls[which]);

                            myInt.putExtras(bundle);
                            activity.startActivity(myInt);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();                    
                }
            });
                        
            rl.setTag(holder);
        }
        else {
            holder = (StreamingListAdapter.ViewInfoHolder)rl.getTag();
        }

        // Re-tags both buttons on every bind, recycled rows included, so clicks act on the current
        // item rather than the one the row was inflated for.
        holder.btnPlayRecorded.setTag(item);
        holder.btnPlay.setTag(item);
        
        imageLoader.DisplayImage(item.imageUrl, activity, holder.image);
        if (item.title.length() >= 7) {}
        holder.title.setText(item.title);
        
        return rl;
    }

    private class ViewInfoHolder {
        ImageView image;
        TextView title;
        ImageButton btnPlayRecorded;
        ImageButton btnPlay;
    }
    
    /**
     * Parses liverate as semicolon-separated suffix,label entries. With liverate a,Low;b,High and
     * videoUrl 7 it builds zbDomain + hls-live/livepkgr/_definst_/wslhevent/hls_pindao_7_a.m3u8
     * and the same with _7_b, labelled Low and High. A null or empty liverate leaves both arrays
     * as they were and returns the existing rateUrls.
     */
    public String[] getStreamingUrls(ListItemData item) {
        String liveRate = m_app.m_info.liverate;
        if (liveRate == null || liveRate.length() == 0)
            return rateUrls;

        String[] tempItems = liveRate.split(";");
        int rateCount = tempItems.length;
        rateUrls = new String[rateCount];
        rateStrs = new String[rateCount];
        for (int i = 0; i < rateCount; i++) {
            String[] temp = tempItems[i].split(",");

            // No separator is added between zbDomain and the path, and videoUrl is used as the
            // channel part of the file name.
            rateUrls[i] = new StringBuilder(String.valueOf(m_app.m_info.zbDomain))
                .append("hls-live/livepkgr/_definst_/wslhevent/hls_pindao_")
                .append(item.videoUrl) 
                .append("_")
                .append(temp[0])
                .append(".m3u8")
                .toString();

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1)
            {
                rateUrls[i] = rateUrls[i].replace("http://", "httplive://");
            }
        
            // Each entry needs a comma; the text after it becomes the dialog label.
            rateStrs[i] = temp[1];
        }
        
        return rateUrls;
    }        
}
