/*
 * Lists the signed-in member's post activity and opens a post when a row is tapped. onCreate
 * inflates the layout, enables swipe-to-dismiss from the top edge, then requests the activity list
 * asynchronously with a loading indicator. The reply either fills the list through
 * UserActivityAdapter or, when empty, reveals an error message. The mEnteredFullScreen flag,
 * cleared in onActivityResult, lets only one post screen be launched at a time.
 */
package sg.landevik.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ViewDragHelper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.adapters.post.UserActivityAdapter;
import sg.landevik.app.widget.list.AsyncListView;
import sg.landevik.core.member.FesserAPI;
import sg.landevik.core.post.UserPostActivity;

public class UserActivity extends BaseActivity {

  private AsyncListView mList;
  private boolean mEnteredFullScreen;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bookmarks);
    enableSwipeToDismiss(ViewDragHelper.EDGE_TOP);
    mList = (AsyncListView) findViewById(R.id.list);
    FesserAPI.getInstance().getMyActivity(new sg.landevik.core.Callback<List<UserPostActivity>>(this, true) {
      @Override
      public boolean showLoading() {
        return true;
      }

      @Override
      public void success(List<UserPostActivity> userPostActivity, JSONObject response) {
        // An empty reply leaves the list without an adapter and shows the error container instead.
        if(userPostActivity.size()>0){
          mList.setAdapter(new UserActivityAdapter(UserActivity.this, userPostActivity));
        }else {
          UserActivity.this.findViewById(R.id.error_container).setVisibility(View.VISIBLE);
          ((TextView) UserActivity.this.findViewById(R.id.error_message)).setText("No activity... \n" +
                  "Time to get more 'active'.");
        }
      }
    });

    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mEnteredFullScreen) {
          mEnteredFullScreen = true;
          // Started for a result so that onActivityResult runs on return and clears the guard; the
          // post id comes from the adapter item at the tapped position.
          startActivityForResult(new Intent(MainActivity.getInstance(), PostActivity.class)
                  .putExtra("post_id", ((UserActivityAdapter) mList.getAdapter()).getItem(position).getId()), 0);
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Clears the guard for any request or result code, including a cancelled post screen.
    mEnteredFullScreen = false;
  }

}
