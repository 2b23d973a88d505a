/*
 * Shows the settings screen: the stored email, the app version, a link to change the password, a
 * statement overlay, a logout confirmation, and a push-notification switch shown only to the
 * repair contact window role. onCreate stores the instance in the static act and handler fields,
 * then builds the views in initUIComponent, which also wires the overlay through
 * setupStatementView. Toggling the switch sends a ChangeTokenState request with this activity as
 * its handler. The saved notification preference changes only when responseSuccess finds
 * change_token_state as the reply's command. The statement overlay is a layer within the same
 * layout, shown by attachStatementView and hidden by detachStatementView or the back key.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ChangeTokenState;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerRequest;
import com.cyratro.keelungsmartlamprepairrequestplatform.commands.ServerResponseHandler;
import com.cyratro.keelungsmartlamprepairrequestplatform.dialogs.CustomDialog;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.AvoidFastDoubleClick;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;
import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Preferences;

public class SettingActivity extends AppCompatActivity implements ServerResponseHandler
{
    public static final String LOG_TAG = SettingActivity.class.getSimpleName();
    /**
     * Static reference set in onCreate and cleared in onDestroy; the click listeners pass it to
     * Global for navigation and logout.
     */
    public static AppCompatActivity act;

    /**
     * Set in onCreate and given to each ChangeTokenState request, so server replies come back to
     * this activity's response methods.
     */
    public static ServerResponseHandler handler;

    private CustomDialog mCustomDialog;
    private Context mContext;

    private TextView tvEmail;
    private TextView tvTitle;
    private TextView mVersion;
    private TextView mBackButton;
    private TextView mUserLogoutButton;
    private TextView  textviewAgree;
    private TextView  sendButtonStatement;
    private Button    leftTopButtonStatement;
    private ScrollView sv;

    private ImageView btnAgree;
    private Switch switchBtn;

    private Space spaceAfterStatement;
    private Space spaceBottom;

    private SubsamplingScaleImageView imageViewStatement;

    private ConstraintLayout topBarStatement;
    private ConstraintLayout layoutChangePassword;
    private ConstraintLayout layoutNotificationSetting;
    private ConstraintLayout layoutStatementInSetting;
    private ConstraintLayout layoutStatement;

    /**
     * Holds the most recent token-state request; responseSuccess reads the reply through it, and
     * runUpdateTokenProcess assigns it before sending.
     */
    private ServerRequest ChangeTokenStateRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        mContext = getApplicationContext();

        // These are set before initUIComponent because the listeners it installs read
        // SettingActivity.act.
        act = this;
        handler = this;

        mCustomDialog = new CustomDialog();

        initUIComponent();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        act = null;
    }

    @Override
    public void onBackPressed()
    {
        // While the statement overlay is visible, back closes only the overlay and keeps the
        // settings screen open.
        if (layoutStatement.getVisibility() == View.VISIBLE)
        {
            detachStatementView();
        } else
        {
            SettingActivity.this.finish();
        }
    }

    private void initUIComponent()
    {
        tvEmail = findViewById(R.id.textViewEmail);
        String strEmail = Preferences.getSettingValueOfEmail();
        // When the stored email fails Global.checkStringIsValid, the view keeps the text it has
        // from the layout.
        if (Global.checkStringIsValid(strEmail))
            tvEmail.setText(strEmail);

        tvTitle = findViewById(R.id.top_title);
        tvTitle.setText(R.string.setting);

        mBackButton = findViewById(R.id.left_top_button);
        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SettingActivity.this.finish();
            }
        });

        mVersion = findViewById(R.id.version);
        String appVersion = "";
        appVersion = Global.getAppVersion(this);

        // The label is the version string resource with the app version appended directly, with no
        // separator added here.
        String strVersion = getResources().getString(R.string.version);
        strVersion += appVersion;
        mVersion.setText(strVersion);

        layoutChangePassword = findViewById(R.id.viewChangePSWD);
        layoutChangePassword.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Global.goNextPage(SettingActivity.act, ChangePasswordActivity.class, null);
            }
        });

        mUserLogoutButton = findViewById(R.id.send_button);
        mUserLogoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A second tap inside the AvoidFastDoubleClick window is dropped, so one tap burst
                // opens one logout dialog.
                if (AvoidFastDoubleClick.isFastDoubleClick()) return;

                userLogoutDialog();
            }
        });

        layoutNotificationSetting = findViewById(R.id.viewNotificationSetting);
        switchBtn = findViewById(R.id.switchNotificationSetting);
        // The saved state is applied before the listener is attached, so loading it sends no
        // request.
        switchBtn.setChecked(Preferences.getSettingValueOfFcmNotify());
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Every toggle sends its own request at once; with rapid toggles,
                // ChangeTokenStateRequest keeps only the last one.
                runUpdateTokenProcess(isChecked);
            }
        });

        // Only the repair contact window role sees the notification row; for every other role it
        // is GONE and takes no space.
        if (Global.LOGIN_ROLE_TYPE == Global.ROLE_TYPE.ROLE_REPAIR_CONTACT_WINDOW)
            layoutNotificationSetting.setVisibility(View.VISIBLE);
        else
            layoutNotificationSetting.setVisibility(View.GONE);

        layoutStatement = findViewById(R.id.layout_view_statement);
        layoutStatementInSetting = findViewById(R.id.viewStatement);
        layoutStatementInSetting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attachStatementView();
            }
        });

        // The overlay's views are looked up once here so that attachStatementView and
        // setStatementDisplayMode can use them later.
        setupStatementView();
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

        leftTopButtonStatement.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                detachStatementView();
            }
        });
    }

    /**
     * true shows the agree controls and the bottom send button and hides the back button; false,
     * the only value passed in this class, does the reverse for read-only viewing.
     */
    private void setStatementDisplayMode(boolean isFromIndexPage)
    {
        leftTopButtonStatement.setVisibility(isFromIndexPage ? View.GONE : View.VISIBLE);
        spaceAfterStatement.setVisibility(isFromIndexPage ? View.VISIBLE : View.GONE);
        btnAgree.setVisibility(isFromIndexPage ? View.VISIBLE : View.GONE);
        textviewAgree.setVisibility(isFromIndexPage ? View.VISIBLE : View.GONE);
        spaceBottom.setVisibility(isFromIndexPage ? View.VISIBLE : View.GONE);
        sendButtonStatement.setVisibility(isFromIndexPage ? View.VISIBLE : View.GONE);
    }

    private void attachStatementView()
    {
        // The statement image is set again each time the overlay opens.
        imageViewStatement.setImage(ImageSource.resource(R.drawable.main_img_statement_tiny));

        // Scrolling back to the top makes each opening start at the top of the statement.
        sv.scrollTo(0, 0);

        setStatementDisplayMode(false);

        layoutStatement.setVisibility(View.VISIBLE);
    }

    private void detachStatementView()
    {
        layoutStatement.setVisibility(View.GONE);
    }

    private void userLogoutDialog()
    {
        mCustomDialog.createOneMessageTwoButtonDialog(SettingActivity.this, R.string.are_you_sure_you_want_to_logout, R.string.confirm, R.string.cancel, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mCustomDialog.dismiss();

                // The dialog is dismissed before logout so it does not outlive the logout step.
                Global.userLogout(SettingActivity.act);
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mCustomDialog.dismiss();
            }
        });

        mCustomDialog.show();
    }

    private void runUpdateTokenProcess(boolean enable)
    {
        ChangeTokenStateRequest = new ChangeTokenState(handler, enable);
        ChangeTokenStateRequest.sendRequest();
    }

    @Override
    public void responseSuccess(int httpCode, String response)
    {
        // Every reply path dismisses mCustomDialog through Global.dismissCustomDialog.
        Global.dismissCustomDialog(mCustomDialog);

        // The preference is saved from the switch's position when the reply arrives, not from the
        // value that was requested; e.g. toggling on and then off before the first reply saves
        // false when that first reply comes back.
        if (ChangeTokenStateRequest.getResponseValue(response, "command").equalsIgnoreCase("change_token_state"))
        {
            Preferences.setSettingValueOfFcmNotify(switchBtn.isChecked());
        }
    }

    @Override
    public void responseFailed(int httpCode, String response)
    {
        // On failure the saved preference is not updated and the switch is not moved back.
        Global.dismissCustomDialog(mCustomDialog);
    }

    @Override
    public void unknownError(String error)
    {
        Global.dismissCustomDialog(mCustomDialog);
    }
}
