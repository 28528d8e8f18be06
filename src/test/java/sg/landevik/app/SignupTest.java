package sg.landevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends AppDriver {

    @Test
    public void signup() throws Exception {
        final Activity signup = click(launch(null), R.id.btn_signup);
        type(signup, R.id.signup_email, "new@example.com", R.id.signup_email_desc, "This email address is available.");
        type(signup, R.id.signup_password, "secret123", R.id.signup_password_desc, "Password looks good.");
        type(signup, R.id.signup_cmf_password, "secret123", R.id.signup_cmf_password_desc, "The passwords match.");
        signup.findViewById(R.id.signup_dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("XX now " + picker.getDatePicker().getYear() + "/" + picker.getDatePicker().getMonth());
        picker.updateDate(2000, Calendar.MARCH, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println("XX dob " + text(signup, R.id.signup_dob) + " " + text(signup, R.id.signup_dob_desc));
        signup.findViewById(R.id.signup_startfessing).performClick();
        System.out.println("XX toast " + ShadowToast.getTextOfLatestToast());
        signup.findViewById(R.id.signup_gender_female).performClick();
        type(signup, R.id.signup_pseudonym, "Newbie", R.id.signup_pseudonym_desc, "This pseudonym is available.");
        idle();
        Activity main = click(signup, R.id.signup_startfessing);
        waitFor("main", new Callable<Boolean>() {
            public Boolean call() {
                return signup.isFinishing();
            }
        });
        main = follow(signup);
        System.out.println("XX main " + main + " " + FesserSession.current().isLoggedIn() + " " + ServerData.account(server, "newbie"));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ServerData.account(server, "newbie").get("date_of_birth").getAsLong());
        System.out.println("XX " + c.getTime());
    }

    private void type(final Activity a, int field, String value, final int hint, final String expected) throws Exception {
        ((TextView) a.findViewById(field)).setText(value);
        waitFor(expected, new Callable<Boolean>() {
            public Boolean call() {
                return text(a, hint).equals(expected);
            }
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
