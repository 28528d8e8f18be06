/*
 * Lets the user edit their shoutout and shows how many of 200 characters remain. The screen is
 * closed by a swipe from the top edge or by the back button. On save, the text is written to the
 * session's Fesser, posted on the EventBus as an EditShoutoutEvent and sent through
 * FesserAPI.updateShoutout, and the screen closes without waiting for the reply. A failed update
 * only shows a toast with the error.
 */
package sg.landevik.app.activities;

import android.os.Bundle;
import android.support.v4.widget.ViewDragHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import sg.landevik.app.R;
import sg.landevik.app.widget.text.LandevikEditText;
import sg.landevik.core.Core;
import sg.landevik.core.member.FesserSession;
import sg.landevik.core.util.events.EditShoutoutEvent;

public class EditShoutoutActivity extends BaseActivity {
    private LandevikEditText mShoutout;
    private TextView mWordCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shoutout);

        enableSwipeToDismiss(ViewDragHelper.EDGE_TOP);

        mShoutout = (LandevikEditText) findViewById(R.id.et_shoutout);
        mShoutout.disableEnterKey();
        mWordCount = (TextView) findViewById(R.id.edit_shoutout_hint);

        // The counter is filled only when a shoutout already exists; a 30-character shoutout shows
        // 170. Otherwise the hint view keeps its layout text until the first edit.
        if(!FesserSession.current().fesser().getShoutout().isEmpty()) {
            mShoutout.setText(FesserSession.current().fesser().getShoutout());
            int count = 200 - mShoutout.getText().toString().length();
            mWordCount.setText(Integer.toString(count));
        }

        mShoutout.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Counts characters, not words: 12 characters typed shows "188".
                int count = 200 - mShoutout.getText().toString().length();
                mWordCount.setText(Integer.toString(count));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.btn_save_shoutout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String shoutout = mShoutout.getText().toString();
                // The session copy and event listeners get the new text before the server answers,
                // and neither is changed back if the update fails.
                FesserSession.current().fesser().setShoutout(shoutout);
                EventBus.getDefault().post(new EditShoutoutEvent(shoutout));
                Core.getInstance().getFesserAPI().updateShoutout(shoutout, new sg.landevik.core.Callback<Boolean>() {
                    @Override
                    public void success(Boolean result, JSONObject response) {
                    }

                    @Override
                    public void failure(String error) {
                        // dismiss has already run by the time the reply arrives, and the toast
                        // uses the base context.
                        Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
                    }
                });
                dismiss();
            }

        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
}
