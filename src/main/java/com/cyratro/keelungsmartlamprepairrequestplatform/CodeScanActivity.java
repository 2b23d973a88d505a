package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.libizo.CustomEditText;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

/**
 * This class is used for providing input QR Code, controller id, pole id manually or scanning them by camera.
 */
public class CodeScanActivity extends AppCompatActivity implements ServerResponseHandler {

    /**
     * Static handles to the live instance. Both are set in onCreate and cleared in onDestroy.
     */
    public static AppCompatActivity act = null;
    public static ServerResponseHandler handler = null;
    private static final String LOG_TAG = CodeScanActivity.class.getSimpleName();

    /** Body view components */
    private Button btnBack;
    private TextView topTitle;
    private TextView titleInBody;
    private ConstraintLayout topBar;
    private DecoratedBarcodeView zxingBarcodeScanner;
    private CustomerCaptureManager capture;
    private Button btnFlash;
    private TextView tvWarning;

    private CustomEditText codeInput;
    private ConstraintLayout layoutManualEditor;
    private ConstraintLayout layoutQrCodeScan;
    private TextView textViewInputCode;
    private TextView codeCompletedBtn;
    private ImageView imageMaskBG;
    private TextView btnSwitchCodeInputMode;

    /** Other variables */
    private CustomDialog mCustomDialog;
    /**
     * False before the first switch, so the switch in initUIComponent flips it to true and the
     * screen opens in camera mode.
     */
    private boolean isCameraMode = false;
    /**
     * Read from the "modeTag" extra. Stays 0 when there are no extras, which leaves the editor
     * texts unchanged.
     */
    private int modeOfScan = 0;
    /**
     * Kept so that the capture manager, created later on the first switch to camera mode, can
     * restore from the saved state.
     */
    private Bundle savedBundle;
    private String targetString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // act must be assigned before getIntentFromPrevious(), because that method reads the
        // intent through act.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        act = this;
        handler = this;
        mCustomDialog = new CustomDialog();
        savedBundle = savedInstanceState;

        //! Get value from previous's intent
        getIntentFromPrevious();

        //! Init UI
        initUIComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In manual mode the capture stays paused, so only camera mode resumes it.
        if (isCameraMode) {
            capture.onResume();
        }

        // The listener is attached again on every resume.
        setLayoutRootTouchEventForOutSideEditTextToHideKB();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isCameraMode) {
            capture.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // capture is never null here, because initUIComponent always enters camera mode once and
        // setCapture creates it.
        capture.onDestroy();

        act = null;
        handler = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first. The default handling runs only when the view does
        // not consume it.
        return zxingBarcodeScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Get Intent from previous's activity, it's for settting corresponded UI and related functions.
     */
    private void getIntentFromPrevious() {
        Intent intent = act.getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            modeOfScan = bundle.getInt("modeTag");
        }
    }

    /**
     * Init UI components of this activity
     */
    private void initUIComponent() {
        //! Top bar
        topBar = findViewById(R.id.top_bar);
        topTitle = findViewById(R.id.top_title);
        btnBack = findViewById(R.id.left_top_button);
        btnBack.setOnClickListener(buttonHandler);

        //! Body
        titleInBody = findViewById(R.id.textViewTitle);
        titleInBody.setVisibility(View.INVISIBLE);

        btnSwitchCodeInputMode = findViewById(R.id.right_top_button_specfic);
        btnSwitchCodeInputMode.setVisibility(View.VISIBLE);
        btnSwitchCodeInputMode.setOnClickListener(buttonHandler);

        //! QR code scan relative settings
        layoutQrCodeScan = findViewById(R.id.layoutQrCodeScan);
        imageMaskBG = findViewById(R.id.imageMaskBG);
        zxingBarcodeScanner = findViewById(R.id.zxing_barcode_scanner);
        zxingBarcodeScanner.getStatusView().setText("");
        tvWarning = findViewById(R.id.tvWarning);
        btnFlash = findViewById(R.id.buttonFlash);
        btnFlash.setOnClickListener(buttonHandler);

        //! Manual code input settings
        layoutManualEditor = findViewById(R.id.layoutManualEditor);
        textViewInputCode = layoutManualEditor.findViewById(R.id.textViewEmail);
        textViewInputCode.setVisibility(View.VISIBLE);
        codeInput = layoutManualEditor.findViewById(R.id.email_input);
        codeInput.addTextChangedListener(mTextWatcher);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action sends the typed text back, and only text that enables the
                // send button. Returning false lets the editor's default action handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Global.hideKeyboard(act);
                    if (Global.checkStringIsValid(codeInput.getText().toString())) {
                        sendCodeResultBack(codeInput.getText().toString());
                    }
                }
                return false;
            }
        });

        codeCompletedBtn = layoutManualEditor.findViewById(R.id.send_button);
        codeCompletedBtn.setOnClickListener(buttonHandler);

        //! Updating UI by variable modeOfScan
        changeModeByVariableModeOfScan();

        //! isCameraMode starts as false, so switching once here starts in camera scan mode.
        QRCodeOrManualModeSwitcher();
    }

    /**
     * Change mode by modeOfScan value, modeOfScan is for identifying mode of editor for code input:
     *      100 for pole id,
     *      101 for controller id,
     *      any other value leaves the editor unchanged.
     */
    private void changeModeByVariableModeOfScan() {
        switch (modeOfScan) {
            case 100:
                textViewInputCode.setTextColor(ContextCompat.getColor(this, R.color.color_item_label));

                targetString = getString(R.string.str_pole_id);
                textViewInputCode.setText(R.string.input_device_pole_id);
                codeInput.setHint(R.string.input_device_pole_id);
                break;

            case 101:
                textViewInputCode.setTextColor(ContextCompat.getColor(this, R.color.color_item_label));

                targetString = getString(R.string.str_controller_id);
                textViewInputCode.setText(R.string.enter_controller_code_please);
                codeInput.setHint(R.string.enter_controller_code_please);
                break;

            default:
                break;
        }
    }

    /**
     * Switch between camera scan mode and manual input mode.
     */
    private void QRCodeOrManualModeSwitcher() {
        // The button text names the mode the user would switch to, not the current one.
        isCameraMode = !isCameraMode;
        int topBarText = isCameraMode ? R.string.manual_input : R.string.camera_scan;
        int layoutQrCodeScanVisible = isCameraMode ? View.VISIBLE : View.INVISIBLE;
        int layoutManualEditorVisible = isCameraMode ? View.INVISIBLE : View.VISIBLE;
        // For a modeOfScan other than 100 or 101, targetString stays "" and the title is just the
        // input label.
        String topTitleContent = getString(R.string.str_input) + targetString;

        btnSwitchCodeInputMode.setText(topBarText);
        layoutQrCodeScan.setVisibility(layoutQrCodeScanVisible);
        layoutManualEditor.setVisibility(layoutManualEditorVisible);
        topTitle.setText(topTitleContent);

        //! Set capture or pause capture by mode
        if (isCameraMode) {
            setCapture();
        } else {
            // Switching to manual mode pauses the scanner rather than destroying it, so returning
            // to camera mode only resumes it.
            if(capture != null) {
                capture.onPause();
            }
        }
    }

    /**
     * Updating status of code completed button.
     */
    private void updateBtnNextStatus() {
        // The send button's state follows the validity check on the current text.
        Boolean enable = Global.checkStringIsValid(codeInput.getText().toString());
        Global.setBtnSendStatus(act, enable, codeCompletedBtn);
    }

    /**
     * Back to previous activity with code result via sending an Intent back to it.
     */
    private void sendCodeResultBack(String codeResult) {
        Intent intent = new Intent();
        // The caller reads the scanned or typed code from the "codeResult" extra.
        intent.putExtra("codeResult", codeResult);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Checking stored flash status, then update UI and flash-related components of Camera according to stored value.
     */
    private void settingCameraFlash() {
        boolean isTurnOn = Preferences.getSettingValueOfCameraFlash();

        //! Setting UI component
        if (act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            int flashOnImage = isTurnOn ? R.drawable.btn_flash_on : R.drawable.btn_flash_off;
            btnFlash.setBackgroundResource(flashOnImage);
        } else {
            return;
        }

        //! Set ZXing configs
        if (zxingBarcodeScanner == null) {
            return;
        }

        // The torch follows the stored preference, not the previous UI state.
        if (isTurnOn) {
            zxingBarcodeScanner.setTorchOn();
        } else {
            zxingBarcodeScanner.setTorchOff();
        }
    }

    /**
     * Use the CustomerCaptureManager API to control the work flow of scanning QR Code.
     */
    private void setCapture() {
        Global.hideKeyboard(act);
        settingCameraFlash();

        // The manager is created and starts decoding only once. Later switches into camera mode
        // just resume it.
        if (capture == null) {
            capture = new CustomerCaptureManager(act, zxingBarcodeScanner, scanningListener);
            // savedBundle is null on a fresh launch.
            capture.initializeFromIntent(this.getIntent(), savedBundle);
            capture.decode();
        } else {
            capture.onResume();
        }
    }

    /**
     * Hides the keyboard when the manual editor layout is touched outside the code input while in manual mode.
     */
    private void setLayoutRootTouchEventForOutSideEditTextToHideKB() {
        View view = findViewById(R.id.layoutManualEditor);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isCameraMode) {
                    if (v.getId() != R.id.email_input) {
                        Global.hideKeyboard(act);
                    }
                }
                // Returning false lets the touch continue to normal handling.
                return false;
            }
        });
    }

    /**
     * Implementation of scanning callback.
     */
    private CustomerCaptureManager.ScanningListener scanningListener = new CustomerCaptureManager.ScanningListener() {
        @Override
        public void scanResult(String result) {
            // Results that fail the check are ignored and the scanner stays open.
            if (Global.checkStringIsValid(result)) {
                sendCodeResultBack(result);
            }
        }
    };

    /**
     * Handler of related click events of buttons.
     */
    View.OnClickListener buttonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_top_button:
                    finish();
                    break;

                case R.id.buttonFlash:
                    // Flips the stored preference first, then reapplies it to the button and
                    // torch.
                    boolean isTurnOn = Preferences.getSettingValueOfCameraFlash();
                    Preferences.setSettingValueOfCameraFlash(!isTurnOn);
                    settingCameraFlash();
                    break;

                case R.id.right_top_button_specfic:
                    QRCodeOrManualModeSwitcher();
                    break;

                case R.id.send_button:
                    sendCodeResultBack(codeInput.getText().toString());
                    break;

                default: break;
            }
        }
    };

    /**
     * Implementation of text change callback.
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
            // The text colour and the send button are both refreshed after every edit.
            if (Global.checkStringIsValid(editable.toString())) {
                Global.setEditTextColorByMode(codeInput, Global.EDIT_TEXT_TYPE.COLOR_EDITING);
            } else {
                Global.setEditTextColorByMode(codeInput, Global.EDIT_TEXT_TYPE.COLOR_NORMAL);
            }

            updateBtnNextStatus();
        }
    };

    @Override
    public void responseSuccess(int apiNumber, String resultJSON) {
        // All three server callbacks only dismiss the dialog.
        Global.dismissCustomDialog(mCustomDialog);
    }

    @Override
    public void responseFailed(int apiNumber, String resultJSON) {
        Global.dismissCustomDialog(mCustomDialog);
    }

    @Override
    public void unknownError(String resultJSON) {
        Global.dismissCustomDialog(mCustomDialog);
    }
}
