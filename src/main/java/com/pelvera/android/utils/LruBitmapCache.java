/*
 * Memory cache of decoded bitmaps, keyed by strings that BitmapCache builds from a file or URL
 * plus the requested width and height, so one image at two sizes makes two entries. Entries are
 * weighed in bytes, and the least recently used are evicted once the total passes half of the VM's
 * maximum heap. A disable flag turns adds into no-ops and makes lookups return null. Lookups also
 * drop entries whose bitmap was recycled elsewhere. The remaining methods clear, recycle, measure
 * and report on the cache.
 */
package com.pelvera.android.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.pelvera.android.interfaces.BitmapCache;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class LruBitmapCache extends LruCache<String,Bitmap> implements BitmapCache {

	/**
	 * While false, add does nothing and get returns null.
	 */
	private boolean bEnabled=true;
	
	//Constructor: max size is a percentage of the max heap memory, in bytes
	public LruBitmapCache() {
		super(getMaxCacheSize(50));
	}
	
	/**
	 * Weighs each entry by its bitmap's byte size, so maxSize is a byte budget rather than an
	 * entry count.
	 */
	protected int sizeOf(String key,Bitmap value){
		return PicturesUtils.getBitmapSize(value);
	}
	
	/**
	 * Example: with maxMemory 268435456 bytes and percent 50, returns 134217728. Accepts 0 to 80
	 * inclusive and throws outside that range.
	 */
	private static int getMaxCacheSize(float percent){
	
		if(percent<0 || percent>80)
			throw new IllegalArgumentException("Percent must be between 0-80");
		
		//Size expressed in bytes
		long _Total_memory=Runtime.getRuntime().maxMemory();

		return Math.round((percent/100)*_Total_memory);
	}
	
	public void enable(){
		bEnabled=true;
	}
	
	/**
	 * Empties the cache but leaves the bitmaps unrecycled.
	 */
	public void disable(){
		bEnabled=false;
		this.clear(false);
	}
	
	public boolean isEnabled(){
		return bEnabled;
	}
	
	public boolean isDisabled(){
		return !bEnabled;
	}
	
	
	public void add(File imageFile,int iWidth,int iHeight,Bitmap img){
		
		if(this.isDisabled())
			return;
		
		String fileName=BitmapCache.getFileKey(imageFile,iWidth, iHeight);
		this.put(fileName, img);

	}
	
	public void add(URL imageUrl,int iWidth,int iHeight, Bitmap img){
		
		if(this.isDisabled())
			return;
		
		String urlKey=BitmapCache.getUrlKey(imageUrl, iWidth, iHeight);
		this.put(urlKey, img);
	}
	
	public Bitmap get(File imageFile,int iWidth,int iHeight){
		
		if(this.isDisabled())
			return null;
		
		String fileName=BitmapCache.getFileKey(imageFile,iWidth, iHeight);
		Bitmap bmp=this.get(fileName);
		
		if(bmp==null)
			return null;
		
		// A bitmap recycled outside the cache is unusable, so the stale entry is dropped and the
		// lookup is treated as a miss.
		if(bmp.isRecycled()){
			this.remove(fileName);
			return null;
		}

		 return bmp;

	}
	
	public Bitmap get(URL imageUrl,int iWidth,int iHeight){
		
		if(this.isDisabled())
			return null;
		
		String urlKey=BitmapCache.getUrlKey(imageUrl, iWidth, iHeight);
		Bitmap bmp=this.get(urlKey);

		if(bmp==null)
			return null;
		
		if(bmp.isRecycled()){
			this.remove(urlKey);
			return null;
		}
				
		return bmp;
	}
		
	/**
	 * Finds the entry by equals with a linear scan over a snapshot. A bitmap not in the cache is
	 * neither recycled nor removed.
	 */
	public void remove(Bitmap bmp){
		String key=findKey(bmp);
		
		if(TextUtils.isEmpty(key))
			return;
		
        PicturesUtils.recycleBitmapSafely(bmp);
        this.remove(key);
	}
	
	public long getMaxCacheSize(){
		return this.maxSize();
	}
	
	public long getCurrentCacheSize(){
		// Recomputes the total from the live bitmaps and skips recycled ones, so it can be lower
		// than the cache's own running size.
		final Set<Map.Entry<String,Bitmap>> cache= this.snapshot().entrySet();
		
		long _total_size=0;
		
		for (Map.Entry<String,Bitmap> entry:cache) {
			
			Bitmap bmp=entry.getValue();
			if(bmp==null|| bmp.isRecycled())
				continue;
			
			
			int iBitmapSize = PicturesUtils.getBitmapSize(bmp);
			
			_total_size+=iBitmapSize;
		}
		
		return _total_size;
	}
	
	public void clear(boolean bRecycle){
		
		Map<String,Bitmap> cache=null;
		
		// The snapshot must be taken before evictAll empties the map; otherwise nothing would be
		// left to recycle.
		if(bRecycle)
			cache=this.snapshot();

		this.evictAll();

		if(cache==null)
			return;
		
		try {
			
			for (Map.Entry<String,Bitmap> entry:cache.entrySet()) {
				
				Bitmap bmp=entry.getValue();
				
				if(bmp==null||bmp.isRecycled())
					continue;

	            PicturesUtils.recycleBitmapSafely(bmp);
				

			}//end for loop
			
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs valid and invalid entry counts plus the limit and usage in MB. Bytes are divided by
	 * 1024 twice, so 134217728 bytes reads as 128.0.
	 */
	public void runCheck(){
		final Map<String,Bitmap> cache = this.snapshot();
		
		int iValidBitmaps=0;
		int iInvalidBitmaps=0;
		
		for (Map.Entry<String,Bitmap> entry:cache.entrySet()) {
			
			if (entry == null) {

				iInvalidBitmaps++;
				Utils.DebugLog("XOnePerformanceTests", "Null entry found");

				continue;
			}

			final String key = entry.getKey();
			final Bitmap bmp = entry.getValue();

			if (bmp == null) {

				iInvalidBitmaps++;
				Utils.DebugLog("XOnePerformanceTests", "Null bitmap: " + key);

				continue;
			}
			
			if(bmp.isRecycled()){
				
				iInvalidBitmaps++;				
				Utils.DebugLog("XOnePerformanceTests","Recycled bitmap: "+key);				
				
				continue;
			}
			
			Utils.DebugLog("XOnePerformanceTests","Valid bitmap: "+key);
			iValidBitmaps++;
		}
		
		StringBuilder sbMessage=new StringBuilder();
		sbMessage.append("Checking LRU bitmap cache finished.");
		sbMessage.append("\nValid bitmap count: ");
		sbMessage.append(iValidBitmaps);
		sbMessage.append("\nInvalid bitmap count: ");
		sbMessage.append(iInvalidBitmaps);
		sbMessage.append("\nMax cache size (MBs): ");
		
		long lMaxSize=getMaxCacheSize();
		
		if(lMaxSize==Long.MAX_VALUE)
			sbMessage.append("Unlimited");
		else
		{
			float lMBs=(float)lMaxSize/1024;
			lMBs/=1024;
			
			sbMessage.append(lMBs);
		}
		
		sbMessage.append("\nUsed memory (MBs): ");
		
		float lMBs= (float) getCurrentCacheSize()/1024;
		lMBs/=1024;
		
		sbMessage.append(lMBs);
		
		Utils.DebugLog("XOnePerformanceTests",sbMessage.toString());
		
	}
	
	private String findKey(final Bitmap bitmap){
		
		final Map<String,Bitmap> cache=this.snapshot();
		
		for (Map.Entry<String,Bitmap> entry:cache.entrySet()) {
			
			final Bitmap bmp = entry.getValue();
			
			if(bmp==null)
				continue;
			
			if(bmp.equals(bitmap))
				return entry.getKey();

		}
		
		return null;
	}
}
