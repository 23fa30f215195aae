// Replaces the support library's AlertDialog (obfuscated name c, builder c.a) over the framework AlertDialog
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    // The builder: a(int) title, b(CharSequence) message, a(View) view, a/b(int, listener) positive/negative
    // button, a(OnCancelListener), c() creates the dialog
    public static class a {
        private final Context mContext;
        private int mTitle;
        private CharSequence mMessage;
        private View mView;
        private int mPositive, mNegative;
        private DialogInterface.OnClickListener mPositiveListener, mNegativeListener;
        private DialogInterface.OnCancelListener mCancelListener;

        public a(Context context) {
            mContext = context;
        }

        public a a(int titleId) {
            mTitle = titleId;
            return this;
        }

        public a b(CharSequence message) {
            mMessage = message;
            return this;
        }

        public a a(View view) {
            mView = view;
            return this;
        }

        public a a(int textId, DialogInterface.OnClickListener listener) {
            mPositive = textId;
            mPositiveListener = listener;
            return this;
        }

        public a b(int textId, DialogInterface.OnClickListener listener) {
            mNegative = textId;
            mNegativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            mCancelListener = listener;
            return this;
        }

        public c c() {
            c dialog = new c(mContext);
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
