/*
 * Turns a push notification's payload into a screen. The title comes from the intent extras, and
 * the JSON extras string supplies a "type" and a "url". For "NEWS", NewsDetails opens directly
 * with that url and title. For "VOD", the url's id parameter is used to fetch a JSON detail record
 * from the host in R.string.domain, and VideoDetails opens with its fields. Any other type hands
 * the url to a viewing app. Both detail screens also get the current time as an RFC 3339 date.
 */
package com.talvara.wxpx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NotificationReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		String extras =  bundle.getString(JPushInterface.EXTRA_EXTRA);
		// The extras must parse to a JSON object whose "type" and "url" values are strings.
		JSONObject obj = (JSONObject)JSONValue.parse(extras);
		String type = (String)obj.get("type");
		String itemurl = (String)obj.get("url");		
		
		Log.v("receive", extras);
		
		// Time is taken in the GMT+8 zone; format3339(false) gives a full date-time rather than a
		// date alone.
		Time now = new Time("GMT+8");
		now.setToNow();
		String imageurl = "";
		
		// The match ignores case, so "news" or "News" also takes this branch.
		if(type.equalsIgnoreCase("NEWS")) {
			Intent myInt = new Intent(context, NewsDetails.class);
			// A receiver's context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			myInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			Bundle newbundle = new Bundle();
			newbundle.putString("type", "NEWS");
			newbundle.putString("itemUrl", itemurl);
			newbundle.putString("title", title);
			// The notification carries no description or image, so both go out as empty strings.
			newbundle.putString("description", "");
			newbundle.putString("imageUrl", imageurl);
			if(now != null)
				newbundle.putString("date", now.format3339(false));
			myInt.putExtras(newbundle);
			context.startActivity(myInt); 
		} else if(type.equalsIgnoreCase("VOD")) {
			// 获得id
			Map<String, String> map = Utils.getQueryMap(itemurl);
			String id = map.get("id");
			
			// 获得site
			String site = context.getString(R.string.domain);
			int slash = site.indexOf('/');
			String res = "http://" + site.substring(0, slash)+"/index.php?m=notification&c=index&a=getdetail&id="+id;
			
			// 获得数据
			WebClientEx webc = new WebClientEx("");
			// The fetch runs synchronously inside onReceive, so VideoDetails starts only after the
			// reply has arrived and been parsed.
			String content = webc.GetPageContent(res);
			JSONObject subobj = (JSONObject)JSONValue.parse(content);
			
			// 启动Activity
			Intent myInt = new Intent(context, VideoDetails.class);
			myInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			Bundle newbundle = new Bundle();
			newbundle.putString("type", "VOD");
			newbundle.putString("itemUrl", itemurl);
			newbundle.putString("title", (String)subobj.get("title"));
			newbundle.putString("videoUrl", (String)subobj.get("videourl"));
			newbundle.putString("imageUrl", (String)subobj.get("imageurl"));
			// The length field arrives as a string and is parsed to an int here.
			newbundle.putInt("length", Integer.parseInt((String)subobj.get("length")));
			newbundle.putString("description", "");
			if(now != null)
				newbundle.putString("date", now.format3339(false));
			newbundle.putFloat("score", 0);
			myInt.putExtras(newbundle);
			context.startActivity(myInt); 
		} else {
			try {  
                Intent intent2 = new Intent();  
                intent2.setAction(Intent.ACTION_VIEW);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                // Any other type views the url with ACTION_VIEW. A failure to start, such as no
                // matching app, is caught and printed instead of escaping onReceive.
                Uri content_url = Uri.parse(itemurl);  
                intent2.setData(content_url);  
                context.startActivity(intent2); 
            } catch (Exception e) {  
                e.printStackTrace();  
            }  
		}
	}
}
