package com.pelvera.android.utils;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.JsonUtils;

public class Utils {

	private static String sCompilationFlavor;
	private static String sBuildType;

	@NonNull
	public static String formatMemoryResponseSize(@NonNull Context context, String response) throws JSONException {
		JSONObject ramSize = Utils.getProcessRamSize(context);

		// The header and values use the same format, so columns line up: the first field has no
		// padding, the next two are right-aligned in 12 characters. Example: values 1024, 512 and
		// 256 give "1024" followed by "512" and "256", each padded to 12. Missing keys print as
		// "0".
		return response + "\r\n" + String.format("%s%12s%12s", "PSS", "PRIV", "SHARED") + "\r\n" + String.format("%s%12s%12s",
				JsonUtils.SafeGetString(ramSize, "PSS", "0"),
				JsonUtils.SafeGetString(ramSize, "PRIV", "0"),
				JsonUtils.SafeGetString(ramSize, "SHARED", "0"));
	}

	public static CharSequence SafeGetText(@Nullable TextView view) {
		return Utils.SafeGetText(view, null);
	}

	/**
	 * Empty text returns defaultValue just like a null view, and any exception from getText is
	 * swallowed.
	 */
	public static CharSequence SafeGetText(@Nullable TextView view, CharSequence defaultValue) {
		if (view == null) return defaultValue;

		try {
			CharSequence text = view.getText();
			if (TextUtils.isEmpty(text)) return defaultValue;

			return text;
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public static String SafeGetTextString(@Nullable TextView view, String defaultValue) {
		if (view == null) return defaultValue;

		try {
			CharSequence text = view.getText();
			if (TextUtils.isEmpty(text)) return defaultValue;

			return text.toString();
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public static void setCompilationFlavor(String flavor) {
		sCompilationFlavor = flavor;
	}

	public static String getCompilationFlavor() {
		// A null flavor is reported as "".
		if (TextUtils.isEmpty(sCompilationFlavor)) return "";

		return sCompilationFlavor;
	}

	public static boolean isPlayStoreDeveloperVersion() {
		if (TextUtils.isEmpty(sCompilationFlavor)) return false;

		// Exact, case-sensitive match. Unset means false.
		return sCompilationFlavor.equals("playStoreDeveloper");
	}

	public static void setBuildType(String buildType) {
		sBuildType = buildType;
	}

	public static String getBuildType() {
		if (TextUtils.isEmpty(sBuildType)) return "";

		return sBuildType;
	}

    public static byte[] readFileToByteArray(@NonNull String path) throws IOException {
        return readFileToByteArray(new File(path), false);
    }

    public static byte[] readFileToByteArray(@NonNull File file) throws IOException {
        return readFileToByteArray(file, false);
    }

    public static byte[] readFileToByteArray(@NonNull File file, boolean removeLeadingAndTrailingNullBytes) throws IOException {
        byte[] reply;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            reply = Files.readAllBytes(file.toPath());
        }
        else
        {
            int length = (int) file.length();

            reply = new byte[length];
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);

                int readBytes = in.read(reply);
                if(readBytes == -1)
                    throw new IOException("EOF reached while trying to read the whole file");
            }
            finally {
                Utils.closeSafely(in);
            }
        }

        // With trimming, leading and trailing zero bytes are dropped. Example: {0,0,5,7,0} gives
        // start 2 and end 4, so {5,7}. An all-zero file still keeps one byte, because the backward
        // scan stops at index 0. An empty file passes start 0 and end 0.
        if(removeLeadingAndTrailingNullBytes) {
            //Find first non zero byte
            int fnzbPos = 0;
            int i;
            for (i = 0; i < reply.length; i++) {
                if (reply[i] != 0) {
                    fnzbPos = i;
                    break;
                }
            }

            //Get last non 0 byte
            for (i = reply.length - 1; i > 0; i--) {
                if (reply[i] != 0) {
                    break;
                }
            }

            return Utils.copyBufferRange(reply, fnzbPos, i + 1);
        }

        return reply;
    }

	public static StringBuilder readFile(@NonNull String filePath) throws IOException {
		return Utils.readFile(new File(filePath), "UTF-8");
	}

	@NonNull
	public static JSONArray readJsonArrayFile(@NonNull File filePath) throws IOException, JSONException {
		return Utils.readJsonArrayFile(filePath, "UTF-8");
	}

	@NonNull
	public static JSONArray readJsonArrayFile(@NonNull File filePath, String encoding) throws IOException, JSONException {
		StringBuilder sb = Utils.readFile(filePath, encoding);
		return new JSONArray(sb.toString());
	}

	@NonNull
	public static JSONObject readJsonFile(@NonNull InputStream inputStream) throws IOException, JSONException {
		return Utils.readJsonFile(inputStream, "UTF-8");
	}

	@NonNull
	public static JSONObject readJsonFile(@NonNull InputStream inputStream, String encoding) throws IOException, JSONException {
		StringBuilder sb = Utils.readFile(inputStream, encoding);
		return new JSONObject(sb.toString());
	}

	@NonNull
	public static JSONObject readJsonFile(@NonNull File filePath) throws IOException, JSONException {
		return Utils.readJsonFile(filePath, "UTF-8");
	}

	@NonNull
	public static JSONObject readJsonFile(@NonNull File filePath, String encoding) throws IOException, JSONException {
		StringBuilder sb = Utils.readFile(filePath, encoding);
		return new JSONObject(sb.toString());
	}

	@NonNull
	public static StringBuilder readFile(@NonNull File filePath) throws IOException {
		return Utils.readFile(filePath, "UTF-8");
	}

	@NonNull
	public static StringBuilder readFile(@NonNull String filePath, String encoding) throws IOException {
		return Utils.readFile(new File(filePath), encoding);
	}

	@NonNull
	public static StringBuilder readFile(@NonNull File filePath, String encoding) throws IOException {
		StringBuilder sb = new StringBuilder();

		FileInputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;

		try {
			inputStream = new FileInputStream(filePath);
			inputStreamReader = new InputStreamReader(inputStream, encoding);
			bufferedReader = new BufferedReader(inputStreamReader);

			String line;
			// readLine strips "\n", "\r" or "\r\n". Each line is then re-terminated with '\n', so
			// the result always ends with '\n' unless the file is empty.
			while ( ( line = bufferedReader.readLine() ) != null ) {
				sb.append(line);
				sb.append('\n');
			}
		} finally {
			Utils.closeSafely(bufferedReader, inputStreamReader, inputStream);
		}

		return sb;
	}

	@NonNull
	public static StringBuilder readFile(@NonNull InputStream inputStream, String encoding) throws IOException {
		StringBuilder sb = new StringBuilder();

		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;

		try {
			inputStreamReader = new InputStreamReader(inputStream, encoding);
			bufferedReader = new BufferedReader(inputStreamReader);

			String line;
			while ( ( line = bufferedReader.readLine() ) != null ) {
				sb.append(line);
				sb.append('\n');
			}
		} finally {
			// This also closes the caller's stream, so it cannot be reused after this call.
			Utils.closeSafely(bufferedReader, inputStreamReader, inputStream);
		}

		return sb;
	}

	@NonNull
	public static String readInputStreamToString(@NonNull InputStream inputStream) throws IOException {
		return Utils.readInputStreamToString(inputStream, "UTF-8");
	}

	@NonNull
	public static String readInputStreamToString(@NonNull InputStream inputStream, String encoding) throws IOException {
		try {
			// An empty stream gives a zero-length array. read then returns 0, not -1, so the
			// result is an empty string. The stream is always closed.
			int length = inputStream.available();
			byte[] bytes = new byte[length];
            int readBytes = inputStream.read(bytes);
            if(readBytes == -1)
                throw new IOException("EOF reached while trying to read the whole input stream");

			return new String(bytes, encoding);
		} finally {
            Utils.closeSafely(inputStream);
		}
	}

	@NonNull
	public static byte[] readInputStreamToByteArray(@NonNull InputStream inputStream) throws IOException {
        // Unlike readInputStreamToString, this leaves the stream open for the caller to close.
        int length = inputStream.available();
        byte[] bytes = new byte[length];
        int readBytes = inputStream.read(bytes);
        if(readBytes == -1)
            throw new IOException("EOF reached while trying to read the whole input stream");

        return bytes;
	}

    /**
     * Errors are printed and swallowed, so a failed write is not reported to the caller.
     */
    public static void writeFileSafe(@NonNull byte[] data, @NonNull String filePath) {
        try {
            Utils.writeFile(data, new File(filePath));
        }
        catch (Exception eError) {
            eError.printStackTrace();
        }
    }

	public static void writeFile(@NonNull byte[] data, @NonNull String filePath) throws IOException {
		Utils.writeFile(data, new File(filePath));
	}

	public static void writeFile(@NonNull byte[] data, @NonNull File file) throws IOException {
		FileOutputStream fileOutputStream = null;

		try {
			// Overwrites any existing file rather than appending.
			fileOutputStream = new FileOutputStream(file, false);
			fileOutputStream.write(data);
		} finally {
			Utils.closeSafely(fileOutputStream);
		}
	}

	public static void printCertificate(@NonNull Certificate cert) {
		// Throws ClassCastException for any certificate that is not an X509Certificate.
		printCertificate((X509Certificate)cert);
	}

	public static void printCertificate(@NonNull X509Certificate cert) {
		Utils.DebugLog("XOneAndroidFramework", "Version: " + cert.getVersion());
		Utils.DebugLog("XOneAndroidFramework", "Serial number: " + cert.getSerialNumber().toString(16));
		Utils.DebugLog("XOneAndroidFramework", "Subject DN: " + cert.getSubjectDN());
		Utils.DebugLog("XOneAndroidFramework", "Issuer DN: " + cert.getIssuerDN());
		Utils.DebugLog("XOneAndroidFramework", "Not before: " + cert.getNotBefore());
		Utils.DebugLog("XOneAndroidFramework", "Not after: " + cert.getNotAfter());
		Utils.DebugLog("XOneAndroidFramework", "Signature algorithm: " + cert.getSigAlgName());

		byte[] signature = cert.getSignature();

		if (signature != null) {
			// BigInteger reads the bytes as a signed number. A leading byte of 0x80 or more prints
			// with a minus sign, so {0xFF,0x01} prints "-ff". Leading zero bytes are not printed.
			// An empty signature array makes the constructor throw.
			Utils.DebugLog("XOneAndroidFramework", "Signature: " + new BigInteger(signature).toString(16));
		}

		@Nullable PublicKey publicKey = cert.getPublicKey();

		if (publicKey != null) {
			byte[] encodedPublicKey = publicKey.getEncoded();

			if (encodedPublicKey != null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < encodedPublicKey.length; i++) {
					// Bytes print as signed decimals separated by commas, for example "48,-126".
					sb.append(encodedPublicKey[i]);
					if (i < encodedPublicKey.length - 1) {
						sb.append(',');
					}
				}
				Utils.DebugLog("XOneAndroidFramework", "Public key: " + sb);
			}
		}
	}

	public static void releaseWakeLockSafely(@Nullable PowerManager.WakeLock wakeLock) {
		if (wakeLock == null) return;

		try {
			// release on a lock that is not held throws. That exception is swallowed here, so
			// extra calls are harmless.
			wakeLock.release();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@NonNull
	public static SmsMessage[] getMessagesFromIntent(@NonNull Intent intent) {
		// The "pdus" extra must hold byte arrays. Any other element type throws
		// ClassCastException. A missing or empty extra yields an empty array.
		SmsMessage messages[];
		Object[] objs = IntentUtils.SafeGetSerializable(intent, "pdus", null);

		if (objs == null)
			return new SmsMessage[0];

		if (objs.length == 0)
			return new SmsMessage[0];

		byte[][] pduObjs = new byte[objs.length][];

		for (int i = 0; i < objs.length; i++) {
			pduObjs[i] = (byte[]) objs[i];
		}

		byte[][] pdus = new byte[pduObjs.length][];
		int pduCount = pdus.length;
		messages = new SmsMessage[pduCount];
		for (int i = 0; i < pduCount; i++) {
			pdus[i] = pduObjs[i];
			messages[i] = SmsMessage.createFromPdu(pdus[i]);
		}

		return messages;
	}

	/**
	 * A null context skips the metadata check and goes straight to the class lookup. Missing
	 * metadata returns false without that lookup, while a false or absent flag falls through to
	 * it.
	 */
	public static boolean isXOneLiveEmbedded(@Nullable Context context) throws PackageManager.NameNotFoundException {
		if (context != null) {
			context = context.getApplicationContext();
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (appInfo != null) {
				final Bundle appMetaData = appInfo.metaData;

				if (appMetaData == null) return false;

				if (BundleUtils.SafeGetBoolean(appMetaData, "isXOneFramework", false)) return true;
			}
		}

		try {
			// The result depends only on whether this class is on the classpath.
			Class.forName("com.pelvera.android.framework.xoneApp");
		} catch (ClassNotFoundException ignore) {
			return false;
		}

		return true;
	}

	@Nullable
	public static PackageInfo getPackageInfo(@NonNull PackageManager packageManager, @NonNull String packagePath) {
		PackageInfo pkgInfo = null;

		try {
			// Returns null when the package is not installed.
			pkgInfo = packageManager.getPackageInfo(packagePath, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ignore) { }

		return pkgInfo;
	}

	@NonNull
	private static ConnectivityManager getConnectivityManager(@NonNull Context context) {
		Object managerObj = context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Also throws when the service is null.
		if (!(managerObj instanceof ConnectivityManager))
			throw new NullPointerException("Cannot obtain ConnectivityManager instance");

		return (ConnectivityManager)managerObj;
	}

	public static ConnectionQuality getConnectionQuality(@NonNull Context context) {
		ConnectionQuality cNetworkQuality;
		context = context.getApplicationContext();

		NetworkInfo activeNet = Utils.getConnectivityManager(context).getActiveNetworkInfo();

		// No active network and a network that is not connected both count as SLOW.
		if (activeNet == null)
			return ConnectionQuality.SLOW;

		if (!activeNet.isConnected())
			return ConnectionQuality.SLOW;

		int type = activeNet.getType();
		int subType = activeNet.getSubtype();

		if (type == ConnectivityManager.TYPE_WIFI)
			cNetworkQuality = ConnectionQuality.VERY_FAST;
		else if (type == 9) //TYPE_ETHERNET
			cNetworkQuality = ConnectionQuality.VERY_FAST;
		else if (type == ConnectivityManager.TYPE_WIMAX)
			cNetworkQuality = ConnectionQuality.VERY_FAST;
		else if (type == ConnectivityManager.TYPE_BLUETOOTH)
			cNetworkQuality = ConnectionQuality.SLOW;
		else if (type == 17) //TYPE_VPN
			cNetworkQuality = ConnectionQuality.FAST;
		else if (type == ConnectivityManager.TYPE_MOBILE) {
			// Unlisted mobile subtypes fall to SLOW, as do unlisted network types below.
			switch (subType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					cNetworkQuality = ConnectionQuality.SLOW;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSPA:
					cNetworkQuality = ConnectionQuality.FAST;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					cNetworkQuality = ConnectionQuality.VERY_SLOW;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					cNetworkQuality = ConnectionQuality.VERY_FAST;
					break;
				default:
					cNetworkQuality = ConnectionQuality.SLOW;
					break;
			}
		} else
			cNetworkQuality = ConnectionQuality.SLOW;

		return cNetworkQuality;
	}

	@NonNull
	public static String o(@NonNull CharSequence source) {
		String dest = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";
		String orig = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
		char[] newsource = new char[source.length()];
		int found;

		for(int i = 0; i < source.length(); i++)
		{
			found = orig.indexOf(source.charAt(i));
			if (found != -1)
				newsource[i] = dest.charAt(found);
		}

		return new String(newsource);
	}

	@NonNull
	public static String u(@NonNull CharSequence source) {
		String orig = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";
		String dest = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
		char[] newsource = new char[source.length()];
		int found;

		for(int i = 0; i < source.length(); i++) {
			found = orig.indexOf(source.charAt(i));
			if (found != -1)
				newsource[i] = dest.charAt(found);
		}

		return new String(newsource);
	}

	@NonNull
	public static Uri getFileUri(@NonNull Context context, @NonNull File file) throws IOException {
		context = context.getApplicationContext();

		String filePath = file.getCanonicalPath();

		String appDataPath = context.getFilesDir().getParentFile().getCanonicalPath();
		// Files under the app's data directory (the parent of the files directory) always get a
		// content uri. The authority is the package name plus ".provider", which must match the
		// manifest provider.
		if (filePath.startsWith(appDataPath))
			return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

		int targetSdkVersion = Utils.getTargetSdkVersion(context);

		// Apps targeting below API 24 may still hand out file uris.
		if (targetSdkVersion < Build.VERSION_CODES.N)
			return Uri.fromFile(file);

		File externalDirFile = Environment.getExternalStorageDirectory();

		if (externalDirFile == null)
			return Uri.fromFile(file);

		String externalStoragePath = externalDirFile.getCanonicalPath();

		// Only paths under external storage go through FileProvider. Any other path gets a plain
		// file uri.
		if (!filePath.startsWith(externalStoragePath))
			return Uri.fromFile(file);

		return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
	}

	public static int getTargetSdkVersion(@Nullable Context context) {
		// A null context is rejected with IllegalArgumentException. A missing application context
		// or info throws NullPointerException.
		if (context == null)
			throw new IllegalArgumentException("Context argument cannot be null");

		context = context.getApplicationContext();
		if (context == null)
			throw new NullPointerException("Cannot obtain application context");

		ApplicationInfo applicationInfo = context.getApplicationInfo();
		if (applicationInfo == null)
			throw new NullPointerException("Cannot obtain application info");

		return applicationInfo.targetSdkVersion;
	}

	/*
	 * Uses ACTION_INSTALL_PACKAGE with a FileProvider uri when both the app target and the device
	 * are API 24+, otherwise ACTION_VIEW, falling back to a plain file uri if no activity handles it.
	 */
	public static void launchInstallationIntent(@NonNull Context context, @NonNull File file) throws IOException {
		int targetSdkVersion = Utils.getTargetSdkVersion(context);
		// True when the target is API 24 or higher.
		final boolean targetsOver23 = targetSdkVersion >= Build.VERSION_CODES.N;

		if (!targetsOver23 || (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
			try {
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri fileUri = Utils.getApkUriForApkInstallerHack(context, file);

				installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");

				context.startActivity(installIntent);
			}
			catch (ActivityNotFoundException eError) {
				Utils.DebugLog("XOneAndroidFramework", "An ActivityNotFoundException happened while trying to install APK. Retrying without using the FileProvider uri.");

				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Below API 24 the APK is copied to "temp.apk" on external storage, overwriting
				// any earlier copy. This needs the write permission; without it a
				// SecurityException is thrown before copying.
				if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					//Doesn't have WRITE_EXTERNAL_STORAGE permission
					if (!PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						throw new SecurityException("External storage permission is needed to install APKs on API levels < 24");

					File auxFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");

					Utils.copyFile(file, auxFile);

					installIntent.setDataAndType(Uri.fromFile(auxFile), "application/vnd.android.package-archive");
				}
				else
					installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

				context.startActivity(installIntent);
			}
		}
		else
		{
            Uri fileUri = Utils.getFileUri(context, file);

			Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			install.setData(fileUri);
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Lets the installer read the content uri.
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			context.startActivity(install);
		}
	}

	@NonNull
	private static Uri getApkUriForApkInstallerHack(@NonNull Context context, @NonNull File file) throws IOException {
		// Two specific device builds, matched by API level, manufacturer and model, get a plain
		// file uri instead of a FileProvider uri.
		if ((Build.VERSION.SDK_INT == 22) && Build.MANUFACTURER.equals("Itos Technology S.L.") && Build.MODEL.equals("IC-45G"))
			return Uri.fromFile(file);

		if ((Build.VERSION.SDK_INT == 19) && Build.MANUFACTURER.equals("IC-40") && Build.MODEL.equals("IC-40"))
			return Uri.fromFile(file);

		return Utils.getFileUri(context, file);
	}

	@NonNull
	public static StringBuilder runCommand(final @NonNull CharSequence command) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command.toString());
        final int errorCode = process.waitFor();
        if (errorCode != 0) {
            StringBuilder message = new StringBuilder();
            message.append("Command execution failed.\nCommand line: ");
            message.append(command);
            message.append("\nExit code: ");
            message.append(errorCode);
            // A nonzero exit code becomes a RuntimeException carrying the command line, the code
            // and any stderr text. Output is read only on success.
            StringBuilder errorOutput = getCommandErrorText(process);
            if (!TextUtils.isEmpty(errorOutput)) {
                message.append("\nError message: ");
                message.append(errorOutput);
            }
            throw new RuntimeException(message.toString());
        }

        return getCommandOutputText(process);
    }

    @NonNull
    private static StringBuilder getCommandOutputText(@NonNull Process process) throws IOException {
        InputStream inputStream = process.getInputStream();
        try {
            return getCommandText(inputStream);
        } finally {
            Utils.closeSafely(inputStream);
        }
    }

    @NonNull
    private static StringBuilder getCommandErrorText(@NonNull Process process) throws IOException {
        InputStream inputStream = process.getErrorStream();
        try {
            return getCommandText(inputStream);
        }
        finally {
            Utils.closeSafely(inputStream);
        }
    }

    @NonNull
    private static StringBuilder getCommandText(@Nullable InputStream inputStream) throws IOException {
        if (inputStream == null) return new StringBuilder();

        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        StringBuilder sb = null;

        try
        {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);

            sb = new StringBuilder();

            String line = null;
            // Lines are joined with no separator, so multi-line output comes back as one run of
            // text.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        finally
        {
            Utils.closeSafely(reader, inputStreamReader, inputStream);
        }

        return sb;
    }

	public static boolean isWatchDevice(@NonNull Context context) {
		// FEATURE_WATCH and watch devices start at API 20, so older devices are never watches.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
			return false;

		context = context.getApplicationContext();
		PackageManager packageManager = context.getPackageManager();

		return packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
	}

	public static boolean isRoundScreen(@NonNull Context context) {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
			return false;

		context = context.getApplicationContext();
		Resources resources = context.getResources();

		// Below API 20 this returns false without reading the resource.
		return resources.getBoolean(R.bool.is_round_screen);
	}

}
