/*
 * Small working replacement of Progress (io.github.pierry.progress), the app's "uploading" dialog,
 * which is not served: a dialog that can't be cancelled, with a spinner and a message beside it,
 * styled by chained setters, then show() and dismiss().
 */
package io.github.pierry.progress;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Progress {

    private final Dialog mDialog;
    private final LinearLayout mLayout;
    private final ProgressBar mProgressBar;
    private final TextView mMessage;

    public Progress(Context context) {
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mMessage = new TextView(context);
        mMessage.setPadding(padding, 0, 0, 0);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        mLayout.setGravity(Gravity.CENTER_VERTICAL);
        mLayout.setPadding(padding, padding, padding, padding);
        mLayout.addView(mProgressBar);
        mLayout.addView(mMessage);
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mLayout);
        mDialog.setCancelable(false);
    }

    public Progress setBackgroundColor(int color) {
        mLayout.setBackgroundColor(color);
        return this;
    }

    public Progress setMessage(String message) {
        mMessage.setText(message);
        return this;
    }

    public Progress setMessageColor(int color) {
        mMessage.setTextColor(color);
        return this;
    }

    public Progress setProgressColor(int color) {
        mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
