package com.pelvera.android.framework.views.picturemap;

import android.net.Uri;

/**
 * Where the picture of a picture map comes from: an uri (a plain path becomes a file uri), and
 * whether it may be decoded in tiles.
 */
public final class ImageSource {

	private final Uri uri;
	private boolean bTiling;

	private ImageSource(Uri uri) {
		this.uri = uri;
	}

	public static ImageSource uri(String sUri) {
		if (sUri == null)
			throw new NullPointerException("Uri must not be null");
		if (!sUri.contains("://")) {
			if (sUri.startsWith("/"))
				sUri = sUri.substring(1);
			sUri = "file:///" + sUri;
		}
		return new ImageSource(Uri.parse(sUri));
	}

	public ImageSource tilingEnabled() {
		bTiling = true;
		return this;
	}

	public boolean isTilingEnabled() {
		return bTiling;
	}

	public Uri getUri() {
		return uri;
	}
}
