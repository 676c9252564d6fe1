package com.android.update.newui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.android.update.R;

/**
 * Asks to install the zip found on external storage; with none, says so.
 */
public class DialogLocalUpdateFragment extends DialogFragment {

	private static final String ARG_PATH = "ARG_PATH";
	private ICheckUpdateListener listener;

	public static DialogLocalUpdateFragment newInstance(String path) {
		DialogLocalUpdateFragment fragment = new DialogLocalUpdateFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(ICheckUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String path = getArguments().getString(ARG_PATH);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setNegativeButton(R.string.cancel, null);
		// UpdateActivity hands on the no_local_update text as the path when no zip was found.
		if (path.equals(getString(R.string.no_local_update))) {
			return builder.setMessage(path).create();
		}
		return builder.setMessage(getString(R.string.local_update_found, path))
				.setPositiveButton(R.string.install,
						(dialog, which) -> listener.onConfirmationClicked(true))
				.create();
	}
}
