package com.pelvera.android.utils;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {
	private static Class<?> clsReplicatorService = null;
	
	public static void inspectViewHierarchyTagsOnChildren(View v, boolean recurse) {
		if(v == null) return;
		
		Method m;
		int nchld = 0;
		
		// Reflection lets any View be passed. When getChildCount cannot be found, nchld stays 0
		// and the method returns.
		if((m = WrapReflection.SafeGetMethod(v.getClass(), "getChildCount")) != null) {
			Object nchldObj = WrapReflection.SafeInvoke(v, m);
			if(nchldObj == null) return;
			
			nchld = (Integer) nchldObj;
		}
		if(nchld == 0) return;
		
		Method getChildAtMethod = WrapReflection.SafeGetMethod(v.getClass(), "getChildAt", new Class<?>[] {int.class});
		if(getChildAtMethod == null) {
			DebugLog("inspectViewHierarchyTags","Objeto " + v.getClass().getSimpleName() + " sin metodo getChildAt()");
			return;
		}
		
		View child = null;
		for(int x = 0; x < nchld; x++) {
			child = (View) WrapReflection.SafeInvoke(v, getChildAtMethod, x);
			if(child == null) continue;
			
			Method getTagMethod = WrapReflection.SafeGetMethod(child, "getTag");
			if(getTagMethod == null) {
				DebugLog("inspectViewHierarchyTags","Objeto " + child.getClass().getSimpleName() + " sin metodo getTag()");
				continue;
			}
			
			Object tag = WrapReflection.SafeInvoke(child, getTagMethod);
			if(tag == null) {
				DebugLog("inspectViewHierarchyTags","Objeto " + child.getClass().getSimpleName() + " Tag: null");
			} else {
				DebugLog("inspectViewHierarchyTags","Objeto " + child.getClass().getSimpleName() + " Tag: " + tag.toString());
			}
			
			if(recurse) {
				inspectViewHierarchyTagsOnChildren(child, true);
			}
		}
	}
	
	public static void inspectHeaderFields(URLConnection urlConnection) {
		if(urlConnection == null) {
			DebugLog("XOneAndroidFramework", "inspectHeaderFields(): Empty urlConnection parameter");
			return;
		}
		
		Map<String, List<String>> map = urlConnection.getHeaderFields();
		List<String> values;
		
		for(String headerField : map.keySet()) {
			values = map.get(headerField);
			
			if(values == null) {
				DebugLog("XOneAndroidFramework", "Header field: " + headerField + " Value: Empty");
				continue;
			}
			
			for(String value : values) {
				DebugLog("XOneAndroidFramework", "Header field: " + headerField + " Value: " + value);
			}
		}
	}
	
	public static void inspectAttributeSet(AttributeSet attributeSet) {
		if(attributeSet == null) {
			DebugLog("XOneAndroidFramework", "inspectAttributeSet(): attributeSet == null");
			return;
		}
		
		int count = attributeSet.getAttributeCount();
		if(count <= 0) {
			DebugLog("XOneAndroidFramework", "inspectAttributeSet(): attributeSet.getAttributeCount() == 0");
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		
		String strVal;
		for(int x = 0; x < count; x++) {
			sb.append('\n');
			
			// getAttributeNamespace exists only from API 28.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				strVal = attributeSet.getAttributeNamespace(x);
				sb.append("Namespace: ");
				// Empty strings are logged as "null", the same as null values.
				if(!TextUtils.isEmpty(strVal)) sb.append(strVal);
				else sb.append("null");
			}
			
			strVal = attributeSet.getAttributeName(x);
			sb.append(" Attribute: ");
			if(!TextUtils.isEmpty(strVal)) sb.append(strVal);
			else sb.append("null");
			
			strVal = attributeSet.getAttributeValue(x);
			sb.append(" Value: ");
			if(!TextUtils.isEmpty(strVal)) sb.append(strVal);
			else sb.append("null");
		}
		
		DebugLog("XOneAndroidFramework", sb);
	}
	
	public static boolean isDebuggable(Context context) {
		int flags = context.getApplicationInfo().flags;
		// The compound assignment changes only the local copy of the flags.
		boolean isDebuggable = ((flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		
		if(isDebuggable) {
			return true;
		} else {
			String projectFlavor = getCompilationFlavor();
			// The "playStoreDeveloper" flavor counts as debuggable even when the manifest flag is
			// off.
			boolean ret = (! TextUtils.isEmpty(projectFlavor) && projectFlavor.equals("playStoreDeveloper"));
			
			return ret;
		}
	}
	
	public static boolean isDebuggable() {
		if(getBuildType().equals("debug")) {
			return true;
		} else {
			String projectFlavor = getCompilationFlavor();
			if(! TextUtils.isEmpty(projectFlavor)) {
				return projectFlavor.equals("playStoreDeveloper");
			} else {
				return false;
			}
		}
	}
	
	public static String getFrameworkPackageName(Context applicationContext) {
		return applicationContext.getApplicationContext().getPackageName();
	}
	
	public static String getFrameworkEntryPointClass(Context applicationContext, String frameworkPackageName, String frameworkPackageVendorPackageName, int getInfoFlags) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = applicationContext.getApplicationContext().getPackageManager();
		PackageInfo package_info = packageManager.getPackageInfo(frameworkPackageName, getInfoFlags);
		// PackageInfo.activities is filled only when getInfoFlags includes
		// PackageManager.GET_ACTIVITIES. The first activity whose name ends with the given suffix
		// is returned.
		if(package_info.activities.length > 0) {
			for(ActivityInfo activityInfo : package_info.activities) {
				if(activityInfo.name.endsWith(frameworkPackageVendorPackageName)) {
					return activityInfo.name;
				}
			}
		}
		
		// Callers receive NullPointerException, not NameNotFoundException, when no activity
		// matches.
		throw new NullPointerException("Cannot find framework entry point class");
	}
	
	public static String getFrameworkDataDir(Context context) {
		return context.getApplicationInfo().dataDir;
	}
	
	public static boolean startReplicator(Context applicationContext, String callerName, String extra_action_name, Bundle bundle) {
		// The class lookup is cached in a static field only when it succeeds. A failed lookup is
		// retried on every call and makes the method return false.
		if(Utils.clsReplicatorService == null) {
			Utils.clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");
			if(Utils.clsReplicatorService == null) return false;
		}
		
		applicationContext = applicationContext.getApplicationContext();
		
		if(TextUtils.isEmpty(callerName)) callerName = "Framework";
		
		Intent intent = new Intent();
		intent.setClass(applicationContext, clsReplicatorService);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.pelvera.android.replicator.source", callerName);
		
		if(bundle != null) intent.putExtra("com.pelvera.android.replicator.params", bundle);
		if(! TextUtils.isEmpty(extra_action_name)) intent.setAction(extra_action_name);
		
		ComponentName cn;
		
		try {
			cn = applicationContext.startService(intent);
		} catch(IllegalStateException e) {
			if(Utils.getTargetSdkVersion(applicationContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
				
				// The extra marks intents delivered through startForegroundService, since such a
				// service must call startForeground soon after it starts.
				intent.putExtra("isForegroundService", true);
				cn = applicationContext.startForegroundService(intent);
				
				return (cn != null);
			} else {
				throw e;
			}
		}
		
		return (cn != null);
	}
	
	/**
	 * This overload targets the service by package and class name, so it can reach a component in
	 * another package and uses no class cache.
	 */
	public static boolean startReplicator(Context applicationContext, String frameworkPackageName, String fullRepEntry, String callerName, String extra_action_name, Bundle bundle) {
		applicationContext = applicationContext.getApplicationContext();
		if(TextUtils.isEmpty(callerName)) callerName = "Framework";
		
		Intent intent = new Intent();
		intent.setClassName(frameworkPackageName, fullRepEntry);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.pelvera.android.replicator.source", callerName);
		
		if(bundle != null) intent.putExtra("com.pelvera.android.replicator.params", bundle);
		if(! TextUtils.isEmpty(extra_action_name)) intent.setAction(extra_action_name);
		
		ComponentName cn;
		
		try {
			cn = applicationContext.startService(intent);
		} catch(IllegalStateException e) {
			if(Utils.getTargetSdkVersion(applicationContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
				
				intent.putExtra("isForegroundService", true);
				cn = applicationContext.startForegroundService(intent);
				
				return (cn != null);
			} else {
				throw e;
			}
		}
		
		return (cn != null);
	}
	
	public static boolean stopReplicator(Context applicationContext) {
		if(Utils.clsReplicatorService == null) {
			Utils.clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");
			if(Utils.clsReplicatorService == null) return false;
		}
		
		applicationContext = applicationContext.getApplicationContext();
		
		Intent intent = new Intent();
		intent.setClass(applicationContext, clsReplicatorService);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.pelvera.android.replicator.source", "Framework");
		// Stopping goes through the same start path, with the stop action as the command.
		intent.setAction("com.pelvera.android.framework.replica.stop");
		
		ComponentName cn;
		
		try {
			cn = applicationContext.startService(intent);
		} catch(IllegalStateException e) {
			if(Utils.getTargetSdkVersion(applicationContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
				
				intent.putExtra("isForegroundService", true);
				cn = applicationContext.startForegroundService(intent);
				
				return (cn != null);
			} else {
				throw e;
			}
		}
		
		return (cn != null);
	}
	
	public static void unbindDrawables(View view) {
		// Clearing the background callback keeps the drawable from holding a reference to the
		// view. Children are unbound before their parent removes them.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView subclasses throw UnsupportedOperationException from removeAllViews, so
			// that case is ignored.
			try {
				((ViewGroup) view).removeAllViews();
			} catch(UnsupportedOperationException e) {
			}
		}
	}
	
	//  determine if a file is gzipped by comparing the two magic number bytes at the beginning of the array:
	public static boolean isGzipStream(byte[] array) {
	    // Gzip stores its magic number little-endian in the first two bytes. The bytes 0x1F, 0x8B
	    // give 0x1F | 0x8B00 = 0x8B1F, which is GZIPInputStream.GZIP_MAGIC. The array must hold at
	    // least two bytes, or indexing throws.
	    int b0 = array[0] & 0xFF;
	    int b1 = array[1] << 8 & 0xFF00;
	    int header = b0 | b1;

	    return GZIPInputStream.GZIP_MAGIC == header;
	}
	
	public static boolean isZippedFile(File file) {
		try {
			if(file.isDirectory()) return false;
			if(! file.canRead()) return false;
			// Files under four bytes cannot hold the signature, and readInt would hit end of file
			// on them.
			if(file.length() < 4) return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		boolean istream_state = false;

		FileInputStream is = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		
		try {
			is = new FileInputStream(file);
			bis = new BufferedInputStream(is);
			dis = new DataInputStream(bis);
			
			// Firma de cabecera local ZIP "PK\3\4" leída en big-endian
			int headerSignature = dis.readInt();
			istream_state = (headerSignature == 0x504B0304);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeSafely(dis, bis, is);
			is = null;
			// closeSafely clears only its own varargs array, so the local references are cleared
			// here separately.
			bis = null;
			dis = null;
		}
		
		return istream_state;
	}
	
	public static void zipFile(File file) throws IOException {
		String zipFileStr = file.getAbsolutePath() + ".zip";
		File zipFile = new File(zipFileStr);
		
		Utils.zipFiles(zipFile, file);
	}
	
	public static void zipFiles(File zipFile, ArrayList<File> files) throws IOException {
		zipFiles(zipFile, files.toArray(new File[0]));
	}
	
	public static void zipFiles(File zipFile, File... files) throws IOException {
		if(files == null || files.length <= 0) {
			throw new IllegalArgumentException("zipFiles(): No files to compress");
		}
		
		// prepare buffer for data blocks
		byte[] buffer = new byte[3 * 1024 * 1024];
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		
		try {
			fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);
			
			File inputFile = null;
			// One 3 MiB buffer (3,145,728 bytes) is reused for every file in the archive.
			for (int idx = 0; idx < files.length; idx++) {
				inputFile = files[idx];
				// A missing input aborts after earlier entries were written. The finally block
				// still closes the streams, and the partly written archive is left on disk.
				if ((!inputFile.exists()) || !inputFile.isFile()) {
					throw new FileNotFoundException("zipFiles(): File " + inputFile.getAbsolutePath() + " not found");
				}
				
				// Create a zip entry for the current file
				ZipEntry ze = new ZipEntry(inputFile.getName());
				
				// Read the input file by chunks of the buffer size and write the read bytes to the zip stream
				zos.setLevel(Deflater.BEST_COMPRESSION);
				// Each entry is named by the file name alone. Two inputs with the same name in
				// different folders collide, and ZipOutputStream rejects the duplicate entry.
				zos.putNextEntry(ze);
				FileInputStream fis = new FileInputStream(inputFile.getAbsolutePath());
				
				try {
					int length = 0;
					// read returns -1 at end of file, which ends the loop.
					while ((length = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, length);
					}
				} finally {
					Utils.closeSafely(fis);
				}
			}
		} finally {
			closeZipOutputStreamEntrySafely(zos);
			Utils.closeSafely(zos, fos);
		}
	}

	public static int zipDirectory(String dir, String destFile ) {
		File dirObj = new File( dir );
		File dirDest = new File( destFile );

		return zipDirectory( dirObj, dirDest  );
	}
	
	/**
	 * Returns 0 on success and -1 on any exception. The caller gets no other detail.
	 */
	public static int zipDirectory(File dirObj, File newDirFile) {
		ZipOutputStream out = null;
		FileOutputStream dest = null;
		
		try {
			dest = new FileOutputStream( newDirFile );
			out = new ZipOutputStream( dest );
			out.setLevel(Deflater.BEST_COMPRESSION);

			addFolder(out, dirObj.getAbsolutePath(), dirObj.getAbsolutePath() );
		} catch(Exception ex) {
			ex.printStackTrace();
		
			return -1;
		} finally {
			Utils.closeSafely(out,dest);
		}

		return 0;
	}
	
	public static void unzipFile(File zipFile) throws IOException {
		Utils.unzipFile(zipFile, null);
	}

	public static void unzipFile(File zipFile, File outputFolder) throws IOException {
		if(zipFile == null) {
			throw new NullPointerException("unzipFile(): Empty file parameter");
		}
		if(! zipFile.isFile()) {
			throw new FileNotFoundException("unzipFile(): File " + zipFile.getAbsolutePath() + " not found");
		}
		if(! isZippedFile(zipFile)) {
			throw new IOException("unzipFile(): File " + zipFile.getAbsolutePath() + " is not zipped");
		}
		
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		FileInputStream fis = null;
		
		// Crear el directorio padre del ZIP si no existe
		File parentDirectory = zipFile.getParentFile();
		
		if(parentDirectory != null && !parentDirectory.exists()) {
			if(! parentDirectory.mkdirs()) {
				throw new IOException("unzipFile(): Cannot create parent directory " + parentDirectory.getAbsolutePath());
			}
		}
		
		// With no output folder, entries are extracted next to the archive itself.
		if(outputFolder == null) outputFolder = parentDirectory;

		try {
			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(fis);
			
			ZipEntry ze = zis.getNextEntry();
			File newFile;
			File directory;
			
			String entryTokenized;
			FileOutputStream fos;
			int len;
			
			while(ze != null) {
				entryTokenized = ze.getName();
				// Entries with an empty name are skipped, not extracted.
				if(TextUtils.isEmpty(entryTokenized)) {
					ze = zis.getNextEntry();
					continue;
				} else if(File.separatorChar == '/') {
					// Normalizar los separadores "\" a "/"
					entryTokenized = entryTokenized.replace('\\', '/');
				}
				
				// The containment check runs before any directory is created or any byte is
				// written, so an escaping entry aborts the whole extraction. Entries already
				// extracted stay on disk.
				newFile = new File(outputFolder, entryTokenized);
				if(! isInsideFolder(outputFolder, newFile)) {
					throw new IOException("unzipFile(): Entry " + ze.getName() + " is outside of the output directory");
				}
				
				directory = newFile.getParentFile();
				if(directory != null && ! directory.exists()) {
					if(! directory.mkdirs()) {
						throw new IOException("unzipFile(): Cannot create parent directory " + directory.getAbsolutePath());
					}
				}
				
				// Directory entries only create the directory. They carry no data to copy.
				if(ze.isDirectory()) {
					if(! newFile.exists()) {
						if(! newFile.mkdirs()) {
							throw new IOException("unzipFile(): Cannot create directory " + newFile.getAbsolutePath());
						}
					}
					
					ze = zis.getNextEntry();
					continue;
				}
				
				// Create output stream for the new file
				fos = new FileOutputStream(newFile);
				
				try {
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				} finally {
					Utils.closeSafely(fos);
				}
				
				// Get the next file contained in zip
				ze = zis.getNextEntry();
			}
			
			zis.closeEntry();
		} finally {
			Utils.closeSafely(zis, fis);
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so an entry such as "../x" is judged by
		// where it really lands. A null folder is measured against the process working directory.
		String basePath = (folder != null ? folder : new File("")).getAbsoluteFile().getCanonicalPath();
		String filePath = file.getAbsoluteFile().getCanonicalPath();
		if(filePath.equals(basePath)) return true;
		// The trailing separator stops a sibling that shares the prefix from passing. With base
		// "/data/out", the path "/data/outside/f" fails because it does not start with
		// "/data/out/".
		if(! basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return filePath.startsWith(basePath);
	}

	private static void addFolder(ZipOutputStream zos, String srcFolder, String fullPathDir) throws IOException {
		File folder = new File(srcFolder);
		if(! folder.exists()) return;
		
		byte[] buffer;
		
		if(folder.isDirectory()) {
			// Entry names are made relative to the root by dropping the root path and one
			// separator. With root "/a/b", "/a/b/c/d.txt" becomes "c/d.txt". The root itself gets
			// no entry.
			if(! srcFolder.equalsIgnoreCase(fullPathDir)) {
				// The trailing separator is what marks the entry as a directory in the archive.
				String srcFile = srcFolder.substring(fullPathDir.length() + 1) + File.separatorChar;        
				
				ZipEntry ze= new ZipEntry(srcFile);        
				zos.putNextEntry(ze);
			}
			
			File[] files = folder.listFiles();
			if(files != null) {
				for (File file : files) {
					addFolder(zos, file.getAbsolutePath(), fullPathDir);
				}
			}
      	} else {
			String srcFile = srcFolder.substring(fullPathDir.length() + 1);        
      		
      		ZipEntry ze= new ZipEntry(srcFile);       
      		zos.putNextEntry(ze);

			int len;
			
      		FileInputStream fis = new FileInputStream(srcFolder);
      		try {  
				buffer = new byte[1024];

				while((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
      		} finally {
      			Utils.closeSafely(fis);
      		}

      		zos.closeEntry();
      	}
  	}
	
	public static void showToastWithDuration(final Toast toast, long totalDurationMs) {
		// A non-positive duration falls back to 9000 ms.
		final long totalDuration = (totalDurationMs <= 0 ? 9000 : totalDurationMs);
		
		final java.lang.Runnable runnableToast = new java.lang.Runnable() {
			@Override
			public void run() {
				toast.show();
			}
		};
		
		runOnUiThread(runnableToast);
		long interval = 1000;
		
		// The short toast is re-shown on every 1000 ms tick and again at finish, so it stays
		// visible for about the whole duration.
		CountDownTimer cdt = new CountDownTimer(totalDuration, interval) {
			@Override
			public void onTick(long millisUntilFinished) {
				runOnUiThread(runnableToast);
			}
			
			@Override
			public void onFinish() {
				runOnUiThread(runnableToast);
			}
		};
		
		cdt.start();
	}
	
	public static void showToastWithDuration(Context c, int text_resource_id, long totalDurationMs) {
		Toast t = Toast.makeText(c, text_resource_id, Toast.LENGTH_SHORT);
		showToastWithDuration(t, totalDurationMs);
	}
	
	public static void showToastWithDuration(Context c, CharSequence text, long totalDurationMs) {
		Toast t = Toast.makeText(c, text, Toast.LENGTH_SHORT);
		showToastWithDuration(t, totalDurationMs);
	}
	
	public static String getRandomAlphabeticString(int count){
		char[] alphaCapitals = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			// A count of zero gives an empty string. A negative count makes the StringBuilder
			// constructor throw.
			sb.append(alphaCapitals[new Random().nextInt(alphaCapitals.length)]);
		}
		
		return sb.toString();
	}
	
	public static void closeSafely(Closeable closeable) {
		if(closeable == null) return;
		
		try {
			closeable.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void closeSafely(Scanner scanner) {
		if(scanner == null) return;
		
		try {
			scanner.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void closeSafely(Closeable... closeable) {
		if(closeable == null) return;
		if(closeable.length <= 0) return;

		// Streams are closed in argument order, and callers pass the outermost wrapper first. A
		// failing close is logged and the remaining ones are still attempted.
		for(int x = 0; x < closeable.length; x++) {
			try {
				if(closeable[x] == null) continue;
				closeable[x].close();
			} catch(Exception e) {
				e.printStackTrace();
			}
			closeable[x] = null;
		}
	}
	
	public static void closeEntrySafely(ZipOutputStream zipOutStream) {
		if(zipOutStream == null) return;
		
		try {
			zipOutStream.closeEntry();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	// Libera la memoria nativa del Inflater con Inflater.end()
	public static void closeSafely(Inflater i) {
		if(i == null) return;
		
		try {
			i.end();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static void closeSafely(java.util.logging.Handler h) {
		if(h == null) return;
		
		try {
			h.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
