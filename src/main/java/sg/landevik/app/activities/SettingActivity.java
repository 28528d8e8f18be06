/*
 * Shows the settings screen: three toggles bound to the current session's setting flags, plus rows
 * that open legal pages, log out, clear the feed or delete the account. init wires every row to
 * one shared click listener and sets each switch from the session before attaching that switch's
 * change listener. Toggle changes only write flags in memory on FesserSession.current(), and
 * onPause saves the session, so edits persist when the screen leaves the foreground. Logout and
 * account deletion are announced through EventBus LogoutEvent posts rather than carried out here.
 */
package sg.landevik.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.widget.button.LandevikSwitch;
import sg.landevik.core.Core;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.util.events.LogoutEvent;

public class SettingActivity extends BaseActivity {

  /**
   * Switch views cached by init; in order they mirror the session flags notifications,
   * privateMessaging and sessionTimeout.
   */
  private LandevikSwitch notificationSwitch;
  private LandevikSwitch privateMessagingSwitch;
  private LandevikSwitch timeoutSwitch;

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    // init looks up views in the inflated layout, so it must run after setContentView.
    init();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Persists the flags the toggles changed; without this save the edits stay only in the
    // in-memory session.
    FesserSession.current().save();
  }

  /**
   * Tapping a whole row flips its switch and calls the matching enable or disable method directly;
   * the other rows dispatch to navigation, logout or dialogs, and any other view id is ignored.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      switch (view.getId()) {
        case R.id.settings_disable_push_notification_layout:
          // The state is read before it is flipped: a checked switch becomes unchecked and calls
          // disable, an unchecked one becomes checked and calls enable.
          if (((LandevikSwitch) findViewById(R.id.settings_disable_push_notification_switch))
              .isChecked()) {
            ((LandevikSwitch) findViewById(R.id.settings_disable_push_notification_switch)).setChecked(false);
            disableNotifications();
          } else {
            ((LandevikSwitch) findViewById(R.id.settings_disable_push_notification_switch)).setChecked(true);
            enableNotifications();
          }
          break;
        case R.id.settings_enable_pm_by_mutual_following_layout:
          if (((LandevikSwitch) findViewById(R.id.settings_enable_pm_by_mutual_following_switch))
              .isChecked()) {
            ((LandevikSwitch) findViewById(R.id.settings_enable_pm_by_mutual_following_switch)).setChecked(false);
            disableMessaging();
          } else {
            ((LandevikSwitch) findViewById(R.id.settings_enable_pm_by_mutual_following_switch)).setChecked(true);
            enableMessaging();
          }
          break;
        case R.id.settings_automatic_logout_upon_inactivity_layout:
          if (((LandevikSwitch) findViewById(R.id.settings_automatic_logout_upon_inactivity_switch))
              .isChecked()) {
            ((LandevikSwitch) findViewById(R.id.settings_automatic_logout_upon_inactivity_switch)).setChecked(false);
            disableTimeout();
          } else {
            ((LandevikSwitch) findViewById(R.id.settings_automatic_logout_upon_inactivity_switch)).setChecked(true);
            enableTimeout();
          }
          break;
        case R.id.settings_terms_of_use_layout:
          navigateToWebView(getResources().getString(R.string.url_terms_of_service));
          break;
        case R.id.settings_private_policy_layout:
          navigateToWebView(getResources().getString(R.string.url_privacy_policy));
          break;
        case R.id.settings_logout_layout:
          // Only posts a logout request for EventBus subscribers; this activity does not end the
          // session itself.
          EventBus.getDefault().post(new LogoutEvent(true));
          break;
        case R.id.settings_clear_feed_layout:
          clearFeed();
          break;
        case R.id.settings_delete_account_layout:
          deleteAccount();
          break;
      }
    }
  };

  /**
   * A switch is only ever set to checked here, never unchecked, so a false session flag leaves
   * whatever state the layout declared.
   */
  public void init() {
    findViewById(R.id.settings_disable_push_notification_layout).setOnClickListener(clickListener);
    notificationSwitch = (LandevikSwitch) findViewById(R.id.settings_disable_push_notification_switch);
    if(FesserSession.current().getSetting().notifications) {
      notificationSwitch.setChecked(true);
    }
    // Attached after the initial setChecked, so copying the session state into the switch does not
    // call enableNotifications.
    notificationSwitch.setOnCheckedChangeListener(new LandevikSwitch.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(LandevikSwitch buttonView, boolean isChecked) {
        if (isChecked) {
          enableNotifications();
        } else {
          disableNotifications();
        }
      }
    });

    findViewById(R.id.settings_enable_pm_by_mutual_following_layout).setOnClickListener(clickListener);

    privateMessagingSwitch = (LandevikSwitch) findViewById(R.id.settings_enable_pm_by_mutual_following_switch);

    if(FesserSession.current().getSetting().privateMessaging) {
      privateMessagingSwitch.setChecked(true);
    }

    privateMessagingSwitch.setOnCheckedChangeListener(new LandevikSwitch.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(LandevikSwitch buttonView, boolean isChecked) {
        if (isChecked) {
          enableMessaging();
        } else {
          disableMessaging();
        }
      }
    });

    findViewById(R.id.settings_automatic_logout_upon_inactivity_layout).setOnClickListener(clickListener);

    timeoutSwitch = (LandevikSwitch) findViewById(R.id.settings_automatic_logout_upon_inactivity_switch);

    if(FesserSession.current().getSetting().sessionTimeout) {
      timeoutSwitch.setChecked(true);
    }

    timeoutSwitch.setOnCheckedChangeListener(new LandevikSwitch.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(LandevikSwitch buttonView, boolean isChecked) {
        if (isChecked) {
          enableTimeout();
        } else {
          disableTimeout();
        }
      }
    });

    findViewById(R.id.settings_private_policy_layout).setOnClickListener(clickListener);
    findViewById(R.id.settings_terms_of_use_layout).setOnClickListener(clickListener);
    findViewById(R.id.settings_logout_layout).setOnClickListener(clickListener);
    findViewById(R.id.settings_delete_account_layout).setOnClickListener(clickListener);
    findViewById(R.id.settings_clear_feed_layout).setOnClickListener(clickListener);
  }

  /**
   * Each enable or disable method writes one flag on the current session's settings object;
   * nothing is saved until onPause.
   */
  public void disableNotifications() {
    FesserSession.current().getSetting().notifications = false;
  }

  public void enableNotifications() {
    Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show();
    FesserSession.current().getSetting().notifications = true;
  }

  public void disableMessaging() {
    FesserSession.current().getSetting().privateMessaging = false;
  }

  public void enableMessaging() {
    Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show();
    FesserSession.current().getSetting().privateMessaging = true;
  }

  public void disableTimeout() {
    FesserSession.current().getSetting().sessionTimeout = false;
  }

  public void enableTimeout() {
    FesserSession.current().getSetting().sessionTimeout = true;
  }

  /**
   * Opens WebBrowserActivity with the page address passed as the "url" extra.
   */
  public void navigateToWebView(String url) {
    startActivity(new Intent(this, WebBrowserActivity.class).putExtra("url", url));
  }


  /**
   * Only shows an informational dialog with a single dismiss button; no feed data is changed.
   */
  public void clearFeed() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
    dialog.setMessage("We'll give you this power soon!");
    dialog.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Asks for confirmation first. Only "Yes" sends the delete request, and a successful reply logs
   * out locally.
   */
  public void deleteAccount() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
    dialog.setMessage(getString(R.string.delete_account_confirm));
    dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        // The delete request starts only from the Yes button; the dialog is dismissed right after
        // sending, without waiting for the reply.
        Core.getInstance().getFesserAPI().delete(new sg.landevik.core.Callback<Boolean>(SettingActivity.this) {
          @Override public void success(Boolean result, JSONObject response) {
            Toast.makeText(SettingActivity.this, SettingActivity.this.getString(R.string.account_delete_success),
                Toast.LENGTH_LONG).show();
            // The success toast is shown first, then the logout event is posted.
            EventBus.getDefault().post(new LogoutEvent(false));
          }
        });
        dialog.dismiss();
      }
    });
    dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false keeps the options menu from being shown on this screen.
    return false;
  }

}
