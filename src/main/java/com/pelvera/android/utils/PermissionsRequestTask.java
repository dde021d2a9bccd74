package com.pelvera.android.utils;

import java.util.HashSet;
import java.util.List;

/**
 * Describes one runtime permission request: its code, message and permission names, with callbacks
 * that receive the granted and the denied subsets.
 */
public abstract class PermissionsRequestTask {

    private final boolean bMandatory;
    private final int nRequestCode;
    private final String sRequestMessage;
    private final String[] sRequestedPermissions;

    public PermissionsRequestTask(boolean bMandatory, int nRequestCode, String sRequestMessage, String... sRequestedPermissions) {
        this.bMandatory = bMandatory;
        this.nRequestCode = nRequestCode;
        this.sRequestMessage = sRequestMessage;
        this.sRequestedPermissions = sRequestedPermissions;

        // The fields are set before these checks, but a failing check still aborts construction,
        // so no instance ever holds a null or empty permission list.
        if (sRequestedPermissions == null) {
            throw new NullPointerException("Null permission list when creating permissions request");
        }

        if (sRequestedPermissions.length <= 0) {
            throw new NullPointerException("Empty permission list when creating permissions request");
        }
    }

    public PermissionsRequestTask(boolean bMandatory, int nRequestCode, String sRequestMessage, HashSet<String> hsRequestedPermissions) {
        // Going through a set drops duplicate permission names before they reach the array. A null
        // set throws here.
        this(bMandatory, nRequestCode, sRequestMessage, hsRequestedPermissions.toArray(new String[0]));
    }

    public boolean isMandatory() {
        return bMandatory;
    }

    public int getRequestCode() {
        return nRequestCode;
    }

    public String getRequestMessage() {
        return sRequestMessage;
    }

    /**
     * Returns the stored array itself, so writing into it changes this request.
     */
    public String[] getRequestedPermissions() {
        return sRequestedPermissions;
    }

    public abstract void onPermissionsGranted(List<String> permissionsGranted) throws Exception;

    public abstract void onPermissionsDenied(List<String> permissionsDenied) throws Exception;
}
