/*
 * Runs a sign-up form with email, password, password confirmation, birth month and year, pseudonym
 * and gender fields, and submits it as a registration request. Listeners on each field call that
 * field's validate method. The method restyles the field's hint and status icon, sets a per-field
 * pass flag and calls updateSignupButton. An email or pseudonym that passes the local checks is
 * also sent to a FesserAPI availability check; its handle goes through makeRequest, so the button
 * stays inactive while the check is outstanding. The button gets the startFessing listener only
 * when every flag is true, no tracked request is pending and no registration is under way;
 * startFessing re-runs validation, builds the birth date and gender and posts the registration.
 */
package sg.landevik.app.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.loopj.android.http.RequestHandle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.fragments.dialog.DialogUtils;
import sg.landevik.app.widget.text.autocomplete.TagInputFilter;
import sg.landevik.core.Core;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.util.hardware.KeyboardUtil;
import sg.landevik.core.util.text.StringUtil;
import sg.landevik.core.util.text.ValidateUtil;

public class SignupActivity extends BaseActivity
{
    /**
     * Tappable row around the birth-date text; tapping it opens the same month/year picker flow as
     * tapping mDOBET directly.
     */
    private LinearLayout mDOBLayout;
    private ImageButton  mBackBtn;

    /**
     * Status icons beside each field, whose tag also holds state: a validator sets tag 1 when it
     * shows an error and 0 otherwise, and each icon's click handler clears its field only while
     * the tag reads 1.
     */
    private ImageButton mEmailImg, mPasswordImg, mPasswordCmfImg, mDOBImg, mPseudonymImg;
    private EditText    mEmailET, mPasswordET, mPasswordCmfET, mPseudonymET;
    /**
     * Spinners that take the place of a status icon while a server check runs; init looks up the
     * email and pseudonym ones and the validators swap them with their icons.
     */
    private ProgressBar mPassProgress, mCmfPassProgress, mDOBProgress, mEmailProgress, mPseudonymProgress;

    /**
     * mDOBET is a plain TextView that the date picker fills with month and year as "M/yyyy" text,
     * with no leading zero on the month; the hint views carry the per-field status messages.
     */
    private TextView mEmailHint, mPasswordHint, mPasswordCmfHint, mDOBHint, mPseudonymHint, mDOBET;
    private Button   mStartFessingBtn;

    /**
     * Overall pass result as last written by the validators; startFessing sets it to false, runs
     * the validators and submits only if it is true afterwards.
     */
    private boolean validation = true;
    /**
     * Birth year and month from the picker; mMonth is 1-based because onDateSet adds 1 to the
     * picker's 0-based month, and both stay 0 until a date is picked.
     */
    private int mYear, mMonth;
    /**
     * Per-field pass flags read by updateSignupButton, which enables submission only when all five
     * are true; emailV and nameV turn true only inside a successful server availability callback.
     */
    private boolean emailV = false, passwordV = false, cmfPasswordV = false, dobV = false, nameV = false;

    /**
     * Handle of the latest request passed to makeRequest; updateSignupButton treats the form as
     * not ready while it is unfinished, and each new request replaces the handle, so only the most
     * recent one is watched.
     */
    private RequestHandle mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // init must come after setContentView, since every findViewById in it looks up views of
        // the inflated activity_signup layout.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    /**
     * Binds the views, wires focus, key, text and click listeners for each field, then sets the
     * initial button state and the legal links; no flag is true yet, so the button starts out
     * inactive.
     */
    public void init()
    {
        mDOBLayout = (LinearLayout) findViewById( R.id.signup_dob_layout );
        mEmailProgress = (ProgressBar) findViewById( R.id.signup_email_progress );
        mPseudonymProgress = (ProgressBar) findViewById( R.id.signup_pseudonym_progress );

        mEmailImg = (ImageButton) findViewById( R.id.signup_email_img );
        mPasswordImg = (ImageButton) findViewById( R.id.signup_password_img );
        mPasswordCmfImg = (ImageButton) findViewById( R.id.signup_cmf_password_img );
        mDOBImg = (ImageButton) findViewById( R.id.signup_dob_img );
        mPseudonymImg = (ImageButton) findViewById( R.id.signup_pseudonym_img );

        mEmailET = (EditText) findViewById( R.id.signup_email );
        mPasswordET = (EditText) findViewById( R.id.signup_password );
        mPasswordCmfET = (EditText) findViewById( R.id.signup_cmf_password );
        mDOBET = (TextView) findViewById( R.id.signup_dob );
        mPseudonymET = (EditText) findViewById( R.id.signup_pseudonym );

        mEmailHint = (TextView) findViewById( R.id.signup_email_desc );
        mPasswordHint = (TextView) findViewById( R.id.signup_password_desc );
        mPasswordCmfHint = (TextView) findViewById( R.id.signup_cmf_password_desc );
        mDOBHint = (TextView) findViewById( R.id.signup_dob_desc );
        mPseudonymHint = (TextView) findViewById( R.id.signup_pseudonym_desc );

        mStartFessingBtn = (Button) findViewById( R.id.signup_startfessing );

        // Email validation
        mEmailET.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                // Focus loss validates only when emailChanged is set, so moving through an
                // untouched or already checked field does not start another server request.
                if( !hasFocus )
                {
                    if( emailChanged )
                    {
                        validateEmail();
                    }
                }
                else
                {
                    // Gaining focus only shows the hint; its text stays whatever the last
                    // validation put there.
                    mEmailHint.setVisibility( View.VISIBLE );
                }
            }
        } );
        mEmailET.setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // An Enter key-down is consumed so the field inserts no line break and runs no
                // editor action; the other text fields guard Enter in the same way.
                if( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
                {
                    return true;
                }
                // Any other key event marks the text as changed so the next focus loss
                // re-validates; returning false still lets the field handle the key.
                emailChanged = true;
                return false;
            }
        } );
        mEmailImg.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View view )
            {
                System.out.println( "email tag is:" + mEmailImg.getTag() );
                if( mEmailImg.getTag() == null )
                {

                }
                else
                {
                    // The tag is a boxed Integer set by setTag, so it is read back through
                    // String.valueOf; only the 1 written by a failed validation arms this clear
                    // action.
                    int check = Integer.valueOf( String.valueOf( mEmailImg.getTag() ) );
                    if( check == 1 )
                    {
                        mEmailET.clearFocus();
                        mEmailET.setTag( 0 );
                        // Setting empty text fires afterTextChanged, which runs validateEmail and
                        // shows the empty-field error; the next lines then blank the hint and hide
                        // the hint and icon, so the field ends up looking untouched.
                        mEmailET.setText( "" );
                        mEmailHint.setText( "" );
                        mEmailHint.setVisibility( View.GONE );
                        mEmailImg.setVisibility( View.INVISIBLE );
                    }
                }
            }
        } );
        mEmailET.addTextChangedListener( new TextWatcher() {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // Every edit validates at once; validateEmail resets emailChanged, so a focus loss
                // with no further typing does not check again, while each keystroke that gives a
                // well-formed address starts a new availability request.
                emailChanged = true;
                validateEmail();
            }
        } );

        // Password validation
        mPasswordET.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                if( !hasFocus )
                {
                    // The password check is local and makes no request, so it runs on every focus
                    // loss without the changed-flag guard that email uses.
                    validatePassword();
                    // Re-check confirmation once it has more than one character
                    if( mPasswordCmfET.getText().toString().length() > 1 )
                    {
                        validateCmfPassword();
                    }
                }
                else
                {
                    // Gaining focus only reveals the last password message.
                    mPasswordHint.setVisibility( View.VISIBLE );
                }
            }
        } );
        mPasswordET.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
                {
                    return true;
                }
                return false;
            }
        } );
        mPasswordET.addTextChangedListener( new TextWatcher() {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // Perform validation on password change
                validatePassword();

                // Re-check confirmation once it has more than one character
                if( mPasswordCmfET.getText().toString().length() > 1 )
                {
                    validateCmfPassword();
                }
            }
        } );
        mPasswordImg.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                System.out.println( "email tag is:" + mPasswordImg.getTag() );
                // Same armed-clear pattern as the email icon: nothing happens unless the last
                // password validation failed and set tag 1.
                if( mPasswordImg.getTag() == null )
                {

                }
                else
                {
                    int check = Integer.valueOf( String.valueOf( mPasswordImg.getTag() ) );
                    if( check == 1 )
                    {
                        mPasswordET.clearFocus();
                        mPasswordImg.setTag( 0 );
                        // Empty text fires the text watcher, which shows the empty-password error
                        // and may re-check the confirmation; the lines after it hide that hint and
                        // icon again.
                        mPasswordET.setText( "" );
                        mPasswordHint.setText( "" );
                        mPasswordImg.setVisibility( View.INVISIBLE );
                        mPasswordHint.setVisibility( View.GONE );
                    }
                }
            }
        } );

        // Confirm password validation
        mPasswordCmfET.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                if( !hasFocus )
                {
                    // Confirmation is checked on every focus loss, even when left empty, so an
                    // empty confirmation shows its empty message.
                    validateCmfPassword();
                }
                else
                {
                    mPasswordCmfHint.setVisibility( View.VISIBLE );
                }
            }
        } );
        mPasswordCmfET.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
                {
                    return true;
                }
                return false;
            }
        } );
        mPasswordCmfET.addTextChangedListener( new TextWatcher() {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // Each edit re-compares the confirmation with the current password text.
                validateCmfPassword();
            }
        } );
        mPasswordCmfImg.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                if( mPasswordCmfImg == null || mPasswordCmfImg.getTag() == null )
                {

                }
                else
                {
                    // Only a confirmation icon left in its error state (tag 1) acts as a clear
                    // button.
                    int check = Integer.valueOf( String.valueOf( mPasswordCmfImg.getTag() ) );
                    if( check == 1 )
                    {
                        mPasswordCmfImg.setTag( 0 );
                        mPasswordCmfET.clearFocus();
                        // The text watcher runs validateCmfPassword on the emptied field before
                        // the hint and icon are hidden again below.
                        mPasswordCmfET.setText( "" );
                        mPasswordCmfHint.setText( "" );
                        mPasswordCmfHint.setVisibility( View.GONE );
                        mPasswordCmfImg.setVisibility( View.INVISIBLE );
                    }
                }
            }
        } );

        // Pseudonym validation
        mPseudonymET.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                // Each focus change first resets the hint to the reminder text in the muted
                // colour, so an older error message is replaced until validation runs again; the
                // -5 top padding here differs from the 0 that validatePseudonym uses.
                mPseudonymHint.setText( getResources().getText( R.string.hint_signupname_reminder ) );
                mPseudonymHint.setHintTextColor( getResources().getColor( R.color.turquoise_mute ) );
                mPseudonymHint.setTextColor( getResources().getColor( R.color.turquoise_mute ) );
                mPseudonymHint.setPadding( 40, -5, 0, 0 );
                if( !hasFocus )
                {
                    // As with email, focus loss validates only after an edit, so leaving the field
                    // untouched does not repeat the server check.
                    if( pseudonymChanged )
                    {
                        validatePseudonym();
                    }

                }
                else
                {
                    mPseudonymHint.setVisibility( View.VISIBLE );
                }
            }
        } );
        mPseudonymET.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
                {
                    return true;
                }
                return false;
            }
        } );
        mPseudonymET.addTextChangedListener( new TextWatcher() {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // Edits validate at once, and validatePseudonym clears pseudonymChanged so the
                // next focus loss does not check again.
                pseudonymChanged = true;
                validatePseudonym();
            }
        } );
        // setFilters replaces the field's whole filter array, so TagInputFilter becomes the only
        // input filter on the pseudonym field.
        mPseudonymET.setFilters( new InputFilter[]{new TagInputFilter()} );

        mPseudonymImg.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View view )
            {
                if( mPseudonymImg.getTag() == null )
                {

                }
                else
                {
                    // Acts only while the tag is 1, which the pseudonym validator sets for local
                    // failures, taken names and failed requests.
                    int check = Integer.valueOf( String.valueOf( mPseudonymImg.getTag() ) );
                    if( check == 1 )
                    {
                        mPseudonymET.clearFocus();
                        mPseudonymImg.setTag( 0 );
                        // The emptied text runs validatePseudonym through the text watcher, which
                        // shows the empty error; the following lines blank and hide it.
                        mPseudonymET.setText( "" );
                        mPseudonymHint.setText( "" );
                        mPseudonymHint.setVisibility( View.GONE );
                        mPseudonymImg.setVisibility( View.INVISIBLE );
                    }
                }
            }
        } );

        // DOB validation

        mDOBLayout.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                // Clearing focus from every text field fires their focus-loss listeners first, so
                // edits still pending are validated before the picker opens.
                mEmailET.clearFocus();
                mPasswordCmfET.clearFocus();
                mPasswordET.clearFocus();
                mPseudonymET.clearFocus();

                // The picker is built by DialogUtils.makeDatePicker with this listener and a
                // Calendar holding the current time.
                DatePickerDialog dpd = DialogUtils.makeDatePicker( SignupActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
                    {
                        mYear = year;
                        // DatePicker months are 0-based, so picking March gives monthOfYear 2 and
                        // mMonth 3; the text then shows "3/" followed by the year, with no leading
                        // zero.
                        mMonth = monthOfYear + 1;

                        mDOBET.setText( mMonth + "/" + mYear );

                        validateDOB();

                    }
                }, Calendar.getInstance() );
                dpd.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling still validates, so closing the picker with no date chosen
                        // shows the empty-date error.
                        validateDOB();
                    }
                } );
                dpd.show();
            }
        } );

        // Same picker flow as the row listener above, for taps that land on the text itself.
        mDOBET.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                mEmailET.clearFocus();
                mPasswordCmfET.clearFocus();
                mPasswordET.clearFocus();
                mPseudonymET.clearFocus();

                DatePickerDialog dpd = DialogUtils.makeDatePicker( SignupActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
                    {
                        mYear = year;
                        mMonth = monthOfYear + 1;

                        mDOBET.setText( mMonth + "/" + mYear );

                        validateDOB();

                    }
                }, Calendar.getInstance() );
                dpd.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        validateDOB();
                    }
                } );
                dpd.show();
            }
        } );

        mDOBImg.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {

                if( mDOBImg.getTag() == null )
                {

                }
                else
                {
                    // The icon acts only after a failed date check (tag 1); it then clears the
                    // date and reopens the picker right away.
                    int check = Integer.valueOf( String.valueOf( mDOBImg.getTag() ) );
                    if( check == 1 )
                    {
                        mDOBImg.setTag( 0 );
                        mDOBImg.setVisibility( View.INVISIBLE );
                        mDOBET.setText( "" );
                        mDOBHint.setVisibility( View.GONE );
                        mDOBHint.setText( "" );
                        mEmailET.clearFocus();
                        mPasswordCmfET.clearFocus();
                        mPasswordET.clearFocus();
                        mPseudonymET.clearFocus();

                        // This picker has no cancel listener, so cancelling it leaves the date
                        // empty with its hint and icon hidden until another validation runs.
                        DatePickerDialog dpd = DialogUtils.makeDatePicker( SignupActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
                            {
                                mYear = year;
                                mMonth = monthOfYear + 1;

                                mDOBET.setText( mMonth + "/" + mYear );

                                validateDOB();
                            }
                        }, Calendar.getInstance() );
                        dpd.show();
                    }
                }
            }
        } );

        // All five flags are still false here, so this gives the red button whose click only shows
        // a toast.
        updateSignupButton();

        setupLegalLinks();
    }


    /**
     * Passes the terms text view, a phrase and its URL string resource to StringUtil.addLink, once
     * for the terms of service and once for the privacy policy.
     */
    private void setupLegalLinks()
    {
        TextView tv = (TextView) findViewById( R.id.tv_terms_and_conditions );
        StringUtil.addLink( tv, getString( R.string.terms_of_service ), getResources().getString( R.string.url_terms_of_service ) );
        StringUtil.addLink( tv, getString( R.string.privacy_policy ), getResources().getString( R.string.url_privacy_policy ) );
    }

    /*
     * Validate Email
     */

    private boolean emailChanged = false;

    /**
     * Checks in three stages: empty text, then the address pattern, then a server availability
     * request. Local failures set tag 1 and emailV false at once and refresh the button. A
     * well-formed address swaps the icon for a spinner and leaves emailV unchanged until the
     * callback decides it.
     */
    public void validateEmail()
    {
        mEmailHint.setVisibility( View.VISIBLE );
        mEmailImg.setVisibility( View.VISIBLE );
        // Clearing the changed flag here means a focus loss straight after this call does nothing.
        emailChanged = false;

        if( ValidateUtil.getInstance().isEmptyOrNull( mEmailET.getText().toString() ) )
        {
            mEmailImg.setImageResource( R.drawable.ic_incorrect_input );
            mEmailImg.setTag( 1 );
            mEmailHint.setText( getResources().getText( R.string.hint_email_empty ) );
            mEmailHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mEmailHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mEmailHint.setPadding( 40, 0, 0, 0 );
            mEmailImg.setPadding( 50, 50, 50, 50 );
            validation = false;
            emailV = false;
            updateSignupButton();
        }
        else
        {
            // The pattern needs letters, digits, underscores, dots or hyphens before the @. Then
            // it needs one or more domain labels, each followed by a dot, and a final run of at
            // least two letters. CASE_INSENSITIVE lets [A-Z] match lower case too. So a domain
            // with no dot fails, and so does one ending in a single letter or in a label that
            // contains a digit.
            String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
            CharSequence inputStr = mEmailET.getText().toString();

            Pattern pattern = Pattern.compile( expression, Pattern.CASE_INSENSITIVE );
            Matcher matcher = pattern.matcher( inputStr );
            if( !matcher.matches() )
            {
                mEmailImg.setImageResource( R.drawable.ic_incorrect_input );
                mEmailImg.setTag( 1 );
                mEmailHint.setText( getResources().getText( R.string.hint_email_invalid ) );
                mEmailHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
                mEmailHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
                mEmailHint.setPadding( 40, 0, 0, 0 );
                mEmailImg.setPadding( 50, 50, 50, 50 );
                validation = false;
                emailV = false;
                updateSignupButton();
            }
            else
            {
                // While the availability request is out, the spinner replaces the icon and the
                // hint shows the reminder text in the muted colour.
                mEmailProgress.setVisibility( View.VISIBLE );
                mEmailImg.setVisibility( View.GONE );
                mEmailHint.setText( getResources().getString( R.string.hint_email_reminder ) );
                mEmailHint.setTextColor( getResources().getColor( R.color.turquoise_mute ) );
                // The text is captured at request time so that both callbacks can tell whether the
                // field has changed since.
                final String email = mEmailET.getText().toString();
                // The handle goes through makeRequest, which records it and refreshes the button,
                // so submission stays blocked while the check runs.
                makeRequest( Core.getInstance().getFesserAPI().checkEmail( email, new sg.landevik.core.Callback<Boolean>()
                {
                    @Override
                    public void success( Boolean isAvailable, JSONObject responesObj )
                    {
                        // An answer for text since edited is stale: the check of the newer text
                        // answers for it.
                        if( !email.equals( mEmailET.getText().toString() ) )
                        {
                            return;
                        }

                        if( isAvailable )
                        {
                            mEmailImg.setImageResource( R.drawable.ic_correct_input );
                            // An available address sets tag 0, so tapping the green icon does not
                            // clear the field.
                            mEmailImg.setTag( 0 );
                            mEmailHint.setText( getResources().getText( R.string.hint_email_valid ) );
                            mEmailHint.setHintTextColor( getResources().getColor( R.color.turquoise_mute ) );
                            mEmailHint.setTextColor( getResources().getColor( R.color.turquoise_mute ) );
                            mEmailHint.setPadding( 40, 0, 0, 0 );
                            mEmailImg.setPadding( 45, 45, 45, 45 );
                            validation = true;
                            emailV = true;
                            updateSignupButton();

                            mEmailProgress.setVisibility( View.GONE );
                            mEmailImg.setVisibility( View.VISIBLE );
                        }
                        else
                        {
                            mEmailImg.setImageResource( R.drawable.ic_incorrect_input );
                            // A taken address also sets tag 0, unlike the local failures above, so
                            // its red icon does not act as a clear button.
                            mEmailImg.setTag( 0 );
                            mEmailHint.setText( getResources().getText( R.string.hint_email_taken ) );
                            mEmailHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
                            mEmailHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
                            mEmailHint.setPadding( 40, 0, 0, 0 );
                            mEmailImg.setPadding( 50, 50, 50, 50 );
                            validation = false;
                            emailV = false;
                            updateSignupButton();

                            mEmailProgress.setVisibility( View.GONE );
                            mEmailImg.setVisibility( View.VISIBLE );
                        }

                    }

                    @Override
                    public void failure( String errorMsg )
                    {
                        // Same stale-answer check as in success; a failed request is then shown
                        // with the same taken message and flags as an unavailable address.
                        if( !email.equals( mEmailET.getText().toString() ) )
                        {
                            return;
                        }
                        mEmailImg.setImageResource( R.drawable.ic_incorrect_input );
                        mEmailImg.setTag( 0 );
                        mEmailHint.setText( getResources().getText( R.string.hint_email_taken ) );
                        mEmailHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
                        mEmailHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
                        mEmailHint.setPadding( 40, 0, 0, 0 );
                        mEmailImg.setPadding( 50, 50, 50, 50 );
                        validation = false;
                        emailV = false;
                        updateSignupButton();

                        mEmailProgress.setVisibility( View.GONE );
                        mEmailImg.setVisibility( View.VISIBLE );
                    }

                } ) );
            }
        }
    }

    /*
     * Validate Password
     */
    public void validatePassword()
    {
        // Passes any text of eight or more characters with no further content rules; for example,
        // seven characters show the invalid message and eight show the valid one.
        mPasswordHint.setVisibility( View.VISIBLE );
        mPasswordImg.setVisibility( View.VISIBLE );

        if( ValidateUtil.getInstance().isEmptyOrNull( mPasswordET.getText().toString() ) )
        {
            mPasswordImg.setImageResource( R.drawable.ic_incorrect_input );
            mPasswordImg.setTag( 1 );
            mPasswordHint.setText( getResources().getText( R.string.hint_pwd_empty ) );
            mPasswordHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordHint.setPadding( 40, 0, 0, 0 );
            mPasswordImg.setPadding( 50, 50, 50, 50 );
            validation = false;
            passwordV = false;
            updateSignupButton();

        }
        else if( mPasswordET.getText().toString().length() < 8 )
        {
            mPasswordImg.setImageResource( R.drawable.ic_incorrect_input );
            mPasswordImg.setTag( 1 );
            mPasswordHint.setText( getResources().getText( R.string.hint_pwd_invalid ) );
            mPasswordHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordHint.setPadding( 40, 0, 0, 0 );
            mPasswordImg.setPadding( 50, 50, 50, 50 );
            validation = false;
            passwordV = false;
            updateSignupButton();
        }
        else
        {
            mPasswordImg.setImageResource( R.drawable.ic_correct_input );
            mPasswordImg.setTag( 0 );
            mPasswordHint.setText( getResources().getText( R.string.hint_pwd_valid ) );

            mPasswordHint.setHintTextColor( getResources().getColor( R.color.turquoise_mute ) );
            mPasswordHint.setTextColor( getResources().getColor( R.color.turquoise_mute ) );
            mPasswordHint.setPadding( 40, 0, 0, 0 );
            mPasswordImg.setPadding( 45, 45, 45, 45 );
            validation = true;
            passwordV = true;
            updateSignupButton();
        }
    }

    /*
     * Validate Confirm Password
     */
    public void validateCmfPassword()
    {
        // The order of checks is empty, then mismatch, then too short. A password and confirmation
        // both of three characters pass the equality test and land on the too-short branch. Two
        // equal eight-character strings reach the valid branch.
        mPasswordCmfHint.setVisibility( View.VISIBLE );
        mPasswordCmfImg.setVisibility( View.VISIBLE );

        if( ValidateUtil.getInstance().isEmptyOrNull( mPasswordCmfET.getText().toString() ) )
        {
            mPasswordCmfImg.setImageResource( R.drawable.ic_incorrect_input );
            mPasswordCmfImg.setTag( 1 );
            mPasswordCmfHint.setText( getResources().getText( R.string.hint_pwdconfirm_empty ) );
            mPasswordCmfHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordCmfHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordCmfHint.setPadding( 40, 0, 0, 0 );
            mPasswordCmfImg.setPadding( 50, 50, 50, 50 );
            validation = false;
            cmfPasswordV = false;
            updateSignupButton();
        }
        else if( !mPasswordCmfET.getText().toString().equals( mPasswordET.getText().toString() ) )
        {
            mPasswordCmfImg.setImageResource( R.drawable.ic_incorrect_input );
            mPasswordCmfImg.setTag( 1 );
            mPasswordCmfHint.setText( getResources().getText( R.string.hint_pwdconfirm_invalid ) );
            mPasswordCmfHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordCmfHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordCmfHint.setPadding( 40, 0, 0, 0 );
            mPasswordCmfImg.setPadding( 50, 50, 50, 50 );
            validation = false;
            cmfPasswordV = false;
            updateSignupButton();
        }
        else if( mPasswordCmfET.getText().toString().equals( mPasswordET.getText().toString() ) && mPasswordET.getText().toString().length() < 8 )
        {
            mPasswordCmfImg.setImageResource( R.drawable.ic_incorrect_input );
            mPasswordCmfImg.setTag( 1 );
            mPasswordCmfHint.setText( getResources().getText( R.string.hint_pwdconfirm_toshort ) );
            mPasswordCmfHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordCmfHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPasswordCmfHint.setPadding( 40, 0, 0, 0 );
            mPasswordCmfImg.setPadding( 50, 50, 50, 50 );
            validation = false;
            cmfPasswordV = false;
        }
        else
        {
            mPasswordCmfImg.setImageResource( R.drawable.ic_correct_input );
            mPasswordCmfImg.setTag( 0 );
            mPasswordCmfHint.setText( getResources().getText( R.string.hint_pwdconfirm_valid ) );
            mPasswordCmfHint.setHintTextColor( getResources().getColor( R.color.turquoise_mute ) );
            mPasswordCmfHint.setTextColor( getResources().getColor( R.color.turquoise_mute ) );
            mPasswordCmfHint.setPadding( 40, 0, 0, 0 );
            mPasswordCmfImg.setPadding( 45, 45, 45, 45 );
            validation = true;
            cmfPasswordV = true;
            updateSignupButton();
        }
    }

    /*
     * Validate Date Of Birth
     */
    @SuppressWarnings( "deprecation" )
    public void validateDOB()
    {
        // Only the emptiness test reads the displayed text; the age checks use mYear and mMonth as
        // set by the last onDateSet.
        mDOBHint.setVisibility( View.VISIBLE );
        mDOBImg.setVisibility( View.VISIBLE );

        if( ValidateUtil.getInstance().isEmptyOrNull( mDOBET.getText().toString() ) )
        {
            mDOBImg.setImageResource( R.drawable.ic_incorrect_input );
            mDOBImg.setTag( 1 );
            mDOBHint.setText( getResources().getText( R.string.hint_dob_empty ) );
            mDOBHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mDOBHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mDOBHint.setPadding( 40, 0, 0, 0 );
            mDOBImg.setPadding( 50, 50, 50, 50 );
            validation = false;
            dobV = false;
            updateSignupButton();
        }
        else
        {
            // The tag is reset here and then set again by whichever age branch runs.
            mDOBImg.setTag( 0 );

            Calendar cal = Calendar.getInstance();
            // Age is the plain year difference, refined by month only when it is exactly 13; the
            // day of the month is never used. With the current month index 5 (June), a difference
            // of 12 is underage and 14 passes. At 13, a birth month of July (mMonth 7, index 6) is
            // underage, while June or May passes.
            int year = cal.get( Calendar.YEAR ) - mYear;
            int monthDiff = cal.get( Calendar.MONTH ) - (mMonth - 1);
            if( year < 13 )
            {
                mDOBImg.setImageResource( R.drawable.ic_incorrect_input );
                mDOBImg.setTag( 1 );
                mDOBHint.setText( getResources().getText( R.string.hint_dob_underage ) );
                mDOBHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
                mDOBHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
                mDOBHint.setPadding( 40, 0, 0, 0 );
                mDOBImg.setPadding( 50, 50, 50, 50 );
                validation = false;
                dobV = false;
                updateSignupButton();
            }
            else if( year == 13 )
            {
                // mMonth is 1-based and Calendar.MONTH is 0-based, so one is subtracted before
                // comparing.
                if( mMonth - 1 > cal.get( Calendar.MONTH ) )
                {
                    mDOBImg.setImageResource( R.drawable.ic_incorrect_input );
                    mDOBImg.setTag( 1 );
                    mDOBHint.setText( getResources().getText( R.string.hint_dob_underage ) );
                    mDOBHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
                    mDOBHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
                    mDOBHint.setPadding( 40, 0, 0, 0 );
                    mDOBImg.setPadding( 50, 50, 50, 50 );
                    validation = false;
                    dobV = false;
                    updateSignupButton();
                }
                else if( mMonth - 1 == cal.get( Calendar.MONTH ) )
                {
                    mDOBImg.setImageResource( R.drawable.ic_correct_input );
                    mDOBImg.setTag( 0 );
                    mDOBHint.setText( getResources().getText( R.string.hint_dob_aboveage ) );
                    mDOBHint.setHintTextColor( getResources().getColor( R.color.turquoise_mute ) );
                    mDOBHint.setTextColor( getResources().getColor( R.color.turquoise_mute ) );
                    mDOBHint.setPadding( 40, 0, 0, 0 );
                    mDOBImg.setPadding( 45, 45, 45, 45 );
                    validation = true;
                    dobV = true;
                    updateSignupButton();
                }
                else
                {
                    mDOBImg.setImageResource( R.drawable.ic_correct_input );
                    mDOBImg.setTag( 0 );
                    mDOBHint.setText( getResources().getText( R.string.hint_dob_aboveage ) );
                    mDOBHint.setHintTextColor( getResources().getColor( R.color.turquoise_mute ) );
                    mDOBHint.setTextColor( getResources().getColor( R.color.turquoise_mute ) );
                    mDOBHint.setPadding( 40, 0, 0, 0 );
                    mDOBImg.setPadding( 45, 45, 45, 45 );
                    validation = true;
                    dobV = true;
                    updateSignupButton();
                }
            }
            else
            {
                mDOBImg.setImageResource( R.drawable.ic_correct_input );
                mDOBImg.setTag( 0 );
                mDOBHint.setText( getResources().getText( R.string.hint_dob_aboveage ) );
                mDOBHint.setHintTextColor( getResources().getColor( R.color.turquoise_mute ) );
                mDOBHint.setTextColor( getResources().getColor( R.color.turquoise_mute ) );
                mDOBHint.setPadding( 40, 0, 0, 0 );
                mDOBImg.setPadding( 45, 45, 45, 45 );
                validation = true;
                dobV = true;
                updateSignupButton();
            }
        }
    }

    /*
     * Validate Pseudonym
     */
    private boolean pseudonymChanged = false;

    /**
     * Checks in four stages: empty, longer than 15 characters, pattern, then a server availability
     * request. Each local failure sets tag 1 and nameV false and refreshes the button. The request
     * path shows the spinner and leaves nameV as it was until the callback runs.
     */
    public void validatePseudonym()
    {
        mPseudonymHint.setVisibility( View.VISIBLE );
        mPseudonymImg.setVisibility( View.VISIBLE );
        pseudonymChanged = false;
        if( ValidateUtil.getInstance().isEmptyOrNull( mPseudonymET.getText().toString() ) )
        {
            mPseudonymImg.setImageResource( R.drawable.ic_incorrect_input );
            mPseudonymImg.setTag( 1 );
            mPseudonymHint.setText( getResources().getText( R.string.hint_signupname_empty ) );
            mPseudonymHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPseudonymHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPseudonymHint.setPadding( 40, 0, 0, 0 );
            mPseudonymImg.setPadding( 50, 50, 50, 50 );
            validation = false;
            nameV = false;
            updateSignupButton();
        }
        else if( mPseudonymET.getText().toString().length() > 15 )
        {
            mPseudonymImg.setImageResource( R.drawable.ic_incorrect_input );
            mPseudonymImg.setTag( 1 );
            mPseudonymHint.setText( getResources().getText( R.string.hint_signupname_toolong ) );
            mPseudonymHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPseudonymHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
            mPseudonymHint.setPadding( 40, 0, 0, 0 );
            mPseudonymImg.setPadding( 50, 50, 50, 50 );
            validation = false;
            nameV = false;
            updateSignupButton();
        }
        else
        {
            // The pattern allows only lower-case ASCII letters, digits and underscore. Text with
            // an upper-case letter or a hyphen fails and shows the reminder message in the error
            // colour, while lower-case letters with digits and an underscore pass. The empty
            // string would match, but the first branch has already caught it.
            String expression = "^[a-z0-9_]*$";
            CharSequence inputStr = mPseudonymET.getText().toString();

            Pattern pattern = Pattern.compile( expression );
            Matcher matcher = pattern.matcher( inputStr );
            if( !matcher.matches() )
            {
                mPseudonymImg.setImageResource( R.drawable.ic_incorrect_input );
                mPseudonymImg.setTag( 1 );
                mPseudonymHint.setText( getResources().getText( R.string.hint_signupname_reminder ) );
                mPseudonymHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
                mPseudonymHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
                mPseudonymHint.setPadding( 40, 0, 0, 0 );
                mPseudonymImg.setPadding( 50, 50, 50, 50 );
                validation = false;
                nameV = false;
                updateSignupButton();
            }
            else
            {
                // The spinner replaces the icon and the hint shows its initial checking text until
                // the callback answers.
                mPseudonymProgress.setVisibility( View.VISIBLE );
                mPseudonymImg.setVisibility( View.GONE );
                mPseudonymHint.setText( getResources().getText( R.string.hint_signupname_init ) );
                mPseudonymHint.setHintTextColor( getResources().getColor( R.color.turquoise_mute ) );
                makeRequest( Core.getInstance().getFesserAPI().checkName( mPseudonymET.getText().toString(), new sg.landevik.core.Callback<Boolean>()
                {
                    @Override
                    public void success( Boolean isAvailable, JSONObject responesObj )
                    {
                        if( isAvailable )
                        {
                            mPseudonymImg.setImageResource( R.drawable.ic_correct_input );
                            mPseudonymImg.setTag( 0 );
                            mPseudonymHint.setText( getResources().getText( R.string.hint_signupname_valid ) );
                            mPseudonymHint.setHintTextColor( getResources().getColor( R.color.turquoise_mute ) );
                            mPseudonymHint.setTextColor( getResources().getColor( R.color.turquoise_mute ) );
                            mPseudonymHint.setPadding( 40, 0, 0, 0 );
                            mPseudonymImg.setPadding( 45, 45, 45, 45 );
                            validation = true;
                            nameV = true;

                            // If the field was emptied while the check ran, re-validating shows
                            // the empty error and drops the flags. The spinner is still hidden and
                            // the icon shown by the lines after it.
                            if( ValidateUtil.getInstance().isEmptyOrNull( mPseudonymET.getText().toString() ) )
                            {
                                validation = false;
                                nameV = false;
                                validatePseudonym();
                            }

                            updateSignupButton();

                            mPseudonymProgress.setVisibility( View.GONE );
                            mPseudonymImg.setVisibility( View.VISIBLE );
                        }
                        else
                        {
                            // A taken name sets tag 1, so its icon then works as a clear button.
                            mPseudonymImg.setImageResource( R.drawable.ic_incorrect_input );
                            mPseudonymImg.setTag( 1 );
                            mPseudonymHint.setText( getResources().getText( R.string.hint_signupname_taken ) );
                            mPseudonymHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
                            mPseudonymHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
                            mPseudonymHint.setPadding( 40, 0, 0, 0 );
                            mPseudonymImg.setPadding( 50, 50, 50, 50 );
                            validation = false;
                            nameV = false;
                            updateSignupButton();

                            mPseudonymProgress.setVisibility( View.GONE );
                            mPseudonymImg.setVisibility( View.VISIBLE );
                        }
                    }

                    @Override
                    public void failure( String errorMsg )
                    {
                        // A failed request is shown as an invalid name with the clear action
                        // armed, and nameV false keeps submission blocked.
                        mPseudonymImg.setImageResource( R.drawable.ic_incorrect_input );
                        mPseudonymImg.setTag( 1 );
                        mPseudonymHint.setText( getResources().getText( R.string.hint_signupname_invalid ) );
                        mPseudonymHint.setHintTextColor( getResources().getColor( R.color.alizarin_dark ) );
                        mPseudonymHint.setTextColor( getResources().getColor( R.color.alizarin_dark ) );
                        mPseudonymHint.setPadding( 40, 0, 0, 0 );
                        mPseudonymImg.setPadding( 50, 50, 50, 50 );
                        validation = false;
                        nameV = false;
                        updateSignupButton();

                        mPseudonymProgress.setVisibility( View.GONE );
                        mPseudonymImg.setVisibility( View.VISIBLE );
                    }
                } ) );
            }
        }
    }

    /*
     * Update Sign Up Button
     */
    @SuppressLint( "NewApi" )
    public void updateSignupButton()
    {
        // SDK level picks setBackgroundDrawable below API 16 (Jelly Bean), where
        // View.setBackground does not exist; the NewApi suppression covers the newer call in the
        // other branch.
        int sdk = Build.VERSION.SDK_INT;
        // The button is made visible first, so registering is the only state that hides it.
        mStartFessingBtn.setVisibility( View.VISIBLE );
        if( registering )
        {
            mStartFessingBtn.setVisibility( View.GONE );
        }
        else
        {
            // && binds tighter than ||, so the form is not ready if a tracked request exists and
            // is unfinished, or if any of the five flags is false. For example, with every flag
            // true but an email check still in flight, the button stays red.
            if( mRequest != null && !mRequest.isFinished() || !emailV || !passwordV || !cmfPasswordV || !nameV || !dobV )
            {
                if( sdk < Build.VERSION_CODES.JELLY_BEAN )
                {
                    mStartFessingBtn.setBackgroundDrawable( getResources().getDrawable( R.drawable.card_button_red ) );
                }
                else
                {
                    mStartFessingBtn.setBackground( getResources().getDrawable( R.drawable.card_button_red ) );
                }

                // A fresh listener replaces startFessing, so a tap while not ready only shows the
                // toast.
                mStartFessingBtn.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick( View view )
                    {
                        Toast.makeText( SignupActivity.this, "We are not done yet.", Toast.LENGTH_SHORT ).show();
                    }

                } );
            }
            else
            {
                if( sdk < Build.VERSION_CODES.JELLY_BEAN )
                {
                    mStartFessingBtn.setBackgroundDrawable( getResources().getDrawable( R.drawable.card_button_turqoise ) );
                }
                else
                {
                    mStartFessingBtn.setBackground( getResources().getDrawable( R.drawable.card_button_turqoise ) );
                }
                // Only the ready state wires the shared startFessing listener.
                mStartFessingBtn.setOnClickListener( startFessing );
            }
        }
    }

    /*
     * Sign Up Button
     */
    View.OnClickListener startFessing = new View.OnClickListener() {
        @Override
        public void onClick( View v )
        {

            // validation is reset and then written by each validator in turn, so the decision
            // below rests on the values they leave. The pseudonym's state enters only through
            // nameV, which already gates whether this listener is attached.
            validation = false;
            validateEmail();
            validatePassword();
            validateCmfPassword();
            validateDOB();
            // The keyboard is hidden before any result, so error toasts and hints are not covered
            // by it.
            KeyboardUtil.hideSoftKeyboard( SignupActivity.this );
            if( validation )
            {
                String date;
                // The displayed text has no leading zero, so single-digit months are padded for
                // the "MM/yyyy" parse. mMonth 3 gives "03/" and the year, while for months 10 to
                // 12 the shown text already has two digits.
                if( mMonth < 10 )
                {
                    date = "0" + mMonth + "/" + mYear;
                }
                else
                {
                    date = mDOBET.getText().toString();
                }

                // Parsing "MM/yyyy" gives midnight on the first day of that month in the default
                // time zone; on a ParseException dob stays null and the request below is sent with
                // that null.
                SimpleDateFormat dateFormat = new SimpleDateFormat( "MM/yyyy", Locale.getDefault() );
                Date dob = null;
                try
                {
                    dob = dateFormat.parse( date );
                }
                catch( ParseException e )
                {
                    e.printStackTrace();
                }

                RadioGroup g = ((RadioGroup) findViewById( R.id.genderRadioGrp ));
                RadioButton checkedRadioButton = (RadioButton) findViewById( g.getCheckedRadioButtonId() );
                // The checked radio button's label is turned into a Fesser.Gender, held final for
                // use in the success callback.
                final Fesser.Gender gender = Fesser.Gender.fromString( checkedRadioButton.getText().toString() );

                // registering is set before makeRequest, whose call to updateSignupButton then
                // hides the button so the form cannot be submitted twice.
                registering = true;

                // The referrer comes from the current session's settings. The password sent is the
                // confirmation field's text, which validateCmfPassword has required to equal the
                // password field.
                makeRequest( Core.getInstance().getFesserAPI().register( FesserSession.current().getSetting().referrer, mEmailET.getText().toString(), mPasswordCmfET.getText().toString(), mPseudonymET.getText().toString(), gender, dob, new sg.landevik.core.Callback<Boolean>( SignupActivity.this ) {
                    @Override
                    public void success( Boolean loginSuccesss, JSONObject rawResponse )
                    {
                        // Logs the sign-up as "Invite" when the session has a referrer and
                        // "Standard" otherwise, with email, pseudonym and gender as custom
                        // attributes.
                        Answers.getInstance().logSignUp( new SignUpEvent().putMethod( FesserSession.current().getSetting().referrer != null ? "Invite" : "Standard" ).putCustomAttribute( "email", mEmailET.getText().toString() ).putCustomAttribute( "Pseudonym", mPseudonymET.getText().toString() ).putCustomAttribute( "gender", gender.toString() ) );
                        SignupActivity.this.startActivity( new Intent( SignupActivity.this, MainActivity.class ) );
                        // Sets LandingActivity.RESULT_CLOSE as this activity's result before it
                        // finishes.
                        SignupActivity.this.setResult( LandingActivity.RESULT_CLOSE );
                        onFinish();
                        SignupActivity.this.finish();
                    }


                    @Override
                    public void failure( String errorMsg )
                    {
                        // Clearing registering and refreshing brings the button back in a state
                        // matching the current flags, and the server's message is shown as a long
                        // toast.
                        registering = false;
                        updateSignupButton();
                        Toast.makeText( SignupActivity.this, errorMsg, Toast.LENGTH_LONG ).show();
                    }


                    @Override
                    public boolean showLoading()
                    {
                        return true;
                    }
                } ) );

            }
        }
    };

    /**
     * True from submit until a registration failure; while true, updateSignupButton hides the
     * button.
     */
    private boolean registering;

    /**
     * Every server request passes through here, so the button sees the new in-flight request at
     * once and turns inactive.
     */
    private void makeRequest( RequestHandle request )
    {
        mRequest = request;
        updateSignupButton();
    }
}
