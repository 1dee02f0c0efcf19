/*
 * Receives completion, progress and error reports for an asynchronous upload, each with a caller
 * tag and the URL.
 */
package com.talvara.wxpx;

interface MyUploadProgressCallBack {
	void UploadCompleteReport(Object tag, String url, String response);
	void UploadProgressReport(Object tag, String url, Long current, Long total, float percentage);
	void UploadErrorReport(Object tag, String url, int code, String message);
	
}
