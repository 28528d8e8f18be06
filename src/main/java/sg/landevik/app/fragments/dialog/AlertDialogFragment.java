/*
 * Builds a dialog fragment with no title bar that the user cannot cancel. newInstance writes the
 * title, message, button labels and theme style into the arguments bundle, and onCreate reads them
 * back into fields. onCreateDialog then creates a plain Dialog themed with that style. The context
 * and the listener live only in fields set by newInstance, so a dialog that the system recreates
 * starts with both as null.
 */
package sg.landevik.app.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.TextView;

public class AlertDialogFragment extends DialogFragment {
	
	/**
	 * These keys are shared by newInstance, which writes them, and onCreate, which reads them.
	 * Changing a key on only one side loses that value.
	 */
	private static final String EXTRA_MESSAGE = "message";
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_LABEL_RIGHT = "label_right";
	private static final String EXTRA_LABEL_LEFT = "label_left";
	private static final String EXTRA_STYLE_TYPE = "style_type";
	
	/**
	 * The empty-string defaults last only until onCreate reads a bundle. getString returns null
	 * for a key whose value was null, so a null passed to newInstance replaces "" with null.
	 */
	String mTitle = "";
	String mMessage = "";
	String mRightBtnText = "";
	String mLeftBtnText = "";
	/**
	 * This is the theme resource id handed to the Dialog constructor. It stays 0 when there are no
	 * arguments or the key is missing.
	 */
	int style;
	
	public Context mContext;
	public TextView mLeftBtn,mRightBtn,mMessageText,mTitleText;
	LayoutInflater mInflater;
	
	AlertDialogListener mAlertDialogListener;
	
 
	/**
	 * The callbacks receive the Dialog itself. The instance is kept in mAlertDialogListener
	 * through setAlertListener.
	 */
	public interface AlertDialogListener{
		public void onOK(Dialog dialog);
		public void onClose(Dialog dialog);
	}


	/**
	 * Title, message, labels and style go into the arguments bundle, but the context and listener
	 * are only kept in fields: a recreated dialog has neither.
	 */
	public static AlertDialogFragment newInstance(Context context, String title, String message,String lableLeftButton,String lableRightButton, int style,AlertDialogListener listener){
		AlertDialogFragment alertDialog = new AlertDialogFragment();
		alertDialog.setContext(context);
		alertDialog.setAlertListener(listener);
		
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_MESSAGE, message);
		bundle.putString(EXTRA_TITLE, title);
		bundle.putString(EXTRA_LABEL_LEFT, lableLeftButton);
		bundle.putString(EXTRA_LABEL_RIGHT, lableRightButton);
		bundle.putInt(EXTRA_STYLE_TYPE, style);
		
		alertDialog.setArguments(bundle);
		
		return alertDialog;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getArguments();
        // Arguments are null only when the fragment was built without newInstance. In that case
        // every field keeps its default.
        if (bundle != null){
        	mMessage = bundle.getString(EXTRA_MESSAGE);
        	mTitle = bundle.getString(EXTRA_TITLE);
        	mLeftBtnText = bundle.getString(EXTRA_LABEL_LEFT);
        	mRightBtnText = bundle.getString(EXTRA_LABEL_RIGHT);
        	style = bundle.getInt(EXTRA_STYLE_TYPE);
        }
        
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // style is passed as the Dialog theme resource id. A dialog that the system recreates has
        // no mContext, and takes its activity.
        Dialog dialog = new Dialog(mContext != null ? mContext : getActivity(), style);
        // Together with setCancelable(false), neither a touch outside nor the back key dismisses
        // the dialog, so closing it has to be done in code.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Window features must be requested before content is set on the dialog, so this stays
        // ahead of any setContentView call.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        return dialog;
    }
	
    public void setAnimation(int in, int out) {
        // The fragment must be attached when this is called, because getActivity() is null
        // otherwise and the call throws.
        getActivity().overridePendingTransition(in, out);
    }

	@Override
	public Context getContext() {
		return mContext;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	public AlertDialogListener getAlertListener() {
		return mAlertDialogListener;
	}
	
	public void setAlertListener(AlertDialogListener mAlertDialogListener) {
		this.mAlertDialogListener = mAlertDialogListener;
	}

	
	
}
