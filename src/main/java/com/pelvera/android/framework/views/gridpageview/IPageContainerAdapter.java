package com.pelvera.android.framework.views.gridpageview;

/**
 * Adapter of a PageContainer that reports item clicks.
 */
public interface IPageContainerAdapter {
	void setOnItemClickListener(OnItemClickListener listener);
}
