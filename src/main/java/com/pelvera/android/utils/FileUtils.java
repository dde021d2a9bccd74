/*
 * Builds file paths under a per-app base directory and offers a few file helpers. On Android Q and
 * later, with a context, the base is inside the app's private data directory; otherwise it is
 * under /xone/ on external storage. Relative names are joined to a base by simple prefix rules.
 * The other helpers check that files exist, copy files, prepare a frame-cache directory, and join
 * images side by side into a PNG.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {
	public static FileInputStream LoadFile(String filesPath, String file) throws FileNotFoundException {
		// A null file gives a null path, which is reported as a NullPointerException.
		String path = FileUtils.getFormatPathFile(filesPath, file);

		if (TextUtils.isEmpty(path))
			throw new java.lang.NullPointerException("SaveFile(): Empty path parameter");

		return new FileInputStream(path);
	}	

	public static String getAbsoluteFilePath(String appName) {
		return getAbsoluteFilePath(Utils.getApplicationContext(), appName);
	}
	
	public static String getAbsoluteFilePath(Context context, String appName) {
		// Falls through to external storage below Q, when context is null, or when the files
		// directory has no parent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null) {
			File dataDir = context.getFilesDir().getParentFile();
			
			if (dataDir != null) {
				File dir = new File(dataDir, "app_" + appName + "/files");
				return dir.getAbsolutePath() + '/';
				// Example with appName == 'sampleapp':
				// (/data/data/<package>/app_sampleapp/files/)
			}
		}
			
		StringBuilder baseDir;
		
		baseDir = new StringBuilder();
		
		// On that path, storage that is not mounted raises IllegalStateException, so callers on
		// older devices must expect it.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IllegalStateException("External storage not available");
		}
		
		baseDir.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		baseDir.append("/xone/"); // API < 29
		baseDir.append("app_");
		baseDir.append(appName);
		baseDir.append("/files/");
		
		// Example With appName == 'sampleapp':
		//  (/storage/emulated/0/xone/app_sampleapp/files/)
		
		return baseDir.toString();
	}

	/**
	 * "./x" and "../x" both become base+"x" with no step up a level, and "/abs" is returned
	 * unchanged. No separator is inserted, so baseDir must end in '/'. For example, "/a/files/"
	 * with "../img.png" gives "/a/files/img.png".
	 */
	public static String getFormatPathFile(String baseDir, String file) {
		StringBuilder sbPath = new StringBuilder(baseDir);//TODO CAMBIAR ESTO PARA USAR EL ALMACENAMIENTO DEL DISPOSITIVO

		if (file == null)
			return null;

		if (file.startsWith("./")) {
			sbPath.append(file.substring(2));
		} else if (file.startsWith("/")) {
			return file;
		} else if (file.startsWith("../")) {
			sbPath.append(file.substring(3));
		} else {
			sbPath.append(file);
		}

		return sbPath.toString();
	}
	
	public static String getFilesPath(String appName, String file) {
		return getFilesPath(Utils.getApplicationContext(), appName, file);
	}
	
	public static String getFilesPath(Context context, String appName, String file) {
		// The base is built before the null check, so storage errors can occur even when file is
		// null.
		StringBuilder sbPath = new StringBuilder(getAbsoluteFilePath(context, appName));

		if (file == null)
			return null;
		
		// "." returns the base directory itself, with its trailing '/'.
		if (file.equals(".")) {
			return sbPath.toString();
		} else if (file.startsWith("./")) {
			sbPath.append(file.substring(2));
		} else if (file.startsWith("/")) {
			return file;
		} else if (file.startsWith("../")) {
			sbPath.append(file.substring(3));
		} else {
			sbPath.append(file);
		}

		return sbPath.toString();
	}
	
	public static boolean existFile(String sFile) {
		File f = new File(sFile);
		// Returns false for directories as well as for missing paths.
		return f.exists() && f.isFile();
	}
	
	public static boolean existFile(File f) {
		return f.exists() && f.isFile();
	}

	public static String getFrameCacheFileName(String filesPath, String appFrame, String frameName) throws IOException {
		StringBuilder sbPath = new StringBuilder(filesPath);

		// filesPath should be the app root without "/files", e.g. "/root" gives
		// "/root/files/cache/frames/app1/" and then the frame name.
		sbPath.append("/files/cache/frames/");
		sbPath.append(appFrame);
		sbPath.append("/");

		File f = new File(sbPath.toString());
		if (!f.exists()) {
			// Only the directory is created; the frame file itself is not.
			if (!f.mkdirs()) {
				throw new IOException("Cannot create directory " + f.getAbsolutePath());
			}
		}

		sbPath.append(frameName);

		return sbPath.toString();
	}
	
	public static boolean assetFileExist(Context context, String sAssetName) {
		try {
			// Opening and closing the asset is the test for whether it exists; any exception
			// counts as absent.
			InputStream in = context.getAssets().open(sAssetName);
			in.close();
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	public static boolean copyFile(String sSource, String sDest) throws Exception {
		InputStream inStream 	= new FileInputStream(new File(sSource));
		OutputStream outStream 	= new FileOutputStream(new File(sDest));

		byte[] buffer = new byte[1024];
		int length;

		// Copies in 1 KB chunks until read returns -1 at end of stream, overwriting any existing
		// destination. Failures come out as exceptions, so true is the only return value.
		while ((length = inStream.read(buffer)) > 0){ 
			outStream.write(buffer, 0, length);
		}

		inStream.close();
		outStream.close();
		
		return true;
	}
	
	// Merges LEFT to RIGHT.
	public static void mergeImagesLeftToRight(String destFile, ArrayList<String> images) throws FileNotFoundException {
		ArrayList<Bitmap> bitmaps = new ArrayList<>();
		ArrayList<Integer> bmpsWidth = new ArrayList<>();

		int nTotalWidth = 0;
		int nMaxHeight = 0;

		for(int i = 0; i < images.size(); i++) {
			bitmaps.add(BitmapFactory.decodeFile(images.get(i)));

			if(bitmaps.get(i).getHeight() > nMaxHeight)
				nMaxHeight = bitmaps.get(i).getHeight();

			// Each image's x position is the sum of the widths before it. Widths 100, 50 and 80
			// give positions 0, 100 and 150 and a total width of 230.
			bmpsWidth.add(nTotalWidth);

			nTotalWidth = nTotalWidth + bitmaps.get(i).getWidth();
		}

		for(int i = 0; i < images.size(); i++) {
			// Shorter images are stretched to the tallest height at their own width, so every
			// image drawn at y=0 fills the whole height.
			if (bitmaps.get(i).getHeight() < nMaxHeight)
				bitmaps.set(i, Bitmap.createScaledBitmap(bitmaps.get(i), bitmaps.get(i).getWidth(), nMaxHeight, false));
		}

		Bitmap destBMP = Bitmap.createBitmap(nTotalWidth, nMaxHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(destBMP);

		for(int i = 0; i < bitmaps.size(); i++) {
			canvas.drawBitmap(bitmaps.get(i), bmpsWidth.get(i), 0, null);
		}

		// PNG is lossless, so the quality value 100 has no effect.
		destBMP.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(destFile));
	}
}
