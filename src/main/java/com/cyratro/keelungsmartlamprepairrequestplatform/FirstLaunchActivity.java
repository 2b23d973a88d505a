/*
 * Login screen that checks the entered email and password, requires agreement to a statement
 * overlay before a login request is sent, and stores the server's reply before opening
 * RepairCaseActivity. onResume registers two network receivers and refills the fields from
 * Preferences, and onPause unregisters them and cancels any pending login timeout. A login goes
 * from buttonHandler or the keyboard's Done key to runLoginServerProcess, which shows a waiting
 * dialog, starts a 10-second timer and sends a LoginRequest. The replies come back through the
 * ServerResponseHandler methods, which parse them through the same mAuthenticationRequest. Shared
 * mutable state includes isAgree, isSelectedEmail, the timer and isInternetReachable, and a
 * background thread writes isInternetReachable.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.libizo.CustomEditText;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.LoginRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequestURL;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.AvoidFastDoubleClick;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class FirstLaunchActivity extends BaseActivity implements ServerResponseHandler
{
    private static final String LOG_TAG = FirstLaunchActivity.class.getSimpleName();
    /**
     * Both statics are set to this instance in onCreate and cleared in onDestroy; dialogs,
     * keyboard calls and UI-thread posting in this class go through act, so they depend on that
     * window.
     */
    public static BaseActivity act;
    public static ServerResponseHandler handler;

    private Context mContext;
    private ServerRequest mAuthenticationRequest;
    private CustomDialog mCustomDialog;

    private CustomEditText mEmailInput;
    private CustomEditText mPasswordInput;

    private RelativeLayout layoutpassword;
    private Button buttonClear;

    private TextView mForgetPasswordButton;
    private TextView mLoginButton;
    private TextView mStatementButton;

    private TextView textViewErrorMsg;
    private TextView textViewErrorMsgPswd;



    // view statement
    private ScrollView sv;
    private ConstraintLayout topBarStatement;
    private Button leftTopButtonStatement;
    private SubsamplingScaleImageView imageViewStatement;
    private Space spaceAfterStatement;
    private ImageView btnAgree;
    private TextView textviewAgree;
    private Space spaceBottom;
    private TextView sendButtonStatement;



    // constraint layout
    private ConstraintLayout layoutStatement;

    private NetworkReceiver receiver;
    private WifiStateReceiver wifiReceiver;

    /**
     * Milliseconds the login monitor waits before reporting failure: 10000 ms is 10 seconds after
     * showWaitingDialog.
     */
    final int TIMEOUT=10000;

    /**
     * Starts false, so the login and forgot-password taps show the not-ready dialog until
     * internetChecking's background thread sets it true after a successful probe.
     */
    private boolean isInternetReachable=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        act=this;
        handler=this;
        mContext=getApplicationContext();
        mCustomDialog=new CustomDialog();
    }

    protected void onResume()
    {
        super.onResume();
        // A new receiver is made on each resume and paired with the unregister in onPause, so none
        // stays registered while the activity is paused.
        receiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);

        registerWifiChangeEvent();


        Global.setLayoutRootTouchEventForOutSideEditTextToHideKB(act);

        // Both stored values must be valid for either to be restored; otherwise resetEditText
        // restores only the stored email and clears the password.
        if(Global.checkStringIsValid(Preferences.getSettingValueOfEmail())
                && Global.checkStringIsValid(Preferences.getSettingValueOfPSWD()))
        {
            mEmailInput.setText(Preferences.getSettingValueOfEmail());
            mPasswordInput.setText(Preferences.getSettingValueOfPSWD());
        }
        else{
            resetEditText();
        }
    }

    public void onPause() {
        super.onPause();

        // wifiReceiver is unregistered without a null check because onResume always registers it
        // before any pause.
        unregisterReceiver(wifiReceiver);

        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Cancels a pending login timeout so its failure dialog cannot fire while the screen is
        // paused.
        stopTimerForLoginMonitor();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        act=null;
        handler=null;
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the statement overlay if it is showing; the exit dialog appears only
        // when the overlay is hidden.
        if(layoutStatement.getVisibility() == View.VISIBLE)
        {
            detachStatementView();
        }
        else {
            showExitDialog();
        }
    }

    @Override
    public void assignViewId()
    {
        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        setContentView(R.layout.activity_first_launch);

        mEmailInput = findViewById(R.id.email_input);


        layoutpassword = findViewById(R.id.password_input);
        // The password field is a CustomEditText inside the included layout; its id is then
        // replaced with R.id.password_input so buttonHandler's password_input case recognises taps
        // on it.
        mPasswordInput = layoutpassword.findViewById(R.id.exittext_value);
        mPasswordInput.setHint(R.string.title_pswd_old);
        // The built-in clear icon is turned off because buttonClear does this job, and
        // mTextWatcher shows it only while the password is non-empty.
        mPasswordInput.isClearIconVisible = false;
        mPasswordInput.setId(R.id.password_input);

        buttonClear = layoutpassword.findViewById(R.id.button_clear);
        buttonClear.setOnClickListener(buttonHandler);



        mForgetPasswordButton = findViewById(R.id.textViewForgotPassword);
        mLoginButton = findViewById(R.id.send_button);
        mStatementButton = findViewById(R.id.textViewStatement);

        textViewErrorMsg = findViewById(R.id.textViewErrorMsg);
        textViewErrorMsgPswd = findViewById(R.id.textViewErrorMsgPswd);

        layoutStatement = findViewById(R.id.layout_view_statement);

        // initialViewStatus uses the statement views (the back button, the agree controls and the
        // send button), so they must be bound here first.
        setupStatementView();
    }

    /**
     * Rejects a whole inserted chunk if any character in it is outside letters, digits, '@' and
     * '.'. Returning "" drops the input and null keeps it. For example, typing "a" is kept, while
     * pasting "a_b" is dropped entirely.
     */
    InputFilter filterForEmail = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            Pattern p = Pattern.compile("[a-zA-Z0-9@.]*");
            Matcher m = p.matcher(source.toString());
            if (!m.matches())
            {
                return "";
            }
            return null;
        }
    };

    @Override
    public void initialViewStatus()
    {
        mEmailInput.setOnClickListener(buttonHandler);

        // The character filter runs first, then LengthFilter caps the email at 50 characters.
        InputFilter[] FilterArrayForEmail = new InputFilter[2];
        FilterArrayForEmail[0]=filterForEmail;
        FilterArrayForEmail[1]= new InputFilter.LengthFilter(50);

        mEmailInput.setFilters(FilterArrayForEmail);
        mEmailInput.addTextChangedListener(mTextWatcher);

        mPasswordInput.setOnClickListener(buttonHandler);
        // The password gets only a 32-character cap, with no character filter; alphanumeric
        // checking happens later when the login button state is computed.
        mPasswordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32)});
        mPasswordInput.addTextChangedListener(mTextWatcher);

        mForgetPasswordButton.setOnClickListener(buttonHandler);

        mLoginButton.setOnClickListener(buttonHandler);
        mLoginButton.setBackground(getDrawable(R.drawable.login_btnd));
        mStatementButton.setOnClickListener(buttonHandler);

        // 'Done' button of keyboard is monitored only in the password box!
        mPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int pActionId, KeyEvent e) {

                // Done goes straight to runLoginServerProcess, which still applies the
                // statement-agreement gate. The reachability and empty-field checks made by the
                // login button are not part of this path.
                if (pActionId == EditorInfo.IME_ACTION_DONE) {
                    // Enter keyboard is pressed...
                    Global.hideKeyboard(act);
                    runLoginServerProcess();
                }

                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs.
                return false;
            }
        } );



        leftTopButtonStatement.setOnClickListener(buttonHandler);

        // A previously saved agreement is loaded so the agree toggle and the statement send button
        // start in the matching state, and runLoginServerProcess will not force the statement
        // again.
        isAgree = Preferences.getSettingValueOfStatement();

        btnAgree.setSelected(isAgree);
        btnAgree.setOnClickListener(buttonHandler);
        textviewAgree.setOnClickListener(buttonHandler);
        sendButtonStatement.setEnabled(isAgree);
        sendButtonStatement.setOnClickListener(buttonHandler);
    }



    @Override
    protected void onStart() {

        super.onStart();

        // Below API 23 nothing here is checked and setLoginButtonsEnabled is not called from
        // onStart.
        if (androidSDKAboveMarshmallow())
        {
            checkPermissions();
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean androidSDKAboveMarshmallow()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return true;

        return false;
    }

    private void checkPermissions()
    {
        // Only WRITE_EXTERNAL_STORAGE decides the branch. If it is granted, the login button state
        // is computed at once; otherwise four permissions are requested with code 200, and
        // onRequestPermissionsResult continues from there.
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            setLoginButtonsEnabled();
        else
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.INTERNET,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 200:
                // For request code 200, setLoginButtonsEnabled runs after the result whatever was
                // granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED
                        && grantResults[3] == PackageManager.PERMISSION_GRANTED)
                {
                }
                setLoginButtonsEnabled();
                break;
        }
    }






    /**
     * The login button is enabled only when the email passes Global.isValidEmail and the password
     * passes Global.isAlphaNumeric; if either check fails, it is disabled.
     */
    private void setLoginButtonsEnabled()
    {
        String userName=mEmailInput.getText().toString();
        String password=mPasswordInput.getText().toString();

        if(!Global.isValidEmail(userName) || !Global.isAlphaNumeric(password))
        {
            mLoginButton.setEnabled(false);
        }
        else {
            mLoginButton.setEnabled(true);
        }
    }

    // returns the warning message for an empty email or password, or R.string.ok when both are filled
    private int checkEmptyContent()
    {
        int emailLength=mEmailInput.getText().length();
        int pswdLength=mPasswordInput.getText().length();

        if(emailLength==0)
        {
            return R.string.enter_email_please;
        }
        if(pswdLength==0)
        {
            return R.string.enter_password_please;
        }

        return R.string.ok;
    }


    /**
     * do login server process
     */
    private void runLoginServerProcess()
    {
        // Until the statement is agreed, the login is not sent and the overlay is shown instead;
        // agreeing and tapping the statement send button resumes the login from there.
        if(!isAgree){
            Global.hideKeyboard(act);
            attachStatementView();
            return;
        }

        // The waiting dialog also starts the timeout timer, which each response handler stops.
        showWaitingDialog();
        // The request is kept in a field because responseSuccess and handlingLoginFailed parse the
        // server reply through it.
        mAuthenticationRequest = new LoginRequest(this, mEmailInput.getText().toString(),    mPasswordInput.getText().toString());
        mAuthenticationRequest.sendRequest();

    }

    /**
     * show exit dialog on the first activity
     */

    private void showExitDialog()
    {
        // Confirm dismisses the dialog and exits the app; Cancel only dismisses it.
        mCustomDialog.createOneMessageTwoButtonDialog(
                act,
                R.string.are_you_sure_you_want_to_exit,
                R.string.confirm,
                R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        mCustomDialog.dismiss();
                        Global.exitApp();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        mCustomDialog.dismiss();
                    }
                });
        mCustomDialog.show();
    }

    /**
     * Shows a single-button dialog for the string id passed in, such as the empty-field warnings
     * from checkEmptyContent.
     */
    private void showWarningDialog(int message)
    {
        mCustomDialog.createOneMessageOneButtonDialog(
                this,
                message,
                R.string.ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        mCustomDialog.dismiss();
                    }
                });
        mCustomDialog.show();
    }


    private void showWaitingDialog()
    {
        mCustomDialog.createWaitingMessageDialog(
                this,
                R.string.login_now);
        mCustomDialog.show();
        startTimerForLoginMonitor();
    }

    /**
     * Null while no login is pending; stopTimerForLoginMonitor sets it back to null.
     */
    private Timer timer=null;

    private void startTimerForLoginMonitor()
    {
        // Runs on the Timer's own thread after TIMEOUT unless cancelled first. It dismisses the
        // waiting dialog, posts a notice alert to the UI thread through act, and then clears the
        // timer.
        TimerTask timerTask = new TimerTask() {
            @Override public void run()
            {
                Global.dismissCustomDialog(mCustomDialog);

                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.createNoticeAlertDialog(act, "登入失敗! 錯誤原因:", "無法連上伺服器！", 0);
                    }
                });

                stopTimerForLoginMonitor();
            }
        };

        // A fresh Timer is created on each start, because a cancelled Timer cannot schedule new
        // tasks.
        timer = new Timer();
        timer.schedule(timerTask, TIMEOUT);
    }

    private void stopTimerForLoginMonitor()
    {
        // With no pending timer it returns at once, so onPause and the response handlers can call
        // it whether or not a login is in progress.
        if(timer==null)
        {
            return;
        }

        // cancel drops the scheduled task, purge removes cancelled tasks from the queue, and null
        // marks that no login is pending.
        timer.cancel();
        timer.purge();
        timer=null;
    }

    /**
     * Records which field the user last tapped, as set in buttonHandler. Because one TextWatcher
     * serves both fields, this flag decides which field the watcher and updateBtnNextStatus treat
     * as being edited.
     */
    private Boolean isSelectedEmail = true;

    /**
     * Validates only the currently selected field. For example, with isSelectedEmail true, only
     * isValidEmail on the email text decides the button state, and the password is ignored.
     */
    private void updateBtnNextStatus()
    {
        Boolean isValid;
        if(isSelectedEmail) {
            isValid =  Global.isValidEmail(mEmailInput.getText().toString());
        } else {
            isValid = Global.isAlphaNumeric(mPasswordInput.getText().toString());
        }
        Global.setBtnSendStatus(act, isValid, mLoginButton);
    }


    /**
     * One watcher instance is attached to both fields and receives no field identity, so its
     * branch depends on isSelectedEmail rather than on which field actually changed.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {

            String content = s.toString();
            boolean result = Global.checkStringIsValid(content);

            if(isSelectedEmail)
            {
                // In email mode, the email colour reflects whether the text is valid, and the
                // password frame goes back to its normal background.
                if(result)
                    Global.setEditTextColorByMode(mEmailInput, Global.EDIT_TEXT_TYPE.COLOR_EDITING);
                else
                    Global.setEditTextColorByMode(mEmailInput, Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
                layoutpassword.setBackgroundResource(R.drawable.bg_roundcorner);

            }
            else
            {
                // In password mode, one typed character such as "x" makes the clear button
                // VISIBLE, and an empty field makes it GONE.
                int visible = content.length() > 0? View.VISIBLE:View.GONE;
                buttonClear.setVisibility(visible);

                layoutpassword.setBackgroundResource(result?
                        R.drawable.bg_roundcorner_editing : R.drawable.bg_roundcorner);
                Global.setEditTextColorByMode(mEmailInput, Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
            }

            updateBtnNextStatus();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };




    View.OnClickListener buttonHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The double-click guard applies to every case below, including the field taps that
            // update isSelectedEmail.
            if (AvoidFastDoubleClick.isFastDoubleClick())  // to avoid fast double click
            {
                return;
            }

            switch (v.getId())
            {
                case R.id.button_clear:
                    mPasswordInput.setText("");
                    break;

                case R.id.send_button:  // button for login
                    // isInternetReachable is set only by internetChecking's thread, and
                    // WifiStateReceiver sets it back to false.
                    if(!isInternetReachable)
                    {
                        Global.showInternetNotReadydialog(act);
                        break;
                    }

                    int ret=checkEmptyContent();
                    if(ret==R.string.ok)
                        runLoginServerProcess();
                    else
                        showWarningDialog(ret);
                    break;
                case R.id.textViewStatement:
                    attachStatementView();
                    break;

                case R.id.textViewForgotPassword:
                    if(!isInternetReachable)
                    {
                        Global.showInternetNotReadydialog(act);
                        break;
                    }
                    nextActivityWithoutRequest(FirstLaunchActivity.this, ForgetPasswordActivity.class);
                    break;


                case R.id.email_input:
                    isSelectedEmail = true;
                    break;

                case R.id.password_input:
                    isSelectedEmail = false;
                    break;

                // Saves the agreement, closes the overlay, then continues the pending login only
                // if the login button is currently enabled.
                case R.id.send_button_statement:
                    Preferences.setSettingValueOfStatement(isAgree);
                    detachStatementView();
                    if(mLoginButton.isEnabled())
                        runLoginServerProcess();
                    break;
                // Either the checkbox image or its label toggles agreement; the statement send
                // button is enabled only while agreed.
                case R.id.btn_agree:
                case R.id.textview_agree:
                    isAgree = !isAgree;

                    btnAgree.setSelected(isAgree);
                    sendButtonStatement.setEnabled(isAgree);
                    break;
                case R.id.left_top_button_statement:
                    detachStatementView();
                    break;
            }
        }
    };

    // Server Response
    @Override
    public void responseSuccess(int request, String result)
    {
        // The waiting dialog is dismissed, the error line hidden and the timeout cancelled before
        // parsing, so a parse exception below leaves none of them active.
        Global.dismissCustomDialog(mCustomDialog);

        textViewErrorMsg.setVisibility(View.INVISIBLE);

        stopTimerForLoginMonitor();

        try
        {
            // The token is stored first, so it is saved even when a later check shows the
            // no-permission dialog.
            setToken(this, mAuthenticationRequest.getResponseValue(result,"token"));

            final String mdata_permission=mAuthenticationRequest.getResponseValue(result,"permission");
            if(Global.checkStringIsValid(mdata_permission))
                Preferences.setSettingValueOfPermisssion(mdata_permission);

            final String mdata_repair=mAuthenticationRequest.getResponseValue(result,"repair");
            if(Global.checkStringIsValid(mdata_repair))
            {

                // vendor_id is read from the nested repair JSON. A value of zero or less shows the
                // no-permission dialog and returns before the event type, role or credentials are
                // stored and before navigating.
                int mdata_vendor_id=mAuthenticationRequest.getResponseIntValue(mdata_repair, "vendor_id");
                if(mdata_vendor_id > 0)
                {
                    Preferences.setSettingValueOfVendorId(mdata_vendor_id);
                }
                else
                {
                    createNoPermissionDialog();
                    return;
                }

                String mdata_event_type=mAuthenticationRequest.getResponseValue(mdata_repair,"event_type");
                if(Global.checkStringIsValid(mdata_event_type))
                {
                    // The raw event_type string is what gets persisted; the JSONArray conversion
                    // after it parses that same string.
                    Preferences.setSettingValueOfEventType(mdata_event_type);
                    JSONArray eventTypeArray = mAuthenticationRequest.invertString2JSONArray(mdata_event_type);
                    mAuthenticationRequest.invertJSONArray2List(eventTypeArray);
                }

                String mdata_role= mAuthenticationRequest.getResponseValue(mdata_repair,"role");
                if(Global.checkStringIsValid(mdata_role))
                {
                    // Only the first role entry is used: it is cast to Integer and mapped with
                    // Global.intToEnum. An empty list or a non-Integer entry throws, and the catch
                    // below handles it.
                    List<?> Role = mAuthenticationRequest.invertJSONArray2List(mAuthenticationRequest.invertString2JSONArray(mdata_role));
                    Global.LOGIN_ROLE_TYPE = Global.intToEnum((Integer) Role.get(0));
                    Preferences.setSettingValueOfRole(Global.LOGIN_ROLE_TYPE);
                }

                // Credentials are saved only for a request whose URL matches URL_LOGIN, ignoring
                // case; onResume refills the fields from these values.
                if (mAuthenticationRequest.getApiUrl().equalsIgnoreCase(ServerRequestURL.URL_LOGIN))
                {
                    Preferences.setSettingValueOfEmail(mEmailInput.getText().toString());
                    Preferences.setSettingValueOfPSWD(mPasswordInput.getText().toString());
                }
                nextActivityWithoutRequest(this, RepairCaseActivity.class);
            }
            else
            {
                // A reply without a valid repair object is treated as having no permission and
                // does not navigate.
                createNoPermissionDialog();
            }
        }
        catch (Exception e)
        {
            // Any parsing exception is only printed; the dialog and timer were already cleared
            // above, so the screen stays as it is with no message.
            e.printStackTrace();
        }
    }

    private void createNoPermissionDialog()
    {
        mCustomDialog.createOneMessageOneButtonDialog(
                this,
                R.string.no_permission,
                R.string.ok,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mCustomDialog.dismiss();
                    }
                });
        mCustomDialog.show();

    }

    private void setErrorMsgDisplay(final String msg)
    {
        // An invalid message is ignored, leaving the error line in whatever state it already had.
        if (!Global.checkStringIsValid(msg))
        {
            return;
        }

        textViewErrorMsg.setVisibility(View.VISIBLE);
        textViewErrorMsg.setText(msg);
        Global.setTextDrawable(textViewErrorMsg, R.drawable.login_img_error,0);
    }

    private void handlingLoginFailed(String result)
    {
        stopTimerForLoginMonitor();

        // A message is shown only for status "Failed", in any letter case. "Email not exist" maps
        // to a string resource, "Log in Failed" is replaced with a fixed local message, and any
        // other error text is shown as received.
        String status=mAuthenticationRequest.getResponseValue(result,"status");
        if(status.equalsIgnoreCase("Failed"))
        {
            String s=mAuthenticationRequest.getResponseValue(result,"error");

            if(s.equalsIgnoreCase("Email not exist"))
            {
                setErrorMsgDisplay(getString(R.string.email_not_existed));
            }
            else
            {
                if(s.equalsIgnoreCase("Log in Failed"))
                    s="帳密錯誤";
                setErrorMsgDisplay(s);
            }
        }
    }

    @Override
    public void responseFailed(int request, String response)
    {
        // The timer is stopped inside handlingLoginFailed.
        Global.dismissCustomDialog(mCustomDialog);
        handlingLoginFailed(response);
    }

    @Override
    public void unknownError(String message)
    {
        // Clears the waiting dialog and the timeout without showing any message.
        Global.dismissCustomDialog(mCustomDialog);
        stopTimerForLoginMonitor();
    }


    /**
     * Keeps the stored email, clears the password and sets isSelectedEmail false, so the next text
     * change is treated as a password edit.
     */
    private void resetEditText()
    {
        mEmailInput.setText(Preferences.getSettingValueOfEmail());
        mPasswordInput.setText("");

        isSelectedEmail=false;
        mLoginButton.setBackground(getDrawable(R.drawable.login_btnd));
    }



    /**
     * Handles CONNECTIVITY_ACTION only when the active network is mobile. It then hides the
     * not-ready dialog and, if reachability has not yet been confirmed, starts internetChecking.
     */
    public class NetworkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(isMobileReady(context))
            {
                Global.dismissInternetNotReadydialog(act);
                if(!isInternetReachable)
                    internetChecking();
            }
        }
    }


    /**
     * Of the three registered actions, only NETWORK_STATE_CHANGED_ACTION is handled. On
     * disconnect, the screen is marked unreachable only if no mobile network is active; on
     * connect, the dialog is hidden and reachability is rechecked.
     */
    public class WifiStateReceiver extends BroadcastReceiver
    {
        Context context;

        public WifiStateReceiver(Context context)
        {
            this.context = context;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // The network state comes from the broadcast's EXTRA_NETWORK_INFO extra.
                NetworkInfo netInfo = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);

                if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED))
                {
                    if(!isMobileReady(context))
                    {
                        isInternetReachable=false;
                        Global.showInternetNotReadydialog(act);
                    }
                }
                else if (netInfo.getState().equals(NetworkInfo.State.CONNECTED))
                {
                    Global.dismissInternetNotReadydialog(act);
                    if(!isInternetReachable)
                        internetChecking();
                }
            }
        }
    }

    // 連上網路後，重新再連一次伺服器
    private void internetChecking()
    {

        // The probe runs on a new thread, and isInternetReachable is written from it. When the
        // probe succeeds and both fields are valid, runLoginServerProcess is posted to the UI
        // thread, which still applies the agreement gate.
        Thread thread=new Thread()
        {
            @Override
            public void run()
            {
                boolean exist = Global.isInternetAvailable(act);

                if(!exist)
                {
                    isInternetReachable=false;
                }
                else
                {
                    isInternetReachable=true;
                    Global.dismissInternetNotReadydialog(act);
                    // These are the same validity checks as setLoginButtonsEnabled; invalid fields
                    // end the thread without logging in.
                    if (!Global.isValidEmail(mEmailInput.getText().toString())
                            || !Global.isAlphaNumeric(mPasswordInput.getText().toString()))
                    {
                        return;
                    }

                    act.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            runLoginServerProcess();
                        }
                    });
                }
            }
        };

        thread.start();
    }


    private void registerWifiChangeEvent()
    {
        // A new receiver is made on each resume, matching the unconditional unregister in onPause.
        wifiReceiver = new WifiStateReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, intentFilter);
    }


    /**
     * Returns true only when an active network exists and it is TYPE_MOBILE. Active Wi-Fi or no
     * active network both give false.
     */
    public static boolean isMobileReady(Context context)
    {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean isMobile = false;

        if (networkInfo != null)
        {
            isMobile = false;

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                isMobile = true;
        }
        return isMobile;
    }



    private void setupStatementView()
    {
        sv = findViewById(R.id.scrollview);
        topBarStatement = findViewById(R.id.top_bar_statement);
        leftTopButtonStatement = findViewById(R.id.left_top_button_statement);
        imageViewStatement = findViewById(R.id.imgStatement);
        spaceAfterStatement = findViewById(R.id.spaceAfterStatement);
        btnAgree = findViewById(R.id.btn_agree);
        textviewAgree = findViewById(R.id.textview_agree);
        spaceBottom = findViewById(R.id.spaceBottom);
        sendButtonStatement = findViewById(R.id.send_button_statement);

    }

    /**
     * With isFirstRead true, the back button is hidden and the agree controls and send button are
     * shown. With false, only the back button is shown. attachStatementView passes !isAgree, so
     * the view is read-only once the user has agreed.
     */
    private void setStatementDisplayMode(boolean isFirstRead)
    {
        leftTopButtonStatement.setVisibility(isFirstRead? View.GONE : View.VISIBLE);

        int visibility = isFirstRead? View.VISIBLE : View.GONE;
        spaceAfterStatement.setVisibility(visibility);
        btnAgree.setVisibility(visibility);
        textviewAgree.setVisibility(visibility);
        spaceBottom.setVisibility(visibility);
        sendButtonStatement.setVisibility(visibility);
    }

    /**
     * Defaults to false until initialViewStatus loads the saved value from Preferences.
     */
    private boolean isAgree = false;

    private void attachStatementView()
    {
        // The image is set again on each attach, and scrolling resets to the top so the statement
        // is always read from its start.
        imageViewStatement.setImage(ImageSource.resource(R.drawable.main_img_statement_tiny));
        sv.scrollTo(0, 0);
        setStatementDisplayMode(!isAgree);
        layoutStatement.setVisibility(View.VISIBLE);

    }
    private void detachStatementView()
    {
        // Detaching only hides the overlay; the image and the agreement state are kept.
        layoutStatement.setVisibility(View.GONE);
    }

}
