/*
 * Stand-in for the support library's alert dialog (its shrunk name "c", with the builder "a"),
 * which no registry here serves: only the builder calls this app makes, handed on to the
 * platform's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /**
     * The alert dialog builder.
     */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * Makes the dialog cancelable.
         */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /**
         * Sets the message.
         */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * Sets the positive button's listener.
         */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /**
         * Sets the negative button's listener.
         */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Sets the dialog's content view.
         */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /**
         * Creates the dialog.
         */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
