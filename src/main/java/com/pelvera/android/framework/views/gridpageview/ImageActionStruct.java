/*
 * Plain data holder with public fields and no behavior, grouping an image view, its bitmap and
 * path, cache timeout, sizing inputs and a page number.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageActionStruct {
    public ImageView vImage;
    public Bitmap    bitmap;
    public String    sImagePath;
    public long      nCacheTimeout;
    public int       nParentWidth;
    public int       nParentHeight;
    public String 	 sHeight;
    public String 	 sWidth;
    public boolean   bKeepAspectRatio;
    public int       nPage;
}
