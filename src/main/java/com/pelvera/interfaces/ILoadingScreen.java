package com.pelvera.interfaces;

/**
 * A loading screen shown by an activity.
 */
public interface ILoadingScreen {
}
