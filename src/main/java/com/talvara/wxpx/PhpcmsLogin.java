/*
 * Configures WebLoginSession with this site's verify-code image path, login form path and field
 * names. It adds helpers that all act through the inherited m_client: login with a longer cookie
 * lifetime, a cookie-based login check, file uploads and form posts. FormatContent is separate
 * from the client and assembles an HTML body from image urls, a video url and text.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhpcmsLogin extends WebLoginSession {

	public PhpcmsLogin(String site, String userAgent) {
		super(site, "api.php?op=checkcode&code_len=4&font_size=20&width=130&height=50&font_color=&background=",
			"index.php?m=member&c=index&a=login&dosubmit=1", "username", "password", "code", userAgent);
	}
	
	/**
	 * Sets cookietime to 2592000 seconds (30 days) and then runs the base login. The reply,
	 * together with the success text, is passed to Utils.processSynLogin. Any earlier
	 * extraNameValues map on ui is replaced, not merged.
	 */
	@Override
	protected String DoLogin(UserInfo ui) {
		// 增加cookie的有效时间
		ui.extraNameValues = new HashMap<String, String>();
		ui.extraNameValues.put("cookietime", "2592000");
		String res = super.DoLogin(ui);
		Utils.processSynLogin(res, "登录成功", m_client);
		return res;
	}
	
	/**
	 * Counts as logged in when a "_username" cookie exists for the member path. The answer is
	 * false while no client exists.
	 */
	public Boolean IsLoginIn() {
		if(m_client == null) return false;
		return m_client.IfCookieExist(
				GetSite() + "index.php?m=member", "_username");
	}
	
	/**
	 * Reads the agent from a new WebView, so requests carry the same user agent string as the
	 * device's web view.
	 */
	public static String GetUserAgent(Context ctx) {
		WebView wv = new WebView(ctx);
		WebSettings settings = wv.getSettings();
		return settings.getUserAgentString();
	}
	
	/**
	 * 异步上传文件到服务器，结果通过回调返回
	 * @param moduleId 栏目编号
	 * @param filePath 文件路径
	 * @param upPath （optional 文件在服务器上的存储路径，空串表示不指定）
	 * @param upName （optional 文件在服务器上的文件名，空串表示不指定）
	 */
	public void UploadFileToPhpcms(int moduleId, String filePath, String upPath, String upName, MyUploadProgressCallBack callBack, Map<String, String> verifyCodes){
		String webpath = "index.php?m=attachment&c=attachments&a=wcupload&module=content&catid="+moduleId+"&dosubmit=1&CKEditor=content&CKEditorFuncNum=1&langCode=zh-cn";
		// upPath and upName must not be null. Each one is appended as its own parameter only when
		// it is non-empty.
		if(!upPath.equalsIgnoreCase(""))
			webpath += "&upp="+upPath;
		if(!upName.equalsIgnoreCase(""))
			webpath += "&upf="+upName;
		
		m_client.UploadFileAsync(GetSite() + webpath, filePath, callBack, verifyCodes);
	}
	
	public void UploadFileToBbs(String webPath, String filePath, MyUploadProgressCallBack callBack, Map<String, String> verifyCodes){
		m_client.UploadFileAsync(GetSite() + webPath, filePath, callBack, verifyCodes);
	}
	
	/**
	 * Joins the first two ';'-separated parts with nothing between them: "a/b/;c.jpg" gives
	 * "a/b/c.jpg", and parts after a second ';' are dropped. Null or a string without ';' is
	 * returned unchanged. "x;" also comes back as is, because split drops the trailing empty part.
	 */
	public String GetUploadedFilePath(String dstPath) {
		if(dstPath != null && dstPath.indexOf(";") >= 0) {
			String[] results = dstPath.split(";");
			if(results.length > 1) { 
				return new StringBuilder().append(results[0]).append(results[1]).toString();
			}
		}
		return dstPath;
	}
	
	public String PostFormData(String path, Map<String, String> vcodes) {
		return m_client.PostFormData(GetSite() + path, vcodes);
	}
	
	/**
	 * Order is each image as a 600-wide img tag with a br, then a download link and video player
	 * if videoPath is non-empty, then desc as raw HTML. videoPath must not be null.
	 */
	public String FormatContent(ArrayList<String> imgsPath, String videoPath, String desc) {
		String strhtml = "";
		
		// 添加图片content
		if(imgsPath != null && imgsPath.size() > 0) {
			for(int i = 0; i < imgsPath.size(); i ++) {
				strhtml	+= "<img src=\"" + imgsPath.get(i) + "\" width=\"600\"/><br/>";
			}
		}
		
		// 添加视频content
		if(!videoPath.equals("")) {
			strhtml += "<p>下载视频：<a href=" + videoPath + ">" + videoPath + "</a></p>" +
					"<br/><video src=" + videoPath + " controls=\"controls\" autoplay=\"autoplay\" width=\"650\" height=\"467\">您的浏览器不支持 video 标签，建议使用chrome观看。</video><br/>";
		}
		
		
		// 添加文本content
		strhtml += desc;
		return strhtml;
	}
}
