package com.pelvera.android.framework.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvera.android.framework.R;

/**
 * Asks the user and password a web page requires (HTTP authentication).
 */
public class WebAuthDialog {

    private final AlertDialog dialog;
    private final EditText vUser;
    private final EditText vPassword;
    private HttpAuthHandler handler;
    private boolean bAnswered;

    public WebAuthDialog(Context context, String sHost, String sRealm, HttpAuthHandler handler) {
        LinearLayout vRoot = new LinearLayout(context);
        vRoot.setOrientation(LinearLayout.VERTICAL);
        int nPadding = (int) (16 * context.getResources().getDisplayMetrics().density);
        vRoot.setPadding(nPadding, nPadding / 2, nPadding, 0);
        vUser = new EditText(context);
        vUser.setHint(R.string.web_auth_user);
        vUser.setSingleLine(true);
        vRoot.addView(vUser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        vPassword = new EditText(context);
        vPassword.setHint(R.string.web_auth_password);
        vPassword.setSingleLine(true);
        vPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        vRoot.addView(vPassword, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog = new AlertDialog.Builder(context)
                .setView(vRoot)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        bAnswered = true;
                        if (WebAuthDialog.this.handler != null)
                            WebAuthDialog.this.handler.proceed(vUser.getText().toString(), vPassword.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (!bAnswered && WebAuthDialog.this.handler != null)
                            WebAuthDialog.this.handler.cancel();
                        bAnswered = true;
                    }
                })
                .create();
        refresh(sHost, sRealm, handler);
    }

    /**
     * Reuses the dialog for a new request: the fields are emptied.
     */
    public void refresh(String sHost, String sRealm, HttpAuthHandler handler) {
        this.handler = handler;
        this.bAnswered = false;
        StringBuilder sbTitle = new StringBuilder();
        if (sHost != null)
            sbTitle.append(sHost);
        if (sRealm != null && sRealm.length() > 0) {
            if (sbTitle.length() > 0)
                sbTitle.append(" - ");
            sbTitle.append(sRealm);
        }
        dialog.setTitle(sbTitle);
        vUser.setText(null);
        vPassword.setText(null);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
