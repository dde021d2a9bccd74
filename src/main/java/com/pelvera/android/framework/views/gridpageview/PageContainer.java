package com.pelvera.android.framework.views.gridpageview;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvera.android.framework.views.EditPageContainer;

/**
 * Pager of the paged grid content: pages of items that slide horizontally or vertically.
 */
public class PageContainer extends EditPageContainer {

    public PageContainer(Context context) {
        super(context);
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
