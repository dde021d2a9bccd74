package com.pelvera.android.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelvera.android.interfaces.BitmapCache;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Bitmap cache with no size limit that holds entries only through soft or weak references, so the
 * garbage collector decides eviction. Keys include the requested width and height, so one source
 * at two sizes makes two entries. The map is not synchronized.
 */
public class ReferenceBitmapCache implements BitmapCache {

	private final HashMap<String, Reference<Bitmap>> cache;
	private final ReferenceType referenceType;
	// We start enabled
	private boolean bEnabled = true;

	/**
	 * Only SoftReference and WeakReference are accepted. The class is mapped once to the enum, so
	 * add() never inspects the class again.
	 */
	public ReferenceBitmapCache(Class<? extends Reference> referenceClass) {
		cache = new HashMap<String, Reference<Bitmap>>();

		if (referenceClass == null) {
			throw new IllegalArgumentException("Reference class argument cannot be null");
		}
		else if (referenceClass.equals(SoftReference.class)) {
			referenceType = ReferenceType.SoftReference;
		}
		else if (referenceClass.equals(WeakReference.class)) {
			referenceType = ReferenceType.WeakReference;
		}
		else if (referenceClass.equals(PhantomReference.class)) {
			throw new IllegalArgumentException("PhantomReferences are not supported");
		}
		else {
			throw new IllegalArgumentException("Unknown reference of type " + referenceClass.getSimpleName());
		}
	}

	@Override
	public void enable() {
		bEnabled = true;
	}

	@Override
	public void disable() {
		bEnabled = false;
		// Passing false drops the entries without recycling their bitmaps.
		clear(false);
	}

	@Override
	public boolean isEnabled() {
		return bEnabled;
	}

	@Override
	public boolean isDisabled() {
		return !isEnabled();
	}

	@Override
	public long getMaxCacheSize() {
		// No fixed bound, because memory is reclaimed through the references instead. runCheck
		// prints this value as "Unlimited".
		return Long.MAX_VALUE;
	}

	@Override
	public void add(URL url, int nWidth, int nHeight, Bitmap bitmap) {
		// Additions while disabled are dropped, so after enable() the cache starts empty.
		if (isDisabled()) {
			return;
		}

		String key = BitmapCache.getUrlKey(url, nWidth, nHeight);

		Reference<Bitmap> reference;

		switch (referenceType) {
			case SoftReference:
				reference = new SoftReference<>(bitmap);
				break;
			case WeakReference:
				reference = new WeakReference<>(bitmap);
				break;
			default:
				throw new IllegalArgumentException("Unknown reference type " + referenceType.toString());
		}

		// A second bitmap under the same key replaces the earlier reference without recycling the
		// earlier bitmap.
		cache.put(key, reference);
	}

	@Override
	public void add(File file, int nWidth, int nHeight, Bitmap bitmap) {
		if (isDisabled()) {
			return;
		}

		String key = BitmapCache.getFileKey(file, nWidth, nHeight);

		Reference<Bitmap> reference;

		switch (referenceType) {
			case SoftReference:
				reference = new SoftReference<>(bitmap);
				break;
			case WeakReference:
				reference = new WeakReference<>(bitmap);
				break;
			default:
				throw new IllegalArgumentException("Unknown reference type " + referenceType.toString());
		}

		cache.put(key, reference);
	}

	@Override
	public Bitmap get(URL url, int nWidth, int nHeight) {
		if (isDisabled()) {
			return null;
		}

		String key = BitmapCache.getUrlKey(url, nWidth, nHeight);
		Reference<Bitmap> reference = cache.get(key);

		if (reference == null) {
			return null;
		}

		// Read the referent once into a local, because a second get() may return null after a
		// collection.
		Bitmap bitmap = reference.get();

		if (bitmap == null) {
			//tried to access the soft reference bitmap but it has already been claimed by the GC
			cache.remove(key);
			return null;
		}

		// Stale entries are removed lazily on lookup. A recycled bitmap can no longer be drawn, so
		// this counts as a miss.
		if (bitmap.isRecycled()) {
			//tried to access the bitmap but it's already been recycled
			cache.remove(key);
			return null;
		}

		return bitmap;
	}

	@Override
	public Bitmap get(File file, int nWidth, int nHeight) {
		if (isDisabled()) {
			return null;
		}

		String key = BitmapCache.getFileKey(file, nWidth, nHeight);
		Reference<Bitmap> reference = cache.get(key);

		if (reference == null) {
			return null;
		}

		Bitmap bitmap = reference.get();

		if (bitmap == null) {
			//tried to access the soft reference bitmap but it has already been claimed by the GC
			cache.remove(key);
			return null;
		}

		if (bitmap.isRecycled()) {
			//tried to access the bitmap but it's already been recycled
			cache.remove(key);
			return null;
		}

		return bitmap;
	}

	@Override
	public void remove(Bitmap bitmap) {
		// Does nothing if the bitmap is not cached, so bitmaps this cache never held are not
		// recycled here.
		String key = findKey(bitmap);
		if (!TextUtils.isEmpty(key)) {
			PicturesUtils.recycleBitmapSafely(bitmap);
			cache.remove(key);
		}
	}

	@Override
	public long getCurrentCacheSize() {
		// Counts only bitmaps that are still reachable and not recycled, so the total can drop
		// between calls without any removal.
		long nTotalMemUsage = 0;
		Iterator<Map.Entry<String, Reference<Bitmap>>> iterator = cache.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, Reference<Bitmap>> entry = iterator.next();
			Reference<Bitmap> reference = entry.getValue();

			if (reference == null) {
				continue;
			}

			Bitmap bitmap = reference.get();

			if (bitmap == null) {
				continue;
			}

			if (bitmap.isRecycled()) {
				continue;
			}

			int nBmpSize = PicturesUtils.getBitmapSize(bitmap);
			nTotalMemUsage = nTotalMemUsage + nBmpSize;
		}

		return nTotalMemUsage;
	}

	@Override
	public void clear(boolean reallyClear) {
		// Each live bitmap is recycled as its entry is removed. An exception stops the pass and
		// skips the final clear, so the remaining entries stay.
		if (reallyClear) {
			try {
				Iterator<Map.Entry<String, Reference<Bitmap>>> iterator = cache.entrySet().iterator();

				while (iterator.hasNext()) {
					Map.Entry<String, Reference<Bitmap>> entry = iterator.next();
					Reference<Bitmap> reference = entry.getValue();

					if (reference != null) {
						Bitmap bitmap = reference.get();

						if ((bitmap != null) && (!bitmap.isRecycled())) {
							PicturesUtils.recycleBitmapSafely(bitmap);
						}
					}

					iterator.remove();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		// Without reallyClear, entries are only dropped, and the bitmaps stay usable by whoever
		// still holds them.
		cache.clear();
	}

	@Override
	public void runCheck() {
		// Diagnostic only: it logs each entry's state and a summary, and removes nothing.
		int nValidElements = 0;
		int nInvalidElements = 0;
		Iterator<Map.Entry<String, Reference<Bitmap>>> iterator = cache.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, Reference<Bitmap>> entry = iterator.next();

			if (entry == null) {
				++nInvalidElements;
				Utils.DebugLog("XOnePerformanceTests", "Null entry found");
				continue;
			}

			String key = entry.getKey();
			Reference<Bitmap> reference = entry.getValue();

			if (reference == null) {
				++nInvalidElements;
				Utils.DebugLog("XOnePerformanceTests", "Null soft reference: " + key);
				continue;
			}

			String refName = reference.getClass().getSimpleName();
			Bitmap bitmap = reference.get();

			if (bitmap == null) {
				++nInvalidElements;
				Utils.DebugLog("XOnePerformanceTests", "Null bitmap (" + refName + "): " + key);
				continue;
			}

			if (bitmap.isRecycled()) {
				++nInvalidElements;
				Utils.DebugLog("XOnePerformanceTests", "Recycled bitmap (" + refName + "): " + key);
				continue;
			}

			Utils.DebugLog("XOnePerformanceTests", "Valid bitmap (" + refName + "): " + key);
			++nValidElements;
		}

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("Checking reference bitmap cache finished.");
		stringBuilder.append("\nValid bitmap count: ").append(nValidElements);
		stringBuilder.append("\nInvalid bitmap count: ").append(nInvalidElements);

		stringBuilder.append("\nMax cache size (MBs): ");
		long nMaxCacheSize = getMaxCacheSize();

		if (nMaxCacheSize == Long.MAX_VALUE) {
			stringBuilder.append("Unlimited");
		}
		else {
			// Converts bytes to megabytes, e.g. 8388608 bytes prints 8.0.
			stringBuilder.append(nMaxCacheSize / 1024f / 1024f);
		}

		stringBuilder.append("\nUsed memory (MBs): ").append(getCurrentCacheSize() / 1024f / 1024f);

		Utils.DebugLog("XOnePerformanceTests", stringBuilder.toString());
	}

	/**
	 * Linear scan that returns the first key whose live bitmap equals the argument. Entries whose
	 * bitmaps were already collected are skipped, and a null argument never matches.
	 */
	private String findKey(Bitmap bitmap) {
		for (Map.Entry<String, Reference<Bitmap>> entry : cache.entrySet()) {
			Reference<Bitmap> reference = entry.getValue();
			Bitmap bitmapInCache = reference.get();

			if (bitmapInCache == null) {
				continue;
			}

			if (bitmapInCache.equals(bitmap)) {
				return entry.getKey();
			}
		}

		return null;
	}

}
