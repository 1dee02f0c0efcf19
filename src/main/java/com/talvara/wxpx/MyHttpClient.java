/*
 * Declares the app's HTTP operations: cookie check, page fetch, form post, download to a file or
 * to bytes, and file upload, with an asynchronous upload variant reporting through
 * MyUploadProgressCallBack.
 */
package com.talvara.wxpx;

import java.util.Map;

interface MyHttpClient {
	
	Boolean IfCookieExist(String host, String cookieName);

	String GetPageContent(String url);

	String PostFormData(String url, Map<String, String> fields);

	void DownloadFile(String url, String filePath);

	byte[] DownloadData(String url);

	Boolean UploadFile(String url, String filePath);
	
	void UploadFileAsync(String urlString, String filePath, MyUploadProgressCallBack callBack, Map<String, String> fields);
}
