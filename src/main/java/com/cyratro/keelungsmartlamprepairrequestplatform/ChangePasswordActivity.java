/*
 * Runs the change-password screen: three password fields (old, new, confirm) are checked on every
 * keystroke, and a ModifyPassword request is sent to the server. Text changes go through one
 * shared watcher into updateBtnNextStatus, which shows or hides the error labels and enables the
 * send button. The send button, or Done on the confirm field, calls runChangePasswordProcess. The
 * server's result comes back through the ServerResponseHandler callbacks. The shared field
 * selectdIdx records which row is active; clicks, focus and the clear buttons set it, and the
 * watcher reads it.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.libizo.CustomEditText;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ModifyPassword;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

public class ChangePasswordActivity extends AppCompatActivity implements ServerResponseHandler{
    private static final String LOG_TAG = ChangePasswordActivity.class.getSimpleName();
    /**
     * act and handler hold the live instance in static fields; onCreate sets them and onDestroy
     * clears them, so other code can reach this screen only while it exists.
     */
    public static AppCompatActivity act;
    public static ServerResponseHandler handler;

    //view or data object
    private RelativeLayout[] editTextArray;
    private Button[] btnClears;

    //Title
    private TextView textViewTitle;
    private TextView mBackButton;

    private RelativeLayout layoutPswdOld;
    private TextView textViewOriginalPSWD;
    private TextView textViewErrorMsgOriginalPSWD;
    private CustomEditText editTextPswdOld;
    private Button buttonClearOld;

    private RelativeLayout layoutPswdNew;
    private TextView textViewNewPSWD;
    private TextView textViewErrorMsgPswdNew;
    private CustomEditText editTextPswdNew;
    private Button buttonClearNew;

    private RelativeLayout layoutPswdConfirm;
    private TextView textViewConfirmPSWD;
    private TextView textViewErrorMsgConfirmPSWD;
    private CustomEditText editTextPswdConfirm;
    private Button buttonClearConfirm;

    private TextView sendButton;

    private ServerRequest changePasswordRequest;

    
    //Custom Dialog variable
    private CustomDialog mCustomDialog;

    //error message icon and its position
    final int drawableResId = R.drawable.login_img_error;
    /**
     * Passed unchanged, together with the error icon, to Global.setTextDrawable for every error
     * label.
     */
    final int posLTRB = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // act is assigned before initUIComponent because listeners and updateBtnNextStatus pass
        // act to Global helpers.
        act = this;
        handler = this;
        
        //Custom Dialog
        mCustomDialog = new CustomDialog();


        initUIComponent();

    }

    @Override
    protected void onResume() {
        super.onResume();

        Global.setLayoutRootTouchEventForOutSideEditTextToHideKB(act);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the statics here stops them from pointing at a destroyed activity.
        act = null;
        handler = null;
    } 

    @Override
    public void onBackPressed() {
        finish(); // close this activity and return to preview activity (if there is any)
    }

    private void initUIComponent(){
        //========= Title =========
        textViewTitle = findViewById(R.id.top_title);
        textViewTitle.setText(R.string.change_password);

        mBackButton = findViewById(R.id.left_top_button);
        mBackButton.setOnClickListener(buttonHandler);

        //========= Content =========
        textViewOriginalPSWD = findViewById(R.id.textViewOriginalPSWD);
        textViewOriginalPSWD.setText(R.string.title_pswd_old);

        layoutPswdOld = findViewById(R.id.editTextPswdOld);
        // Each row is a layout whose inner field has the id exittext_value, so the lookup is done
        // inside the row. setId then gives the field the row's id, which lets the buttonHandler
        // switch tell the three fields apart.
        editTextPswdOld = layoutPswdOld.findViewById(R.id.exittext_value);
        editTextPswdOld.setHint(R.string.enter_password_old_please);
        editTextPswdOld.isClearIconVisible = false;
        editTextPswdOld.setId(R.id.editTextPswdOld);
        editTextPswdOld.setOnClickListener(buttonHandler);
        editTextPswdOld.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editTextPswdOld.setFocusable(true);
        editTextPswdOld.setClickable(true);
        editTextPswdOld.setFocusableInTouchMode(true);
        // Returning false keeps the keyboard's default Next behaviour. callOnClick on the next
        // field first runs buttonHandler with that field's id, which moves selectdIdx to it.
        editTextPswdOld.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    editTextPswdNew.callOnClick();
                }
                
                return false;
            }
        });

        buttonClearOld = layoutPswdOld.findViewById(R.id.button_clear);
        buttonClearOld.setId(R.id.button_clear);
        buttonClearOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is set before clearing because setText("") fires the shared watcher.
                // For example, clearing the old field while the confirm row is selected first sets
                // the index to 0, so row 0's clear button is hidden, not row 2's.
                selectdIdx = 0;
                editTextPswdOld.setText("");
            }
        });

        textViewErrorMsgOriginalPSWD = findViewById(R.id.textViewErrorMsgOriginalPSWD);

        textViewNewPSWD = findViewById(R.id.textViewNewPSWD);
        textViewNewPSWD.setText(R.string.title_pswd_new);

        layoutPswdNew = findViewById(R.id.editTextPswdNew);
        editTextPswdNew = layoutPswdNew.findViewById(R.id.exittext_value);
        editTextPswdNew.setHint(R.string.enter_password_new_please);
        editTextPswdNew.isClearIconVisible = false;
        editTextPswdNew.setId(R.id.editTextPswdNew);
        editTextPswdNew.setOnClickListener(buttonHandler);
        editTextPswdNew.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editTextPswdNew.setFocusable(true);
        editTextPswdNew.setClickable(true);
        editTextPswdNew.setFocusableInTouchMode(true);
        editTextPswdNew.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    editTextPswdConfirm.callOnClick();
                }
                return false;
            }
        });

        buttonClearNew = layoutPswdNew.findViewById(R.id.button_clear);
        buttonClearNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectdIdx = 1;
                editTextPswdNew.setText("");
            }
        });

        textViewErrorMsgPswdNew = findViewById(R.id.textViewErrorMsgPswdNew);

        textViewConfirmPSWD = findViewById(R.id.textViewConfirmPSWD);
        textViewConfirmPSWD.setText(R.string.title_pswd_confirm);

        layoutPswdConfirm = findViewById(R.id.editTextPswdConfirm);
        editTextPswdConfirm = layoutPswdConfirm.findViewById(R.id.exittext_value);
        editTextPswdConfirm.setHint(R.string.enter_password_confirm_please);
        editTextPswdConfirm.isClearIconVisible = false;
        editTextPswdConfirm.setId(R.id.editTextPswdConfirm);
        editTextPswdConfirm.setOnClickListener(buttonHandler);
        editTextPswdConfirm.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTextPswdConfirm.setFocusable(true);
        editTextPswdConfirm.setClickable(true);
        editTextPswdConfirm.setFocusableInTouchMode(true);

        buttonClearConfirm = layoutPswdConfirm.findViewById(R.id.button_clear);
        buttonClearConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectdIdx = 2;
                editTextPswdConfirm.setText("");
            }
        });

        // Done submits only when none of the three error labels is visible. A field that is empty
        // or fails the alphanumeric check shows no label, so this check does not require the
        // fields to be filled.
        editTextPswdConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    boolean isErrorMsgOldVisible = textViewErrorMsgOriginalPSWD.getVisibility() == View.VISIBLE;
                    boolean isErrorMsgNewPSWDVisible = textViewErrorMsgPswdNew.getVisibility() == View.VISIBLE;
                    boolean isErrorMsgConfirmVisible = textViewErrorMsgConfirmPSWD.getVisibility() == View.VISIBLE;

                    if( !isErrorMsgOldVisible && !isErrorMsgNewPSWDVisible && !isErrorMsgConfirmVisible ){
                        Global.hideKeyboard(act);
                        runChangePasswordProcess();
                    }
                }

                return false;
            }
        });

        // This is looked up after the Done listener is created. The listener reads the label only
        // when Done is pressed, and by then this assignment has already run.
        textViewErrorMsgConfirmPSWD = findViewById(R.id.textViewErrorMsgConfirmPSWD);

        //Button Send area
        sendButton = findViewById(R.id.send_button);
        sendButton.setBackground(getDrawable(R.drawable.login_btnd));
        sendButton.setOnClickListener(buttonHandler);

        //set listener
        editTextPswdOld.addTextChangedListener(mTextWatcher);
        editTextPswdNew.addTextChangedListener(mTextWatcher);
        editTextPswdConfirm.addTextChangedListener(mTextWatcher);
        // A first tap only focuses a field and clicks nothing, so gaining focus selects it too.
        editTextPswdOld.setOnFocusChangeListener(focusHandler);
        editTextPswdNew.setOnFocusChangeListener(focusHandler);
        editTextPswdConfirm.setOnFocusChangeListener(focusHandler);

        //initial
        editTextArray =
                new RelativeLayout[]{layoutPswdOld, layoutPswdNew,
                        layoutPswdConfirm};
        btnClears =
                new Button[]{buttonClearOld, buttonClearNew,
                        buttonClearConfirm};
    }


    /**
     * All three fields share this one watcher. It cannot tell which field changed, so it acts on
     * the row at selectdIdx.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();

            RelativeLayout etTmp = editTextArray[selectdIdx];

            // The row gets the editing background when Global.checkStringIsValid accepts the text,
            // and the plain one otherwise.
            if(Global.checkStringIsValid(text))
                etTmp.setBackgroundResource(R.drawable.bg_roundcorner_editing);
            else
                etTmp.setBackgroundResource(R.drawable.bg_roundcorner);


            // The clear button shows only when the field has at least one character.
            int clearVisibleCode = text.length()>0?View.VISIBLE:View.GONE;
            btnClears[selectdIdx].setVisibility(clearVisibleCode);

            // Every other row goes back to the plain background, so at most the selected row looks
            // active.
            for(int i=0;i<editTextArray.length;i++){
                if(i!=selectdIdx){
                    editTextArray[i].setBackgroundResource(R.drawable.bg_roundcorner);
                }
            }

            // The whole form is rechecked on every change in any field.
            updateBtnNextStatus();
        }
    };


    /**
     * Starts at 0, the old-password row, which matches the first field on the screen.
     */
    private int selectdIdx = 0;
    View.OnFocusChangeListener focusHandler = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Focus changes go through buttonHandler, so gaining focus selects a field the
                // same way a click does.
                buttonHandler.onClick(view);
            }
        }
    };
    View.OnClickListener buttonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ids that match none of the cases do nothing.
            switch (view.getId()){
                case R.id.left_top_button:
                    finish();
                    break;
                case R.id.editTextPswdOld:
                    selectdIdx = 0;
                    break;
                case R.id.editTextPswdNew:
                    selectdIdx = 1;
                    break;
                case R.id.editTextPswdConfirm:
                    selectdIdx = 2;
                    break;
                case R.id.send_button:
                    runChangePasswordProcess();
                    break;
            } 
        }
    };


    /**
     * Each flag first needs Global.isAlphaNumeric on its field. Only then are the cross-field
     * rules applied, and each failed rule sets its flag to false. All labels are hidden first, so
     * only the current failures show.
     */
    private void updateBtnNextStatus(){
        //reset UI
        Boolean isEmailFormatOK = false;
        Boolean isOldPswdCorrect = Global.isAlphaNumeric(editTextPswdOld.getText().toString());
        Boolean isNewPswdOK = Global.isAlphaNumeric(editTextPswdNew.getText().toString());
        Boolean isConfirmOK = Global.isAlphaNumeric(editTextPswdConfirm.getText().toString());

        textViewErrorMsgOriginalPSWD.setVisibility(View.INVISIBLE);
        textViewErrorMsgPswdNew.setVisibility(View.INVISIBLE);
        textViewErrorMsgConfirmPSWD.setVisibility(View.INVISIBLE);

        // The typed old password is compared with the one stored in Preferences. For example,
        // stored "abc123" and typed "abc124" shows the mismatch label and sets isOldPswdCorrect to
        // false.
        if(isOldPswdCorrect &&
                    !Preferences.getSettingValueOfPSWD().equals(editTextPswdOld.getText().toString())){
            textViewErrorMsgOriginalPSWD.setText(R.string.warning_msg_old_pswd_not_match);
            Global.setTextDrawable(textViewErrorMsgOriginalPSWD, drawableResId, posLTRB);
            textViewErrorMsgOriginalPSWD.setVisibility(View.VISIBLE);
            isOldPswdCorrect = false;
        }


        // A new password equal to the old one is rejected; typing "abc123" in both fields shows
        // this label.
        if(isNewPswdOK && editTextPswdOld.getText().toString().equals(editTextPswdNew.getText().toString())){
            textViewErrorMsgPswdNew.setText(R.string.warning_msg_new_pswd_the_same_prevoius);
            Global.setTextDrawable(textViewErrorMsgPswdNew, drawableResId, posLTRB);
            textViewErrorMsgPswdNew.setVisibility(View.VISIBLE);
            isNewPswdOK = false;
        }

        // Confirm must equal the new password exactly. "abc124" against "abc125" fails and shows
        // the label.
        if(isConfirmOK && !editTextPswdNew.getText().toString().equals(editTextPswdConfirm.getText().toString())){
            textViewErrorMsgConfirmPSWD.setText(R.string.warning_msg_new_pswd_the_same_confirm);
            Global.setTextDrawable(textViewErrorMsgConfirmPSWD, drawableResId, posLTRB);
            textViewErrorMsgConfirmPSWD.setVisibility(View.VISIBLE);
            isConfirmOK = false;
        }

        // Sending is allowed only when all three flags are still true after the rule checks.
        Boolean isAllowSend2Verify =
                isOldPswdCorrect && isNewPswdOK && isConfirmOK?true:false;

        Global.setBtnSendStatus(act, isAllowSend2Verify, sendButton);
    }

    /**
     * The request carries the stored email plus the typed old and new passwords. The confirm value
     * is not sent; it is only compared in updateBtnNextStatus. This activity is passed as the
     * first argument.
     */
    private void runChangePasswordProcess(){
        changePasswordRequest =
                new ModifyPassword(this, Preferences.getSettingValueOfEmail(),
                        editTextPswdOld.getText().toString(), editTextPswdNew.getText().toString());
        changePasswordRequest.sendRequest();
    }


    
    /**
     * On success, the stored password and token are set to empty. CommandCompletedActivity then
     * opens with the title and message in the bundle under the keys titleName and msg.
     */
    @Override
    public void responseSuccess(int requestCode, String result) {

        Global.dismissCustomDialog(mCustomDialog);

        //reset pswd back to empty
        Preferences.setSettingValueOfPSWD("");
        Preferences.setToken("");

        Bundle bd = new Bundle();
        bd.putString("titleName", getString(R.string.success));
        bd.putString("msg", getString(R.string.back_to_homepage));
        Global.goNextPage(act, CommandCompletedActivity.class, bd);
    }

    /**
     * On failure, only the dialog is dismissed; the fields keep what the user typed, so they can
     * try again.
     */
    @Override
    public void responseFailed(int errorCode, String result) {

        Global.dismissCustomDialog(mCustomDialog);
    }

    /**
     * An unknown error is handled like a failure: the dialog is dismissed and the screen stays as
     * it is.
     */
    @Override
    public void unknownError(String exceptionMessage) {

        Global.dismissCustomDialog(mCustomDialog);
    }

}
