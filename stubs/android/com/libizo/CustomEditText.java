package com.libizo;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Small stand-in for the CustomEditText library, written for this project: an EditText that shows
 * a clear icon at its end while it has focus and holds text; a tap on the icon clears the text.
 */
public class CustomEditText extends AppCompatEditText {
    /** Whether the clear icon may show; the callers turn it off for password and id fields. */
    public boolean isClearIconVisible = true;

    private Drawable clearIcon;
    /** The end drawable the field had before the clear icon replaced it. */
    private Drawable savedEndDrawable;
    private boolean showingClearIcon;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // A tap released over the icon clears the text.
        if (event.getAction() == MotionEvent.ACTION_UP && showingClearIcon && isClearIconVisible
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            setText("");
        }
        return handled;
    }

    /** Puts the clear icon at the end, or gives the end back its own drawable. */
    private void updateClearIcon() {
        boolean show = isClearIconVisible && isFocused() && getText() != null
                && getText().length() > 0;
        if (show == showingClearIcon) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        if (show) {
            if (clearIcon == null) {
                clearIcon = getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            }
            int size = getLineHeight();
            clearIcon.setBounds(0, 0, size, size);
            savedEndDrawable = drawables[2];
            setCompoundDrawables(drawables[0], drawables[1], clearIcon, drawables[3]);
        } else {
            setCompoundDrawables(drawables[0], drawables[1], savedEndDrawable, drawables[3]);
            savedEndDrawable = null;
        }
        showingClearIcon = show;
    }
}
