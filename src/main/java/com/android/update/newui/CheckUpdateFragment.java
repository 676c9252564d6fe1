/*
 * Shows the check screen for UpdateActivity and passes its buttons on to the host activity.
 * newInstance stores the local-allowed and checking flags in the arguments. onCreateView reads the
 * checking flag once to choose which views show, and showChecking reads the local flag each time
 * it runs. The host context, cast to ICheckUpdateListener on attach, receives checkUpdates and
 * checkLocalUpdates. onTryAgain, also reached through IFailedListener, switches to the spinner
 * before it asks for the check.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.update.R;

/**
 * The check screen: a spinner while checking, else a Check for updates button and, where local
 * updates are allowed, a Local update button.
 */
public class CheckUpdateFragment extends Fragment implements IFailedListener {

	private static final String ARG_IS_LOCAL_ALLOWED = "ARG_IS_LOCAL_ALLOWED";
	private static final String ARG_IS_CHECKING_UPDATE = "ARG_IS_CHECKING_UPDATE";
	private ICheckUpdateListener listener;
	private View checking;
	private View check;
	private View localUpdate;

	public static CheckUpdateFragment newInstance(boolean isLocalAllowed,
			boolean isCheckingUpdate) {
		CheckUpdateFragment fragment = new CheckUpdateFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_LOCAL_ALLOWED, isLocalAllowed);
		args.putBoolean(ARG_IS_CHECKING_UPDATE, isCheckingUpdate);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept after the screen is replaced, so a retry from a failure dialog still checks.
		listener = (ICheckUpdateListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_check_update, container, false);
		checking = view.findViewById(R.id.checking);
		check = view.findViewById(R.id.check);
		localUpdate = view.findViewById(R.id.local_update);
		// Check for updates goes through onTryAgain, so a press and a retry from the failure
		// dialog both show the spinner first.
		check.setOnClickListener(v -> onTryAgain());
		localUpdate.setOnClickListener(v -> listener.checkLocalUpdates());
		showChecking(getArguments().getBoolean(ARG_IS_CHECKING_UPDATE));
		return view;
	}

	/**
	 * Local update shows only when no check is running and local updates were allowed. For
	 * example, checking=false with allowed=false hides both the spinner and Local update and
	 * leaves only Check for updates.
	 */
	private void showChecking(boolean isChecking) {
		checking.setVisibility(isChecking ? View.VISIBLE : View.GONE);
		check.setVisibility(isChecking ? View.GONE : View.VISIBLE);
		localUpdate.setVisibility(!isChecking
				&& getArguments().getBoolean(ARG_IS_LOCAL_ALLOWED) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onTryAgain() {
		// checking stays null until onCreateView has run, so a call before that skips the views
		// and only asks for the check.
		if (checking != null) {
			showChecking(true);
		}
		listener.checkUpdates();
	}
}
