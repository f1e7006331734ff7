/*
 * Shows an indeterminate progress dialog that the user cannot dismiss. The message goes through
 * the fragment arguments in newInstance, so onCreateDialog reads it again after the fragment is
 * recreated.
 */
package lime.taxi.key.lib.ngui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class ProgressDialogFragment extends DialogFragment {
	public ProgressDialogFragment() {
	}

	/**
	 * Use this factory so that the "progressMessage" argument read in onCreateDialog is present.
	 */
	public static ProgressDialogFragment newInstance(final String message) {
		Bundle args = new Bundle();
		args.putString("progressMessage", message);
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString("progressMessage"));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				// Disable Back button
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		return dialog;
	}
}
