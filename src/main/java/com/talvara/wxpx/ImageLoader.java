/*
 * Loads images from URLs into ImageViews through a file cache and one background worker thread.
 * DisplayImage records which URL each view last asked for and shows a cached file at once.
 * Otherwise it pushes a request onto a stack that PhotosLoader pops and downloads through
 * getBitmap, handing the result to BitmapDisplayer on the UI thread only if the view still wants
 * that URL. The queue, view map, memory cache, worker and pause flag are static and shared by
 * every instance; only the file cache and the start policy belong to one instance. An instance
 * made with ifStartImmediate false queues requests without starting the worker, and startThread
 * then starts it.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

public class ImageLoader {

    private static MemoryCache memoryCache=null;
    
    /**
     * Weakly keyed by view, so views that are gone drop out. The value is the latest URL each view
     * requested, which the worker uses to discard stale results for reused views.
     */
    private static Map<ImageView, String> imageViews=null; 

    private static PhotosQueue photosQueue =null;

    private static PhotosLoader photoLoaderThread = null;
    
    FileCache fileCache;  
      
    final int stub_id;  

    private boolean m_ifStartImmediately = true;
    private static boolean m_pause = false;
    
    public ImageLoader(Context context){
    	
    	stub_id = R.drawable.stub;
    	myConstruct(context,true);
    }
    
    public ImageLoader(Context context, boolean ifStartImmediate) {
        stub_id = R.drawable.stub;
        myConstruct(context,ifStartImmediate);
    }
    
    private void myConstruct(Context context, boolean ifStartImmediate){
    	// The first instance builds the shared state. Each later instance only clears the view
    	// map, so results still pending for views registered earlier find no tag and are not
    	// displayed.
    	if(photoLoaderThread==null){
    		memoryCache = new MemoryCache();
            imageViews =Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
            photosQueue = new PhotosQueue();
            photoLoaderThread=new PhotosLoader();
            photoLoaderThread.setPriority(4);
        }else{
        	imageViews.clear();
        }   
        fileCache=new FileCache(context);
        m_ifStartImmediately = ifStartImmediate;
    }
    
    public void DisplayImage(String url, Activity activity, ImageView imageView)
    {    	
    	DisplayImage(url,activity,imageView, R.drawable.stub);
    }
    
    public void DisplayImage(String url, Activity activity, ImageView imageView, int placeholderId)
    {
    	DisplayImage(url,activity,imageView,placeholderId,ImageTransformer.TRANS_TYPE_NA);
    }
    
    public void DisplayImage(String url, Activity activity, ImageView imageView, int placeholderId, int transType)
    {
    	// A null or empty URL shows only placeholderId and queues nothing. A file-cache hit
    	// is decoded synchronously on the caller's thread; a cached file that does not decode is
    	// queued to be loaded again.
    	if(url!=null&&url.length()>0){
    		Log.v("WSLHNET","request to load image: "+url);
            imageViews.put(imageView, url);
            
            File f=fileCache.getFile(url);
            Bitmap b=f.exists()?decodeFile(f):null;
    
            if(b!=null){
            	if(transType!=ImageTransformer.TRANS_TYPE_NA)
            		b = ImageTransformer.Bitmap_Transform(b,transType);
            	imageView.setImageBitmap(b);
            }else{
                queuePhoto(url, activity, imageView, transType);
                imageView.setImageResource(placeholderId);  
            }
        }else{
        	imageView.setImageResource(placeholderId); 
        }  
    }
    
    private void queuePhoto(String url, Activity activity, ImageView imageView)
    {
    	queuePhoto(url,activity,imageView,ImageTransformer.TRANS_TYPE_NA);
    }
    
    private void queuePhoto(String url, Activity activity, ImageView imageView, int transType)
    {
        // Pending requests for the same view are dropped first, so a reused view gets only its
        // newest URL. The stack then serves the most recent request first.
        photosQueue.Clean(imageView);
        PhotoToLoad p=new PhotoToLoad(url, imageView,transType);
        synchronized(photosQueue.photosToLoad){
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }
        
        //start thread if it's not started yet
        if(photoLoaderThread.getState()==Thread.State.NEW&& m_ifStartImmediately )
            photoLoaderThread.start();
    }

    public void startThread(){
    	if(photoLoaderThread.getState()==Thread.State.NEW&& !m_ifStartImmediately )
    		photoLoaderThread.start();
    }
    
    /**
     * While paused, the worker polls every second instead of waiting. The flag is shared, like the
     * worker, so the last instance to pause or resume decides.
     */
    public void pauseThread(){
    	m_pause = true;
    }
    
    public void resumeThread(){
    	m_pause = false;
    }
    
    private Bitmap getBitmap(String url) 
    {
        // Downloads only when the cached file is missing or does not decode. The response is
        // written into the cache file and decoded from there, so later calls hit the cache. Any
        // failure, including a 30-second connect or read timeout, logs and returns null, which
        // BitmapDisplayer shows as the stub.
        File f=fileCache.getFile(url);
        Bitmap b =null;
        
        if(f.exists()){
        	b = decodeFile(f);
        	Log.v("WSLHNET","cache hit for: "+url);
        }
        if (b!=null)
            return b;
        
        if(b==null){
        	try {  
                URL imageUrl = new URL(url);
            	Log.v("WSLHNET","To load image: "+url);
                HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();  
                conn.setConnectTimeout(30000);  
                conn.setReadTimeout(30000);  
                InputStream is=conn.getInputStream();
                OutputStream os = new FileOutputStream(f);  
                Utils.CopyStream(is, os);
                os.close();  
                is.close();
                conn.disconnect();
                b= decodeFile(f);  
                return b;
            } catch (Exception ex){  
               Log.e("WSLHNET","can not load image: "+url);
               return null;  
            }  
        }
    	return b;
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
        Bitmap bitmap = null;
    	try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in=new FileInputStream(f);
            BitmapFactory.decodeStream(in,null,o);
            in.close();
            
            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=160;
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
            
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            in=new FileInputStream(f);
             bitmap  =  BitmapFactory.decodeStream(in, null, o2);
            in.close();
            
        } catch (IOException e) {}
    	return bitmap ;
    }
    
    //Task for the queue
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;
	public int transType;
        
        public PhotoToLoad(String u, ImageView i, int t){
            url=u; 
            imageView=i;
	    transType=t;
        }
    }
    
    public void stopThread(){
        photoLoaderThread.interrupt();
    }
    
    public void clearCache(boolean oldOnly) {
        memoryCache.clear();
        fileCache.clear(oldOnly);
    }
    
    class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();

        public void Clean(ImageView image) {
            // The index advances only when nothing was removed, because a removal shifts later
            // items down. The stack's lock keeps the worker from popping meanwhile.
            synchronized(photosToLoad){
                for (int j = 0; j < photosToLoad.size();) {
                    if (photosToLoad.get(j).imageView == image)
                        photosToLoad.remove(j);
                    else
                        ++j;
                }
            }
        }
    }
    
    class PhotosLoader extends Thread {
        public void run() {
        	try {
                // An interrupt from stopThread ends this loop or throws out of sleep or wait;
                // either way run returns and the worker ends.
                while(!interrupted()){
                	if (m_pause)
                	{
                		Thread.sleep(1000);
                		continue;
                	}
                	// The size check runs under the lock, so a push cannot slip in before the wait;
                	// wait can still return with the stack empty, so it is checked again below.
                	synchronized(photosQueue.photosToLoad){
                		if(photosQueue.photosToLoad.size()==0)
                			photosQueue.photosToLoad.wait();
                	}
                    if(photosQueue.photosToLoad.size()!=0){
                        PhotoToLoad photoToLoad;
                        synchronized(photosQueue.photosToLoad){
                            photoToLoad=photosQueue.photosToLoad.pop();
                        }
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        // The memory cache receives the untransformed bitmap; the transform
                        // applies only to the copy that is shown.
                        memoryCache.put(photoToLoad.url, bmp);
                        String tag=imageViews.get(photoToLoad.imageView);
			if(photoToLoad.transType!=ImageTransformer.TRANS_TYPE_NA)
				bmp = ImageTransformer.Bitmap_Transform(bmp,photoToLoad.transType);
                        // The bitmap is shown only if the view's latest request is still this URL;
                        // otherwise it is dropped. The view's context must be an Activity, as the
                        // cast requires.
                        if(tag!=null && tag.equals(photoToLoad.url)){
                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
                            Activity a=(Activity)photoToLoad.imageView.getContext();
                            a.runOnUiThread(bd);
                        }
                        bmp=null;
                        System.gc();
                    }
                }   
                Log.v("WSLHNET","image loader thread interrupted");

            } catch (InterruptedException e) {}
        }
    }

    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
        public void run()
        {
            // A null bitmap, from a failed download or decode, falls back to the stub drawable.
            if(bitmap!=null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(stub_id);  
            bitmap=null;
            imageView=null;
            System.gc();
        }
    }

}
