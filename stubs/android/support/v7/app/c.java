// Stands in for the support library's AlertDialog (renamed build: c, its builder c.a) over the framework's.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /**
     * The builder; callers may also set the fields of its params `a` directly.
     */
    public static class a {
        public final Params a = new Params();

        /**
         * The renamed AlertParams: a context, f title, h message, i/j positive button,
         * k/l negative button, p cancel listener, w content view.
         */
        public static class Params {
            public Context a;
            public CharSequence f;
            public CharSequence h;
            public CharSequence i;
            public DialogInterface.OnClickListener j;
            public CharSequence k;
            public DialogInterface.OnClickListener l;
            public DialogInterface.OnCancelListener p;
            public View w;
        }

        public a(Context context) {
            a.a = context;
        }

        /**
         * Sets the message.
         */
        public a b(CharSequence message) {
            a.h = message;
            return this;
        }

        /**
         * Sets the positive (OK) button.
         */
        public a a(DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(android.R.string.ok);
            a.j = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.p = listener;
            return this;
        }

        /**
         * Sets the content view.
         */
        public a a(View view) {
            a.w = view;
            return this;
        }

        /**
         * Creates the dialog from the params; a button without text is not shown.
         */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            dialog.setMessage(a.h);
            dialog.setView(a.w);
            dialog.setButton(BUTTON_POSITIVE, a.i, a.j);
            dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
            dialog.setOnCancelListener(a.p);
            return dialog;
        }
    }
}
