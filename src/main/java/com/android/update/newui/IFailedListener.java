/*
 * Tells a screen to retry after a failure; CheckUpdateFragment answers by checking again.
 */
package com.android.update.newui;

public interface IFailedListener {

	void onTryAgain();
}
