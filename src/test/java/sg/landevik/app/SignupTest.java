/*
 * Drives the signup screen opened from the landing screen and checks the hint each field shows for
 * good and bad input. type sets a field and polls until its hint equals the expected text, because
 * some checks, such as whether an email or pseudonym is free, are answered by the stub server.
 * pick opens the date picker, sets a year and month on day 1 and confirms. The full signup checks
 * that the start button refuses until every field is filled, then that the screen finishes on
 * MainActivity, logged in, with gender and date of birth stored on the server.
 */
package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import sg.landevik.app.activities.MainActivity;
import sg.landevik.core.member.FesserSession;
import sg.landevik.stub.ServerData;

/**
 * Signing up from the landing screen, and every check of its fields (J12).
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest extends AppDriver {

    @Test
    public void signupWithEveryFieldValidEndsOnTheMainScreenLoggedIn() throws Exception {
        // With no member given, launch opens the landing screen; the signup button leads to the
        // signup screen.
        final Activity signup = click(launch(null), R.id.btn_signup);
        type(signup, R.id.signup_email, "new@example.com", R.id.signup_email_desc, "This email address is available.");
        type(signup, R.id.signup_password, "secret123", R.id.signup_password_desc, "Password looks good.");
        type(signup, R.id.signup_cmf_password, "secret123", R.id.signup_cmf_password_desc, "The passwords match.");
        pick(signup, 2000, Calendar.MARCH);
        signup.findViewById(R.id.signup_gender_female).performClick();
        // the button waits for the last field
        ShadowToast.reset();
        signup.findViewById(R.id.signup_startfessing).performClick();
        // The pseudonym is still empty at this point.
        assertEquals("We are not done yet.", ShadowToast.getTextOfLatestToast());
        type(signup, R.id.signup_pseudonym, "newbie", R.id.signup_pseudonym_desc, "This pseudonym is available.");

        signup.findViewById(R.id.signup_startfessing).performClick();
        // The signup request is answered asynchronously, so the test polls until the screen is
        // finishing.
        waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signup.isFinishing();
            }
        });
        assertTrue(follow(signup) instanceof MainActivity);
        assertTrue(FesserSession.current().isLoggedIn());
        JsonObject account = ServerData.account(server, "newbie");
        // The female choice is stored as "f".
        assertEquals("f", account.get("gender").getAsString());
        Calendar born = Calendar.getInstance();
        // Only month and year are checked, since the picker is always confirmed on day 1.
        born.setTimeInMillis(account.get("date_of_birth").getAsLong());
        assertEquals(Calendar.MARCH, born.get(Calendar.MONTH));
        assertEquals(2000, born.get(Calendar.YEAR));
    }

    @Test
    public void emailMustBeWellFormedAndFree() throws Exception {
        Activity signup = click(launch(null), R.id.btn_signup);
        type(signup, R.id.signup_email, "x", R.id.signup_email_desc, "That does not look like an email address.");
        type(signup, R.id.signup_email, "", R.id.signup_email_desc, "Please enter your email address.");
        type(signup, R.id.signup_email, "demo@example.com", R.id.signup_email_desc, "This email address is already registered.");
        type(signup, R.id.signup_email, "new@example.com", R.id.signup_email_desc, "This email address is available.");
        // A longer top-level domain is still accepted.
        type(signup, R.id.signup_email, "new@example.online", R.id.signup_email_desc, "This email address is available.");
    }

    @Test
    public void passwordNeedsEightCharactersAndAMatchingConfirmation() throws Exception {
        Activity signup = click(launch(null), R.id.btn_signup);
        type(signup, R.id.signup_password, "short", R.id.signup_password_desc, "Your password needs at least 8 characters.");
        // A matching but short confirmation gets its own message rather than "match".
        type(signup, R.id.signup_cmf_password, "short", R.id.signup_cmf_password_desc, "The passwords match but have fewer than 8 characters.");
        type(signup, R.id.signup_cmf_password, "", R.id.signup_cmf_password_desc, "Please type your password again.");
        type(signup, R.id.signup_password, "", R.id.signup_password_desc, "Please choose a password.");
        type(signup, R.id.signup_password, "secret123", R.id.signup_password_desc, "Password looks good.");
        // One character off is enough for a mismatch.
        type(signup, R.id.signup_cmf_password, "secret124", R.id.signup_cmf_password_desc, "The passwords do not match.");
        type(signup, R.id.signup_cmf_password, "secret123", R.id.signup_cmf_password_desc, "The passwords match.");
    }

    @Test
    public void dateOfBirthIsRequiredAndAtLeastThirteenYearsAgo() throws Exception {
        Activity signup = click(launch(null), R.id.btn_signup);
        signup.findViewById(R.id.signup_dob_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        // the picker opens on today
        Calendar today = Calendar.getInstance();
        // Day 1 matches what pick sends and keeps the month arithmetic below from landing on a day
        // a month lacks.
        today.set(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(), 1);
        // Cancelling without a date must show the required message; idle lets the cancel handler
        // run first.
        picker.cancel();
        idle();
        assertEquals("Please pick your month and year of birth.", textOf(signup, R.id.signup_dob_desc));

        String underage = "You must be at least 13 years old to sign up.";
        // Twelve years back is underage: for a picker opening in May 2024 this picks May 2012.
        today.add(Calendar.YEAR, -12);
        pick(signup, today.get(Calendar.YEAR), today.get(Calendar.MONTH));
        assertEquals(underage, textOf(signup, R.id.signup_dob_desc));
        // thirteen next month
        today.add(Calendar.MONTH, -11);
        pick(signup, today.get(Calendar.YEAR), today.get(Calendar.MONTH));
        assertEquals(underage, textOf(signup, R.id.signup_dob_desc));
        // May 2011 turns 13 this month, and that is accepted.
        today.add(Calendar.MONTH, -1);
        pick(signup, today.get(Calendar.YEAR), today.get(Calendar.MONTH));
        assertEquals("Date of birth looks good.", textOf(signup, R.id.signup_dob_desc));
    }

    @Test
    public void pseudonymIsShortLowercaseAndFree() throws Exception {
        Activity signup = click(launch(null), R.id.btn_signup);
        // Sixteen letters, one over the limit.
        type(signup, R.id.signup_pseudonym, "abcdefghijklmnop", R.id.signup_pseudonym_desc, "Your pseudonym can have at most 15 characters.");
        type(signup, R.id.signup_pseudonym, "", R.id.signup_pseudonym_desc, "Please choose a pseudonym.");
        // the field lowercases letters and drops other signs; accented letters stay
        type(signup, R.id.signup_pseudonym, "José!", R.id.signup_pseudonym_desc, "Use lower-case letters, digits and _ only.");
        // Upper case is lowered and "!" is dropped, but é stays and still fails the allowed set.
        assertEquals("josé", textOf(signup, R.id.signup_pseudonym));
        // "Demo" is lowered to "demo" before the availability check, and that name is taken.
        type(signup, R.id.signup_pseudonym, "Demo", R.id.signup_pseudonym_desc, "This pseudonym is already taken.");
        // Underscore is among the allowed signs.
        type(signup, R.id.signup_pseudonym, "new_one", R.id.signup_pseudonym_desc, "This pseudonym is available.");
    }

    /** Types the value and waits for the field's hint. */
    private static void type(final Activity signup, int field, String value, final int hint, final String expected) throws Exception {
        ((TextView) signup.findViewById(field)).setText(value);
        // Polling is needed because the hint may only change when the server answers; the match
        // must be exact.
        waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return textOf(signup, hint).equals(expected);
            }
        });
    }

    /** Picks the month and year in the date of birth picker. */
    private static void pick(Activity signup, int year, int month) {
        // This taps the date field itself, where the required-date test taps its surrounding
        // layout.
        signup.findViewById(R.id.signup_dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        picker.updateDate(year, month, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the queued date callback so the hint is updated before the caller reads it.
        idle();
    }
}
