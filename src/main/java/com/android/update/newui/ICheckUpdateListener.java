package com.android.update.newui;

/**
 * What the update screens and dialogs ask of UpdateActivity.
 */
public interface ICheckUpdateListener {

	void checkUpdates();

	void checkLocalUpdates();

	void onConfirmationClicked(boolean isLocal);

	void onFailed();
}
