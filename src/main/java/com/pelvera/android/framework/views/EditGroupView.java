package com.pelvera.android.framework.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

/**
 * One group (tab) of an edit view: a content pager with the frames of the group.
 */
public class EditGroupView extends FrameLayout {

	private Handler handler;
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private String sGroup;
	private int nMaxScreenWidth;
	private int nMaxScreenHeight;
	private EditContentPager vContentPager;

	public EditGroupView(Context context) {
		super(context);
	}

	public EditGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void initEditGroupView(Handler handler, IXoneObject dataObject, XoneDataLayout dataLayout, String sGroup, int nMaxScreenWidth, int nMaxScreenHeight) {
		this.handler = handler;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.sGroup = sGroup;
		this.nMaxScreenWidth = nMaxScreenWidth;
		this.nMaxScreenHeight = nMaxScreenHeight;
	}

	/**
	 * Builds the content pager of the group. Negative sizes (MATCH_PARENT, WRAP_CONTENT) take the
	 * usable screen size.
	 */
	public void createView(int nWidth, int nHeight, int nZoomX, int nZoomY) throws Exception {
		if (dataObject == null || dataLayout == null)
			return;
		int nRealWidth = nWidth > 0 ? nWidth : nMaxScreenWidth;
		int nRealHeight = nHeight > 0 ? nHeight : nMaxScreenHeight;
		if (vContentPager != null) {
			vContentPager.cleanAll();
			removeView(vContentPager);
		}
		vContentPager = new EditContentPager(getContext());
		vContentPager.initEditContentPager(nMaxScreenWidth, nMaxScreenHeight);
		addView(vContentPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		vContentPager.createView(handler, sGroup, dataLayout, dataObject, 0, nRealWidth, nRealHeight, false, nZoomX, nZoomY);
	}

	public String getGroupId() {
		return sGroup;
	}

	public XoneDataLayout getDataLayout() {
		return dataLayout;
	}

	public EditContentPager getContentPager() {
		return vContentPager;
	}

	/**
	 * Shows a frame of the group alone, on a full screen window with its title. The frame goes
	 * back to its place when the window is closed.
	 */
	public void showFrameInFullScreen(EditContentPager vPager, final View vFrame, String sTitle) {
		final ViewGroup vOldParent = (ViewGroup) vFrame.getParent();
		if (vOldParent == null)
			return;
		final int nOldIndex = vOldParent.indexOfChild(vFrame);
		final ViewGroup.LayoutParams oldParams = vFrame.getLayoutParams();

		final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout vRoot = new LinearLayout(getContext());
		vRoot.setOrientation(LinearLayout.VERTICAL);
		vRoot.setBackgroundColor(Color.WHITE);
		if (!TextUtils.isEmpty(sTitle)) {
			TextView vTitle = new TextView(getContext());
			vTitle.setText(sTitle);
			vTitle.setTextSize(20);
			int nPadding = (int) (12 * getResources().getDisplayMetrics().density);
			vTitle.setPadding(nPadding, nPadding, nPadding, nPadding);
			vRoot.addView(vTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		vOldParent.removeView(vFrame);
		vRoot.addView(vFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		dialog.setContentView(vRoot);
		dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(android.content.DialogInterface d) {
				ViewGroup vParent = (ViewGroup) vFrame.getParent();
				if (vParent != null)
					vParent.removeView(vFrame);
				vOldParent.addView(vFrame, Math.min(nOldIndex, vOldParent.getChildCount()), oldParams);
			}
		});
		dialog.show();
	}
}
