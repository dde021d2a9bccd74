package com.pelvera.data;

import com.pelvera.interfaces.IXmlNode;

import xone.utils.StringUtils;

/**
 * Which dialog a node shows while it runs, read from the node attributes: show-wait-dialog
 * (default true) with its wait-dialog-text, and show-progress-dialog (default false) with its
 * progress-dialog-theme. Without a node, the plain wait dialog is shown.
 */
public class LoadingDialogStatus {
    private final boolean bShowWaitDialog;
    private final boolean bShowProgressDialog;
    private final String sWaitDialogText;
    private final String sProgressTheme;

    public LoadingDialogStatus(IXmlNode node) {
        if (node == null) {
            bShowWaitDialog = true;
            bShowProgressDialog = false;
            sWaitDialogText = null;
            sProgressTheme = null;
            return;
        }
        bShowWaitDialog = StringUtils.ParseBoolValue(node.getAttrValue("show-wait-dialog"), true);
        bShowProgressDialog = StringUtils.ParseBoolValue(node.getAttrValue("show-progress-dialog"), false);
        sWaitDialogText = node.getAttrValue("wait-dialog-text");
        sProgressTheme = node.getAttrValue("progress-dialog-theme");
    }

    public boolean isShowWaitDialog() {
        return bShowWaitDialog;
    }

    public boolean isShowProgressDialog() {
        return bShowProgressDialog;
    }

    public String getWaitDialogText() {
        return sWaitDialogText;
    }

    public String getProgressTheme() {
        return sProgressTheme;
    }
}
