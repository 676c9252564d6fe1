package com.android.update.newui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.update.R;

/**
 * The progress screen: the download's percent as a bar and as text.
 */
public class UpdateProgressFragment extends Fragment implements IProgressListener {

	private int progress;
	private ProgressBar bar;
	private TextView percent;

	public static UpdateProgressFragment newInstance() {
		return new UpdateProgressFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_update_progress, container, false);
		bar = view.findViewById(R.id.progress);
		percent = view.findViewById(R.id.percent);
		showProgress();
		return view;
	}

	@Override
	public void onProgressUpdate(int value) {
		// A value that comes before the view exists is shown once it does.
		progress = value;
		if (bar != null) {
			showProgress();
		}
	}

	private void showProgress() {
		bar.setProgress(progress);
		percent.setText(percent.getResources().getString(R.string.progress_percent, progress));
	}
}
