package com.talvara.wxpx;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Picks a directory for cached images and maps each image URL to a file name inside it.
 */
public class FileCache {
    
    public File cacheDir;
    
    public FileCache(Context context){
        //Find the dir to save cached images
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            // Only the last segment of the package name is used, e.g. "com.talvara.wxpx" gives
            // "WSLHNetVideo/wxpx/Images".
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "WSLHNetVideo/" + context.getPackageName().substring(context.getPackageName().lastIndexOf(".") + 1) + "/Images");
        }
        else {
            cacheDir = context.getCacheDir();
        }
        
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }
    
    public File getFile(String url) {
        //Identify images by the hash code of their URL.
        String hash = String.valueOf(url.hashCode());
        
        //Keep the original file name and extension around the hash
        String filename = url.substring(url.lastIndexOf('/') + 1);
        String ext = "";
        int dotInd = filename.lastIndexOf('.');
        
        if (dotInd >= 0) {
            ext = filename.substring(dotInd);
            filename = filename.substring(0, dotInd);
        }
        
        // Example: ".../a/pic.jpg" becomes "pic_<hash>.jpg". A name without a dot gets no
        // extension, and a negative hash adds a '-'.
        return new File(cacheDir, filename + "_" + hash + ext);    
    }
    
    public void clear(boolean oldOnly) {
        File[] files = cacheDir.listFiles();
        // A missing or unreadable folder holds nothing to remove.
        if (files == null)
            return;
        
        // Removes every file, or with oldOnly only files older than one week
        for (File f : files) {
            // One week in milliseconds: 7 * 24 * 3600 * 1000 = 604800000.
            if (!oldOnly || System.currentTimeMillis() - f.lastModified() >= 7L * 24L * 3600L * 1000L) {
                f.delete();
            }
        }
    }
}
