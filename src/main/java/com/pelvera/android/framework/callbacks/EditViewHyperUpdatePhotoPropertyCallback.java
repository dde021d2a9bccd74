/*
 * Stores a picture or video just written by the camera app in the app's files folder and links it
 * to a data object property. update() rejects an empty source, copies the file to a target with
 * the same name (photos may be resized or shrunk first), deletes the source, writes the target's
 * name or Base64 content into the property and calls the script success function captured at
 * construction. onSuccessfulUpdate() refreshes that property, and onError() passes failures to the
 * activity. The activity is held weakly and looked up again at each use, so steps that need it are
 * skipped once it is destroyed.
 */
package com.pelvera.android.framework.callbacks;

import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.mozilla.javascript.Function;

import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class EditViewHyperUpdatePhotoPropertyCallback extends UpdateFieldAsyncTask.Callback {

	private final File fSource;
	private final boolean isVideo;

    private final IXoneObject dataObject;
    private final String sPropSelected;

    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;
	
	private final Function jsCameraOnSuccess;
	private final IXoneObject cameraSelfObject;
	
	public EditViewHyperUpdatePhotoPropertyCallback(
			final XoneBaseActivity baseActivity,
			final IXoneObject dataObject,
			final String sPropSelected, final File fSource, final boolean isVideo) {

        weakReferenceBaseActivity = new WeakReference<>(baseActivity);

        this.dataObject = dataObject;
        this.sPropSelected = sPropSelected;
		this.fSource = fSource;
		this.isVideo = isVideo;
		// Read at construction, so baseActivity must be non-null here; the function is invoked
		// after a successful store whether or not a property is selected.
		this.jsCameraOnSuccess = baseActivity.getCameraOnSuccess();
        this.cameraSelfObject = baseActivity.getCameraSelfObject();
	}

	@Override
	public void update() throws Exception {

		// A missing file also fails here, since File.length() returns 0 for it, so nothing empty
		// reaches the copy.
		if (fSource.length() <= 0)
			throw new IOException("Error, photo returned by camera app has a file size of 0 bytes");

		if (isVideo)
			updateVideoProperty();
		else
			updatePhotoProperty();
	}

	@Override
    public void onSuccessfulUpdate() {
        XoneBaseActivity baseActivity = this.getBaseActivity();
        if( null == baseActivity )
            return;

		// Refreshes only the one property that was written; an empty property name means no value
		// was set.
		if ( !TextUtils.isEmpty( sPropSelected ) ) {
            baseActivity.Refresh(Utils.toHashSet(sPropSelected));
		}
    }

    @Override
    public void onError(Exception e) {
        final XoneBaseActivity baseActivity = this.getBaseActivity();
        if( null == baseActivity ) {
			e.printStackTrace();
            return;
        }

        baseActivity.handleError(e);
    }

    private XoneBaseActivity getBaseActivity() {
        final XoneBaseActivity baseActivity = this.weakReferenceBaseActivity.get();
        if ( baseActivity == null)
            return null;

		if( baseActivity.isDestroyedCompat() )
			return null;

      return baseActivity;
    }

    private static xoneApp getApp() { return xoneApp.get(); }

    private void updatePhotoProperty() throws Exception {

        // These defaults mean no limit: 0 bytes and -1 pixels disable the checks below, and 90 is
        // the compression quality.
        long nMaxSize = 0;
        int maxWidth = -1;
        int maxHeight = -1;
		int compressQuality = 90;

        // Limits come from the field's file-* attributes when a property is chosen, otherwise from
        // the activity's own settings; if the activity is gone, the defaults stay.
        if (!TextUtils.isEmpty(sPropSelected)) {
            nMaxSize = NumberUtils.SafeToLong(dataObject.FieldPropertyValue(sPropSelected, "file-maxsize"), 0);
            maxWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropSelected, "file-maxwidth"), -1);
            maxHeight = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropSelected, "file-maxheight"), -1);
			compressQuality = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropSelected, "file-quality"), 90);
        } else {
            final XoneBaseActivity baseActivity = getBaseActivity();
            if (null != baseActivity) {
                nMaxSize = baseActivity.getFileMaxSize();
                maxWidth = baseActivity.getFileMaxWidth();
                maxHeight = baseActivity.getFileMaxHeight();
                compressQuality = baseActivity.getFileCompressQuality();
            }
        }

        final xoneApp app = getApp();
        // The target keeps the source file's name inside the app's files path, and that name
        // becomes the stored value.
        final File fTarget = new File(app.getFilesPath(fSource.getName()));

        // Pixel limits take precedence over the byte limit. Example: file-maxwidth 800 with no
        // height resizes by width, and the returned height replaces -1, so both bounds are
        // positive for the EXIF step. With no pixel limit and file-maxsize 0, the file is copied
        // unchanged.
        if ((maxWidth > 0) || (maxHeight > 0)) {
        	if ((maxWidth > 0) && (maxHeight > 0)) {
				PicturesUtils.resizeImageByWidthAndHeight(fSource, fTarget, maxWidth, maxHeight, compressQuality);
			}
        	else if (maxWidth > 0) {
				maxHeight = PicturesUtils.resizeImageByWidth(fSource, fTarget, maxWidth, compressQuality);
			}
        	else {
				maxWidth = PicturesUtils.resizeImageByHeight(fSource, fTarget, maxHeight, compressQuality);
			}
        }
        else {

        	if (nMaxSize > 0) 
        		PicturesUtils.resizeImageBySize(fSource, fTarget, nMaxSize);
            else 
        		Utils.copyFile( fSource, fTarget );
        }

        // Resized images carry their new dimensions in the EXIF size tags
        if ((maxWidth > 0) && (maxHeight > 0))
            ImageDrawing.copyExifMetadataWithNewSizeTags(fSource, fTarget, maxWidth, maxHeight);
        else
            ImageDrawing.copyExifMetadata(fSource, fTarget);

	// The source is removed only after the target and its metadata are written; a failed delete
	// throws, so the property is not set.
	if (!fSource.delete())
		throw new IOException("updatePhotoProperty(): Cannot delete " + fSource.getAbsolutePath());

        final XoneBaseActivity baseActivity = getBaseActivity();
        if ( !TextUtils.isEmpty( sPropSelected ) ) {

            String sValue = fTarget.getName();
            // With embed true, the property gets the target file's Base64 content instead of its
            // name.
            if ( StringUtils.ParseBoolValue( dataObject.FieldPropertyValue(sPropSelected, "embed"),false ) )
                sValue = Base64.encodeFromFile(fTarget);

    		// Returning here also skips the script callback when the activity is gone.
    		if( null == baseActivity )
                return;

	    	FrameworkUtils.setDataObjectValue( baseActivity.getApplicationContext(), dataObject, sPropSelected, new String[]{sValue} );
			baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sPropSelected);
        }

        // The script receives the name of the activity's current photo or video path, not the
        // target's name.
        if ( ( null != baseActivity ) && ( null != jsCameraOnSuccess ) )
            baseActivity.invokeScriptCallback( jsCameraOnSuccess, cameraSelfObject, baseActivity.getPhotoOrVideoPath().getName());
    }

    private void updateVideoProperty() throws Exception {

        long nMaxSize = 0;

        // Videos use only the byte limit, taken from the field's file-maxsize or from the
        // activity's setting.
        if ( !TextUtils.isEmpty(sPropSelected ) )
            nMaxSize = NumberUtils.SafeToLong(dataObject.FieldPropertyValue(sPropSelected, "file-maxsize"), 0);
        else {
            final XoneBaseActivity baseActivity = getBaseActivity();
            if( null != baseActivity )
                nMaxSize = baseActivity.getFileMaxSize();
        }

        final xoneApp app = getApp();
        final File fTarget = new File(app.getFilesPath(fSource.getName()));

        if (nMaxSize > 0) // TODO audio or video file size control
				throw new IOException( "updateVideoProperty(): File is larger than max size." );

    	// Videos are copied unchanged, with no resize or metadata step.
    	Utils.copyFile( fSource, fTarget );

		if (!fSource.delete())
			throw new IOException("updateVideoProperty(): Cannot delete " + fSource.getAbsolutePath());

        final XoneBaseActivity baseActivity = getBaseActivity();
        if ( !TextUtils.isEmpty( sPropSelected ) ) {

            String sValue = fTarget.getName();
            if ( StringUtils.ParseBoolValue( dataObject.FieldPropertyValue(sPropSelected, "embed"),false ) )
                sValue = Base64.encodeFromFile(fTarget);
            
            if( null == baseActivity )
                return;

	    	FrameworkUtils.setDataObjectValue( baseActivity.getApplicationContext(), dataObject, sPropSelected, new String[]{sValue} );
			baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sPropSelected);
        }

        if ( ( null != baseActivity ) && ( null != jsCameraOnSuccess ) )
            baseActivity.invokeScriptCallback( jsCameraOnSuccess, cameraSelfObject, baseActivity.getPhotoOrVideoPath().getName());
    }
}
