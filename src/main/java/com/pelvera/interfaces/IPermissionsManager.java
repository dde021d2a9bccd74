/*
 * Registers permission-granted listeners and requests the permissions a task needs.
 */
package com.pelvera.interfaces;

import com.pelvera.android.utils.PermissionsRequestTask;

public interface IPermissionsManager {
    void addOnPermissionsGrantedListener(PermissionsRequestTask listener);
    void requestNeededPermissions(PermissionsRequestTask permissionsRequestTask) throws Exception;
}
