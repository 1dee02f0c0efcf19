/*
 * Process-wide Application subclass whose public fields give activities one shared place for site
 * info, help pages, list data, category arrays, app items, channel programs and text-switcher
 * data. onCreate sets only menuItemGenerator and leaves the other fields null. It also configures
 * the global Universal Image Loader once, before any activity starts.
 */
package com.talvara.wxpx;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

public class WSLHApplication extends Application {
	public StartScreenActivity.SiteInfo m_info;
	public StartScreenActivity.Helps[] m_helps;
    public String[] m_picture;
    public String[] m_picture2;
    public ListItemData[] m_mrotation;
    public ListItemData[] m_mrotation2;
    public ListItemData[] m_newsToday;
    public ListItemData[] m_news_top;
    public ListItemData[] m_news_hot;
    public ListItemData[] m_stream;
    public ListItemData[] m_vodHot;
    public ListItemData[] m_vodNew;
    public ListItemData[] m_vodScore;
    public ClassificationData.ClassificationDataItem[] m_newsLeiXing;
    public ClassificationData.ClassificationDataItem[] m_vodLeiXing;
    public ClassificationData.ClassificationDataItem[] m_appLanMu;
    public ClassificationData.ClassificationDataItem[] m_vodLanMu;
    public ClassificationData.ClassificationDataItem[] m_vodTime;
    public MenuItemsGenerator menuItemGenerator;
    public AppsComponent.AppItem[] appItems;
    public EPGScreenActivity.ChannelProgram[] channelProgram;
    public MultiTextViewSwitcher.MultiTextSwitcherData[] m_advb;
    public MultiTextViewSwitcher.MultiTextSwitcherData[] m_adlt;
    public MultiTextViewSwitcher.MultiTextSwitcherData[] m_adlb;
    public MultiTextViewSwitcher.MultiTextSwitcherData[] m_adnb;
	
	/**
	 * Runs once per process before any activity is created, so ImageLoader is initialised before
	 * any screen asks it for an image; the library refuses display calls until init has run.
	 */
	@Override public void onCreate() {
		super.onCreate();
		menuItemGenerator = new MenuItemsGenerator();
		// Limits set in this builder: decoded bitmaps kept in memory are at most 480x800; disc
		// copies are re-encoded as JPEG at quality 75; three loader threads run at
		// Thread.NORM_PRIORITY - 1, which is 4; requests are served first-in first-out;
		// 50*1024*1024 = 52,428,800 bytes is given for both the LRU memory cache and the disc
		// cache; at most 100 disc files are kept, named by hash code, in FileCache's cacheDir.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.memoryCacheExtraOptions(480, 800)
			.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75, null)
			.threadPoolSize(3)
			.threadPriority(Thread.NORM_PRIORITY - 1)
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new LruMemoryCache(50*1024*1024))
			.memoryCacheSize(50*1024*1024)
			.memoryCacheSizePercentage(13)
			.discCache(new UnlimitedDiscCache(new FileCache(getApplicationContext()).cacheDir))
			.discCacheSize(50*1024*1024)
			.discCacheFileCount(100)
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.imageDecoder(new BaseImageDecoder(false))
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.writeDebugLogs()
			.build();
		
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
    }
}
