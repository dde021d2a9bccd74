package com.pelvera.android.framework.activities;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.SelectedProperty;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneViewContainer;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;
import xone.utils.UriUtils;

@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements
        IXoneActivity, IErrorHandler, IControlFinder, View.OnClickListener,
        IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        Observer<DataObjectHolder> {

    private ProgressDialog vProgressDialog;
    protected boolean bIsWaitDialog;
    private XoneDialogFragment vCustomMessageBox;

    private XoneViewLayoutV2 xoneViewLayout;
    private String sPickFilePropName;
    private IXoneObject pickFileDataObject;

    private int nCurrentProgress;
    private int nCurrentMax = -1;

    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);

    /**
     * Reads "date-mode" and maps it to a picker theme, treating a null object as code 0. On API
     * level M and below it returns small codes: 1 gives 2, 2 gives 5 (3 before
     * ICE_CREAM_SANDWICH), 3 gives 4 (2 before), and anything else, 0 included, gives 3. Above M,
     * 0 stays 0 and the other codes become platform dialog style ids.
     */
    public static int resolveDatePickerDialogTheme(final IXoneObject dataObject, final String sPropertyName)
            throws Exception {
        int themeCode = 0;
        if (dataObject != null) {
            themeCode = NumberUtils.SafeToInt(
                    dataObject.FieldPropertyValue(sPropertyName, "date-mode"),
                    themeCode);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            switch (themeCode) {
                case 1:
                    themeCode = 2;
                    break;
                case 2:
                    themeCode = 3;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        themeCode = 5;
                    }
                    break;
                case 3:
                    themeCode = 2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        themeCode = 4;
                    break;
                default:
                    themeCode = 3;
                    break;
            }
        } else {
            switch (themeCode) {
                case 0:
                    break;
                case 1:
                    themeCode = android.R.style.Theme_Holo_Dialog;
                    break;
                case 2:
                    themeCode = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
                    break;
                default:
                    themeCode = android.R.style.Theme_DeviceDefault_Dialog_Alert;
                    break;
            }
        }
        return themeCode;
    }

    /**
     * Same mapping as resolveDatePickerDialogTheme, but it starts from a code the caller has
     * already read.
     */
    public static int resolveTimePickerDialogTheme(final int themeCode) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            switch (themeCode) {
                case 3:
                    int outCode = 2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        outCode = 4;
                    }
                    return outCode;
                case 2:
                    outCode = 3;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        outCode = 5;
                    }
                    return outCode;
                case 1:
                    return 2;
                default:
                    return 3;
            }
        }
        switch (themeCode) {
            case 0:
                return 0;
            case 1:
                return android.R.style.Theme_Holo_Dialog;
            case 2:
                return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
            default:
                return android.R.style.Theme_DeviceDefault_Dialog_Alert;
        }
    }

    /**
     * Applies a picked-file result to the property recorded in pickFileDataObject and
     * sPickFilePropName. A null intent is only logged, while a missing target or a missing data
     * URI throws.
     */
    private void updateAttachmentProperty(final Intent targetIntent) throws Exception
    {
        try {
            if (targetIntent == null) {
                Utils.DebugLog("XOneAndroidFramework", "updateAttachmentProperty() called with null intent parameter");
                return ;
            }
            if (pickFileDataObject == null) {
                throw new IllegalArgumentException("updateAttachmentProperty(): Empty target");
            }
            Uri dataUri = targetIntent.getData();
            if (dataUri == null) {
                throw new IllegalStateException("updateAttachmentProperty(): Cannot obtain source data");
            }

            String scheme = dataUri.getScheme();
            // A URI with no scheme, such as a bare path, is treated as a file path.
            if (TextUtils.isEmpty(scheme)) {
                // may be it's simple uri without scheme.
                // let's just update property
                updateAttachmentPropertyWithFileUri(dataUri);
                return ;
            }
            // Any scheme other than "content" also takes the file-path route. Only content URIs
            // are ever dumped to a local file.
            if (scheme.compareTo("content") != 0) {
                // not content uri, just update property with path
                updateAttachmentPropertyWithFileUri(dataUri);
            } else {
                // if we receive content uri, try dump it to file (if asked)...
                final String sAutodump = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "dump-file");
                final boolean bAutoDump = StringUtils.ParseBoolValue(sAutodump, true);
                if (!bAutoDump) {
                    pickFileDataObject.SetPropertyValue(sPickFilePropName, dataUri);
                    refresh(sPickFilePropName);
                } else {
                    // ... and update attachment property
                    final File dumpedFile = dumpContentUriToFile(dataUri);
                    applyAttachFileMaxSizeAttributes(dumpedFile);
                    UpdateDataObjectValue(pickFileDataObject, sPickFilePropName, new String[]{dumpedFile.getAbsolutePath()}, false);
                }
            }
        } finally {
            // This finally clears the pending pick target on every exit, including the null-intent
            // return and any exception, so a later result can never write into the object or
            // property of an earlier pick. Any helper that reads pickFileDataObject or
            // sPickFilePropName must run inside this try, before the fields are reset.
            pickFileDataObject = null;
            sPickFilePropName = null;
        }
    }

    private static final String ATTRIBUTE_FILE_MAXSIZE    = "file-maxsize";
    private static final String ATTRIBUTE_FILE_MAXWIDTH   = "file-maxwidth";
    private static final String ATTRIBUTE_FILE_MAXHEIGHT  = "file-maxheight";

    /**
     * Only image files are changed, and every resize overwrites the file in place because source
     * and target are the same file. A positive width or height limit wins over file-maxsize, which
     * is used only when neither dimension is positive. The defaults 0 and -1 mean no limit.
     * Example: file-maxwidth=800 with no height gives resizeImageByWidth(file, file, 800, 100).
     */
    private void applyAttachFileMaxSizeAttributes(final File dumpedFile) throws Exception
    {
        if (!PicturesUtils.isImageFile(dumpedFile))
        {
            return ;
        }

        final long maxFileSize = NumberUtils.SafeToLong(
                pickFileDataObject.FieldPropertyValue(sPickFilePropName, ATTRIBUTE_FILE_MAXSIZE), 0);
        final int maxWidth = NumberUtils.SafeToInt(
                pickFileDataObject.FieldPropertyValue(sPickFilePropName, ATTRIBUTE_FILE_MAXWIDTH), -1);
        final int maxHeight = NumberUtils.SafeToInt(
                pickFileDataObject.FieldPropertyValue(sPickFilePropName, ATTRIBUTE_FILE_MAXHEIGHT), -1);

        if (maxWidth > 0 || maxHeight > 0) {
            if ((maxWidth > 0) && (maxHeight > 0)) {
                PicturesUtils.resizeImageByWidthAndHeight(dumpedFile, dumpedFile, maxWidth, maxHeight, 100);
            } else if (maxWidth > 0) {
                PicturesUtils.resizeImageByWidth(dumpedFile, dumpedFile, maxWidth, 100);
            } else {
                PicturesUtils.resizeImageByHeight(dumpedFile, dumpedFile, maxHeight, 100);
            }
        } else if (maxFileSize > 0) {
            PicturesUtils.resizeImageBySize(dumpedFile, dumpedFile, maxFileSize);
        }
    }

    private File dumpContentUriToFile(final Uri contentUri) throws IOException
    {
        final File dumpFolder = new File(xoneApp.get().getAbsoluteFilePath());
        return UriUtils.dumpContentUriToFile(this, contentUri, dumpFolder, false, "attach_");
    }

    /**
     * A missing file is only logged and leaves the property unchanged. On this route file-maxsize
     * rejects a file rather than shrinking it. A 3000000-byte file with file-maxsize=2000000 shows
     * file-msgfail, or the default message, and nothing is stored. Otherwise the source file is
     * resized in place, then copied under the same name into the app files path. The property
     * receives that name, or the Base64 of the copy when "embed" is true.
     */
    private void updateAttachmentPropertyWithFileUri(final Uri fileUri) throws Exception
    {
        final String path = fileUri.getPath();
        if (path == null) {
            throw new NullPointerException("Cannot update attachment property, path from uri is empty");
        }

        final File attachmentFile = new File(path);
        if (!attachmentFile.exists())
        {
            Utils.DebugLog("XOneAndroidFramework", "updateAttachmentPropertyWithFileUri() called, but file does not exist");
            return;
        }

        final long maxFileSize = NumberUtils.SafeToLong(
                pickFileDataObject.FieldPropertyValue(sPickFilePropName, ATTRIBUTE_FILE_MAXSIZE), 0);
        if ((maxFileSize > 0) && attachmentFile.isFile() && (attachmentFile.length() > maxFileSize)) {
            final String sMsgFail = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "file-msgfail");
            showInfoMessageDialog(-1, R.string.error, TextUtils.isEmpty(sMsgFail) ? getString(R.string.file_size_error) : sMsgFail);
        } else {
            applyAttachFileMaxSizeAttributes(attachmentFile);

            final String filename = attachmentFile.getName();
            final File destAttachment = new File(getApp().getFilesPath(filename));
            Utils.copyFile(attachmentFile, destAttachment);
            final String propContents;
            final boolean bEmbed = StringUtils.ParseBoolValue(
                    pickFileDataObject.FieldPropertyValue(sPickFilePropName, "embed"), false);
            if (!bEmbed) {
                propContents = filename;
            } else {
                propContents = Base64.encodeFromFile(destAttachment.getAbsolutePath());
            }
            UpdateDataObjecValue(pickFileDataObject, sPickFilePropName, propContents);
        }
    }

    /**
     * The search starts at the parent, so the view itself is never returned even if it is a
     * container. The nearest ancestor container is returned.
     */
    public static IXoneViewContainer findViewContainer(final View view)
    {
        if (view == null)
            return null;
        return findViewContainer(view.getParent());
    }

    public static Object findViewContainerObjectId(final View view)
    {
        final IXoneViewContainer viewContainer = findViewContainer(view);
        return viewContainer == null ? null : viewContainer.getObjectId();
    }

    public static IXoneViewContainer findViewContainer(final ViewParent parent)
    {
        if (parent == null)
            return null;
        if (parent instanceof IXoneViewContainer)
            return (IXoneViewContainer) parent;
        return findViewContainer(parent.getParent());
    }

    /**
     * A selected collection list view supplies its own object and property. Otherwise the activity
     * data object is used with getPropSelected(), and the method throws when that object is null.
     */
    private SelectedProperty getSelectedProperty() throws Exception
    {
        final View selectedView = getSelectedView();
        final String selectedProperty = getPropSelected();
        if (selectedView instanceof ICollectionListView)
        {
            final ICollectionListView collectionListView = (ICollectionListView)selectedView;
            return new SelectedProperty(collectionListView.getSelectedObject(), collectionListView.getSelectedProperty());
        }
        else
        {
            final IXoneObject dataObject = getDataObject();
            if (dataObject == null)
                throw new NullPointerException("dataObject == null");
            return new SelectedProperty(dataObject, selectedProperty);
        }
    }

    /**
     * When "showinline-keyboard" is true, the custom inline editor is returned and no list is
     * built. "theme" falls back to the app theme. Dialog 2002 is removed on cancel and after a
     * pick, so it is rebuilt on the next show. If setting the value fails, the error goes to
     * handleError and the dialog stays open.
     */
    private AlertDialog createEditInlineDialog(final SelectedProperty selectedProperty) throws Exception
    {
        final IXoneObject dataObject = selectedProperty.getDataObject();
        final String sPropName = selectedProperty.getPropertyName();
        final String sAppTheme = StringUtils.SafeToString(
                dataObject.FieldPropertyValue(sPropName, "theme"), xoneApp.get().getAppTheme());
        final String sShowInLineKeyboard = dataObject.FieldPropertyValue(sPropName,
                "showinline-keyboard");
        if (StringUtils.ParseBoolValue(sShowInLineKeyboard, false)) {
            return createCustomEditInline(sAppTheme);
        }

        final String sTitle = dataObject.PropertyTitle(sPropName);
        final ArrayList<HashMap<String, Object>> itemdata = getMapColData(dataObject, sPropName);

        final AlertDialog.Builder editInlineAlert = UiUtils.getNewThemedAlertDialogBuilder(this,
                sAppTheme);

        editInlineAlert.setCancelable(true);
        editInlineAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
                removeDialog(2002);
            }
        });

        final SimpleAdapter adapter = getSimpleAdapter(itemdata);

        editInlineAlert.setSingleChoiceItems(adapter, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            setMapValueFromAdapter(adapter, dataObject, sPropName, which);
                            dialog.dismiss();
                            removeDialog(2002);
                        } catch (final Exception e) {
                            handleError(e);
                        }
                    }
                });
        editInlineAlert.setTitle(sTitle);
        return editInlineAlert.create();
    }

    /**
     * BUTTON WAIT...
     */
    public synchronized void showProgressDialog() {
        if (vProgressDialog == null)
            vProgressDialog = ScriptProgressDialog.getNew(this);

        vProgressDialog.setMax(0);
        vProgressDialog.setProgress(0);
        vProgressDialog.show();
    }

    /**
     * A maximum of -1 is taken as 100.
     */
    public void setMaxWaitDialog(int nMax) {
        if (nMax == -1)
            nMax = 100;

        nCurrentMax = nMax;
        showProgressDialog();
        if (vProgressDialog != null)
            vProgressDialog.setMax(nMax);
    }

    /**
     * The progress is stored even when no dialog exists. An unset maximum (-1) becomes 100. Only a
     * progress exactly equal to the maximum dismisses and drops the dialog, so the next
     * showProgressDialog builds a new one. Example: setMaxWaitDialog(-1) followed by
     * updateWaitDialog(t, m, 100) closes it, while 101 would leave it open.
     */
    public void updateWaitDialog(final String sTitle, final String sMessage,
                                 final int progress) {
        nCurrentProgress = progress;
        if (vProgressDialog != null) {
            vProgressDialog.setTitle(sTitle);
            vProgressDialog.setMessage(sMessage);
            vProgressDialog.setProgress(progress);

            if (nCurrentMax == -1) {
                vProgressDialog.setMax(100);
                nCurrentMax = 100;
            } else
                vProgressDialog.setMax(nCurrentMax);

            if (progress == nCurrentMax) {
                bIsWaitDialog = false;
                vProgressDialog.dismiss();
                vProgressDialog = null;
            }
        }
    }

    public XoneDialogFragment getMessageBox()
    {
        return vCustomMessageBox;
    }

    private boolean hasAnimation(final String sAnimationId) {
        return !TextUtils.isEmpty(sAnimationId);
    }

    /**
     * A property whose frame is sFrameName gives its group directly. Otherwise a frame nested in
     * that frame is looked up and the search recurses with its name, so depth follows frame
     * nesting. No match, or any exception, yields "".
     */
    public String getGroupFromFrame(final IXoneObject dataObject, final String sFrameName) {
        try {
            IXmlNode framenode = dataObject.getOwnerCollection().GetNode("prop",
                    "frame", sFrameName);
            if (framenode != null) {
                return dataObject.FieldPropertyValue(framenode.getAttrValue("name"), "group");
            } else {
                framenode = dataObject.getOwnerCollection().GetNode("frame",
                        "frame", sFrameName);
                if (framenode == null)
                    return "";
                else
                    return getGroupFromFrame(dataObject, framenode.getAttrValue("name"));
            }
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * The first pass searches already built tab content by tag, with frames tagged "##FRAME##"
     * plus the name. Tab content tags carry a "##GROUP##" prefix that is stripped to match the
     * header tag. The fallback goes by the "group" attribute and does nothing when there is no
     * group or no matching header.
     */
    public void EnsureVisible(final IXoneObject dataObject, final String sName, final String sType)
            throws Exception {
        final ViewGroup tabcontent = (ViewGroup) findView(R.id.tabcontent);
        String nameToFind;
        if ("frame".equals(sType))
            nameToFind = "##FRAME##" + sName;
        else
            nameToFind = sName;

        for (int i = 0; i < tabcontent.getChildCount(); i++) {
            final View child = tabcontent.getChildAt(i);
            if (child.findViewWithTag(nameToFind) != null) {
                final String selectedtag = ((String) child.getTag()).replace(
                        "##GROUP##", "");
                final EditTabHeaderItem newTabHeader = (EditTabHeaderItem) findView(R.id.tabs_container_horizontal_scroll).findViewWithTag(
                        selectedtag);
                setTabSelected(newTabHeader);
                showTabContent(false, null, -1, null, -1,
                        nameToFind);
                return;
            }
        }

        String group;
        if ("frame".equals(sType))
            group = getGroupFromFrame(dataObject, sName);
        else
            group = dataObject.FieldPropertyValue(nameToFind, "group");

        if (TextUtils.isEmpty(group))
            return;

        final EditTabHeaderItem tab = (EditTabHeaderItem) findView(R.id.tabs_container_horizontal_scroll).findViewWithTag(
                group);
        if (tab != null) {
            setTabSelected(tab);
            showTabContent(false, null, -1, null, -1,
                    nameToFind);
        }
    }

    /*
     * xone v2 Layout
     */

    public void setXoneViewLayout(final XoneViewLayoutV2 xoneViewLayout) {
        this.xoneViewLayout = xoneViewLayout;
    }

    public XoneViewLayoutV2 getXoneViewLayout() {
        return xoneViewLayout;
    }

    public XoneDataLayout getRootLayout() {
        final XoneViewLayoutV2 xoneViewLayout = getXoneViewLayout();
        return xoneViewLayout == null ? null : xoneViewLayout.getRootLayout();
    }

    /**
     * Only BitmapDrawable backgrounds are dropped, and IEditBaseContent views are also told to
     * cleanAll(false, true).
     */
    private static void removeBitmapBackground(final View child) throws Exception {
        if ((child.getBackground() != null)
                && (child.getBackground() instanceof BitmapDrawable)) {
            child.setBackgroundDrawable(null);
        }
        if (child instanceof IEditBaseContent) {
            ((IEditBaseContent) child).cleanAll(false, true);
        }
    }

    /**
     * Clears depth first, so children are emptied before their parent. AdapterView is skipped for
     * removeAllViews because AdapterView throws UnsupportedOperationException there. Each failure
     * is printed and skipped, so one bad child does not stop the rest.
     */
    public static void removeChilds(final ViewGroup layout) {
        if (layout == null)
            return;

        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ViewGroup)
                try {
                    removeChilds((ViewGroup) layout.getChildAt(i));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            else
                try {
                    removeBitmapBackground(layout.getChildAt(i));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
        }

        if (!(layout instanceof AdapterView<?>))
            try {
                layout.removeAllViews();
            } catch (final Exception e) {
                e.printStackTrace();
            }

        try {
            removeBitmapBackground(layout);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * getInt serves only as a probe. If the setup-wizard key exists, that action is opened;
     * SettingNotFoundException falls back to the plain security settings.
     */
    public void startGpsConfigActivity() {
        Intent gooGPSIntent = null;

        try {
            Settings.System.getInt(getContentResolver(),
                    "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
            gooGPSIntent = new Intent(
                    "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
        } catch (final Settings.SettingNotFoundException e) {
            gooGPSIntent = null;
        }

        if (gooGPSIntent == null)
            gooGPSIntent = new Intent("android.settings.SECURITY_SETTINGS");

        startActivity(gooGPSIntent);
    }

    /**
     * The bundle must carry "nodename". If it also has a "params" string array, the values of the
     * keys listed there are passed in that order. Without it, every other key's value is passed in
     * keySet() iteration order. A bundle holding only "nodename" passes no parameters. An empty
     * node name is logged and ignored, and a missing data object throws. The node runs on a new
     * thread.
     */
    public void doExecuteNodeFromMessage(final Message msg) {
        final Bundle bundlemsg = msg.getData();
        if (bundlemsg == null)
            return;

        if (!bundlemsg.containsKey("nodename"))
            return;

        final String sNodeName = bundlemsg.getString("nodename");
        final ArrayList<Object> lstParams = new ArrayList<>();
        if (bundlemsg.keySet().size() > 1) {
            if (bundlemsg.containsKey("params")) {
                final String sParams[] = bundlemsg.getStringArray("params");
                if (sParams != null) {
                    for (final String sKey : sParams) {
                        if (!sKey.equals("nodename"))
                            lstParams.add(bundlemsg.get(sKey));
                    }
                }
            } else {
                for (final String sKey : bundlemsg.keySet()) {
                    if (!sKey.equals("nodename"))
                        lstParams.add(bundlemsg.get(sKey));
                }
            }
        }

        if (TextUtils.isEmpty(sNodeName)) {
            Utils.DebugLog("XOneAndroidFramework", "doExecuteNodeFromMessage(): No node to execute");
            return;
        }

        final IXoneObject dataObject = getDataObject();
        if (dataObject == null)
            throw new NullPointerException(
                    "Error in doExecuteNodeFromMessage(), data object is null");

        EditViewExecuteNode.getThread(this, dataObject, handler, sNodeName, 0, false, lstParams.toArray(new Object[0]), null).start();
    }

    public void captureImage(final String sPropName, final String sContainerId) throws Exception
    {
        captureImage(getDataObject(), sPropName, sContainerId);
    }

    /**
     * An empty container id captures the whole content view. Otherwise the tag is tried as given,
     * then as "##FRAME##" plus the id. The capture is stored as the file name, or as Base64 when
     * "embed" is true.
     */
    public void captureImage(final IXoneObject dataObject, final String sPropName, final String sContainerId) throws Exception {
        if (dataObject == null)
            throw new NullPointerException("Cannot obtain data object");

        final View contentView = findView(android.R.id.content);
        View captureRootView;
        if (TextUtils.isEmpty(sContainerId)) {
            captureRootView = contentView;
        } else {
            captureRootView = contentView.findViewWithTag(sContainerId);
        }

        if (captureRootView == null)
            captureRootView = contentView.findViewWithTag("##FRAME##" + sContainerId);

        if (captureRootView == null) {
            if (TextUtils.isEmpty(sContainerId))
                throw new NullPointerException("Cannot obtain root view");
            else
                throw new NullPointerException("Cannot obtain view " + sContainerId);
        }

        final File dumpedFile = dumpViewToFile(captureRootView);

        final String sEmbed = dataObject.FieldPropertyValue(sPropName, "embed");
        String dataValue = StringUtils.ParseBoolValue(sEmbed, false)
                ? Base64.encodeFromFile(dumpedFile.getAbsolutePath())
                : dumpedFile.getName();
        dataObject.SetPropertyValue(sPropName, dataValue);
    }

    /**
     * The UUID keeps captures from overwriting each other. A missing parent folder is created, and
     * failure to create it throws IOException.
     */
    private static File getNewViewCaptureFile() throws IOException {
        final String sViewCaptureFilename = "capture_" + UUID.randomUUID().toString() + ".jpg";
        final File captureFile = new File(xoneApp.get().getFilesPath(sViewCaptureFilename));
        final File captureFileParent = captureFile.getParentFile();
        if ((captureFileParent != null) && !captureFileParent.exists()) {
            if (!captureFileParent.mkdirs()) {
                throw new IOException("captureImage(): Cannot create parent directory " + captureFileParent.getAbsolutePath());
            }
        }
        return captureFile;
    }

    /**
     * Written as JPEG at quality 100. The stream is closed and the bitmap recycled even if
     * compress throws.
     */
    private static File dumpViewToFile(final View captureRootView) throws IOException
    {
        final Bitmap dump = getViewImage(captureRootView);
        if (dump == null)
            throw new IllegalStateException("Cannot obtain view image");
        final File outputFile = getNewViewCaptureFile();
        final FileOutputStream outputStream = new FileOutputStream(outputFile);
        try
        {
            dump.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        }
        finally
        {
            Utils.recycleBitmapSafely(dump);
            Utils.closeSafely(outputStream);
        }
        return outputFile;
    }

    /**
     * The drawing cache is enabled only for this call and restored in finally. The cached bitmap
     * is copied before it is recycled, so the returned bitmap outlives the cache.
     */
    private static Bitmap getViewImage(final View view)
    {
        if (view == null) {
            return null;
        }

        final boolean bCacheEnabled = view.isDrawingCacheEnabled();
        try
        {
            if (!bCacheEnabled)
            {
                view.setDrawingCacheEnabled(true);
            }
            view.buildDrawingCache();

            final Bitmap sourceImage = view.getDrawingCache();
            try
            {
                return sourceImage.copy(sourceImage.getConfig(), false);
            }
            finally
            {
                PicturesUtils.recycleBitmapSafely(sourceImage);
            }
        }
        finally {
            if (!bCacheEnabled) {
                view.setDrawingCacheEnabled(false);
            }
        }
    }

    /**
     * Returns the first property whose "barcode" attribute is true, or null when there is none or
     * on error.
     */
    public static String getPropertyWithBarcode(final IXoneObject dataObject) {
        try {
            for (int i = 0; i < dataObject.getOwnerCollection().getPropertyCount(); i++) {
                if (StringUtils.ParseBoolValue(
                        dataObject.FieldPropertyValue(dataObject.getOwnerCollection().PropertyName(i), "barcode"), false)) {
                    return dataObject.getOwnerCollection().PropertyName(i);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
