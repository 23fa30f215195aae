// Replaces the support library's AlertDialog and its Builder over the framework AlertDialog
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The Builder stores its settings, and create() applies them to a framework AlertDialog, so the
 * dialog takes the platform's look rather than the support library's styling. A resource id of 0
 * leaves that title or button unset.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private int mTitle;
        private CharSequence mMessage;
        private View mView;
        private int mPositive, mNegative;
        private DialogInterface.OnClickListener mPositiveListener, mNegativeListener;
        private DialogInterface.OnCancelListener mCancelListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            mTitle = titleId;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositive = textId;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegative = textId;
            mNegativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mCancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext);
            if (mTitle != 0) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mView != null) {
                dialog.setView(mView);
            }
            if (mPositive != 0) {
                dialog.setButton(BUTTON_POSITIVE, mContext.getText(mPositive), mPositiveListener);
            }
            if (mNegative != 0) {
                dialog.setButton(BUTTON_NEGATIVE, mContext.getText(mNegative), mNegativeListener);
            }
            dialog.setOnCancelListener(mCancelListener);
            return dialog;
        }
    }
}
