package com.pelvera.android.framework.views.gridpageview;

/**
 * Adapter of a PageContainer: reports item clicks and tells which pages must be rebuilt.
 */
public interface IPageContainerAdapter {
    void setOnItemClickListener(OnItemClickListener listener);

    boolean isDirtyObject(Object object);
}
