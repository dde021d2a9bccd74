package com.pelvera.android.framework.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.runnables.MessageBoxPlaySoundRunnable;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;

/**
 * The script message box. Options follow the MsgBox convention: the low nibble chooses the
 * buttons (0 OK, 1 OK/Cancel, 2 Abort/Retry/Ignore, 3 Yes/No/Cancel, 4 Yes/No, 5 Retry/Cancel)
 * and 16, 32, 48 or 64 the icon. The button pressed is reported to the user interface object
 * (1 OK, 2 Cancel, 3 Abort, 4 Retry, 5 Ignore, 6 Yes, 7 No), where the script waits for it.
 */
public class MessageBoxDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 2;
    public static final int RESULT_ABORT = 3;
    public static final int RESULT_RETRY = 4;
    public static final int RESULT_IGNORE = 5;
    public static final int RESULT_YES = 6;
    public static final int RESULT_NO = 7;

    private final ImageView vIcon;
    private final TextView vTitle;
    private final TextView vMessage;
    private final LinearLayout vButtons;
    private SoundManagerSettings soundSettings;
    private int nCancelResult = RESULT_CANCEL;
    private boolean bAnswered;

    public MessageBoxDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float fDensity = activity.getResources().getDisplayMetrics().density;
        int nPadding = (int) (16 * fDensity);

        LinearLayout vRoot = new LinearLayout(activity);
        vRoot.setOrientation(LinearLayout.VERTICAL);
        vRoot.setPadding(nPadding, nPadding, nPadding, nPadding / 2);

        LinearLayout vHeader = new LinearLayout(activity);
        vHeader.setOrientation(LinearLayout.HORIZONTAL);
        vHeader.setGravity(Gravity.CENTER_VERTICAL);
        vIcon = new ImageView(activity);
        int nIconSize = (int) (32 * fDensity);
        vHeader.addView(vIcon, new LinearLayout.LayoutParams(nIconSize, nIconSize));
        vTitle = new TextView(activity);
        vTitle.setTextSize(20);
        vTitle.setPadding(nPadding / 2, 0, 0, 0);
        vHeader.addView(vTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        vRoot.addView(vHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView vScroll = new ScrollView(activity);
        vMessage = new TextView(activity);
        vMessage.setTextSize(16);
        vMessage.setPadding(0, nPadding / 2, 0, nPadding / 2);
        vScroll.addView(vMessage);
        vRoot.addView(vScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        vButtons = new LinearLayout(activity);
        vButtons.setOrientation(LinearLayout.HORIZONTAL);
        vButtons.setGravity(Gravity.END);
        vRoot.addView(vButtons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(vRoot);
        setOnCancelListener(this);
    }

    /**
     * Prepares the box for a new message.
     */
    public void refresh(int nOptions, boolean bCancelable, SoundManagerSettings soundSettings, CharSequence sTitle, CharSequence sMessage) {
        this.soundSettings = soundSettings;
        this.bAnswered = false;
        setCancelable(true);
        setCanceledOnTouchOutside(bCancelable);

        if (TextUtils.isEmpty(sTitle)) {
            vTitle.setVisibility(View.GONE);
        } else {
            vTitle.setVisibility(View.VISIBLE);
            vTitle.setText(sTitle);
        }
        vMessage.setText(sMessage);

        int nIcon;
        switch (nOptions & 0x70) {
            case 16:
                nIcon = android.R.drawable.ic_dialog_alert;
                break;
            case 32:
                nIcon = android.R.drawable.ic_menu_help;
                break;
            case 48:
                nIcon = android.R.drawable.ic_dialog_alert;
                break;
            case 64:
                nIcon = android.R.drawable.ic_dialog_info;
                break;
            default:
                nIcon = 0;
                break;
        }
        if (nIcon == 0) {
            vIcon.setVisibility(View.GONE);
        } else {
            vIcon.setVisibility(View.VISIBLE);
            vIcon.setImageResource(nIcon);
        }

        vButtons.removeAllViews();
        switch (nOptions & 0x0F) {
            case 1:
                addButton(android.R.string.cancel, RESULT_CANCEL);
                addButton(android.R.string.ok, RESULT_OK);
                nCancelResult = RESULT_CANCEL;
                break;
            case 2:
                addButton("Abort", RESULT_ABORT);
                addButton("Retry", RESULT_RETRY);
                addButton("Ignore", RESULT_IGNORE);
                nCancelResult = RESULT_ABORT;
                break;
            case 3:
                addButton(android.R.string.cancel, RESULT_CANCEL);
                addButton(android.R.string.no, RESULT_NO);
                addButton(android.R.string.yes, RESULT_YES);
                nCancelResult = RESULT_CANCEL;
                break;
            case 4:
                addButton(android.R.string.no, RESULT_NO);
                addButton(android.R.string.yes, RESULT_YES);
                nCancelResult = RESULT_NO;
                break;
            case 5:
                addButton(android.R.string.cancel, RESULT_CANCEL);
                addButton("Retry", RESULT_RETRY);
                nCancelResult = RESULT_CANCEL;
                break;
            default:
                addButton(android.R.string.ok, RESULT_OK);
                nCancelResult = RESULT_OK;
                break;
        }
    }

    private void addButton(int nTextId, int nResult) {
        addButton(getContext().getString(nTextId), nResult);
    }

    private void addButton(CharSequence sText, int nResult) {
        Button vButton = new Button(getContext(), null, android.R.attr.buttonBarButtonStyle);
        vButton.setText(sText);
        vButton.setTag(nResult);
        vButton.setOnClickListener(this);
        vButtons.addView(vButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        super.show();
        if (soundSettings != null && (soundSettings.getSounds().length > 0 || !TextUtils.isEmpty(soundSettings.getVibration())))
            new Thread(new MessageBoxPlaySoundRunnable(soundSettings), "MessageBoxSound").start();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        reportResult(tag instanceof Integer ? (Integer) tag : RESULT_OK);
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        reportResult(nCancelResult);
    }

    private void reportResult(int nResult) {
        if (bAnswered)
            return;
        bAnswered = true;
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return;
        Object ui = appData.getUserInterface();
        if (ui instanceof XoneGlobalUI)
            ((XoneGlobalUI) ui).setMessageBoxButtonClick(nResult);
    }
}
