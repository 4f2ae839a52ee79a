// Stand-in for the support library's AlertDialog (obfuscated name c) and its Builder (c.a), with
// the obfuscated member names the app calls, handed on to the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {

        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** The dialog can be cancelled. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** Sets the positive button (OK). */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** Sets the negative button (Cancel). */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            return dialog;
        }
    }
}
