/*
 * Turns fixed-label anchors in article HTML into clickable spans that open an image viewer.
 * replaceTag must run first: it collects one URL per matching anchor into the given list and
 * renames each anchor to an ac tag. The same list then goes to setHref_urlstrs before the HTML is
 * parsed with this handler, which pairs the n-th closing ac tag with the n-th URL.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

public class ImageTagHandler implements Html.TagHandler {
	private Context m_context;
	private ArrayList<String> href_urlstrs;
	private int sIndex = 0;
	private int  eIndex=0;
	/**
	 * Counts closed ac tags and is never reset, so each parse needs a fresh handler.
	 */
	private int urlindex=0;
	public ImageTagHandler(Context context) {
		m_context = context;
	}
	
	public void setHref_urlstrs(ArrayList<String> href_urlstrs){
		this.href_urlstrs = href_urlstrs;
	}
	
	@Override
	public void handleTag(boolean opening, String tag, Editable output,
		XMLReader xmlReader) {
		if(tag.toLowerCase().equals("ac")){
			if (opening) {  
                // 首先知道在何时开始一个标签  
                sIndex = output.length();  
            } else {  
                // 然后知道该标签何时结束  
                eIndex = output.length();  
                // 在标签开始到结束的位置布置MSpan  
                output.setSpan(new MSpan(href_urlstrs.get(urlindex)), sIndex,eIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                urlindex++;
            }  
		}
	}
	
	private class MSpan extends ClickableSpan implements View.OnClickListener{  
        public String imgurl;
  
        public MSpan(String url) {  
            this.imgurl = url;   
        }  
  
        @Override
        public void onClick(View v) {  
        	int index=0;
        	// Picks the first position of this URL, so a duplicate opens at its first occurrence;
        	// with no match the viewer starts at 0.
        	for(int i=0;i<href_urlstrs.size();i++){
        		if(imgurl.equals(href_urlstrs.get(i))){
        			index=i;
        			break;
        		}
        	}
        	Intent intent = new Intent(m_context,ImageDetailsActivity.class);
        	intent.putStringArrayListExtra("picarray", href_urlstrs);
        	intent.putExtra("index", index);
			m_context.startActivity(intent);
        }  
    }  
	
	public String replaceTag(String html, ArrayList<String> href_urlstrs){
		Pattern pattern = Pattern.compile("<a(\\s*?href=(\"[^\"]*?\")[^>]*?>浏览大图)</a>");  
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
           String matchstr = matcher.group(1);
           String urlstr = matcher.group(2);
           // Big-image links carry the real address Base64-encoded in the url parameter, up to the
           // next &. Other hrefs are kept with their quotes stripped.
           if(urlstr.contains("a=big_image")){
        	   Pattern image_pattern = Pattern.compile("url=(.*?)&");  
        	   Matcher image_matcher = image_pattern.matcher(urlstr);
        	   if(image_matcher.find()){
        		   String realurl = image_matcher.group(1);
        		   byte[] b = Base64.decode(realurl, Base64.DEFAULT);
        		   href_urlstrs.add(new String(b));
        	   }
           }else{
        	   href_urlstrs.add(urlstr.replaceAll("\"",""));
           }
           // group(1) runs from the whitespace after "a" through the label, so the anchor becomes
           // <ac href=...>label</ac>. Every identical anchor in the text is replaced at once.
           html = html.replace(matcher.group(0), "<ac"+matchstr+"</ac>");
       }
		return html;
	}
}
