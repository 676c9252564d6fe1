/*
 * Receives the download's progress, which UpdateProgressFragment shows as a percent.
 */
package com.android.update.newui;

public interface IProgressListener {

	void onProgressUpdate(int value);
}
