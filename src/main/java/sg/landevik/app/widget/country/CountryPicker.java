/*
 * Lists country names for the user and hands back the pick. newInstance puts the title in the
 * fragment arguments, which survive recreation, while the listener from setListener is held only
 * in a field. onCreateDialog builds two parallel lists, names and codes, sorted by name with the
 * "All regions" entry first. A tap returns the pair at the tapped index.
 */
package sg.landevik.app.widget.country;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import sg.landevik.app.R;

/**
 * Dialog listing "All regions" (code "all") and then every ISO 3166 country by its name in the
 * default locale. A pick is passed to the listener as (name, code).
 */
public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "dialog_title";

    private CountryPickerListener mListener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener lives only in a field, so a picker restored after recreation closes at once.
        if (mListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The keys are sorted ignoring case. If two codes have names that are equal ignoring case,
        // only the later code is kept.
        Map<String, String> codesByName = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String code : Locale.getISOCountries()) {
            codesByName.put(new Locale("", code).getDisplayCountry(), code);
        }
        // keySet and values iterate in the same key order, so index i of names matches index i of
        // codes.
        final List<String> names = new ArrayList<String>(codesByName.keySet());
        final List<String> codes = new ArrayList<String>(codesByName.values());
        // Inserting at 0 in both lists keeps the two lists aligned.
        names.add(0, getString(R.string.all_regions));
        codes.add(0, "all");

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onSelectCountry(names.get(which), codes.get(which));
                    }
                })
                .create();
    }
}
