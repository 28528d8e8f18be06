/*
 * Entry screen that offers login and signup and routes incoming links. On creation it wires both
 * buttons and logs an app activation. It then takes a referral code from a Facebook app link in
 * the launch intent, or else asks the Graph API on the SDK executor for a deferred link. It also
 * parses the intent's own URI to open a post, topic, community or user, or the main screen when
 * logged in. The canClose flag is set once another screen is launched or a child returns
 * RESULT_CLOSE, and it gates finish(), so this screen stays until then.
 */
package sg.landevik.app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.internal.AttributionIdentifiers;
import com.facebook.internal.Utility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sg.landevik.app.LandevikApplication;
import sg.landevik.app.R;
import sg.landevik.app.widget.text.LandevikTextView;
import sg.landevik.core.member.FesserSession;

public class LandingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result code a child screen returns to ask this screen to close as well; LoginActivity sets
     * it after a successful login.
     */
    public static final int RESULT_CLOSE = 1;
    private LandevikTextView mBtnLogin;
    private LandevikTextView mBtnSignup;
    /**
     * Set once this screen has handed off to another activity; until then finish() is ignored, so
     * the deferred-link callback cannot close the only open screen.
     */
    private boolean canClose;

    /**
     * Receives the deferred link URL, or null when the request failed or returned no body. It is
     * called on the SDK executor thread, not the UI thread.
     */
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(String appLinkUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        mBtnLogin = (LandevikTextView)findViewById(R.id.btn_login);
        mBtnSignup = (LandevikTextView)findViewById(R.id.btn_signup);
        mBtnLogin.setOnClickListener(this);
        mBtnSignup.setOnClickListener(this);
        // Logs an app activation event with the Facebook SDK before any link handling.
        AppEventsLogger.activateApp(this);
        checkIncoming();
    }

    private void checkIncoming() {
        // Facebook implementation
        AppLinkData appLinkData = AppLinkData.createFromActivity(this);
        // An app link in the launch intent takes priority, and its code is used only while the
        // session has no referral stored; otherwise the server is asked for a deferred link.
        if (appLinkData != null && !FesserSession.current().getSetting().referred) {
            completeReferral(appLinkData.getTargetUri().getQueryParameter("referral_code"));
        } else {
            // The Graph request blocks, so it runs on the Facebook SDK executor; completeReferral
            // moves its UI work back with runOnUiThread.
            FacebookSdk.getExecutor().execute(new Runnable() {
                public void run() {
                    fetchDeferredAppLinkFromServer(getApplicationContext(), getResources().getString(R.string.facebook_app_id), new CompletionHandler() {
                        public void onDeferredAppLinkDataFetched(final String appLinkUrl) {
                            if (appLinkUrl != null) {
                                String referralCode = Uri.parse(appLinkUrl).getQueryParameter("referral_code");
                                // A deferred code applies only on the app's first launch and only
                                // when no referral is stored yet.
                                if (!FesserSession.current().getSetting().referred && LandevikApplication.getInstance().isFirstLaunch()) {
                                    completeReferral(referralCode);
                                }
                            }
                            // Asks to close once the lookup is done, but the finish override below
                            // ignores this unless another screen was already started.
                            finish();
                        }
                    });
                }
            });
        }
        // Runs at once on the UI thread, without waiting for the deferred lookup above.
        checkIncomingUrls();
    }

    private void checkIncomingUrls() {
        boolean isLoggedIn = FesserSession.current().isLoggedIn();
        Uri uri = getIntent().getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            List<String> path = uri.getPathSegments();
            if (scheme.equals(getResources().getString(R.string.app_scheme))) {
                if (host.equals("invite")) {
                    completeReferral(uri.getQueryParameter("referral_code"));
                } else if (host.equals("launch") && isLoggedIn) {
                    login();
                } else if (path.size() == 0) {
                    // With no id there is nothing to open, as with a web link's empty path.
                    return;
                } else if (host.equals("posts") && isLoggedIn) {
                    showPost(path.get(0));
                } else if (host.equals("topics") && isLoggedIn) {
                    showTopic(path.get(0));
                } else if (host.equals("communities") && isLoggedIn) {
                    showCommunity(path.get(0));
                } else if (host.equals("fessers") && isLoggedIn) {
                    showUser(path.get(0));
                }
            } else if ((scheme.equals("http") || scheme.equals("https")) && host.equals(getResources().getString(R.string.app_host))) {
                if (path.size() == 0) {
                    return;
                } else if (path.size() == 2) {
                    if (path.get(0).equals("posts") && isLoggedIn) {
                        showPost(path.get(1));
                    } else if (path.get(0).equals("topics") && isLoggedIn) {
                        showTopic(path.get(1));
                    } else if (path.get(0).equals("communities") && isLoggedIn) {
                        showCommunity(path.get(1));
                    } else if (path.get(0).equals("fessers") && isLoggedIn) {
                        showUser(path.get(1));
                    } else if (path.get(0).equals("invitation")) {
                        completeReferral(path.get(1));
                    }
                } else if (path.size() == 1) {
                    if (path.get(0).equals("invitation")) {
                        completeReferral(uri.getQueryParameter("referral_code"));
                    } else {
                        return;
                    }
                } else if (isLoggedIn) {
                    login();
                }
            }
        } else if (isLoggedIn) {
            login();
        }
    }

    /**
     * Opens the main screen with CLEAR_TOP and NEW_TASK and lets this screen close.
     */
    private void login() {
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        canClose = true;
    }

    private void showPost(String postId) {
        display(new Intent(this, PostActivity.class).putExtra("post_id", postId));
    }

    private void showUser(String name) {
        display(new Intent(this, DisplayActivity.class).putExtra("fesser_name", name));
    }

    private void showCommunity(String name) {
        display(new Intent(this, DisplayActivity.class).putExtra("community_name", name));
    }

    private void showTopic(String ref) {
        display(new Intent(this, DisplayActivity.class).putExtra("topic_id", ref));
    }

    /**
     * Shared by the show helpers: it adds CLEAR_TOP and NEW_TASK to the target intent, and setting
     * canClose lets a pending finish() go through.
     */
    private void display(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        canClose = true;
    }

    /**
     * Drops finish calls until canClose is true, so the landing screen survives the deferred-link
     * callback when nothing else was opened.
     */
    @Override
    public void finish() {
        if (canClose) {
            super.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_login:
                startActivityForResult(new Intent(this, LoginActivity.class), 0);
                break;
            case R.id.btn_signup:
                startActivityForResult(new Intent(this, SignupActivity.class), 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_CLOSE matters, whatever the request code: it is passed up to this screen's
        // caller, and this screen then closes.
        switch(resultCode) {
            case RESULT_CLOSE:
                setResult(RESULT_CLOSE);
                canClose = true;
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Null codes, such as from a link without referral_code, are ignored. Otherwise the code is
     * saved as the session's referrer. On the UI thread the signup button is then clicked, opening
     * SignupActivity, and a toast shows the code. runOnUiThread is needed because this can be
     * called from the SDK executor.
     */
    private void completeReferral(final String referralCode) {
        if (referralCode != null) {
            FesserSession.current().getSetting().referrer = referralCode;
            FesserSession.current().saveSettings();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtnSignup.performClick();
                    Toast.makeText(LandingActivity.this, "Referral code is: " + referralCode, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Posts a DEFERRED_APP_LINK event to the Graph API path appId/activities, with attribution
     * identifiers, the anonymous device id, the usage-limit flag and the package name, then waits
     * for the reply. The response's applink_url field is passed to the handler. A JSON error while
     * building the parameters is rethrown as FacebookException, but any failure during the request
     * is only logged, and the handler then gets null.
     */
    private static void fetchDeferredAppLinkFromServer(Context context, String applicationId, final CompletionHandler completionHandler) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("event", "DEFERRED_APP_LINK");
            Utility.setAppEventAttributionParameters(parameters, AttributionIdentifiers.getAttributionIdentifiers(context), AppEventsLogger.getAnonymousAppDeviceGUID(context), FacebookSdk.getLimitEventAndDataUsage(context));
            parameters.put("application_package_name", context.getPackageName());
        } catch (JSONException jsonException) {
            throw new FacebookException("An error occurred while preparing deferred app link", jsonException);
        }
        String url = String.format("%s/activities", applicationId);
        String applink = null;
        try {
            GraphRequest request = GraphRequest.newPostRequest(null, url, parameters, null);
            GraphResponse response = request.executeAndWait();
            JSONObject result = response.getJSONObject();
            if (result != null) {
                applink = result.optString("applink_url");
            }
        } catch (Exception e) {
            Utility.logd("LandingActivity", "Unable to fetch deferred applink from server");
        }
        completionHandler.onDeferredAppLinkDataFetched(applink);
    }
}
