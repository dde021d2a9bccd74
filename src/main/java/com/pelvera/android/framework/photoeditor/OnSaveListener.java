/*
 * Save callbacks: onSuccess gets the saved image path, onFailure the exception.
 */
package com.pelvera.android.framework.photoeditor;

interface OnSaveListener {
    void onSuccess(String imagePath);

    void onFailure(Exception exception);
}
