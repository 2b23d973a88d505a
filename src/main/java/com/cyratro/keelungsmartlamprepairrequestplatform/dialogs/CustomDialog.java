/*
 * Builds one of four non-cancelable AlertDialogs in the transparent background style from a layout
 * resource, fills its TextViews from string resource ids and wires click listeners, then keeps it
 * for later show and dismiss calls. A create method must run before show. Each create call
 * replaces the stored dialog, so show and dismiss act only on the most recently built one.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyratro.keelungsmartlamprepairrequestplatform.R;

public class CustomDialog {
    /**
     * Null until a create method runs; show and dismiss do nothing while it is null.
     */
    private AlertDialog mDialog;

    private View inflaterView(Context context, int layoutId){
        LayoutInflater inflater= LayoutInflater.from(context);
        // Inflating with a null parent drops the root element's layout_* attributes, since there
        // is no parent to interpret them.
        return inflater.inflate(layoutId,null);
    }

    private void createDialog(final AlertDialog.Builder builder,
                              final View view,
                              boolean isCancelable) {

        // Every caller in this class passes false, so back presses and outside touches never close
        // these dialogs; they close only through dismiss or whatever a button listener does.
        builder.setCancelable(isCancelable);
        builder.setView(view);

        mDialog = builder.create();

    }

    public void createOneMessageOneButtonDialog( Context context,
                                                 int message,
                                                 int button,
                                                 View.OnClickListener onClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.transparentBackgroundDialog);
        View view = inflaterView(context,R.layout.dialog_one_message_one_button);
        TextView textMessage = view.findViewById(R.id.message);
        TextView textButton= view.findViewById(R.id.confirm_button);
        textMessage.setText(message);
        textButton.setText(button);
        // The listener goes on the TextView itself, not through the builder's button API, so a
        // click does not close the dialog on its own; the listener has to call dismiss.
        textButton.setOnClickListener(onClickListener);
        createDialog(builder,view,false);
    }

    public void createTitleMessageButtonDialog( Context context,
                                                int title,
                                                int message,
                                                int button,
                                                View.OnClickListener onClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.transparentBackgroundDialog);
        View view = inflaterView(context,R.layout.dialog_title_message_button);
        TextView textTitle = view.findViewById(R.id.title);
        TextView textMessage = view.findViewById(R.id.message);
        TextView textButton= view.findViewById(R.id.confirm_button);
        textTitle.setText(title);
        textMessage.setText(message);
        textButton.setText(button);
        textButton.setOnClickListener(onClickListener);
        createDialog(builder,view,false);
    }

    public void createOneMessageTwoButtonDialog( Context context,
                                                 int message,
                                                 int button1,
                                                 int button2,
                                                 View.OnClickListener onClickListener1,
                                                 View.OnClickListener onClickListener2){
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.transparentBackgroundDialog);
        View view = inflaterView(context,R.layout.dialog_one_message_two_button);
        TextView textMessage = view.findViewById(R.id.message);
        TextView textButton1 = view.findViewById(R.id.confirm_button);
        // The first button text and listener go to confirm_button, the second pair to
        // reject_button.
        TextView textButton2 = view.findViewById(R.id.reject_button);
        textMessage.setText(message);
        textButton1.setText(button1);
        textButton1.setOnClickListener(onClickListener1);
        textButton2.setText(button2);
        textButton2.setOnClickListener(onClickListener2);
        createDialog(builder,view,false);
    }

    public void createWaitingMessageDialog( Context context,
                                            int message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.transparentBackgroundDialog);
        View view = inflaterView(context,R.layout.dialog_waiting);
        // Resource ids are positive, so passing 0 keeps whatever message text the layout already
        // has.
        if(message > 0){
            TextView textMessage = view.findViewById(R.id.message);
            textMessage.setText(message);
        }
        createDialog(builder,view,false);
    }

    public void show(){
        // The isShowing check means a repeated show call on a visible dialog does nothing.
        if(mDialog!=null && ! mDialog.isShowing()){
            mDialog.show();
        }
    }

    public void dismiss(){
        // Guarded the same way, so calling dismiss before any create call, or when nothing is
        // showing, does nothing.
        if(mDialog!=null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }
}
