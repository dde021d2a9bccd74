package com.pelvera.android.script.callbacks;

import android.os.FileObserver;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;

import org.mozilla.javascript.Function;

/**
 * Watches one directory for a script. Each change runs the script function with the kind of
 * change ("created", "deleted", "modified", "moved_from", "moved_to", "directory_deleted",
 * "directory_moved") and the full path of the file concerned.
 */
public class FileManagerDirectoryObserver extends FileObserver {

    private static final int WATCHED_EVENTS = CREATE | DELETE | MODIFY | MOVED_FROM | MOVED_TO | DELETE_SELF | MOVE_SELF;

    private final IXoneAndroidApp app;
    private final File oDirectory;
    private volatile Function jsCallback;

    @SuppressWarnings("deprecation")
    public FileManagerDirectoryObserver(IXoneAndroidApp app, File oDirectory, Function jsCallback) {
        super(oDirectory.getAbsolutePath(), WATCHED_EVENTS);
        this.app = app;
        this.oDirectory = oDirectory;
        this.jsCallback = jsCallback;
    }

    /**
     * Replaces the function run on changes; watching goes on without a gap.
     */
    public void setJsCallback(Function jsCallback) {
        this.jsCallback = jsCallback;
    }

    @Override
    public void onEvent(int event, String sPath) {
        final Function callback = jsCallback;
        if (callback == null) {
            return;
        }

        final String sEvent = getEventName(event & ALL_EVENTS);
        if (sEvent == null) {
            return;
        }

        final String sFullPath = sPath == null ? oDirectory.getAbsolutePath() : new File(oDirectory, sPath).getAbsolutePath();

        try {
            XOneJavascript.run(callback, sEvent, sFullPath);
        } catch (Exception e) {
            handleError(e);
        }
    }

    private static String getEventName(int event) {
        switch (event) {
            case CREATE:
                return "created";
            case DELETE:
                return "deleted";
            case MODIFY:
                return "modified";
            case MOVED_FROM:
                return "moved_from";
            case MOVED_TO:
                return "moved_to";
            case DELETE_SELF:
                return "directory_deleted";
            case MOVE_SELF:
                return "directory_moved";
            default:
                return null;
        }
    }

    private void handleError(Exception e) {
        FragmentActivity lastEditView = app == null ? null : app.getLastEditView();

        if (lastEditView instanceof IXoneActivity) {
            ((IXoneActivity) lastEditView).handleError(e);
        } else {
            e.printStackTrace();
        }
    }
}
