/*
 * Wraps HttpURLConnection for GET, form POST, multipart file upload and downloads, and shares the
 * WebView CookieManager singleton so native requests and web pages use one cookie store. Every
 * request starts in GetConnection, which attaches the stored cookies for the URL, the user agent
 * and default timeouts. After a 200 response, HandleResponse writes each Set-Cookie header back
 * under the request URL. Uploads run through RealUploadFile, either directly from UploadFile or on
 * a background AsyncTask from UploadFileAsync, which reports progress, completion and errors to a
 * MyUploadProgressCallBack. Exceptions are caught inside each method and come back as null, empty,
 * false or -1 results.
 */
package com.talvara.wxpx;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WebClientEx implements MyHttpClient {
	
	private CookieManager _manager;
	private String _userAgent;
			
	public WebClientEx(String userAgent){
		_manager = CookieManager.getInstance();
		_userAgent = userAgent;
	}
	
	/**
	 * Returns a connection that has not yet touched the network, or null on a malformed URL or
	 * open failure. Callers can still set the method, body and timeouts. The defaults are 10 s to
	 * connect and 5 s to read.
	 */
	private HttpURLConnection GetConnection(String url){
		try{
			URL connUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)connUrl.openConnection();
			conn.setRequestProperty("Cookie", _manager.getCookie(url));
			if(_userAgent != null && !_userAgent.isEmpty()){
				conn.setRequestProperty("User-Agent", _userAgent);
			}			
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(5000);
			return conn;
		}
		catch (Exception ex){
			ex.printStackTrace();
			return null;
		}		
	}
	
	/**
	 * Starts at index 1 because HttpURLConnection reports the status line at index 0 with a null
	 * key, which would end the loop at once. The loop stops at the first missing key.
	 */
	private void HandleResponse(HttpURLConnection conn, String url){
		int i = 1;			
        while (true){        	
            String headerKey = conn.getHeaderFieldKey(i);
            if (headerKey == null){
                break;
            }
            if (headerKey.equalsIgnoreCase("Set-Cookie"))
            {
            	String cookie = conn.getHeaderField(i);
            	if(cookie != null && cookie.length() > 0){
            		_manager.setCookie(url, cookie);
            	}              
            }            
            i++;
        }
	}
	
	@Override
	public String GetPageContent(String url){
		HttpURLConnection conn = GetConnection(url);
		if (conn == null){
			return null;
		}
		// A non-200 status or a read error returns this empty string, not null. readLine strips
		// line breaks, so a body "a\nb" comes back as "ab".
		String result = "";
		try {
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				HandleResponse(conn, url);
				InputStream is = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String line;
				while ((line = br.readLine()) != null){
					result += line;
				}
				is.close();   
				isr.close();				
			}
		}catch (Exception ex) {     
			ex.printStackTrace();
		}
		return result;
	}
	
	@Override
	public String PostFormData(String url, Map<String, String> values)
	{
		String result = "";
		HttpURLConnection conn = GetConnection(url);
		if (conn == null){
			return null;
		}	
		
		String rawParam = "";
		// Checked after GetConnection, which has not connected yet, so returning here sends
		// nothing.
		if (values == null){
			return null;
		}
		try{
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// 1000*30 = 30,000 ms, 30 s, for both connect and read.
			conn.setConnectTimeout(1000 * 30);
			conn.setReadTimeout(1000 * 30);
			// Only values are URL-encoded; keys go in raw. For example {"q":"a b"} gives "q=a+b&",
			// and the next step drops the trailing '&'. An empty map leaves "", so substring(0,
			// -1) throws and the method returns null.
			for(String key : values.keySet()){
				rawParam += key + "=" + URLEncoder.encode(values.get(key), "UTF-8") + "&";
			}
			rawParam = rawParam.substring(0, rawParam.length() - 1);  
						
			byte[] post_data = rawParam.getBytes();  
			OutputStream pos = conn.getOutputStream();  
			pos.write(post_data);
			pos.flush();  
			pos.close();
			
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				HandleResponse(conn, url);
			}
			
			// The body is read even when the status is not 200; for error statuses such as 404,
			// getInputStream throws, and the catch returns null.
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null){
				result += line;
			}
			is.close();
			isr.close();
			return result;	
		}
		catch (Exception ex){
			return null;
		}   
	}  
	
	@Override
	public Boolean UploadFile(String url, String path){
		// Synchronous: it blocks the caller until the response is read and returns true only for a
		// result of 0.
		Integer ret = RealUploadFile(url, path, null, null);
		if(ret == 0){
			return true;
		}
		else{
			return false;
		}
	}
	
	private Integer RealUploadFile(String url, String path, AsyncFileUploadTask task, Map<String, String> extraData){		
		AsyncFileUploadProgressInfo progressInfo =  new AsyncFileUploadProgressInfo();
		File f = new File(path);
	    String fileName = f.getName();
	    String lineEnd = "\r\n";
	    String twoHyphens = "--";
	    String boundary =  "*****";
	    
		HttpURLConnection conn = GetConnection(url);

	    int bytesRead, bytesAvailable, bufferSize = 0;
	    int totalBytesSent = 0;
	    int maxBufferSize = 1024;
	    FileInputStream fileInputStream = null;
		try{
			conn.setDoInput(true);
		    conn.setDoOutput(true);
		    conn.setUseCaches(false);
		    conn.setRequestMethod("POST");
		    fileInputStream = new FileInputStream(f);
		    // available() is taken as the file's full size and sets both the progress total and
		    // the fixed body length.
		    bytesAvailable = fileInputStream.available();
		    
		    progressInfo.totalBytesToSend = bytesAvailable;
		    
		    byte[] beginStr = (twoHyphens + boundary + lineEnd).getBytes("UTF-8");
		    byte[] fileInfoStr = ("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName +"\"" + lineEnd).getBytes("UTF-8");
		    byte[] lineEndStr = lineEnd.getBytes("UTF-8");
		    byte[] endStr = (twoHyphens + boundary + twoHyphens + lineEnd).getBytes("UTF-8");
		    
		    // With this boundary, beginStr is "--*****\r\n" (9 bytes), endStr is "--*****--\r\n"
		    // (11) and each lineEnd is 2, so the fixed part is 9 + 2 + 2 + 11 = 24 bytes plus the
		    // header line. The two lineEnds are the blank line after the header and the line after
		    // the file bytes.
		    int contentLength = beginStr.length + fileInfoStr.length + lineEndStr.length + lineEndStr.length + endStr.length;
		    
		    String formDataStr = "";
		    if(extraData != null){
		    	for(String key : extraData.keySet())
		    	{
		    		byte[] dataInfoStr = ("Content-Disposition: form-data; name=\"" + key +"\"" + lineEnd).getBytes("UTF-8");
		    		byte[] dataStr = extraData.get(key).getBytes();
		    		// Each extra field is a complete part; only the file part after them ends with
		    		// the closing boundary.
		    		formDataStr += new String(beginStr) + new String(dataInfoStr) + 
		    					   new String(lineEndStr) + new String(dataStr) +
		    					   new String(lineEndStr);
		    	}
		    	// Counted in the UTF-8 bytes written below, not in characters.
		    	contentLength += formDataStr.getBytes("UTF-8").length;
		    }
		    
		    // Fixed-length mode needs exactly contentLength + bytesAvailable bytes written, so any
		    // change to the parts written below must be matched in contentLength. The timeouts of
		    // 1000*60*60 = 3,600,000 ms are one hour each.
		    conn.setFixedLengthStreamingMode(contentLength + bytesAvailable);
		    conn.setConnectTimeout(1000 * 60 * 60);
		    conn.setReadTimeout(1000 * 60 * 60);
		    conn.setRequestProperty("Connection","Keep-Alive");
		    conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
		    conn.setDoOutput(true);
		    OutputStream dos = conn.getOutputStream();  
		 
		    if(formDataStr != null){
		    	dos.write(formDataStr.getBytes("UTF-8"));
		    }
		    dos.write(beginStr);
		    dos.write(fileInfoStr);
		    dos.write(lineEndStr);

	        // The buffer is sized once, to at most 1024 bytes. For an empty file the buffer has
	        // length 0, read returns 0, and the loop is skipped.
	        bufferSize = Math.min(bytesAvailable, maxBufferSize);
	        byte[] buffer = new byte[bufferSize];
	        bytesRead = fileInputStream.read(buffer, 0, bufferSize);  
	     
	        while (bytesRead > 0 && bytesAvailable > 0){
	        	// a failed write or read ends the upload loop; the write's error fails the upload below
	        	try{
		        	dos.write(buffer, 0, bytesRead);
		        	dos.flush();
		        	totalBytesSent += bytesRead;
		        	if(task != null){
		        		progressInfo.bytesSent = totalBytesSent;
		        		// For example, 2048 of 4096 bytes sent gives 0.5. Progress is only
		        		// computed when an AsyncFileUploadTask drives the upload.
		        		progressInfo.percentage = (float)progressInfo.bytesSent / progressInfo.totalBytesToSend;	        		
		        		task.MyPublishProgress(progressInfo);	        		
		        	}
	        	}
	        	catch(Exception e){
	        		e.printStackTrace();
	        		break;
	        	}
	        	try{
		        	bytesAvailable = fileInputStream.available();
		        	bufferSize = Math.min(bytesAvailable, maxBufferSize);
		        	bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	        	}
	        	catch(Exception e){
	        		e.printStackTrace();
	        		break;
	        	}
		    }
	        // Ends the file part and writes the closing boundary; both are counted in
	        // contentLength.
	        dos.write(lineEndStr);
			dos.write(endStr);
			
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				HandleResponse(conn, url);
			}
			
		    String uploadRet = "";
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null){
				uploadRet += line;
			}
			// Hands the response body to the task for onPostExecute; the synchronous path discards
			// it.
			if(task != null){
				task.res = uploadRet;
			}
		    conn.disconnect();
		    fileInputStream.close();
			dos.flush();
			dos.close();
			System.gc();
			return 0;
		}
		catch(Exception e){
			e.printStackTrace();
			try{
				if(fileInputStream != null)
					fileInputStream.close();
			}
			catch(Exception ce){
			}
			// This path is reached by any exception, including a null conn from GetConnection,
			// which fails at its first call. It returns -1 after closing the file.
			if(conn != null)
				conn.disconnect();
			return -1;
		}
	}
	
	/**
	 * Bundles the arguments for one background upload; doInBackground uses only the first element
	 * passed.
	 */
	public class AsyncFileUploadTaskInfo{
		public MyUploadProgressCallBack callback;
		public WebClientEx client;
		public String uploadUrl;
		public String filePath;
		public Map<String, String> extraData;
	}
	
	/**
	 * One instance per upload is filled in and republished for each chunk sent.
	 */
	public class AsyncFileUploadProgressInfo{
		public long bytesSent;
		public long totalBytesToSend; 
		public float percentage;
	}
	
	public class AsyncFileUploadTask extends AsyncTask<AsyncFileUploadTaskInfo, AsyncFileUploadProgressInfo, Integer>
	{
		private AsyncFileUploadTaskInfo _taskInfo;
		/**
		 * Written by RealUploadFile on the worker thread only after the response is read, so it
		 * may be null when the result is -1.
		 */
		private String res;
		@Override
		protected Integer doInBackground(AsyncFileUploadTaskInfo... params) {
			_taskInfo = params[0];
			return _taskInfo.client.RealUploadFile(_taskInfo.uploadUrl, _taskInfo.filePath, this, _taskInfo.extraData);
		}
		
		@Override
		protected void onProgressUpdate(AsyncFileUploadProgressInfo... values){
			// AsyncTask runs this on the UI thread. An exception from the callback is logged
			// instead of propagating.
			try{
				_taskInfo.callback.UploadProgressReport(
					_taskInfo.client, _taskInfo.uploadUrl,
					values[0].bytesSent, values[0].totalBytesToSend, values[0].percentage);
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Integer result){
			// A result of 0 means the whole body was sent and the response read; RealUploadFile
			// otherwise returns -1.
			if(result == 0)
				_taskInfo.callback.UploadCompleteReport(
					_taskInfo.client, _taskInfo.uploadUrl, res);
			else
				_taskInfo.callback.UploadErrorReport(
					_taskInfo.client, _taskInfo.uploadUrl, result, res);
		}
		
		/**
		 * publishProgress is protected in AsyncTask, so RealUploadFile in the outer class reaches
		 * it through this public method.
		 */
		public void MyPublishProgress(AsyncFileUploadProgressInfo progressInfo){
			publishProgress(progressInfo);
		}
	}
	
	@Override
	public void UploadFileAsync(String url, String path, MyUploadProgressCallBack callback, Map<String, String> extraData){
		AsyncFileUploadTaskInfo ti = new AsyncFileUploadTaskInfo();
		ti.client = this;
		ti.uploadUrl = url;
		ti.filePath = path;
		ti.callback = callback;
		ti.extraData = extraData;
				
		// Creates a new task on each call, because an AsyncTask can execute only once. The method
		// returns at once, and results arrive through callback.
		AsyncFileUploadTask task = new AsyncFileUploadTask();
		task.execute(ti);
	}
	
	@Override
	public Boolean IfCookieExist(String url, String key){
		String cookie = _manager.getCookie(url);
		// Plain substring match over the whole cookie string, so key "id" also matches "uid=5".
		if(cookie != null && cookie.indexOf(key) >= 0){
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	public byte[] DownloadData(String url) {
		byte[] ret = null;
		try{
			HttpURLConnection conn = GetConnection(url);
			// The stream is opened before the status check. For an error status getInputStream
			// throws, and null is returned because ret is only set after a full read.
			InputStream is = conn.getInputStream();
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				HandleResponse(conn, url);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			byte[] buffer = new byte[1024];  
	        int len = 0;  
	        while ( (len = is.read(buffer)) != -1) {  
	            bos.write(buffer, 0, len);  
	        }  
			ret = bos.toByteArray();
			conn.disconnect();
			is.close();
			return ret;
		}
		catch(Exception ex){
			return ret;
		}			
	}

	@Override
	public void DownloadFile(String urlStr, String fileName) {
		try{
			File file = new File(fileName);
			// Any existing file counts as already downloaded, whatever its size.
			if(file.exists()){
				return;
			}
	        HttpURLConnection conn = GetConnection(urlStr);  
	        InputStream is = conn.getInputStream();  
	        if (HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				HandleResponse(conn, urlStr);
			}
			// Created only after the input stream opened, so a failed connection leaves no new
			// file.
			file.createNewFile();
	        int FILESIZE = 1024;  
	        OutputStream os = new FileOutputStream(file);  
	        byte[] buffer = new byte[FILESIZE];  
	        int len;
	        while ((len = is.read(buffer)) != -1) {  
	            os.write(buffer, 0, len);  
	        }  
	        os.flush();  
	        os.close();
	        is.close();
	        // All errors are swallowed and the caller gets no signal. A file created before the
	        // error is deleted, so a later call loads it again.
	        conn.disconnect();
		}
		catch(Exception ex){
			new File(fileName).delete();
		}
	}	
}
