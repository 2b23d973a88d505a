/*
 * A progress dialog with an animated spinner image and an optional message, built by the static
 * show method from the progress_hud_bg layout. show hides the message view when no text is given,
 * and setMessage later reveals and fills it. The spinner animation starts from
 * onWindowFocusChanged, after the window exists.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyratro.keelungsmartlamprepairrequestplatform.R;

public class ProgressD extends Dialog {
    public ProgressD(Context context) {
        super(context);
    }

    public ProgressD(Context context, int theme){
        super(context, theme);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        ImageView imageView = findViewById(R.id.spinnerImageView);
        // The spinner view's background must be an AnimationDrawable or this cast fails; start
        // runs on every focus change, whether gained or lost.
        AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
        spinner.start();
    }

    public void setMessage(CharSequence message) {
        // Null or empty text leaves the message view as it is, which may still be hidden.
        if (message != null && message.length() > 0) {
            findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView txt = findViewById(R.id.message);
            txt.setText(message);
            txt.invalidate();
        }
    }

    public static ProgressD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressD dialog;
        dialog = new ProgressD(context, R.style.ProgressD);
        dialog.setTitle("");
        // If any setup step throws, the exception is dropped and the dialog is still returned,
        // possibly not showing.
        try {
            dialog.setContentView(R.layout.progress_hud_bg);
            if (message == null || message.length() == 0) {
                dialog.findViewById(R.id.message).setVisibility(View.GONE);
            } else {
                TextView txt = dialog.findViewById(R.id.message);
                txt.setText(message);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            // The attributes are edited in place and then passed back through setAttributes, which
            // applies them to the window; dimAmount 0.2 gives a light dim behind the dialog.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount=0.2f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            dialog.show();

        }
        catch (Exception ex){
        }
        return dialog;
    }
}
