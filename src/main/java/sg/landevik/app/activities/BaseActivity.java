/*
 * Activities here share one lifecycle pattern. Each is registered on the default EventBus from
 * onCreate until onDestroy, so the onEvent methods here and in subclasses run only in that span.
 * onResume records the activity as the application's current one; onStop and onDestroy clear that
 * record only while it still points at this activity, so a newer activity that has already resumed
 * keeps its place. startActivity and startActivityForResult note whether the target belongs to
 * this package, which isActivityOpened reports. The navigation bar fragment reports itself through
 * navigationBarCreated, after which titles and subtitles are forwarded to it.
 */
package sg.landevik.app.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ViewDragHelper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import sg.landevik.app.LandevikApplication;
import sg.landevik.app.R;
import sg.landevik.app.fragments.BaseFragment;
import sg.landevik.app.fragments.NavigationBarFragment;
import sg.landevik.app.widget.swipeback.activity.SwipeBackActivity;
import sg.landevik.core.Callback;
import sg.landevik.core.Core;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.util.events.LogoutEvent;
import sg.landevik.core.util.events.RefreshUserEvent;
import sg.landevik.core.util.hardware.KeyboardUtil;

/**
 * Base for the app's activities. It tracks the current activity in LandevikApplication, receives
 * EventBus events, handles logout and offers swipe-back helpers.
 */
public class BaseActivity extends SwipeBackActivity implements NavigationBarFragment.OnNavigationListener {

	/**
	 * Static, so it is read once when the class loads and Core must be usable by then.
	 */
	protected static Gson gson = Core.getInstance().getGson();
	/**
	 * Set when the logout API call starts and never reset here, so each activity instance makes
	 * that call at most once.
	 */
	private RequestHandle mLogoutRequest;

	private NavigationBarFragment mNavigationBarFragment;

	protected DisplayMetrics mMetrics;
	protected LandevikApplication mApplication;
	/**
	 * False until the first onResume, so only later resumes are reported to the application.
	 */
	private boolean mHasStarted;

	/**
	 * True when the last intent started from here named a component in this app's package; reset
	 * by each later start and by each resume after the first.
	 */
	private boolean mSmurfActivityOpened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		// Swipe-back starts off; subclasses turn it on with enableSwipeToDismiss.
		setSwipeBackEnable(false);
		System.out.print("hii in Base Application");
		mApplication = (LandevikApplication) this.getApplication();

		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		// Paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
	}

	protected void enableSwipeToDismiss(int edgeFlags) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);

		// The tracked edge region is as tall as the whole display.
		enableSwipeToDismiss(edgeFlags, displaymetrics.heightPixels);
	}

	public void enableSwipeToDismiss() {
		enableSwipeToDismiss(ViewDragHelper.EDGE_TOP);
	}

	public void disableSwipeToDismiss() {
		setSwipeBackEnable(false);
	}

	protected void enableSwipeToDismiss(int edgeFlags, int size) {
		setSwipeBackEnable(true);
		getSwipeBackLayout().setEdgeTrackingEnabled(edgeFlags);
		getSwipeBackLayout().setEdgeSize(size);
	}

	private void checkIfSmurfActivity(Intent intent) {
		ComponentName component = intent.getComponent();
		mSmurfActivityOpened = false;
		// Only explicit intents can count; an implicit intent has no component and leaves the flag
		// false.
		if (component != null && component.getPackageName() != null && component.getPackageName().equals(getApplication().getPackageName())) {
			mSmurfActivityOpened = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		clearReferences();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mApplication.setCurrentActivity(this);
		mApplication.setAppRunning(true);

		// The first resume only sets mHasStarted; returning to this activity later reports
		// onActivityResume.
		if (mHasStarted && getApplication() instanceof LandevikApplication) {
			((LandevikApplication) getApplication()).onActivityResume(this);
			mSmurfActivityOpened = false;
		} else {
			mHasStarted = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mApplication.setAppRunning(false);
		// A pause caused by finishing is not reported.
		if (!isFinishing() && getApplication() instanceof LandevikApplication) {
			((LandevikApplication) getApplication()).onActivityPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// clear the references.
		clearReferences();
		mApplication.setAppState(LandevikApplication.APPLICATION_STATE.BACKGROUND_STATE);
		mApplication.setAppRunning(false);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
	}

	@Override
	public void onBackPressed() {
		// Null entries in the fragment list fail the instanceof test and are skipped.
		if (getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof BaseFragment) {
					// a fragment that handled the back press consumes it
					if (((BaseFragment) fragment).onBackPressed()) {
						return;
					}
				}
			}

			super.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mApplication.getAppState() == LandevikApplication.APPLICATION_STATE.BACKGROUND_STATE) {
		}

	}

	public void onEvent(LogoutEvent event) {
		// Stops delivery to later subscribers, so when several activities are registered only the
		// first to receive the event runs the logout.
		EventBus.getDefault().cancelEventDelivery(event);
		
		FesserSession.current().setLoginType(FesserSession.LoginType.NONE);
		// With an API call, logout() waits for its success; otherwise the session is cleared
		// locally and logout() runs at once. A second event after a call has started takes the
		// local path.
		if(event.isApiCallNeeded() && mLogoutRequest == null)
		{
			mLogoutRequest = Core.getInstance().getFesserAPI().logout(new Callback<Boolean>(){

				@Override
				public void success(Boolean t, JSONObject response) {
					BaseActivity.this.logout();
				}
				
			});
		}
		else
		{
			FesserSession.current().clear();
			logout();
		}
		
	}
	
	public void onEvent(RefreshUserEvent event)
	{
		// Both outcomes are ignored here.
		Core.getInstance().getFesserAPI().refreshUser(new Callback<Boolean>(){

			@Override
			public void success(Boolean t, JSONObject response) {
			}

			@Override
			public void failure(String error) {
			}
			
		});
	}

	private void logout()
	{
		// Pending HTTP requests are cancelled, interrupting those already running.
		Core.getInstance().getApiClient().cancelAllRequests(true);
		// Sent after the cancel, which would otherwise drop it
		FesserAPI.getInstance().unregisterGCM();
		// go to landing page.
		Intent i = new Intent(getApplicationContext(), LandingActivity.class);
		// Clears the whole task, so the landing page is left alone and Back cannot return to the
		// signed-in screens.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}
	
	
	private void clearReferences() {
		// When the application already points at another activity, that record is left untouched.
		BaseActivity currActivity = mApplication.getCurrentActivity();
		if (currActivity != null && currActivity.equals(this)) {
			mApplication.setCurrentActivity(null);
		}
	}

	public boolean isActivityOpened() {
		return mSmurfActivityOpened;
	}

	@Override
	public void startActivity(Intent intent) {
		checkIfSmurfActivity(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		checkIfSmurfActivity(intent);
		super.startActivityForResult(intent, requestCode);
	}

	protected boolean isApplicationInBackground() {
		return ((LandevikApplication) getApplication()).isApplicationInBackground();
	}

	@Override
	public void dismiss() {
		KeyboardUtil.hideSoftKeyboard(this);
		finish();
	}

	@Override
	public void navigationBarCreated(NavigationBarFragment navBar) {
		mNavigationBarFragment = navBar;
	}

	public void setSubtitle(String subtitle) {
		// A subtitle set before the bar has reported itself is dropped, not stored.
		if (mNavigationBarFragment != null) {
			mNavigationBarFragment.setSubtitle(subtitle);
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (mNavigationBarFragment != null && title != null) {
			mNavigationBarFragment.setTitle(title.toString());
		}
	}

	/**
	 * Fetches Core's Gson on every call; with Gson a null json string yields null.
	 */
	protected <T> T fromJson(String json, Class<T> type) {
		return Core.getInstance().getGson().fromJson(json, type);
	}

	protected String toJson(Object o) {
		return Core.getInstance().getGson().toJson(o);
	}
}
