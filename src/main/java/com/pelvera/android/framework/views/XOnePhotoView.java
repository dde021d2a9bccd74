/*
 * A frame view shows the photo stored in one property of a data object, with a row of buttons in
 * the top-end corner to take or clear a photo and, if the property's settings allow, to rotate or
 * attach one. createView reads the property's settings, builds the image view and the button row,
 * sets the listeners and starts an asynchronous image load. Refresh routes to createView until
 * creation has finished; after that it only reapplies visibility, size, image, background and edit
 * state. A touch briefly reveals a hidden button row. Helpers decode a bitmap, rotate it with a
 * Matrix and write it to a new file, and a static routine applies the same rotation when a photo's
 * EXIF orientation is 90, 180 or 270 degrees.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.exifinterface.media.ExifInterface;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.BackgroundViewLoadTask;
import com.pelvera.android.framework.listeners.OnRotateButtonClicked;
import com.pelvera.android.framework.runnables.AlphaOutAnimationRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import xone.utils.StringUtils;

/**
 * The private helpers read dataObject, dataLayout, vParent, sPropName and the size fields without
 * null checks, so createView or Refresh must store them before any helper runs.
 */
public class XOnePhotoView extends FrameLayout implements IXoneView, View.OnTouchListener
{

	/**
	 * Each constructor ends in init, so every instance carries the editphotoview id, whichever
	 * inflation path builds it.
	 */
	public XOnePhotoView(Context context)
	{
		super(context);
		init();
	}

	public XOnePhotoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public XOnePhotoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(21)
	public XOnePhotoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}
	
	
	/**
	 * The bEmbed, bMap, oStyleObject and frame bitmap arguments are not stored here; the embed
	 * flag used later is read from the property's own embed attribute in doCreateView.
	 */
	@Override
	public void createView(Context oActivityContext, IXoneAndroidApp oAndroidApp, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout,
                           Boolean bEmbed, Boolean bMap, Boolean bDisableRefresh, Boolean bDisabled, IXoneCSSBaseObject oStyleObject, int nParentWidth, int nParentHeight,
                           int nScreenWidth, int nScreenHeight, int nColIndex, List<FrameBitmapData> oFrameBitmapData, int nZoomX, int nZoomY) throws Exception
	{
		bIsCreated = false;
		// Resetting to true drops any earlier setExternalEnabled(false), so an external disable
		// must be applied again after each creation.
		bExternalEnabled = true;
		vParent = parent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		sPropName = dataLayout.getPropData().getPropName();
		bDisableEdit = bDisabled;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        doCreateView();
	}
	
	/**
	 * The same state is stored as in createView, so later helper calls see the newest data object
	 * and sizes whichever branch runs.
	 */
	@Override
	public void Refresh(Context oActivityContext, IXoneAndroidApp oAndroidApp, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout,
                        Boolean bDisabled, IXoneCSSBaseObject oStyleObject, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nColIndex,
                        List<FrameBitmapData> oFrameBitmapData, int nZoomX, int nZoomY) throws Exception
	{
		vParent = parent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		sPropName = dataLayout.getPropData().getPropName();
		bDisableEdit = bDisabled;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        if (!isCreated())
        {
        	// The embed, map and refresh flags are passed as false, because Refresh has no values
        	// of its own for them.
        	createView(oActivityContext, oAndroidApp, parent, dataObject, dataLayout, false, false, false, bDisabled, oStyleObject, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nColIndex, oFrameBitmapData, nZoomX, nZoomY);
        	return;
        }else
            doRefreshInternal();
	}

	@Override
	public boolean isCreated()
	{
	        return bIsCreated;   
	}
	
	@Override
	public void setExternalEnabled(boolean bFlag)
	{
	    bExternalEnabled = bFlag;
	}
	
	/**
	 * The row fades in over 300 ms, and an AlphaOutAnimationRunnable is posted to run 2000 ms
	 * later; returning false lets the touch go on to the click and long-click listeners.
	 */
	public boolean onTouch(View oView, MotionEvent oMotionEvent)
	{

		// A row that is already visible gets no new fade-in or extra delayed runnable, so repeated
		// touches don't stack animations.
		if(vButtons.getVisibility() == View.GONE)
		{

			vButtons.setAnimation(TransitionManager.createAnimation(getContext(), "##ALPHA_IN##", 300));
			vButtons.setVisibility(View.VISIBLE);
			
			postDelayed(new AlphaOutAnimationRunnable(vButtons), 2000);
			
		}
		
		return false;
		
	}
	
	private void init()
	{

		setId(R.id.editphotoview);

	}

	/**
	 * The order matters: the settings and the edit state are read before addButtons, so buttons
	 * are built with the final disabled flag, and the image view exists before loadImage and
	 * refreshBackgroundColor use it.
	 */
	private void doCreateView() throws Exception
	{

		bDisableVisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sPropName);
		// ParseBoolValue takes an explicit default, while Boolean.parseBoolean below yields true
		// only for a case-insensitive "true", so a missing or null value reads as false either
		// way.
		bKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "keep-aspect-ratio"), false);
		bAbortOnError = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "abort-on-error"), false);
		bRotateButton = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "rotate-button"));
		bAttachButton = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "attach-allowed"));
		bAnalyzeExifMetadata = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "analyze-exif-metadata"));
		bEmbed = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "embed"));
		refreshDisableEditValue();
		// refreshSize below writes into getLayoutParams() without a null check, so the view must
		// already have layout parameters from its parent when createView runs.
		ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight,nScreenWidth, nScreenHeight, nZoomX, nZoomY);
		refreshSize();
		setTag(sPropName);		
		addImageView();		
		addButtons();						
		loadImage();		
		// With a stored photo, the row starts hidden and a touch reveals it; with an empty field
		// it stays visible, so the camera button can be reached.
		if(!TextUtils.isEmpty(dataObject.GetRawStringField(sPropName)))
		{
			vButtons.setVisibility(View.GONE);
		}
		else
		{
			vButtons.setVisibility(View.VISIBLE);
		}				
		setOnTouchListener(this);
		vImage.setOnTouchListener(this);
		refreshBackgroundColor();		
		refreshVisibility();		
		// Click handling is delegated to vParent only when a script callback exists, so a property
		// without onclick keeps no click listener.
		if(dataObject.getEventCallback("onclick", sPropName) != null)
		{
			setOnClickListener(vParent);
		}
		
		if(dataObject.getEventCallback("onlongclick", sPropName) != null)
		{
			setOnLongClickListener(vParent);
		}
		// The flag is set last, so if any step above throws, isCreated stays false and the next
		// Refresh runs a full creation again.
		bIsCreated = true;				

	}

	/**
	 * The property settings read in doCreateView (aspect ratio, EXIF, rotate and attach buttons,
	 * embed) are not read again here, so changing them needs a new createView.
	 */
	private void doRefreshInternal() throws Exception
	{

		bDisableVisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sPropName);
		refreshVisibility();
		// A hidden view returns right after refreshVisibility has cleared its image, which skips
		// the size and the image load.
		if(bDisableVisible)
		    return;
		refreshSize();
		loadImage();
		refreshBackgroundColor();
		refreshDisableEditValue();
		if(bDisableEdit)
		    hideAllButtons();
		else
			showAllButtons();

	}

	/**
	 * The flag can only become true here: the caller's disable wins, then a false external flag,
	 * then the property's disabled rule. For example, with bDisabled false and
	 * setExternalEnabled(false), the result is true and the property check is skipped.
	 */
	private void refreshDisableEditValue() throws Exception
	{

		if(!bDisableEdit)
		    bDisableEdit = !bExternalEnabled;
		if(!bDisableEdit)
		    bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);

	}

	/**
	 * If a frame with the signbuttonsframe id already exists, nothing is rebuilt, so the existing
	 * buttons keep the settings from when they were first made.
	 */
	private void addButtons()  throws Exception
	{

		vButtons = (ViewGroup)findViewById(R.id.signbuttonsframe);
		if(vButtons != null)
		    return;
		vButtons = new LinearLayout(getContext());
		vButtons.setId(R.id.signbuttonsframe);
		FrameLayout.LayoutParams layoutparams = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutparams.gravity = Gravity.END | Gravity.TOP;
		// The 5 dp margin is converted to pixels for the screen density, keeping the row the same
		// physical distance from the edges.
		int nPadding = (int)Utils.toPixels(getContext(), 5F);
		layoutparams.setMargins(nPadding, nPadding, nPadding, nPadding);
		addView(vButtons, layoutparams);
		vTakePhotoButton = ControlsUtils.createCustomButton(vButtons, getContext(), dataObject, vParent, sPropName, R.id.editphotoshut, R.drawable.camerabt, "img-width", "img-height", "img-camera", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, 34);
		vClearPhotoButton = ControlsUtils.createCustomButton(vButtons, getContext(), dataObject, vParent, sPropName, R.id.editphotoclear, R.drawable.cancel, "img-width", "img-height", "img-delete", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, 34);

		if(bRotateButton)
		{

			vRotateButton = ControlsUtils.createCustomButton(vButtons, getContext(), dataObject, vParent, sPropName, R.id.editphotorotate, R.drawable.rotatebutton_notpressed, "img-width", "img-height", "img-rotate", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, 34);
			// The rotate button gets its own listener bound to this view, while the other buttons
			// are set up by ControlsUtils with vParent.
			vRotateButton.setOnClickListener(new OnRotateButtonClicked(this));

		}

		if(bAttachButton)
		{

			vAttachButton = ControlsUtils.createCustomButton(vButtons, getContext(), dataObject, vParent, sPropName, R.id.editphotoatt, R.drawable.attachment, "img-width", "img-height", "img-rotate", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, 34);
		}

	}

	private void showAllButtons()
	{

		if(vTakePhotoButton != null)
		    vTakePhotoButton.setVisibility(View.VISIBLE);
		if(vClearPhotoButton != null)
		    vClearPhotoButton.setVisibility(View.VISIBLE);
		if(vRotateButton != null)
		    vRotateButton.setVisibility(View.VISIBLE);
		if(vAttachButton != null)
		    vAttachButton.setVisibility(View.VISIBLE);

	}

	private void hideAllButtons()
	{

		if(vTakePhotoButton != null)
		    vTakePhotoButton.setVisibility(View.GONE);
		if(vClearPhotoButton != null)
		    vClearPhotoButton.setVisibility(View.GONE);
		if(vRotateButton != null)
		    vRotateButton.setVisibility(View.GONE);
		if(vAttachButton != null)
		    vAttachButton.setVisibility(View.GONE);

	}

	/**
	 * The stored path is resolved to an absolute path first. The method returns null when that
	 * path is empty, is not an existing regular file, or when decoding, rotating or writing fails.
	 * Otherwise it returns a Drawable read back from the written file.
	 */
	public Drawable rotatePhotoAndSave(int nDegrees) throws Exception
	{

		String sImgPath = dataObject.GetRawStringField(sPropName);
		xoneApp oApp = xoneApp.get();
		sImgPath = Utils.getAbsolutePath(oApp, oApp.getAppName(), oApp.getExecutionPath(), sImgPath, false, 1);
		if(!TextUtils.isEmpty(sImgPath))
		{

	        File  oTLProfileImgFile = new File(sImgPath);
		       
	        if(oTLProfileImgFile.exists() && oTLProfileImgFile.isFile())
	        {

	            Bitmap oBitmap = null;
	            Bitmap oModBitmap = null;
	            FileOutputStream oFileOutputStream = null;
	            // The target name keeps the source's directory and base name, and PicturesUtils
	            // picks the extension from the source file, so the output can overwrite the
	            // source.
	            File oTargetFile = new File(
	            		getTargetImageFileName(sImgPath, PicturesUtils.getTargetImageExtension(oTLProfileImgFile)));
	            try
                {

                    // decodeFile gives null for an unreadable image; the getWidth call then
                    // throws, and the catch below turns that into a null result.
                    oBitmap = BitmapFactory.decodeFile(sImgPath);
	                Matrix mat = new Matrix();
	                mat.postRotate(nDegrees);
	                oModBitmap = Bitmap.createBitmap(oBitmap, 0, 0, oBitmap.getWidth(), oBitmap.getHeight(), mat, true);
	                oFileOutputStream = new FileOutputStream(oTargetFile);
	                oModBitmap.compress(Bitmap.CompressFormat.PNG, 100, oFileOutputStream);
	            } catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
	            }finally
                {
	                // This runs on success and on failure, so both bitmaps are recycled and the
	                // stream is closed before the Drawable is built from the file on disk.
	                PicturesUtils.recycleBitmapSafely(oBitmap, oModBitmap);
		        	Utils.closeSafely(oFileOutputStream);
	            }

	            String sImgPathAfterAbsolutePath = dataObject.GetRawStringField(sPropName);
	            sImgPathAfterAbsolutePath = Utils.getAbsolutePath(oApp, oApp.getAppName(), oApp.getExecutionPath(), sImgPathAfterAbsolutePath, false, 1);
	            if(sImgPathAfterAbsolutePath != null &&   sImgPathAfterAbsolutePath.compareTo(sImgPath) != 0)
	                dataObject.SetPropertyValue(sPropName, sImgPath);

	            return Drawable.createFromPath(oTargetFile.getAbsolutePath());
	        }

		}

		return null;

	}

	/**
	 * Only a dot after the last separator counts as an extension: "/a/photo.jpeg" with PNG becomes
	 * "/a/photo.png", while "/a/v1.2/photo" keeps its whole name and becomes "/a/v1.2/photo.png".
	 * Any format not matched falls back to ".png".
	 */
	private String getTargetImageFileName(String sSourceFilePath, Bitmap.CompressFormat oTargetFormat)
	{

		// Strip the extension only when the last dot belongs to the file name
		int nDot = sSourceFilePath.lastIndexOf(".");
		String sTargetFile = nDot > sSourceFilePath.lastIndexOf(File.separatorChar) ? sSourceFilePath.substring(0, nDot) : sSourceFilePath;
		if(oTargetFormat == Bitmap.CompressFormat.JPEG)
		    sTargetFile = sTargetFile + ".jpg";
		else if(oTargetFormat == Bitmap.CompressFormat.PNG)
		    sTargetFile = sTargetFile + ".png";
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isWebpFormat(oTargetFormat))
		    sTargetFile = sTargetFile + ".webp";
		else
		    sTargetFile = sTargetFile + ".png";
		return sTargetFile;

	}

	/**
	 * The API level is checked before comparing the WEBP_LOSSLESS and WEBP_LOSSY constants,
	 * because they only exist from API 30. Below that, only the older WEBP constant matches, and
	 * only from API 14.
	 */
	@SuppressLint("InlinedApi")
	private boolean isWebpFormat(Bitmap.CompressFormat oTargetFormat)
	{

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (oTargetFormat == Bitmap.CompressFormat.WEBP_LOSSLESS || oTargetFormat == Bitmap.CompressFormat.WEBP_LOSSY))
		    return true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		    return oTargetFormat != Bitmap.CompressFormat.WEBP ? false : true;
		else
		    return false;

	}

    /**
     *
     * @param oSourceFile source photo file
     * @param oTargetFile target photo file
     * @return true, if a rotation has performed; otherwise, return false
     * @throws IOException if the EXIF data or the image can't be read or written
     */
    public static boolean analyzeExifMetadataAndRotate(File oSourceFile, File oTargetFile)
            throws IOException
    {
        // If the file has no orientation tag, the -1 default selects the first group of cases, and
        // nothing is written to the target file.
        String sourceFilePath = oSourceFile.getAbsolutePath();
		ExifInterface ei = new ExifInterface(sourceFilePath);
		int nOrientationFlag = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		boolean bRotated = false;
		switch (nOrientationFlag)
        {
			case -1:// 没有方向信息
      	    case ExifInterface.ORIENTATION_UNDEFINED:
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // left right reversed mirror[左右翻转]
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: // upside down mirror[上下翻转]
            case ExifInterface.ORIENTATION_TRANSPOSE: // flipped about top-left <--> bottom-right axis[关于左上右下轴翻转]
            case ExifInterface.ORIENTATION_TRANSVERSE: // flipped about top-right <--> bottom-left axis[关于右上左下轴翻转]
                // 仅对旋转进行处理，镜像不处理
                bRotated = false;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90: //将图片顺时针旋转 90 度
				rotate(oSourceFile, oTargetFile, 90);
                bRotated = true;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180: //将图片顺时针旋转 180 度
                rotate(oSourceFile, oTargetFile, 180);
                bRotated = true;
                break;
			case ExifInterface.ORIENTATION_ROTATE_270: //将图片顺时针旋转 270 度
				rotate(oSourceFile, oTargetFile, 270);
                bRotated = true;
                break;
			// Values that are not EXIF orientation constants throw IllegalArgumentException, which
			// is unchecked, so callers catching only IOException will not see it.
			default:
                throw new IllegalArgumentException("Unknown EXIF orientation attribute value: " + nOrientationFlag);
		}
		if(bRotated)
        {
			// copy the EXIF attributes to the rotated file & reset its orientation
			ei = ImageDrawing.copyExifMetadata(oSourceFile, oTargetFile);
			// The orientation tag is reset on the copy, so viewers that honour EXIF don't rotate
			// the already rotated pixels a second time.
			ei.resetOrientation();
			ei.saveAttributes();
		}
        return bRotated;
	}

    /**
     *
     * @param oFile source photo file
     * @param oTargetFile target photo file
     * @param nDegrees clockwise rotation in degrees
     * @throws IOException if the target file can't be written
     */
	private static void rotate(File oFile, File oTargetFile, int nDegrees) throws IOException
    {
		// This guard checks the same -1 value used for "no tag", but the only callers in this
		// class pass 90, 180 or 270.
		if(nDegrees == -1)
        {
			throw new IllegalArgumentException("Rotate(): Empty degrees parameter");
		}
		Bitmap oBitmap = null;
		Bitmap oModBitmap = null;
		FileOutputStream oFileOutputStream = null;
        // Here the output format follows the target file's extension, unlike rotatePhotoAndSave,
        // which always writes PNG.
        Bitmap.CompressFormat oCompressFormat = PicturesUtils.getTargetImageExtension(oTargetFile);
		// There is no catch, so decode or write failures reach analyzeExifMetadataAndRotate's
		// caller after the finally block has recycled the bitmaps and closed the stream.
		try
        {
			oBitmap = BitmapFactory.decodeFile(oFile.getAbsolutePath());
			Matrix oMatrix = new Matrix();
			oMatrix.postRotate(nDegrees);
			oModBitmap = Bitmap.createBitmap(oBitmap, 0, 0, oBitmap.getWidth(), oBitmap.getHeight(),
					oMatrix, true);
            oFileOutputStream = new FileOutputStream(oTargetFile);
            oModBitmap.compress(oCompressFormat, 100, oFileOutputStream);
		}finally
		{
			PicturesUtils.recycleBitmapSafely(oBitmap, oModBitmap);
			Utils.closeSafely(oFileOutputStream);
		}
	}
	
	/**
	 * The image view is added before the button row, and a FrameLayout draws children in order, so
	 * the buttons appear on top of the photo.
	 */
	private void addImageView()
	{

		if(vImage == null)
		{
			vImage = new ImageView(getContext());
			addView(vImage, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
		}

	}

	public ImageView getImageView()
	{
	    return vImage;
	}

	/**
	 * The parent is told about every change, hidden or shown, together with the resulting
	 * visibility, so it can animate the property.
	 */
	private void refreshVisibility()
	{

		if(bDisableVisible)
		{
			// Clearing the drawable when hidden stops the view from holding on to the loaded
			// bitmap.
			vImage.setImageDrawable(null);
			setVisibility(View.GONE);
		}
		else
		{
			setVisibility(View.VISIBLE);
		}
		vParent.animateProperty(getContext(), this, dataObject, sPropName, bDisableVisible, getVisibility());

	}

	private void refreshBackgroundColor() throws Exception
	{

		String sValue = dataObject.FieldPropertyValue(sPropName, "bgcolor");
		// A missing or unparsable bgcolor falls back to 0, a fully transparent colour, on both the
		// frame and the image view.
		int nColor = StringUtils.SafeToColor(sValue, 0);
		setBackgroundColor(nColor);
		if(vImage != null)
		    vImage.setBackgroundColor(nColor);

	}

	/**
	 * A negative size from getDimensionFromString means no usable value and gives WRAP_CONTENT. A
	 * size of zero or more is scaled by the matching zoom factor before it is applied.
	 */
	private void refreshSize() throws Exception
	{

		String sWidth = dataObject.FieldPropertyValue(sPropName, "width");
		int nWidth = Utils.getDimensionFromString(getContext(), sWidth, xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
		String sHeight = dataObject.FieldPropertyValue(sPropName, "height");
		int nHeight = Utils.getDimensionFromString(getContext(), sHeight, xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
		android.view.ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if(nWidth >= 0)
		    layoutParams.width = Utils.getZoom(nWidth, nZoomX);
		else
		    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		if(nHeight >= 0)
		    layoutParams.height = Utils.getZoom(nHeight, nZoomY);
		else
		    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		setLayoutParams(layoutParams);

	}

	private void loadImage() throws Exception
	{

		// The no_picture placeholder is shown as the background while the photo loads, so an empty
		// or slow field still shows something.
		Drawable background = getContext().getResources().getDrawable(R.drawable.no_picture);		
		vImage.setBackgroundDrawable(background);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		    vImage.setBackground(background);
		else
			vImage.setBackgroundDrawable(background);
		BackgroundViewLoadTask loadimagetask = new BackgroundViewLoadTask(dataObject, this, dataLayout.getPropData().getPropName(), null, true, bAnalyzeExifMetadata, bKeepAspectRatio, bAbortOnError, bEmbed, "cache/media");
		// On API 11 and later, the task runs on the shared background view loader executor instead
		// of the default serial queue.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		    loadimagetask.executeOnExecutor(XOneExecutor.getBackgroundViewLoaderExecutor(), new Void[0]);
		else
			loadimagetask.execute(new Void[0]);

	}

	/**
	 * The context is cast to whatever activity type the caller expects, so the view must be
	 * created with an XoneBaseActivity context.
	 */
	public <T extends XoneBaseActivity> T getActivity()
	{

		return (T) getContext();

	}

	/**
	 * Errors go to the hosting activity's handler when there is one; otherwise the stack trace is
	 * only printed.
	 */
	public void handleError(Exception exception)
	{

        XoneBaseActivity activity = getActivity();
		if(activity != null)
             activity.handleError(exception);
		else
				exception.printStackTrace();

	}

	/**
	 * No style object is kept by this view, so callers always get null here.
	 */
	public IXoneCSSBaseObject getCSSItem()
	{

		return null;

	}


    private static final int DEFAULT_ICON_SIZE = 34;
	private XoneDataLayout dataLayout;
	private IXoneObject dataObject;
	private IEditBaseContent vParent;
	private ImageButton vAttachButton;
	private ImageButton vClearPhotoButton;
	private ImageView vImage;
	private ViewGroup vButtons;
	private ImageButton vRotateButton;
	private ImageButton vTakePhotoButton;
	
	private boolean bIsCreated;
	/**
	 * This is the effective read-only state combining the caller's flag, the external flag and the
	 * property rule; it decides whether refreshes show or hide the buttons.
	 */
	private boolean bDisableEdit;
	/**
	 * Despite its name, this field holds true when the property should be hidden, as
	 * refreshVisibility uses it.
	 */
	private boolean bDisableVisible;
	private String sPropName;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private boolean bKeepAspectRatio;
    private boolean bAbortOnError;
    private boolean bAnalyzeExifMetadata;
	private boolean bRotateButton;
	private boolean bAttachButton;
	/**
	 * Only createView resets this to true; a value set through setExternalEnabled takes effect at
	 * the next refresh.
	 */
	private boolean bExternalEnabled;
    private boolean bEmbed;
    private int nZoomX;
    private int nZoomY;
}
