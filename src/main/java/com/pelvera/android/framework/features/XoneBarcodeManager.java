/*
 * Starts a barcode scan chosen by scanner name: through the CodeScanner runtime plugin, by
 * launching an external scanner app with startActivityForResult, or through a hardware scan
 * request on one device model. The intent paths first ask the PackageManager which installed
 * activities handle the scan intent, then pick a package either from a known list or by activity
 * name prefix. When none is found, the ZXing and QuickMark paths show a themed dialog whose Yes
 * button opens the store listing for the missing app. A null activity skips every path, and an
 * interrupted calling thread aborts a launch with InterruptedException.
 */
package com.pelvera.android.framework.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.framework.runnables.ShowDialogRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import xone.interfaces.IRuntimeObject;

public class XoneBarcodeManager {
    private static final String QUICKMARK_SCANNER_PACKAGE_NAME = "tw.com.quickmark";
    private static final String ZXING_SCANNER_PACKAGE_NAME = "com.google.zxing.client.android";
    /**
     * Packages the ZXing path accepts; the first query result whose package appears here wins, so
     * the order of this list does not matter.
     */
    private static final Collection<String> TARGET_ALL_KNOWN = list(
            ZXING_SCANNER_PACKAGE_NAME,         // Barcode Scanner
            "com.srowen.bs.android",            // Barcode Scanner+
            "com.srowen.bs.android.simple"      // Barcode Scanner+ Simple
    );

    private XoneBarcodeManager() {}

    /**
     * Returns null when the activity is null, the query returns null, or no handling activity
     * belongs to a known package.
     */
    private static String findTargetAppPackage(Activity activity, Intent intent) {

        PackageManager pm = getPackageManager(activity);
        if (pm == null)
            return null;

        List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps == null)
            return null;

        for (ResolveInfo availableApp : availableApps) {
            String packageName = availableApp.activityInfo.packageName;
            if (TARGET_ALL_KNOWN.contains(packageName)) {
                return packageName;
            }
        }
        return null;
    }

    private static PackageManager getPackageManager(Activity activity) {
        if (activity == null)
            return null;

        return activity.getPackageManager();
    }

    /**
     * Matches on activity class name rather than on package: the first resolved activity whose
     * class name starts with activityName decides, and its package is returned.
     */
    private static String findTargetAppPackage(Activity activity, Intent intent, String activityName) {

        PackageManager pm = getPackageManager(activity);
        if (pm == null)
            return null;

        List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps == null)
            return null;

        for (ResolveInfo availableApp : availableApps) {
            String packageName = availableApp.activityInfo.packageName;
            String appName = availableApp.activityInfo.name;
            if (appName.startsWith(activityName)) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * scanner must not be null; names are compared in lower case, so "ZXing" and "zxing" take the
     * same branch, and any unrecognized name falls to the default branch.
     */
    public static void doScan(Activity activity, String scanner) throws Exception {

        if (activity == null) {
            return;
        }

        String zebexScanner = scanner;
        switch (zebexScanner.toLowerCase()) {
            case "plugin":
                doBarcodePluginScan(activity);
                break;
            case "zxing":
                doZxingScan(activity);
                break;
            case "quickmark":
                doQuickMarkScan(activity);
                break;
            case "quickmark1d":
                doQuickMark1dScan(activity);
                break;
            default:
                // On the one manufacturer and model matched here, the default requests a scan
                // through HardwareBarcodeScannerReceiver instead of an external app; every other
                // device falls back to ZXing.
                if (android.os.Build.MANUFACTURER.equals("SNOPOW") && android.os.Build.MODEL.equals("M9_LTE")) {
                    HardwareBarcodeScannerReceiver.requestSnopowScan("manual", null);
                } else
                    doZxingScan(activity);
                break;
        }
    }

    private static void doZxingScan(Activity activity) throws InterruptedException {

        if (activity == null) {
            return;
        }

        // CATEGORY_DEFAULT lines up with the MATCH_DEFAULT_ONLY query, which returns only
        // activities that declare that category.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String targetAppPackage = findTargetAppPackage(activity, intent);
        if (targetAppPackage == null) {
            showDownloadDialog(activity, ZXING_SCANNER_PACKAGE_NAME);
            return;
        }

        // Pinning the package makes the scan open in the known app found above rather than in a
        // chooser or another handler.
        intent.setPackage(targetAppPackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // isInterrupted does not clear the flag, so the interrupt is still set when the caller
        // catches this exception.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // All three intent-based scans use request code 515, so the activity's result handling
        // receives them under the same code.
        activity.startActivityForResult(intent, 515);
    }

    private static void doQuickMark1dScan(Activity activity) throws InterruptedException {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent("com.pelvera.android.quickmark1D.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Chosen by activity class name prefix; when no such activity is installed the scan does
        // nothing and no download dialog is shown.
        String targetAppPackage = findTargetAppPackage(activity, intent, "com.pelvera.android.quickmark1D");
        if (targetAppPackage == null) {
            return;
        }

        intent.setPackage(targetAppPackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        activity.startActivityForResult(intent, 515);
    }

    private static void doQuickMarkScan(Activity activity) throws InterruptedException {

        if (activity == null) {
            return;
        }

        // Reuses the ZXing scan action in PRODUCT_MODE, and identifies QuickMark by activity name
        // prefix below.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "PRODUCT_MODE");

        String targetAppPackage = findTargetAppPackage(activity, intent, "tw.com.quickmark");
        if (targetAppPackage == null) {
            showDownloadDialog(activity, QUICKMARK_SCANNER_PACKAGE_NAME);
            return;
        }

        // No package is set on this intent, so the system resolves which installed handler opens
        // it.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        activity.startActivityForResult(intent, 515);
    }

    private static void doBarcodePluginScan(Activity activity) throws Exception {

        if (activity == null) {
            return;
        }

        // The plugin is looked up by name on each scan; when it is absent,
        // PluginNotInstalledException carries a localized message.
        IRuntimeObject barcodePlugin = xoneApp.get().GetReservedObject("CodeScanner");
        if (barcodePlugin == null) {
            throw new PluginNotInstalledException(xoneApp.get().getString(R.string.barcode_generator_module_not_installed));
        }

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // The cast requires a XoneBaseActivity, and any other Activity throws ClassCastException
        // here; the plugin receives the activity and the barcode property of its data object.
        barcodePlugin.Invoke("InternalStartCamera", 0, new Object[]{activity, XoneBaseActivity.getPropertyWithBarcode(((XoneBaseActivity)activity).getDataObject())});
    }

    /**
     * Builds the dialog on any thread but shows it only on the UI thread, posting through
     * runOnUiThread when called from elsewhere.
     */
    private static void showDownloadDialog(Activity activity, final String scannerPackageName) {

        if (activity == null) {
            return;
        }

        AlertDialog.Builder downloadDialog = UiUtils.getNewThemedAlertDialogBuilder(activity, xoneApp.get().getAppTheme());
        downloadDialog.setTitle(R.string.scanner_not_found);
        downloadDialog.setMessage(R.string.scanner_not_found_question);
        downloadDialog.setPositiveButton(R.string.yes, new OnYesClicked(activity, scannerPackageName));
        downloadDialog.setNegativeButton(R.string.no, new OnNoClicked());
        if (Utils.isUiThread())
            downloadDialog.create().show();
        else
            activity.runOnUiThread(new ShowDialogRunnable(downloadDialog));
    }

    private static void showNoScannerAppFound(Activity activity) {

        if (activity == null) {
            return;
        }

        final AlertDialog.Builder downloadDialog = UiUtils.getNewThemedAlertDialogBuilder(activity, xoneApp.get().getAppTheme());
        downloadDialog.setTitle(R.string.scanner_not_found);
        downloadDialog.setMessage(R.string.scanner_not_found_long);
        downloadDialog.setPositiveButton(R.string.ok, new OnYesDoNothingClicked());
        if (Utils.isUiThread())
            downloadDialog.create().show();
        else
            activity.runOnUiThread(new ShowDialogRunnable(downloadDialog));
    }

    /**
     * Wraps the values read-only, so TARGET_ALL_KNOWN cannot be changed at run time.
     */
    private static Collection<String> list(String... values) {
        return Collections.unmodifiableCollection(Arrays.asList(values));
    }

    static class OnYesDoNothingClicked implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null)
                dialog.dismiss();
        }
    }

    static class OnNoClicked implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // do nothing
        }
    }

    /**
     * Holds the activity weakly so a pending dialog does not keep it alive; once it is collected,
     * a click does nothing.
     */
    private static class OnYesClicked implements DialogInterface.OnClickListener {
        private final WeakReference<Activity> weakReferenceActivity;
        private final String packageName;

        public OnYesClicked(Activity activity, String packageName) {
            this.weakReferenceActivity = new WeakReference<>(activity);
            this.packageName = packageName;
        }

        private <T extends Activity> T getActivity() {
            return (T) weakReferenceActivity.get();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // The market: scheme opens the store's details page for the package; when no app
            // handles it, the failure is only logged.
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) { // Play Store is not installed
                e.printStackTrace();
                Utils.DebugLog("XOneAndroidFramework", "Play Store is not installed; cannot install Barcode Scanner");
            }
        }
    }
}
