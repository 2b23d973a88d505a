/*
 * Collects an email address, sends it to the server through a ForgetPasswordRequest and shows the
 * outcome. Typing recolours the field and updates the send button's look according to whether the
 * text is a valid email. Tapping send fires the request and opens a waiting dialog, or warns if
 * the field is empty. The server answers through the three ServerResponseHandler callbacks, each
 * of which closes that dialog. assignViewId must run before initialViewStatus, because the
 * listeners are attached to the views it looks up.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.libizo.CustomEditText;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ForgetPasswordRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.AvoidFastDoubleClick;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPasswordActivity extends BaseActivity implements ServerResponseHandler {

    public static final String LOG_TAG = ForgetPasswordActivity.class.getSimpleName();

    public static BaseActivity act;
    public static ServerResponseHandler handler;

    /**
     * Replaced on every send. responseFailed reads the reply through it, so that callback depends
     * on a request having been sent first.
     */
    private ServerRequest forgetPasswordRequest;

    private Context mContext;

    /**
     * A single dialog is shared by the waiting and empty-input messages. A create call prepares it
     * before each show.
     */
    private CustomDialog mCustomDialog;

    private TextView mBackButton;
    private CustomEditText mEmailInput;
    private TextView mSendButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getApplicationContext();
        // The static references expose this screen to other code. Both are cleared again in
        // onDestroy.
        act = ForgetPasswordActivity.this;
        handler = ForgetPasswordActivity.this;

        mCustomDialog = new CustomDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses the static act, which was set in onCreate.
        Global.setLayoutRootTouchEventForOutSideEditTextToHideKB(act);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        act = null;
        handler = null;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void assignViewId() {
        setContentView(R.layout.activity_forget_password);

        mBackButton = findViewById(R.id.left_top_button);
        mEmailInput = findViewById(R.id.email_input);
        mSendButton = findViewById(R.id.send_button);
    }

    @Override
    public void initialViewStatus() {
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetPasswordActivity.this.finish();
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that comes too soon after the previous one, so a quick double tap
                // doesn't send two requests.
                if (AvoidFastDoubleClick.isFastDoubleClick()){
                    return;
                }

                // Only checks that the field is not empty. Email format only affects the button's
                // look, through updateBtnNextStatus.
                if (isEmailEntered()) {
                    sendEmailToServer();
                }
                else {
                    showEmptyDialog();
                }
            }
        });

        // The character filter runs first, then the 50-character cap.
        mEmailInput.setFilters(new InputFilter[] {
                filterForEmail,
                new InputFilter.LengthFilter(50)
        });

        mEmailInput.addTextChangedListener(mTextWatcher);

        // Sets the starting background before any text has been typed.
        mSendButton.setBackground(getDrawable(R.drawable.login_btnd));

    }


    // True when an address has been entered
    private boolean isEmailEntered() {
        return (mEmailInput.getText().length()>0);
    }

    private void sendEmailToServer() {
        String emailInput = mEmailInput.getText().toString();
        // The request keeps this activity as its handler, so the reply comes back to
        // responseSuccess, responseFailed or unknownError.
        forgetPasswordRequest = new ForgetPasswordRequest(ForgetPasswordActivity.this, emailInput);
        forgetPasswordRequest.sendRequest();

        // The waiting dialog opens after the request has been sent. Every response callback
        // dismisses it.
        mCustomDialog.createWaitingMessageDialog(ForgetPasswordActivity.this, R.string.sending);
        mCustomDialog.show();
    }

    private void showEmptyDialog() {
        mCustomDialog.createOneMessageOneButtonDialog(ForgetPasswordActivity.this, R.string.enter_email_please, R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCustomDialog.dismiss();
            }
        });
        mCustomDialog.show();
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Uses the editing colour when checkStringIsValid accepts the text, and the normal
            // colour otherwise, including after the field is cleared.
            if(Global.checkStringIsValid(s.toString()))
                Global.setEditTextColorByMode(mEmailInput, Global.EDIT_TEXT_TYPE.COLOR_EDITING);
            else
                Global.setEditTextColorByMode(mEmailInput, Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
            updateBtnNextStatus();
        }
    };

    private void updateBtnNextStatus() {

        Boolean isValidEmail = Global.isValidEmail(mEmailInput.getText().toString());
        // Runs after every edit, so the button tracks the current text rather than the state at
        // creation.
        Global.setBtnSendStatus(act, isValidEmail, mSendButton);

    }

    InputFilter filterForEmail = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // find() succeeds if any character of the inserted text matches. A typed "#" is
            // dropped because "" replaces it, but a pasted "a#b" is kept whole. Returning null
            // accepts the input unchanged.
            Pattern pattern = Pattern.compile("[a-zA-Z0-9@.]");
            Matcher matcher = pattern.matcher(source.toString());
            if (!matcher.find())
                return "";
            return null;
        }
    };

    @Override
    public void responseSuccess(int tag, String result) {
        // Closes the waiting dialog before moving to the completion screen.
        Global.dismissCustomDialog(mCustomDialog);

        Bundle bundle = new Bundle();
        bundle.putString("titleName", getString(R.string.pswd_send_success));
        // The message is the head string, then the field's text at the time of the reply, then the
        // tail string.
        bundle.putString("msg"
                , getString(R.string.pswd_send_hint_head)
                +mEmailInput.getText().toString()
                +getString(R.string.pswd_send_hint_tail));
        Global.goNextPage(act, CommandCompletedActivity.class, bundle);
    }

    @Override
    public void responseFailed(int tag, String result) {
        Global.dismissCustomDialog(mCustomDialog);
        // A notice appears only when status is "Failed" and error is "Email not exist", compared
        // ignoring case. Any other failure just closes the waiting dialog.
        String status = forgetPasswordRequest.getResponseValue(result,"status");
        if (status.equalsIgnoreCase("Failed")){
            String error = forgetPasswordRequest.getResponseValue(result, "error");
            if (error.equalsIgnoreCase("Email not exist")){
                Global.createNoticeAlertDialog(act, "", getString(R.string.email_not_existed), 0);
            }
        }

    }

    @Override
    public void unknownError(String result) {
        // Only the waiting dialog is closed. Nothing is shown to the user.
        Global.dismissCustomDialog(mCustomDialog);
    }
}
