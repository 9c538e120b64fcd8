/*
 * Covers work the app does on launch and in the background against the stub server: the update
 * prompt driven by the server's latest and minimum builds, the batched upload of locally saved
 * usage events, and a push token reaching the device record. Tests read the server store directly
 * to see what arrived.
 */
package com.lanreza.kaman_reincarnated.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanreza.kaman_reincarnated.education.UsageEventRepository;
import com.lanreza.kaman_reincarnated.models.ModelUsageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.HashSet;
import java.util.Set;

import stub.console.Device;
import stub.server.DataStore;

/** What runs at start and in the background: the update check, usage events, the push token. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartupTest {

    /** Starts the app with the server's latest version set to BUILD, runnable down to MIN. */
    static Device startWithVersion(int build, int min) {
        // The server exists only after a first start, so a throwaway device is started and closed
        // to create it before its version is changed.
        if (Device.server() == null) Device.start().close();
        DataStore.AppVersion v = Device.server().store().appVersions.get(0);
        int oldBuild = v.build, oldMin = v.minRunnableBuild;
        try {
            // Both values are restored as soon as start returns, so the test relies on the version
            // check having run during start.
            synchronized (Device.server().store()) { v.build = build; v.minRunnableBuild = min; }
            return Device.start();
        } finally {
            v.build = oldBuild;
            v.minRunnableBuild = oldMin;
        }
    }

    @Test
    public void aNewerVersionOffersLaterAndAForcedOneOffersExit() {
        // Build 5 with minimum 0 is an optional update that can be put off; with minimum 5 it is
        // forced, and the exit choice closes the app, leaving no top activity.
        Device device = startWithVersion(5, 0);
        assertTrue(device.screen().contains("نسخه جدید کمان"));
        device.tap("بعدا به روز میشوم!");
        assertTrue(device.dialogs().isEmpty());
        device.close();

        device = startWithVersion(5, 5);
        device.tap("از برنامه خارج شو");
        assertNull(device.top());
        device.close();
    }

    @Test
    public void usageEventsGoUpInBatchesAndTheServerStoresThem() {
        Device device = Device.start();
        // Saves 12 visited-news events with values 901 to 912.
        for (int i = 1; i <= 12; i++) UsageEventRepository.getInstance().saveEvent(ModelUsageEvent.CreateVisitedNewsID(900 + i));
        device.settle(0);
        Set<Long> seen = new HashSet<>();
        for (DataStore.UsageEvent e : Device.server().store().usageEvents)
            if (e.eventType == 5 && e.deviceKey.equals(String.valueOf(com.lanreza.kaman_reincarnated.models.ModelDevice.getOfflineDevice().ID)))
                seen.add(e.eventValue);
        for (long i = 901; i <= 912; i++) assertTrue(seen.contains(i));
        // The local table is empty once the events have been uploaded.
        assertEquals(0, BackendTest.count("usage_events"));
        device.close();
    }

    @Test
    public void aFreshInstallGetsAPushTokenThatReachesItsDeviceRecord() {
        Device device = Device.start();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        boolean stored = false;
        // The token the app obtained must appear as pnToken on one of the server's device records.
        for (DataStore.Device d : Device.server().store().devices) stored |= token.equals(d.pnToken);
        assertTrue(stored);
        device.close();
    }
}
