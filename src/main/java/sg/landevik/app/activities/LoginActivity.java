/*
 * Login form that checks both fields are filled, then sends pseudonym and password to the core
 * member API. The pseudonym field is prefilled from the last successful login and filtered by
 * TagInputFilter. On success it logs a login event to Answers, stores the pseudonym and shows a
 * toast if the member is referred. It then opens the main screen and returns RESULT_CLOSE, so
 * LandingActivity closes too. Empty fields and failures show their message in a text view, which
 * each press of the enter button hides first.
 */
package sg.landevik.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import org.json.JSONObject;

import sg.landevik.app.LandevikApplication;
import sg.landevik.app.R;
import sg.landevik.app.widget.text.autocomplete.TagInputFilter;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.util.hardware.KeyboardUtil;

public class LoginActivity extends BaseActivity {
    private EditText mPseudonymText;
    private EditText mPasswordText;
    private ImageView mPseudonymImg;
    private ImageView mPasswordImg;
    private TextView mMessageText;
    private Button enterBtn;
    private ImageButton mBackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from showing.
        return false;
    }

    public void init() {
        mPseudonymText = (EditText)findViewById(R.id.login_pseudonym);
        // Restores the pseudonym saved under LOGIN_PSEUDONYM; the key holds nothing until a login
        // has succeeded.
        mPseudonymText.setText(LandevikApplication.getInstance().getPreferences().getString("LOGIN_PSEUDONYM", null));
        mPseudonymText.setFilters(new InputFilter[] {new TagInputFilter()});
        mPasswordText = (EditText)findViewById(R.id.login_password);
        mPseudonymImg = (ImageView)findViewById(R.id.login_pseudonym_img);
        mPasswordImg = (ImageView)findViewById(R.id.login_password_img);
        mMessageText = (TextView)findViewById(R.id.login_message);
        enterBtn = (Button)findViewById(R.id.login_enter);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the previous error before checking the fields again.
                mMessageText.setVisibility(View.GONE);
                // matches("") is true only for an empty string, so input made only of spaces
                // passes this check.
                if (mPseudonymText.getText().toString().matches("") || mPasswordText.getText().toString().matches("")) {
                    showError("Oops, you missed something.");
                } else {
                    KeyboardUtil.hideSoftKeyboard(LoginActivity.this);
                    Core.getInstance().getFesserAPI().login(mPseudonymText.getText().toString(), mPasswordText.getText().toString(), new Callback<Boolean>(LoginActivity.this) {
                        @Override
                        public void success(Boolean isLoginSuccessful, JSONObject response) {
                            Answers.getInstance().logLogin(new LoginEvent().putCustomAttribute("Pseudonym", mPseudonymText.getText().toString()));
                            // Saved only after success, so the next visit prefills the last
                            // pseudonym that actually logged in.
                            LandevikApplication.getInstance().getPreferences().putString("LOGIN_PSEUDONYM", mPseudonymText.getText().toString()).commit();
                            if (FesserSession.current().fesser().isReferred()) {
                                Toast.makeText(LoginActivity.this, "Referral approved", Toast.LENGTH_LONG).show();
                            }
                            // Runs the base Callback's onFinish before leaving, since the override
                            // below only delegates to it.
                            onFinish();
                            startActivity(new Intent(LoginActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                            // On this result LandingActivity passes the same code on to its own
                            // caller and closes itself.
                            setResult(LandingActivity.RESULT_CLOSE);
                            finish();
                        }

                        @Override
                        public void failure(String message) {
                            showError(message);
                        }

                        @Override
                        public boolean showLoading() {
                            return true;
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
                }
            }
        });
    }

    private void showError(String message) {
        mMessageText.setText(message);
        mMessageText.setVisibility(View.VISIBLE);
    }
}
