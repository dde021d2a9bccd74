package com.pelvera.android.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;

import java.util.List;

/**
 * Custom message box: the first group of an object (or of a new object of the template
 * collection named by the message) shown as a dialog, with the optional "msgbox-title" and
 * "msgbox-text" arguments above it. Buttons in the object call the activity's onClick, which
 * reports the button to the waiting script; closing the box reports 0.
 */
public class XoneDialogFragment extends DialogFragment {

	private Handler handler;
	private IXoneObject dataObject;
	private CharSequence sTemplateName;

	public XoneDialogFragment() {
	}

	public XoneDialogFragment(Handler handler, IXoneObject dataObject) {
		this.handler = handler;
		this.dataObject = dataObject;
	}

	public XoneDialogFragment(Handler handler, CharSequence sTemplateName) {
		this.handler = handler;
		this.sTemplateName = sTemplateName;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		LinearLayout vRoot = new LinearLayout(inflater.getContext());
		vRoot.setOrientation(LinearLayout.VERTICAL);
		int nPadding = (int) (12 * getResources().getDisplayMetrics().density);
		Bundle args = getArguments();
		if (args != null) {
			CharSequence sTitle = args.getCharSequence("msgbox-title");
			if (!TextUtils.isEmpty(sTitle)) {
				TextView vTitle = new TextView(inflater.getContext());
				vTitle.setText(sTitle);
				vTitle.setTextSize(20);
				vTitle.setPadding(nPadding, nPadding, nPadding, 0);
				vRoot.addView(vTitle);
			}
			CharSequence sText = args.getCharSequence("msgbox-text");
			if (!TextUtils.isEmpty(sText)) {
				TextView vText = new TextView(inflater.getContext());
				vText.setText(sText);
				vText.setPadding(nPadding, nPadding / 2, nPadding, nPadding / 2);
				vRoot.addView(vText);
			}
		}
		try {
			IXoneObject boxObject = getBoxObject();
			if (boxObject != null && boxObject.getOwnerCollection() != null) {
				XoneViewLayoutV2 viewLayout = boxObject.getOwnerCollection().getViewLayout();
				XoneDataLayout rootLayout = viewLayout == null ? null : viewLayout.getRootLayout();
				if (rootLayout != null && rootLayout.size() > 0) {
					List<String> lstGroups = rootLayout.getOrderedKeys();
					String sGroup = lstGroups.get(0);
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					int nWidth = (int) (metrics.widthPixels * 0.9f);
					int nHeight = (int) (metrics.heightPixels * 0.7f);
					EditGroupView vGroup = new EditGroupView(inflater.getContext());
					vGroup.initEditGroupView(handler, boxObject, rootLayout.get(sGroup), sGroup, nWidth, nHeight);
					vGroup.setTag("##GROUP##" + sGroup);
					vRoot.addView(vGroup, new LinearLayout.LayoutParams(nWidth, nHeight));
					vGroup.createView(nWidth, nHeight, 100, 100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextView vError = new TextView(inflater.getContext());
			vError.setText(e.getMessage());
			vRoot.addView(vError);
		}
		FrameLayout vFrame = new FrameLayout(inflater.getContext());
		vFrame.addView(vRoot);
		return vFrame;
	}

	private IXoneObject getBoxObject() throws Exception {
		if (dataObject != null)
			return dataObject;
		if (TextUtils.isEmpty(sTemplateName))
			return null;
		IXoneApp appData = xoneApp.getAppData();
		if (appData == null)
			return null;
		IXoneCollection collection = appData.GetCollection(sTemplateName.toString());
		if (collection == null)
			return null;
		dataObject = collection.CreateObject();
		return dataObject;
	}

	public IXoneObject getDataObject() {
		return dataObject;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		IXoneApp appData = xoneApp.getAppData();
		if (appData != null && appData.getUserInterface() instanceof XoneGlobalUI)
			((XoneGlobalUI) appData.getUserInterface()).setMessageBoxButtonClick(0);
	}
}
