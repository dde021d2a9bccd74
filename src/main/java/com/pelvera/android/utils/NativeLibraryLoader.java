/*
 * Loads a native library by name and, when the system loader cannot find it, falls back to a copy
 * taken from another installed package's APK. loadNativeLibrary tries System.loadLibrary first. If
 * that fails it looks for a cached copy, and if there is none it indexes the plugin APK's lib/
 * entries, extracts the matching library for each supported ABI, and tries again. The loader and
 * the copier share one layout, <cache>/native_libraries_hack/<abi>/lib<name><version>.so, so both
 * must build the same file name.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeLibraryLoader{



	/**
	 * An empty library name returns without loading anything. The plugin package name is only
	 * checked once the normal load has failed.
	 */
	public static void loadNativeLibrary(Context context, String sPluginPackageName, String sNativeLibuaryName, String sPluginVersionString) throws IOException {

		if (TextUtils.isEmpty(sNativeLibuaryName))
			return;

		try {
			System.loadLibrary(sNativeLibuaryName);
		} catch (UnsatisfiedLinkError linkError) {

			if (TextUtils.isEmpty(sPluginPackageName))
				throw new IllegalArgumentException("Plugin package name must not be empty", linkError);

			// A copy left by an earlier run with the same version string is loaded without
			// reopening the APK. The version is part of the file name, so copies made for other
			// versions are not picked up.
			if (loadLibraryHack(context, sNativeLibuaryName, sPluginVersionString))
				return;

			// After copying, the second lookup loads the new file. If the APK held no matching
			// library for any supported ABI, it falls through and the first error is rethrown.
			copyNativeLibrary(context, sPluginPackageName, sNativeLibuaryName, sPluginVersionString);

			if (loadLibraryHack(context, sNativeLibuaryName, sPluginVersionString))
				return;

			// Throw the original linkError
			throw linkError;
		}
	}



	/**
	 * Walks the ABIs in the order getSupportedAbis returns them and loads the first file that
	 * exists, so the preferred ABI wins when several were copied. For name "foo" and version "_2"
	 * it looks for <abi>/libfoo_2.so. Returns false when no candidate exists.
	 */
	private static boolean loadLibraryHack(Context context, String sNameLib, String sPluginVersion) {
		String[] arrsAbisSupportedByDevice = getSupportedAbis();
		File cachedFolder = getNativeLibrariesDirectory(context);

		for (String sCandidateAbi : arrsAbisSupportedByDevice) {
			File sourceDir = new File(cachedFolder, sCandidateAbi);
			File javaLibrary = new File(sourceDir, "lib" + sNameLib + sPluginVersion + ".so");
			if (javaLibrary.exists()) {
				System.load(javaLibrary.getAbsolutePath());
				return true;
			}
		}

		return false;
	}



	private static void copyNativeLibrary(Context context, String sPluginPackageName, String sInternalNativeLibraryName, String sPluginVersionString) throws IOException {
		String[] arrsAbisSupportedByDevice = getSupportedAbis();
		if (arrsAbisSupportedByDevice.length <= 0)
			throw new RuntimeException("Cannot find a supported ABI");

		File cachedFolder = getNativeLibrariesDirectory(context);
		if ((!cachedFolder.exists()) && (!cachedFolder.mkdirs()))
			throw new IOException("Cannot create native libraries directory");

		String sSourceApk;
		PackageManager pm = context.getPackageManager();

		try {
			// Field sourceDir contains the installed apk path
			sSourceApk = pm.getApplicationInfo(sPluginPackageName, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			throw ExceptionUtils.throwUnchecked(e);
		}

		// Only a plugin signed with the same certificate as this app is loaded into this process.
		if (pm.checkSignatures(context.getPackageName(), sPluginPackageName) != PackageManager.SIGNATURE_MATCH)
			throw new SecurityException("Plugin package " + sPluginPackageName + " is not signed with this application's certificate");

		NativeLibraryInfo arrayOfLibraryData = getNativeLibraries(sSourceApk);

		// Copies the library for every supported ABI the APK provides, not just the first.
		// findLibrary gets no suffix, so it matches the plain lib<name>.so entry name.
		for (String sAbiName : arrsAbisSupportedByDevice) {
			LibraryData lib = arrayOfLibraryData.findLibrary(sInternalNativeLibraryName, null, sAbiName);
			if (lib != null) {
				copyNativeLibrary(sSourceApk, lib, cachedFolder, sPluginVersionString);
			}
		}
	}



	/**
	 * Uses the application context's cache directory, so every caller resolves the same folder
	 * whatever Context it passes.
	 */
	private static File getNativeLibrariesDirectory(Context context) {
		Context appContext = context.getApplicationContext();
		return new File(appContext.getCacheDir(), "native_libraries_hack");
	}



	/**
	 * Reads the APK with ZipInputStream until it reaches the entry whose name equals the library's
	 * recorded path. If the APK ends first, it returns without writing anything. The break leaves
	 * the stream positioned at that entry's data, which the copy below reads.
	 */
	private static void copyNativeLibrary(String sPathToApkContainingLib, LibraryData library, File nativeLibrariesDirectory, String sPluginVersionString) throws IOException {
		ZipInputStream zipInputStream = null;
		FileInputStream freakInputStream = null;

		try {
			freakInputStream = new FileInputStream(sPathToApkContainingLib);
			zipInputStream = new ZipInputStream(freakInputStream);

			ZipEntry zipEntry;
			while (true) {
				zipEntry = zipInputStream.getNextEntry();
				if (zipEntry == null)
					return;
				String sEntryName = zipEntry.getName();
				if (TextUtils.isEmpty(sEntryName)) {
					zipInputStream.closeEntry();
					continue;
				}

				if (sEntryName.equals(library.getLibraryRelativePath()))
					break;

				zipInputStream.closeEntry();
			}

			String libraryPath = zipEntry.getName();
			if (File.separatorChar == '/')
				libraryPath = libraryPath.replace('\\', '/');

			int i = libraryPath.lastIndexOf('/');
			if (i < 0)
				throw new IllegalArgumentException("Malformed native library path");

			String sLibObjetivo = libraryPath.substring(i + 1);
			i = sLibObjetivo.lastIndexOf(".so");
			if (i < 0)
				throw new IllegalArgumentException("Malformed native library path, invalid extension");

			// Inserts the version string before the extension: "libfoo.so" with version "_2"
			// becomes "libfoo_2.so", which is the name loadLibraryHack builds.
			sLibObjetivo = sLibObjetivo.substring(0, i) + sPluginVersionString + ".so";

			File abiDir = new File(nativeLibrariesDirectory, library.getAbi());
			File targetFile = new File(abiDir, sLibObjetivo);
			File targetDir = targetFile.getParentFile();
			if ((targetDir != null) && (!targetDir.exists()) && (!targetDir.mkdirs())) {
				throw new IOException("copyNativeLibrary(): Cannot create parent directory " + targetDir.getAbsolutePath());
			}



			FileOutputStream freakOutputStream = new FileOutputStream(targetFile);
			try {
				byte[] buffer = new byte[1024];
				int cbFile;
				// read returns -1 at the end of the current zip entry, so exactly that entry is
				// copied. An existing target file is overwritten.
				while ((cbFile = zipInputStream.read(buffer)) > 0) {
					freakOutputStream.write(buffer, 0, cbFile);
				}
			} finally {
				closeSafely(freakOutputStream);
			}

			zipInputStream.closeEntry();
		} finally {
			Utils.closeSafely(zipInputStream, freakInputStream);
		}
	}



	/**
	 * Indexes entries under "lib/" whose file name starts with "lib" and ends in ".so"; the ABI is
	 * the name of the entry's parent directory. For example, "lib/arm64-v8a/libfoo.so" records
	 * name "libfoo.so", ABI "arm64-v8a" and the full entry path.
	 */
	private static NativeLibraryInfo getNativeLibraries(String sourceApk) {
		ZipInputStream sourceApkStream = null;
		InputStream sourceApkFile = null;



		NativeLibraryInfo arrayOfLibraryData = new NativeLibraryInfo();
		try {
			ZipEntry zipEntry;

			sourceApkFile = new FileInputStream(sourceApk);
			sourceApkStream = new ZipInputStream(sourceApkFile);

			while ((zipEntry = sourceApkStream.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				if (TextUtils.isEmpty(entryName)) {
					sourceApkStream.closeEntry();
					continue;
				}

				File f = new File(entryName);
				String sLibName = f.getName();

				if ((entryName.startsWith("lib/")) &&
				   (sLibName.startsWith("lib")) &&
				   (sLibName.endsWith(".so"))) {

					f = f.getParentFile();
					if (f == null)
						throw new IllegalArgumentException("Cannot obtain ABI for native library " + sLibName);

					String sAbi = f.getName();
					arrayOfLibraryData.add(new LibraryData(sLibName, sAbi, entryName));
				}
				sourceApkStream.closeEntry();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw ExceptionUtils.throwUnchecked(e);
		} finally {
			closeSafely(sourceApkStream, sourceApkFile);
		}



		return arrayOfLibraryData;
	}



	/**
	 * On API 21 and later it uses SUPPORTED_ABIS, ordered by device preference. Older devices, or
	 * an empty array, fall back to CPU_ABI, followed by CPU_ABI2 when that is set, so the result
	 * has at least one element.
	 */
	private static String[] getSupportedAbis() {

		String[] arrabiSupportedByDevice;
		if ((!(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) && (Build.SUPPORTED_ABIS.length > 0)) {
			arrabiSupportedByDevice = Build.SUPPORTED_ABIS;
		} else {
			if (!TextUtils.isEmpty(Build.CPU_ABI2))
				arrabiSupportedByDevice = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
			else {
				arrabiSupportedByDevice = new String[]{Build.CPU_ABI};
			}
		}

		return arrabiSupportedByDevice;
	}



	/**
	 * Closes each non-null argument in order. Any exception is printed and swallowed so the later
	 * ones still close, and each slot is cleared afterwards. A null or empty argument list does
	 * nothing.
	 */
	public static void closeSafely(Closeable... closeables) {
		if (closeables == null)
			return;

		if (closeables.length <= 0)
			return;

		for (int i = 0; i < closeables.length; i++) {
			try {
				if (closeables[i] == null)
					continue;

				closeables[i].close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			closeables[i] = null;
		}
	}



	public static class NativeLibraryInfo extends ArrayList<LibraryData> {
	
	        /**
	         * Builds "lib"+name+suffix+".so", or "lib"+name+".so" when the suffix is null or
	         * empty, and returns the first entry whose file name and ABI both match exactly.
	         * Returns null for an empty name or when nothing matches.
	         */
	        public LibraryData findLibrary(String sLibraryName, String sSubfix, String sAbi) {
	            if (TextUtils.isEmpty(sLibraryName))
	                return null;
	
	            String libraryName = (!TextUtils.isEmpty(sSubfix)) ? "lib" + sLibraryName + sSubfix + ".so" : "lib" + sLibraryName + ".so";
	            
	            Iterator<LibraryData> localIterator = iterator();
	                while (localIterator.hasNext()) {
	                    LibraryData libraryData = localIterator.next();
	                    if ((libraryData.getName().equals(libraryName)) && (libraryData.getAbi().equals(sAbi)))
	                        return libraryData;
	                }
	
	            return null;
	        }
	    }



    /**
     * Immutable record of one library entry: its file name, its ABI directory, and the full entry
     * path that copyNativeLibrary uses to find it again.
     */
    public static class LibraryData {
        private final String sName;
        private final String sAbi;
        private final String sLibraryRelativePath;

        public LibraryData(String sName, String sAbi, String sLibraryRelativePath) {
            this.sName = sName;
            this.sAbi = sAbi;
            this.sLibraryRelativePath = sLibraryRelativePath;
        }

        public String getName() {
            return sName;
        }

        public String getAbi() {
            return sAbi;
        }

        public String getLibraryRelativePath() {
            return sLibraryRelativePath;
        }

    }
}
