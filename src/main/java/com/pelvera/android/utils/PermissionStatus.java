/*
 * Immutable pair of a permission name and whether the user denied it permanently, as built by
 * PermissionManager.getAllNotGrantedNonSystemPermissions.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;

public class PermissionStatus {
    private final String sPermissionName;
    private final boolean bUserHasDeniedPermissionPermanently;



    /**
     * Rejects a null or empty name with IllegalArgumentException, so getPermissionName never
     * returns an empty value.
     */
    public PermissionStatus (String sPermissionName, boolean bUserHasDeniedPermissionPermanently) {
        if (TextUtils.isEmpty(sPermissionName))
            throw new IllegalArgumentException("Empty permission name");

        this.sPermissionName = sPermissionName;
        this.bUserHasDeniedPermissionPermanently = bUserHasDeniedPermissionPermanently;
    }







    public String getPermissionName() {
        return sPermissionName;
    }



    public boolean userHasDeniedPermissionPermanently() {
        return bUserHasDeniedPermissionPermanently;
    }



	@Override
	public String toString() {
		return sPermissionName + ", denied permanently = " + bUserHasDeniedPermissionPermanently;
	}
}
