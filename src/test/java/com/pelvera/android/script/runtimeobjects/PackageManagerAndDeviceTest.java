package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelvera.android.script.exceptions.SignatureException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The script globals packageManager and deviceInfo, on the packages, battery, radio and GL
 * configuration Robolectric's shadows report.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageManagerAndDeviceTest extends DemoAppScripts {

    @Before
    public void prepare() throws Exception {
        // FileProvider keeps its roots in a static cache, which would still hold an earlier test's data folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private static PackageInfo pack(String name, int versionCode, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.signatures = new Signature[] {new Signature(signature)};
        return info;
    }

    @Test
    public void packageInfoDescribesInstalledPackages() throws Exception {
        PackageInfo other = pack("com.example.live", 21, "0a0b");
        other.applicationInfo.metaData = new Bundle();
        other.applicationInfo.metaData.putBoolean("isXOneLive", true);
        shadowOf(app.getPackageManager()).installPackage(other);

        assertEquals("com.example.live|21.0|21|true|false|true", String.valueOf(run(
                "var p = packageManager.getPackageInfo('com.example.live');\n"
                + "var names = packageManager.getInstalledPackageNames(), found = false;\n"
                + "for (var i = 0; i < names.length; i++) found = found || names[i] == 'com.example.live';\n"
                + "[p.getPackageName(), p.getVersionName(), p.getVersionCode(), p.isLive(), p.isFramework(), found].join('|');")));

        expect(IllegalArgumentException.class, "not found", "packageManager.getPackageInfo('com.example.none');");
        expect(IllegalArgumentException.class, null, "packageManager.getPackageInfo();");
        expect(IllegalArgumentException.class, null, "packageManager.isAppSuspended('a', 'b');");
        expect(UnsupportedOperationException.class, null, "packageManager.getChecksum('com.example.live');");
    }

    @Test
    public void installPackageChecksTheApkBeforeHandingItToTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).installPackage(pack("com.example.tool", 5, "0a0b"));
        // In the files folder: the FileProvider's paths (res/xml/file_paths.xml) give no root for the app folder.
        File apk = new File(app.getFilesDir(), "tool.apk");
        String install = "packageManager.installPackage('" + apk.getAbsolutePath() + "');";

        expect(IllegalArgumentException.class, "Empty package path", "packageManager.installPackage('');");
        // The path is resolved first, and a missing file already fails there.
        expect(NullPointerException.class, "Cannot find file", install);
        Files.write(apk.toPath(), new byte[0]);
        expect(IOException.class, "Invalid file size", install);
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        expect(IllegalArgumentException.class, "Cannot obtain package info", install);

        PackageInfo archive = pack("com.example.tool", 4, "0a0b");
        expectArchive(apk, archive, IllegalArgumentException.class, "lower than installed", install);
        archive.versionCode = 6;
        archive.applicationInfo.flags = ApplicationInfo.FLAG_TEST_ONLY;
        expectArchive(apk, archive, IllegalArgumentException.class, "testOnly", install);
        archive.applicationInfo.flags = 0;
        archive.signatures = new Signature[] {new Signature("0c0d")};
        expectArchive(apk, archive, SignatureException.class, "does not match", install);

        archive.signatures = new Signature[] {new Signature("0c0d"), new Signature("0a0b")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        run(install);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.getAction());
        assertEquals("content://com.pelvera.android.framework.provider/files/tool.apk", String.valueOf(started.getData()));
    }

    private void expectArchive(File apk, PackageInfo archive, Class<? extends Throwable> type, String text, String code) throws Exception {
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        expect(type, text, code);
    }

    @Test
    public void deviceInfoConvertsBatteryRadioAndGlReadings() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 287).putExtra(BatteryManager.EXTRA_VOLTAGE, 3850));
        assertEquals(28.7, ((Number) run("deviceInfo.getBatteryTemperature();")).doubleValue(), 1e-5);
        assertEquals(3.85, ((Number) run("deviceInfo.getBatteryVoltage();")).doubleValue(), 1e-5);

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_POWER_OFF);
        shadowOf(phone).setServiceState(state);
        shadowOf(phone).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build()).build()));
        assertEquals("lte|power_off|-97", String.valueOf(run("[deviceInfo.getConnectedMobileNetworkType(),\n"
                + " deviceInfo.getMobileNetworkState(), deviceInfo.getMobileNetworkSignalStrength()].join('|');")));
        // Types the object does not name (5G NR) are "unknown"; no service state is "out_of_service".
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        shadowOf(phone).setServiceState(null);
        shadowOf(phone).setAllCellInfo(null);
        assertEquals("unknown|out_of_service|0", String.valueOf(run("[deviceInfo.getConnectedMobileNetworkType(),\n"
                + " deviceInfo.getMobileNetworkState(), deviceInfo.getMobileNetworkSignalStrength()].join('|');")));

        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x30001;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        assertEquals("3.1|true", String.valueOf(run("deviceInfo.getOpenGlVersion() + '|' + deviceInfo.isArCompatible();")));
        gl.reqGlEsVersion = 0x20000;
        assertEquals("false", String.valueOf(run("deviceInfo.isArCompatible();")));
    }

    @Test
    public void minitsManagerChecksItsArgumentsBeforeBluetooth() throws Exception {
        expect(IllegalArgumentException.class, null, "minitsManager.on();");
        expect(IllegalArgumentException.class, null, "minitsManager.off('00:11:22:33:44:55', 2);");
    }
}
