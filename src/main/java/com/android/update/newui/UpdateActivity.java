/*
 * Runs the on-screen OTA update flow: it binds to an update service and swaps fragments in one
 * container as results come back. When started with a validated rom bundle it binds straight to
 * OTAUpdateService2; otherwise it first binds to a box control service, whose configuration reply
 * saves the local-update flag and then binds the OTA service. Remote callbacks turn each result
 * into a Message for mHandler, which records currentStatus and shows the loading, update-found or
 * progress fragment. Fragments and dialogs report user actions through the ICheckUpdateListener
 * methods, which call the remote service with callbackUpdates.
 */
package com.android.update.newui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.update.R;
import com.android.update.services.OTAUpdateService2;
import com.android.update.utils.Utils;
import com.wetek.services.newapiretrofit.models.Rom;
import com.wetek.services.volley.GsonInstance;
import com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.wetek.wbcotalibrary.aidl.IResponseOTAUpdateCallback;
import com.wetek.wbcotalibrary.aidl.IWBCOTABundleService;
import com.wetek.wbcotalibrary.aidl.IWBCOTAService;

import java.io.File;

public class UpdateActivity extends FragmentActivity implements
		ICheckUpdateListener {

	/**
	 * These values serve both as Message.what codes for mHandler and as currentStatus values read
	 * by onError; UPDATE_FOUND is 0, the default what of a new Message.
	 */
	protected static final int INITIAL_UI = 1;
	protected static final int PROGRESS = 2;
	protected static final int UPDATE_FOUND = 0;
	protected static final int FORCE_UPDATE = 3;
	/**
	 * Holds the last state handled by mHandler, or PROGRESS once a download is confirmed; onError
	 * chooses its reaction from it.
	 */
	private int currentStatus = INITIAL_UI;
	private static final String TAG = "UpdateActivity";
	static final String OTA_UPDATE_SERVICE = "com.android.update.services.OTAUpdateService2";
	/**
	 * Set when the OTA service connects and cleared when it disconnects; checkUpdates and
	 * onConfirmationClicked do nothing while it is null.
	 */
	private IWBCOTAService iRemoteService;
	private Bundle bundle;
	/**
	 * Replaced on each non-null update result, set to a path-only Rom by checkLocalUpdates, and
	 * cleared on INITIAL_UI.
	 */
	private Rom rom;
	/**
	 * Stays 0 when no validated rom was handed in, and is -1 when the extra is missing.
	 */
	private int command;
	/**
	 * Set only when a PROGRESS message is handled; onDestroy then cancels the download.
	 */
	private boolean isDownloading;
	private IProgressListener listener;
	private IFailedListener failedListener;
	private boolean isLocalAllowed;
	private ServiceConnection serviceConnection;
	private ServiceConnection serviceboxConnection;
	private boolean isServiceBound;
	private boolean isBoxServiceBound;
	IWBCOTABundleService iBoxcontrolRemoteService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		boolean isStartAll = false;
		// The box control service is asked for its configurations as soon as it connects; the
		// reply in mCallbackConfigs is what binds the OTA service.
		serviceboxConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name,
                    IBinder service) {
				Log.i(TAG,
						"Box control service is connected");
				iBoxcontrolRemoteService = IWBCOTABundleService.Stub.asInterface(service);
				try {
					iBoxcontrolRemoteService.getConfigurations(mCallbackConfigs);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG,
						"Box control service is disconnected");
			}
		};

		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				Log.i(TAG, "Service is connected");
				iRemoteService = IWBCOTAService.Stub.asInterface(service);
				// With no rom from the intent the service is asked for a fresh check; a rom that
				// came from the socket or polling path is used as is, a forced one starting the
				// download and any other being fed to callbackUpdates as though the service had
				// just answered.
				if (rom == null) {
					Log.i(TAG, "Rom is null, checking updates...");
					try {
						iRemoteService.checkOTAUpdate(callbackUpdates);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (command == OTAUpdateService2.COMMAND_CHECK_FOR_UPDATES_FROM_SOCKET
						|| command == OTAUpdateService2.COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC) {
					Log.i(TAG, "Command: " + command);
					if (rom.isForceUpdate()) {
						onConfirmationClicked(false);
					} else {
						try {
							callbackUpdates.onUpdateResult(bundle);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

				}

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, "Service is disconnected");
				iRemoteService = null;
			}
		};

		// startOtaService later replaces this intent with its own.
		intent = new Intent(this, OTAUpdateService2.class);

		// An intent carrying EXTRA_VALIDATED_ROM whose JSON_RESPONSE parses to a Rom sets rom and
		// command and leads to a direct bind of the OTA service.
		if (getIntent() != null
				&& getIntent().hasExtra("EXTRA_VALIDATED_ROM")) {
			bundle = getIntent().getBundleExtra("EXTRA_VALIDATED_ROM");
			String result = bundle.getString("JSON_RESPONSE");
			Log.i(TAG, "On OTA result: "+result);
			rom = GsonInstance.getInstance().getGson()
					.fromJson(result, Rom.class);
			command = getIntent().getIntExtra("com.android.update.extra.COMMAND", -1);
			isLocalAllowed = getIntent().getBooleanExtra("EXTRA_IS_LOCAL_ALLOWED", false);
			intent.putExtra("EXTRA_VALIDATED_ROM", bundle);
			isStartAll = true;
		}

		if (isStartAll) {
			Log.i(TAG, "Starting ota update service binding...");
			// The flag read from the intent is replaced here by the preference that
			// startOtaService saved on an earlier configuration reply.
			isLocalAllowed = Utils.getBooleanPreference(this,
					"PREF_ALLOW_LOCAL", false);
			// The service is always told FROM_GUI; the command received stays in the command field
			// for onServiceConnected.
			intent.putExtra("com.android.update.extra.COMMAND", OTAUpdateService2.COMMAND_CHECK_FOR_UPDATES_FROM_GUI);
			intent.putExtra("EXTRA_IS_LOCAL_ALLOWED", isLocalAllowed);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			isServiceBound = true;
		} else {
			Log.i(TAG, "Get configurations first, binding to box control...");
			// The package comes from a string resource, so the target service depends on the
			// build's resources.
			ComponentName cn = new ComponentName(getApplicationContext().getString(R.string.device_control_package), "com.android.devicecontrol.services.DeviceControlService");
			Intent intent = new Intent("com.wbc.ACTION_OTA");
			intent.setComponent(cn);
			bindService(intent, serviceboxConnection, BIND_AUTO_CREATE);
			isBoxServiceBound = true;
		}

	}
	Intent intent;

	@Override
	protected void onStart() {
		super.onStart();
		// onConfirmationClicked does nothing until the OTA service is connected, which is why
		// onServiceConnected repeats the forced-update step.
		if (command == OTAUpdateService2.COMMAND_CHECK_FOR_UPDATES_FROM_SOCKET && rom.isForceUpdate()) {
			onConfirmationClicked(false);
		} else {
			showLoading(true, isLocalAllowed);
		}
	}

	private void showUpdateFound() {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.settingsFragment,
						UpdateFoundFragment.newInstance(rom)).commit();
	}

	private void showLoading(boolean isCheckingUpdate, boolean isLocalAllowed) {
		// failedListener is pointed at the new fragment so onFailed retries on the one on screen.
		failedListener = CheckUpdateFragment.newInstance(isLocalAllowed,
				isCheckingUpdate);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.settingsFragment, (CheckUpdateFragment) failedListener)
				.commit();
	}

	private void showProgressUI() {
		listener = UpdateProgressFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.settingsFragment, (UpdateProgressFragment) listener)
				.commit();
	}

	/**
	 * The first PROGRESS message after another screen creates the progress fragment before
	 * forwarding the value.
	 */
	private void updateProgress(int val) {
		if (listener == null) {
			showProgressUI();
		}
		listener.onProgressUpdate(val);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isDownloading && iRemoteService != null) {
			try {
				iRemoteService.cancelDownload(callbackUpdates);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Only a bound connection may be unbound: the OTA service is bound once the configs have
		// come, and the box control service only when no validated rom was handed in.
		if (serviceConnection != null) {
			if (isServiceBound)
				unbindService(serviceConnection);
			serviceConnection = null;
		}

		if (serviceboxConnection != null) {
			if (isBoxServiceBound)
				unbindService(serviceboxConnection);
			serviceboxConnection = null;
		}
		// Service callbacks check mHandler, so results that arrive after this are dropped, and
		// those already queued are removed.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}

	/**
	 * Bound to the main looper so fragment transactions run on the UI thread; currentStatus is set
	 * before the switch for every message, including unknown codes.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			currentStatus = msg.what;
			Log.i(TAG, "handleMessage: " + msg.what);
			switch (msg.what) {
			case INITIAL_UI:
				// Clearing rom makes onConfirmationClicked ignore clicks until a new result
				// arrives.
				rom = null;
				showLoading(false, isLocalAllowed);
				break;

			case UPDATE_FOUND:
				rom = (Rom) msg.obj;
				showUpdateFound();

				break;
			case FORCE_UPDATE:
				showProgressUI();
				break;
			case PROGRESS:
				isDownloading = true;
				// The progress value travels in arg2, as set by onProgress.
				updateProgress(msg.arg2);
				break;
			}
		}
	};

	/**
	 * Both configuration replies end in the same step; only the local-update flag is used.
	 */
	private IResponseConfigsCallback mCallbackConfigs = new IResponseConfigsCallback.Stub(){
		@Override
		public void onConfigsResultSchedule(
				boolean isScheduledEnabled,
				int scheduledHour, boolean wifi,
				boolean localUpdate)
				throws RemoteException {
			startOtaService(localUpdate);
		}

		@Override
		public void onConfigsResult(boolean autoUpdate,
				int frequence, boolean localUpdate) throws RemoteException {
			startOtaService(localUpdate);
		}
		
		private void startOtaService(boolean isLocalAllowed) {
			// Saved so a later start with a validated rom reuses the same flag.
			Utils.saveBooleanPreference(getApplicationContext(), "PREF_ALLOW_LOCAL", isLocalAllowed);
			intent = new Intent(UpdateActivity.this, OTAUpdateService2.class);
			Log.i(TAG,
					"Starting ota update service binding...");
			UpdateActivity.this.isLocalAllowed = isLocalAllowed;
			intent.putExtra("com.android.update.extra.COMMAND", OTAUpdateService2.COMMAND_CHECK_FOR_UPDATES_FROM_GUI);
			intent.putExtra("EXTRA_IS_LOCAL_ALLOWED", isLocalAllowed);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			isServiceBound = true;
		}


	};
	/**
	 * A null bundle means no update and leads to INITIAL_UI; a non-null one is parsed into rom and
	 * sent with UPDATE_FOUND.
	 */
	private IResponseOTAUpdateCallback callbackUpdates = new IResponseOTAUpdateCallback.Stub() {

		@Override
		public void onUpdateResult(Bundle bundle) throws RemoteException {
			Log.i(TAG, "onUpdateResult");
			UpdateActivity.this.bundle = bundle;
			if (bundle != null) {
				String result = bundle.getString("JSON_RESPONSE");
				Log.i(TAG, "On OTA result: "+result);
				rom = GsonInstance.getInstance().getGson()
						.fromJson(result, Rom.class);
			}
			if (mHandler != null) {
				Message m = new Message();
				if (bundle != null) {
					m.obj = rom;
					m.what = UPDATE_FOUND;
					mHandler.sendMessage(m);
				} else {
					m.what = INITIAL_UI;
					mHandler.sendMessage(m);
				}
			}
		}

		@Override
		public void onProgress(int value) throws RemoteException {
			Log.i(TAG, "Received progress: " + value + " thread: " + Thread.currentThread().getName());
			if (mHandler != null) {
				Message m = new Message();
				m.arg2 = value;
				m.what = PROGRESS;
				mHandler.sendMessage(m);
			}
		}

		@Override
		public void onError(String msg, int code) throws RemoteException {
			Log.e(TAG, "Error: " + msg + " code: " + code);
			// Posted to the main thread because it shows fragments and dialogs; in UPDATE_FOUND or
			// FORCE_UPDATE state errors show nothing.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// As with the other callbacks, an error that comes after onDestroy is dropped.
					if (mHandler == null)
						return;
					if (currentStatus == INITIAL_UI) {
						// The loading screen is redrawn in its non-checking mode before the
						// failure dialog opens over it.
						showLoading(false, isLocalAllowed);
						showFailedDialog(currentStatus);
					} else if (currentStatus == PROGRESS) {
						// Code 1008 only shows the service's message as a toast, leaving the
						// progress screen in place.
						if (code == 1008) {
							Toast.makeText(getApplicationContext(), msg,
									Toast.LENGTH_SHORT).show();
						} else
							showFailedDialog(currentStatus);
					}
				}
			});
		}
	};

	@Override
	public void checkUpdates() {
		if (iRemoteService != null) {
			try {
				Log.i(TAG,
						"Checking OTA updates...");
				iRemoteService.checkOTAUpdate(callbackUpdates);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void checkLocalUpdates() {
		// Only the top level of external storage is listed; the last entry whose name contains
		// ".zip" wins, so with a.zip and b.zip the later one in the listing is used.
		File sdDir = Environment.getExternalStorageDirectory();
		Log.i(TAG, "Local update: "+Environment.getExternalStorageDirectory().getPath());
		File[] files = sdDir.listFiles();
		String path = getString(R.string.no_local_update);
		if (files != null)
			for (File file : files) {
				if (file.getName().contains(".zip")) {
					path = file.getAbsolutePath();
				}
			}
		
		// When no zip is found, the no_local_update text still becomes the rom path and is shown
		// in the dialog.
		rom = new Rom();
		rom.setPath(path);
		DialogLocalUpdateFragment dialog = DialogLocalUpdateFragment.newInstance(path);
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "TAG2");
	}

	@Override
	public void onConfirmationClicked(boolean isLocal) {
		if (iRemoteService != null && rom != null) {
			Log.i(TAG, "on confirm clicked");
			try {
				if (!isLocal) {
					currentStatus = PROGRESS;
					showProgressUI();
					iRemoteService.startDownload(rom.getPath(),
							rom.isWipeData(), callbackUpdates);
				} else {
					iRemoteService.startlocalUpdate(rom.getPath(),
							rom.isWipeData(), callbackUpdates);
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailed() {
		// Retry requests from the failure dialog go to the loading fragment, if one has been
		// shown.
		if (failedListener != null) {
			failedListener.onTryAgain();
		}
	}

	private void showFailedDialog(int state) {
		// The dialog receives the state it was opened in and reports back to this activity.
		DialogFailureFragment dialog = DialogFailureFragment
				.newInstance(state);
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "TAG");
	}

}
