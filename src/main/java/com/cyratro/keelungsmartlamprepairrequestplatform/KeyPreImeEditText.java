package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

public class KeyPreImeEditText extends EditText {

    public KeyPreImeEditText(Context context) {
        super(context);
    }

    public KeyPreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyPreImeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Back while the keyboard is up: empty text swallows the key, so the keyboard stays open.
     * Otherwise the Done action fires once, on the key's release, before default handling.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!Global.checkStringIsValid(getText().toString())) {
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
