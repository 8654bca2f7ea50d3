/*
 * Drives SplashActivity under Robolectric to check its delayed storage request: nothing is asked
 * until about two seconds after resume, then a WRITE_EXTERNAL_STORAGE request appears. A grant
 * starts SelectActivity and finishes the splash. A denial shows a toast and keeps the splash open
 * until the next resume asks again. Pausing within the delay stops the pending start until the
 * activity resumes.
 */
package com.cyrolia.facemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The splash asks for storage 2 s after each resume; a grant opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private ShadowActivity.PermissionsRequest waitForRequest(SplashActivity splash) {
        // Idling 1900 ms and then 200 ms straddles the two-second delay: there is no request at
        // 1.9 s and there is one by 2.1 s.
        Fixtures.idle(1900);
        assertNull(shadowOf(splash).getLastRequestedPermission());
        Fixtures.idle(200);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        return request;
    }

    @Test
    public void grantOpensSelectAndFinishes() {
        // Started with the package's launch intent, the way a launcher opens it.
        Intent launch = Fixtures.app().getPackageManager().getLaunchIntentForPackage(Fixtures.app().getPackageName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = controller.get();
        ShadowActivity.PermissionsRequest request = waitForRequest(splash);

        Fixtures.grantStorage();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Fixtures.idle(10);

        Intent next;
        // Started intents without a component are skipped until the explicit SelectActivity intent
        // turns up.
        do {
            next = shadowOf(splash).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingWithinTwoSecondsOpensNothingUntilItIsBack() {
        // Storage is granted up front, so no prompt is needed and SelectActivity would start after
        // the delay. Pausing at 1 s and idling past 2 s shows that the pending start was dropped.
        Fixtures.grantStorage();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Fixtures.idle(1000);
        controller.pause();
        Fixtures.idle(1100);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Resuming schedules the full delay again, so SelectActivity starts only after another two
        // seconds.
        controller.resume();
        Fixtures.idle(2100);
        assertEquals(SelectActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void denialToastsAndAsksAgainOnResume() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        ShadowActivity.PermissionsRequest request = waitForRequest(splash);

        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Fixtures.idle(10);
        assertEquals("Please grant the Permission", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());

        // Each resume schedules a fresh request, so a different request object is recorded.
        controller.pause().resume();
        Fixtures.idle(2100);
        assertNotSame(request, shadowOf(splash).getLastRequestedPermission());
    }
}
