/*
 * Shows the build number of the Rom given to newInstance and, when Update is pressed, asks the
 * host activity to confirm an online update. The Rom travels serialized in the arguments, and the
 * host context is cast to ICheckUpdateListener on attach.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.update.R;
import com.wetek.services.newapiretrofit.models.Rom;

/**
 * The update-found screen: the new build and an Update button that starts the download.
 */
public class UpdateFoundFragment extends Fragment {

	private static final String ARG_ROM = "ARG_ROM";
	private ICheckUpdateListener listener;

	public static UpdateFoundFragment newInstance(Rom rom) {
		UpdateFoundFragment fragment = new UpdateFoundFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ROM, rom);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement ICheckUpdateListener, or this cast throws ClassCastException.
		listener = (ICheckUpdateListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_update_found, container, false);
		// Without a Rom given to newInstance this is null, and reading its build number throws.
		Rom rom = (Rom) getArguments().getSerializable(ARG_ROM);
		((TextView) view.findViewById(R.id.build)).setText(
				getString(R.string.update_found, rom.getBuildNumber()));
		// false marks the update as online; DialogLocalUpdateFragment confirms a local one with
		// true.
		view.findViewById(R.id.update).setOnClickListener(
				v -> listener.onConfirmationClicked(false));
		return view;
	}
}
