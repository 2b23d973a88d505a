package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Small stand-in for the options picker library, written for this project: a dialog with one
 * platform NumberPicker over a list of options, a submit and a cancel button.
 */
public class MyOptionsPickerView {

    /** Gets the chosen position; the second and third positions are always 0. */
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Context context;
    private List<?> items = new ArrayList<>();
    private String title = "";
    private CharSequence submitText;
    private CharSequence cancelText;
    private boolean cyclic;
    private int selected;
    private OnOptionsSelectListener listener;
    private NumberPicker picker;
    private AlertDialog dialog;

    public MyOptionsPickerView(Context context) {
        this.context = context;
        submitText = context.getText(android.R.string.ok);
        cancelText = context.getText(android.R.string.cancel);
    }

    /** The list is read again at each show, so a list changed in place is shown as it is then. */
    public void setPicker(ArrayList items) {
        this.items = (items != null) ? items : new ArrayList<>();
        if (picker != null) {
            fillPicker();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubmitButtonText(int resId) {
        submitText = context.getText(resId);
    }

    public void setCancelButtonText(int resId) {
        cancelText = context.getText(resId);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /** Sets the position shown when the dialog opens next. */
    public void setSelectOptions(int option1) {
        selected = option1;
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    /** Opens the dialog at the selected position; submit hands it to the listener. */
    public void show() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fillPicker();
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(submitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        submit();
                    }
                })
                .setNegativeButton(cancelText, null)
                .create();
        dialog.show();
    }

    private void submit() {
        if (items.isEmpty()) {
            return;
        }
        selected = picker.getValue();
        if (listener != null) {
            listener.onOptionsSelect(selected, 0, 0);
        }
    }

    /** Rebuilds the picker values from the list; the old values go first so the range may shrink. */
    private void fillPicker() {
        String[] values = new String[Math.max(items.size(), 1)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (i < items.size()) ? String.valueOf(items.get(i)) : "";
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(Math.max(0, Math.min(selected, values.length - 1)));
        picker.setWrapSelectorWheel(cyclic);
    }
}
