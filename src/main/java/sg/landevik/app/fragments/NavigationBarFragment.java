package sg.landevik.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sg.landevik.app.R;

/**
 * Top bar with a title, a subtitle and a close button, placed in an activity's layout. The host
 * activity must implement OnNavigationListener.
 */
public class NavigationBarFragment extends BaseFragment {

    public interface OnNavigationListener {
        /**
         * The close button was pressed.
         */
        void dismiss();

        /**
         * The bar's views exist, so setTitle and setSubtitle can be called from now on.
         */
        void navigationBarCreated(NavigationBarFragment navBar);
    }

    private TextView mTitle;
    private TextView mSubtitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_bar, container, false);
        mTitle = (TextView) view.findViewById(R.id.nav_title);
        mSubtitle = (TextView) view.findViewById(R.id.nav_subtitle);
        // The title may have been set before the bar registered, so it starts from the activity's.
        mTitle.setText(getActivity().getTitle());
        view.findViewById(R.id.nav_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnNavigationListener) getActivity()).dismiss();
            }
        });
        ((OnNavigationListener) getActivity()).navigationBarCreated(this);
        return view;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
    }
}
