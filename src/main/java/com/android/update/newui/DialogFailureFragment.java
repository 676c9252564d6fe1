/*
 * Builds the failure dialog. Its message depends on the state given to newInstance, and its Try
 * again button calls onFailed on the listener set through setListener. Cancel only closes the
 * dialog.
 */
package com.android.update.newui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.android.update.R;

/**
 * Says that the check (INITIAL_UI) or the download (PROGRESS) failed, and offers to try again.
 */
public class DialogFailureFragment extends DialogFragment {

	private static final String ARG_STATE = "ARG_STATE";
	private ICheckUpdateListener listener;

	public static DialogFailureFragment newInstance(int state) {
		DialogFailureFragment fragment = new DialogFailureFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_STATE, state);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A plain field, not stored in the arguments, so only this instance holds it; it must be set
	 * before Try again is pressed.
	 */
	public void setListener(ICheckUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Any state other than UpdateActivity.PROGRESS gets the check-failed text.
		int message = getArguments().getInt(ARG_STATE) == UpdateActivity.PROGRESS
				? R.string.download_failed : R.string.check_failed;
		return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.try_again, (dialog, which) -> listener.onFailed())
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
