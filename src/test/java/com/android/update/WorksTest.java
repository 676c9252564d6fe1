/*
 * Checks under Robolectric how the WorkManager jobs react to boot and to the device-control
 * settings. A boot broadcast enqueues GetConfigsWork and ends with a reboot check that leaves no
 * binding open. GetConfigsWork either starts OTAUpdateService2's polling command, whose run opens
 * an activity carrying the validated rom, or cancels the polling work and clears PREF_ALLOW_LOCAL.
 * Before each test, a validated network is set and WorkManager is started through its provider.
 */
package com.android.update;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.update.services.OTAUpdateService2;
import com.android.update.utils.Utils;
import com.android.update.works.GetConfigsWork;
import com.android.update.works.JobPoolingOTAUpdateWork;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WorkManager keeps one instance for the whole run, started here by its provider as the platform
 * does, on a validated network.
 */
public class WorksTest extends DeviceTest {

    private WorkManager workManager;

    @Before
    public void startWorkManager() {
        // WorkManager counts a network as connected only once it is validated, so without this
        // capability any network-constrained work would stay enqueued.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        // Runs the androidx.startup initializers, including WorkManager's own, so getInstance
        // below finds it already initialized.
        Robolectric.setupContentProvider(InitializationProvider.class);
        workManager = WorkManager.getInstance(app);
    }

    /** The start of OTAUpdateService2 among the recorded service intents, which bindings join. */
    private Intent startedPoll() {
        // Binding intents lack EXTRA_COMMAND and are filtered out; null means the polling start
        // has not happened yet.
        return shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.hasExtra(OTAUpdateService2.EXTRA_COMMAND)).findFirst().orElse(null);
    }

    @Test
    public void bootSchedulesTheConfigsAndRunsTheRebootCheck() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The unique work holds the boot's request at index 0, and ENQUEUED means it is scheduled,
        // not finished.
        assertEquals(WorkInfo.State.ENQUEUED,
                workManager.getWorkInfosForUniqueWork(GetConfigsWork.TAG).get().get(0).getState());
        idleUntil(() -> deviceControlGot("checkReboot"));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void configsScheduleThePollThatOpensTheScreenOrCancelIt() throws Exception {
        rom(1, "http://localhost/ota.zip", "ota-build-101", false);
        workManager.enqueue(OneTimeWorkRequest.from(GetConfigsWork.class));
        idleUntil(() -> startedPoll() != null);
        // The default false makes this fail if the preference was never written.
        assertTrue(Utils.getBooleanPreference(app, Utils.PREF_ALLOW_LOCAL, false));
        Intent poll = startedPoll();
        assertEquals(OTAUpdateService2.COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC,
                poll.getIntExtra(OTAUpdateService2.EXTRA_COMMAND, -1));
        // Robolectric only records started services, so the recorded command is replayed on the
        // controller by hand.
        ota.withIntent(poll).startCommand(0, 1);
        idle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("EXTRA_VALIDATED_ROM"));

        settings(true, 0, false);
        workManager.enqueue(OneTimeWorkRequest.from(GetConfigsWork.class));
        idleUntil(() -> workManager.getWorkInfosForUniqueWork(JobPoolingOTAUpdateWork.TAG).get().get(0)
                .getState() == WorkInfo.State.CANCELLED);
        // The default true, opposite to the earlier check, lets only a stored false pass.
        assertFalse(Utils.getBooleanPreference(app, Utils.PREF_ALLOW_LOCAL, true));
    }
}
