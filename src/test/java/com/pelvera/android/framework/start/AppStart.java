package com.pelvera.android.framework.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the program the way Android does, with Robolectric as the Android host: xoneApp as the
 * Application (from the manifest), the app folder given by -Dapp copied to where the framework looks
 * for apps (&lt;data dir&gt;/app_&lt;name&gt;), mainEntry launched with the launcher intent, then every
 * activity it opens is started in turn. Each screen is printed (views, texts, values) and saved as
 * target/start/&lt;n&gt;-&lt;Activity&gt;.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final List<Activity> screens = new ArrayList<>();
    private int nShot, nToasts;

    /**
     * Robolectric's native graphics has no Linux Arm library: there the screens are laid out and
     * printed, but their PNGs hold no pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class WithoutNativeGraphics extends AppStart {
    }

    public static void main(String[] args) {
        boolean bNativeGraphics = !(System.getProperty("os.name", "").startsWith("Linux")
                && System.getProperty("os.arch", "").matches("aarch64|arm64"));
        Result result = JUnitCore.runClasses(bNativeGraphics ? AppStart.class : WithoutNativeGraphics.class);
        for (Failure f : result.getFailures()) {
            System.out.println("START FAILED: " + f.getMessage());
            f.getException().printStackTrace(System.out);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // A device always has an ANDROID_ID; Robolectric's has none.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Run as a debug build runs on a device: scripts run interpreted, since a JVM host can't load
        // the dex files the compiled path makes.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String sApp = System.getProperty("app", "");
        File src = new File(sApp.isEmpty() || sApp.startsWith("${") ? "examples/demo" : sApp).getAbsoluteFile();
        File dst = new File(app.getFilesDir().getParentFile(), "app_" + src.getName());
        copy(src.toPath(), dst.toPath());
        System.out.println("App folder " + src + " copied to " + dst);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, mainEntry.class.getName());
        System.out.println("\n##### Launch: mainEntry with the launcher intent");
        mainEntry main = Robolectric.buildActivity(mainEntry.class, launcher).setup().get();
        screens.add(main);
        show(main);
        follow();
        if (!(top() instanceof com.pelvera.android.framework.activities.XoneBaseActivity)) {
            System.out.println("\nStopped on " + top().getClass().getSimpleName() + ": the app did not get past loading / login (see the screen above).");
            return;
        }

        // The entry point's collection, opened from the main menu as a list.
        String sColl = top().getIntent().getStringExtra("collname");
        System.out.println("\n##### Main menu: " + sColl + " opened as a list (the app wizard's item click, mask 2 = edit)");
        main.doAppWizardItemClick(sColl, 0, 2);
        follow();

        ListView list = find(top().getWindow().getDecorView(), ListView.class);
        if (list != null && list.getCount() > list.getHeaderViewsCount()) {
            System.out.println("\n##### List: the first row tapped");
            int nPos = list.getHeaderViewsCount();
            list.performItemClick(list.getChildAt(nPos - list.getFirstVisiblePosition()), nPos, list.getItemIdAtPosition(nPos));
            follow();
        }

        // The object's first editable field is changed, then its first button pressed (in the demo: Save).
        View decor = top().getWindow().getDecorView();
        EditText field = null;
        for (View v : findAll(decor, EditText.class, new ArrayList<>()))
            if (field == null && v.isFocusableInTouchMode() && v.getTag() instanceof String) field = (EditText) v;
        com.pelvera.android.framework.views.XOneButton button = find(decor, com.pelvera.android.framework.views.XOneButton.class);
        if (top() instanceof com.pelvera.android.framework.activities.EditViewHyper && field != null && button != null) {
            String sValue = field.getText() + " *";
            System.out.println("\n##### Edit view: " + field.getTag() + " changed to \"" + sValue + "\", then the button \"" + button.getText() + "\" pressed");
            field.requestFocus();
            field.setText(sValue);
            button.performClick();
            follow();
            dumpTable(dst, xoneApp.getAppData().GetCollection(sColl));
        }
        System.out.println("\nScreens: " + nShot + " (PNGs in target/start/)");
    }

    /**
     * Runs the main looper and background work until 3 s pass quietly; builds every activity
     * started and returns results to the opener. A screen is shown when it is about to be left,
     * and the last one when all is quiet.
     */
    private void follow() throws Exception {
        org.robolectric.shadows.ShadowApplication instr = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        long lQuiet = System.currentTimeMillis();
        Activity unshown = null;
        while (System.currentTimeMillis() - lQuiet < 3000) {
            // The clock moves on with real time, so delayed messages and frames run too.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Activity top = top();
            if (top != null && top.isFinishing()) {
                if (top == unshown)
                    show(top);
                unshown = null;
                screens.remove(top);
                Activity opener = top();
                if (opener != null) {
                    System.out.println(top.getClass().getSimpleName() + " finished, result "
                            + Shadows.shadowOf(top).getResultCode() + " back to " + opener.getClass().getSimpleName());
                    Shadows.shadowOf(opener).receiveResult(top.getIntent(), Shadows.shadowOf(top).getResultCode(),
                            Shadows.shadowOf(top).getResultIntent());
                }
                lQuiet = System.currentTimeMillis();
                continue;
            }
            Intent next = instr.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                if (unshown != null)
                    show(unshown);
                System.out.println("\n>>> started " + cls.getName() + " " + next.getExtras());
                screens.add(unshown = Robolectric.buildActivity(cls, next).setup().get());
                lQuiet = System.currentTimeMillis();
                continue;
            }
            Thread.sleep(50);
        }
        show(top());
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    /** Prints the collection's table as the database holds it now. */
    private static void dumpTable(File appDir, com.pelvera.interfaces.IXoneCollection coll) throws Exception {
        File db = new File(appDir, ((xone.runtime.core.XoneApplication) xoneApp.getAppData()).getDataBasePath());
        try (android.database.sqlite.SQLiteDatabase d = android.database.sqlite.SQLiteDatabase.openDatabase(db.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor c = d.rawQuery("SELECT * FROM " + coll.getFixedUpdateObjectName(), null)) {
            System.out.println("DB " + db + ", " + coll.getFixedUpdateObjectName() + ": " + String.join(" | ", c.getColumnNames()));
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder(" ");
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(' ').append(c.getString(i)).append(i + 1 < c.getColumnCount() ? " |" : "");
                System.out.println(sb);
            }
        }
    }

    private static <T extends View> List<T> findAll(View v, Class<T> cls, List<T> found) {
        if (cls.isInstance(v)) found.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                findAll(((ViewGroup) v).getChildAt(i), cls, found);
        return found;
    }

    private Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** Prints the activity's views (and an open dialog) and saves a PNG of its window. */
    private void show(Activity a) throws IOException {
        if (a == null) return;
        nShot++;
        System.out.println("\n=== screen " + nShot + ": " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        View decor = a.getWindow().getDecorView();
        print(decor, "  ");
        File dir = new File("target/start");
        dir.mkdirs();
        int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            View dv = dialog.getWindow().getDecorView();
            print(dv, "    ");
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        if (ShadowToast.shownToastCount() > nToasts) {
            nToasts = ShadowToast.shownToastCount();
            System.out.println("  [toast] \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        File png = new File(dir, nShot + "-" + a.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + png);
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        int nPackage = v.getId() >>> 24;
        if (v.getId() != View.NO_ID && (nPackage == 0x7f || nPackage == 0x01))
            sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        if (!v.isEnabled()) sb.append(" disabled");
        else if (v instanceof EditText && !v.isFocusableInTouchMode()) sb.append(" locked");
        if (v instanceof CompoundButton) sb.append(" checked=").append(((CompoundButton) v).isChecked());
        if (v instanceof EditText) sb.append(" value=\"").append(((EditText) v).getText()).append('"');
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getTag() instanceof String) sb.append(" tag=").append(v.getTag());
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private static void copy(Path src, Path dst) throws IOException {
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path t = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
