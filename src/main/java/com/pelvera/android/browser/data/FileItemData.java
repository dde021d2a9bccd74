/*
 * Describes one list entry. The constructor works out once the absolute file, a MIME type, a
 * folder flag, an icon and, where possible, a thumbnail. The MIME type comes from the platform
 * extension map and falls back to a small extension table, and the image, audio and video flags
 * are substring tests on it. Permission and tap flags are stored as given. doRenameInternal
 * renames the file on disk, then updates the browser history and the adapter row.
 */
package com.pelvera.android.browser.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public class FileItemData {
	private final Context context;
	private final int nIndex;
	private int nIcon;
	private File fPath;
	private final boolean bImage;
	private final boolean bAudio;
	private final boolean bVideo;
	private final boolean bFolder;
	private final Drawable thumbnail;
	private final String sMimeType;
	private final boolean bReadAllowed;
	private final boolean bWriteAllowed;
	private final boolean bOpenOnSingleTap;
	private final boolean bShowLongTapMenu;
	private final int nMaxThumbnailSize;

	public FileItemData(Context context, int nIndex, File fPath, boolean pReadAllowed, boolean pWriteAllowed, boolean pOpenOnSingleTap, boolean pShowLongTapMenu) {
		super ();
		this.context = context;
		this.nIndex = nIndex;
		this.fPath = fPath.getAbsoluteFile();
		this.bReadAllowed = pReadAllowed;
		this.bWriteAllowed = pWriteAllowed;
		this.bOpenOnSingleTap = pOpenOnSingleTap;
		this.bShowLongTapMenu = pShowLongTapMenu;
		// Thumbnail edge: 72dp in pixels, e.g. 216 at a density of 3.0.
		nMaxThumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, context.getResources().getDisplayMetrics());
		this.sMimeType = getMimeTypeFromFile (fPath);

		// Anything that is not a regular file, including a path that does not exist, is treated as
		// a folder.
		if (fPath.isFile()) {
			this.nIcon = getIconFromMimeType (this.sMimeType);
			this.bFolder = false;
		}
		else {
			this.nIcon = R.drawable.ic_file_browser_folder_icon;
			this.bFolder = true;
		}

		this.bImage = this.sMimeType.contains("image");
		this.bAudio = this.sMimeType.contains("audio");
		this.bVideo = this.sMimeType.contains("video");
		// Runs last because it reads the folder and media flags and may reset nIcon.
		this.thumbnail = getNewThumbnail();
	}

	@Override
	public String toString() {
		return getFile().getName();
	}

	/**
	 * Only the path changes; the MIME type, flags and thumbnail keep the values worked out for the
	 * earlier file.
	 */
	public void setFile (File file) {
		this.fPath = file;
	}

	private BitmapDrawable getNewThumbnail() {
		if (this.isFolder())
			return null;

		try {
			// Below Q only images get a thumbnail, through PicturesUtils. From Q on,
			// ThumbnailUtils covers images, audio and video, and nIcon is set to 0 whenever a
			// thumbnail is made.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				if (this.isImage())
					return new BitmapDrawable (PicturesUtils.getPicture(this.fPath, nMaxThumbnailSize, nMaxThumbnailSize, false));
			}
			else {
				Size imgSize = new Size(nMaxThumbnailSize, nMaxThumbnailSize);
				Bitmap bitmapAudio = null;

				if (this.isImage()) {
					bitmapAudio = ThumbnailUtils.createImageThumbnail(this.fPath, imgSize, null);
					nIcon = 0;
					return new BitmapDrawable(bitmapAudio);
				}

				if (this.bAudio) {
					bitmapAudio = ThumbnailUtils.createAudioThumbnail(this.fPath, imgSize, null);
					nIcon = 0;
					return new BitmapDrawable(bitmapAudio);
				}

				if (this.bVideo) {
					bitmapAudio = ThumbnailUtils.createVideoThumbnail(this.fPath, imgSize, null);
					nIcon = 0;
					return new BitmapDrawable(bitmapAudio);
				}
			}
		}
		catch (Exception ex) {
			final String msg = Utils.getThrowableMessage(ex);
			// Audio with no cover art fails with this message and quietly gets no thumbnail; other
			// failures are printed and also yield null.
			if (msg.contains("No embedded album art found"))
				return null;
			ex.printStackTrace();
		}

		return null;
	}

	public int getIndex () {
		return this.nIndex;
	}

	public File getFile () {
		return this.fPath;
	}

	public String getFileName () {
		return getFile ().getName();
	}

	public int getIcon () {
		return this.nIcon;
	}

	public boolean isImage() {
		return this.bImage;
	}

	public boolean isFolder() {
		return this.bFolder;
	}

	public Drawable getThumbnail() {
		return this.thumbnail;
	}

	private int getIconFromMimeType (String sMimeType) {
		// FIXME Reemplazar por la imagen
		if (sMimeType.contains("image"))
			return 0;
		if (sMimeType.contains("video"))
			return R.drawable.ic_file_browser_video_icon;
		return R.drawable.ic_file_browser_file_icon;
	}

	/**
	 * Falls back to the fixed table only on an empty result, and that table gives at least "file";
	 * if both lookups throw, the result is "".
	 */
	private static String getMimeTypeFromFile (File file) {
		String type = "";

		try {
			type = getMimeTypeFromJavaApi (file);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		if (TextUtils.isEmpty (type)) {
			try {
				type = getMimeTypeOfKnownExtensions(file);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return type;
	}

	public String getMimeType () {
		if (this.sMimeType == null)
			return "";
		return this.sMimeType;
	}

	private static String getMimeTypeFromJavaApi (File file) throws MalformedURLException {
		if (file == null)
			return "";

		final MimeTypeMap mime = MimeTypeMap.getSingleton();

		if (mime == null)
			return "";

		// The URL form lets getFileExtensionFromUrl pull out the extension, e.g. "song.mp3" gives
		// "mp3"; a null map answer becomes "".
		final String extension = MimeTypeMap.getFileExtensionFromUrl (file.toURL().toString());
		final String mimeType = mime.getMimeTypeFromExtension (extension);

		if (TextUtils.isEmpty(mimeType))
			return "";

		return mimeType;
	}

	private static String getMimeTypeOfKnownExtensions (File file) {
		if (file == null)
			return "";

		final String fileName = file.getName();

		// Matching is done in lower case, so "Photo.JPG" gives "image" and "notes.txt" gives
		// "file". These bare categories still pass the constructor's contains checks.
		String mTypesImage = "*.jpg;*.png;*.bmp;*.gif";
		String mTypesVideo = "*.3gp;*.mp4";

		if (TextUtils.isEmpty(mTypesImage) == false && TextUtils.isEmpty(fileName) == false) {
			final String[] lstImageTypes = mTypesImage.split(";");

			for (String type : lstImageTypes) {
				String cleanType = type.replace("*", "");
				if (fileName.toLowerCase().endsWith(cleanType.toLowerCase()))
					return "image";
			}

			final String[] lstVideoTypes = mTypesVideo.split(";");

			for (String type : lstVideoTypes) {
				String cleanType = type.replace("*", "");
				if (fileName.toLowerCase().endsWith(cleanType.toLowerCase()))
					return "video";
			}
		}

		return "file";
	}

	public boolean isReadAllowed() {
		return bReadAllowed;
	}

	public boolean isWriteAllowed() {
		return bWriteAllowed;
	}

	public boolean isOpenOnSingleTap () {
		return bOpenOnSingleTap;
	}

	public boolean isShowLongTapMenu () {
		return this.bShowLongTapMenu;
	}

	private Context getContext() {
		return context;
	}

	/**
	 * Text after the last dot: "archive.tar.gz" gives "gz", "README" gives "", and ".nomedia"
	 * gives "nomedia".
	 */
	public String getExtension () {
		final String fileName = this.fPath.getName();

		final int nPos = fileName.lastIndexOf('.');

		if (nPos < 0)
			return "";

		return fileName.substring(nPos + 1);
	}

	/**
	 * Blank input changes nothing. The new name is placed in the same parent folder, and an
	 * IOException is thrown when the file is not both readable and writable or when renameTo
	 * fails, leaving fPath and the adapter as they were.
	 */
	public void doRenameInternal(XoneFilesAdapter filesAdapter, TextView vText_dialog) throws IOException {
		CharSequence newName = vText_dialog.getText();
		if (TextUtils.isEmpty(newName))
			return;
		File currentFile = this.fPath;
		String parent = currentFile.getParent();
		if (parent == null)
			parent = File.pathSeparator;
		File newFile = new File (parent, newName.toString());
		if (currentFile.canRead() == false || currentFile.canWrite() == false)
			throw new IOException ("Cannot rename file " + currentFile.getAbsolutePath() + " to " + newFile.getAbsolutePath() + ", insufficient permissions");
		boolean bSuccess = currentFile.renameTo(newFile);
		if (bSuccess == false)
			throw new IOException ("Cannot rename file " + currentFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());

		Context context = getContext();
		if (context instanceof XoneFileBrowser)
			((XoneFileBrowser) context).renameOnHistoryStack(this.fPath, newFile);

		this.fPath = newFile;
		filesAdapter.changeItem(this);
	}
}
