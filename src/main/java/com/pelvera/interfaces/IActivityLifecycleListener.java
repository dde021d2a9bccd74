package com.pelvera.interfaces;

/**
 * Told when the hosting activity pauses or resumes.
 */
public interface IActivityLifecycleListener {
    void onPause();

    void onResume();
}
