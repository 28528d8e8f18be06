/*
 * Shows the screen where a user proves membership of a community by email, built from a Community
 * passed as JSON in the "target_community" intent extra. onCreate decodes that community before
 * init runs, because init and every later method read mCommunity. init fills the description,
 * counts and button, and highlights the community name and domain list. Pressing the button runs
 * authenticateUser, which checks the address for blankness, then format, then allowed domain, and
 * shows the first failure in mHintTv. Only an address that passes all three goes to
 * CommunityAPI.joinCommunity, whose result is written into the same hint view and scrolled into
 * sight.
 */
package sg.landevik.app.activities;

import android.os.Bundle;
import android.support.v4.widget.ViewDragHelper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.widget.button.LandevikButton;
import sg.landevik.app.widget.text.LandevikEditText;
import sg.landevik.app.widget.text.LandevikTextView;
import sg.landevik.core.Callback;
import sg.landevik.core.community.Community;
import sg.landevik.core.community.CommunityAPI;
import sg.landevik.core.util.text.DecimalUtil;
import sg.landevik.core.util.text.ValidateUtil;

public class AuthenticateActivity extends BaseActivity {
	private Community mCommunity;

	private LandevikEditText mEmailET;
	private LandevikTextView mHintTv;
	private ScrollView mScroller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authenticate);
		// Top-edge swipe closes the screen; BaseActivity sets the edge size to the full display
		// height.
		enableSwipeToDismiss(ViewDragHelper.EDGE_TOP);

		// The extra must hold the community's JSON, since the next line and init dereference the
		// result.
		mCommunity = fromJson(getIntent().getStringExtra("target_community"), Community.class);
		setSubtitle(mCommunity.getTag());

		init();
	}

	private void init() {
		mEmailET = (LandevikEditText) findViewById(R.id.et_email);
		mHintTv = (LandevikTextView) findViewById(R.id.authenticateActivity_validation_msg_txt);
		mScroller = (ScrollView) findViewById(R.id.scroller);

		LandevikTextView communityDescription = (LandevikTextView) findViewById(R.id.tv_description_community);
		LandevikTextView authenticateDescription = (LandevikTextView) findViewById(R.id.tv_description_authenticate);
		LandevikTextView authenticatedCount = (LandevikTextView) findViewById(R.id.tv_authenticated_count);
		LandevikTextView rank = (LandevikTextView) findViewById(R.id.tv_fessrank);
		LandevikTextView pins = (LandevikTextView) findViewById(R.id.tv_pins);
		LandevikButton authenticate = (LandevikButton) findViewById(R.id.btn_authenticate);
		authenticate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authenticateUser();
			}
		});

		// The full name is used when it is non-empty, otherwise the nickname; communityName below
		// repeats the same choice.
		communityDescription.setText("Official confessions group for " + (mCommunity.getFullName().length() > 0 ? mCommunity.getFullName() : mCommunity.getNickname())
				+ "\n\n" + mCommunity.getDescription());

		String communityName = (mCommunity.getFullName().length() > 0 ? mCommunity.getFullName() : mCommunity.getNickname());
		String eMailText = "To authenticate as a member of " + communityName + ", please submit your\n\n";

		// Each domain becomes one " - domain" line, e.g. ["a.edu", " b.edu "] gives " - a.edu\n -
		// b.edu\n". The block is highlighted as one span below, so it must appear in the text
		// exactly as built; with no domains it is empty and that span covers zero characters.
		String domainsString = "";
		for (String value : mCommunity.getDomains()) {
			domainsString += " - " + value.trim() + "\n";
		}

		eMailText += domainsString + "\nemail address below for our activation link. " + "We will delete this email address from our servers once the process is complete.";
		SpannableString emailTextSpannable = new SpannableString(eMailText);

		// highlightText colours only the first occurrence, which here is the name inside the
		// opening sentence.
		emailTextSpannable = highlightText(emailTextSpannable, communityName, getResources().getColor(R.color.turquoise));
		emailTextSpannable = highlightText(emailTextSpannable, domainsString, getResources().getColor(R.color.turquoise));
		authenticateDescription.setText(emailTextSpannable, TextView.BufferType.SPANNABLE);

		authenticatedCount.setText(Integer.toString(mCommunity.getTotalModerators()));
		// The score is rounded to two decimal places before display.
		rank.setText(Double.toString(DecimalUtil.round(mCommunity.getFessScore(), 2)));
		pins.setText(Integer.toString(mCommunity.getTotalFollowers()));

		mEmailET.clearFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	/**
	 * Colours the first occurrence of toHighlight found by indexOf; callers pass text that
	 * contains it. The span is added to s itself, and the same object is returned.
	 */
	private SpannableString highlightText(SpannableString s, String toHighlight, int color) {
		String eMailText = s.toString();
		int pFrom = eMailText.indexOf(toHighlight);
		s.setSpan(new ForegroundColorSpan(color), pFrom, pFrom + toHighlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public void authenticateUser() {
		if (ValidateUtil.getInstance().isEmptyOrNull(mEmailET.getText().toString())) {
			mHintTv.setVisibility(View.VISIBLE);
			mHintTv.setText(getResources().getString(R.string.email_cannot_be_blank));
		} else {
			String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
			final String email = mEmailET.getText().toString();

			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(email);
			if (!matcher.matches()) {
				mHintTv.setVisibility(View.VISIBLE);
				mHintTv.setText(getResources().getString(R.string.email_not_valid));
			} else {
				if (!isEmailValid(email)) {
					mHintTv.setVisibility(View.VISIBLE);
					mHintTv.setText(getResources().getString(R.string.invalid_email_domain));
				} else {
					// Reached only when the address is non-blank, well-formed and under an allowed
					// domain.
					CommunityAPI.getInstance().joinCommunity(mCommunity.getId(), email, new Callback<Boolean>(this) {

						@Override
						public void success(Boolean t, JSONObject response) {
							// Success and failure share the hint view, so each sets its own
							// colour, replacing any earlier error text and colour.
							mHintTv.setVisibility(View.VISIBLE);
							mHintTv.setTextColor(getResources().getColor(R.color.asphalt_blue));
							SpannableString authenticationSent = new SpannableString("An activation link has been sent to\n\n" + email
									+ "\n\nPlease follow the accompanying instructions to complete your community authentication. \n\n" + "Have a nice day!");

							authenticationSent = highlightText(authenticationSent, email, getResources().getColor(R.color.turquoise));
							mHintTv.setText(authenticationSent, TextView.BufferType.SPANNABLE);
							// Queued on the view rather than run now, so the scroll happens after
							// this callback returns and the new text is in place.
							mScroller.post(new Runnable() {
								@Override
								public void run() {
									mScroller.fullScroll(ScrollView.FOCUS_DOWN);
								}
							});
						}

						@Override
						public boolean showLoading() {
							return true;
						}

						@Override
						public void failure(String error) {
							mHintTv.setVisibility(View.VISIBLE);
							mHintTv.setTextColor(getResources().getColor(R.color.alizarin));
							mHintTv.setText(error);
							mScroller.post(new Runnable() {
								@Override
								public void run() {
									mScroller.fullScroll(ScrollView.FOCUS_DOWN);
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * True when the email's domain is a listed domain, trimmed, or one under it. This is a
	 * case-sensitive test, and an empty domain list always gives false.
	 */
	private boolean isEmailValid(String email) {
		boolean isValid = false;
		for (String eachDomain : mCommunity.getDomains()) {
			if (email.endsWith("@" + eachDomain.trim()) || email.endsWith("." + eachDomain.trim())) {
				isValid = true;
				break;
			}
		}

		return isValid;
	}
}
