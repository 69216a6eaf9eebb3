/*
 * Robolectric tests of the application's static state. They cover the context, resources and
 * tablet flag set in onCreate, and a language applied when the base context is attached. They also
 * cover tracking of the current and visible activity through the lifecycle, and background
 * detection when the last activity stops. TestApp counts calls to the background hook. The static
 * language is reset after each test, because it outlives any test instance.
 */
package com.dorvario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DorvarioCoreApplicationTest.TestApp.class)
public class DorvarioCoreApplicationTest {
    // the game's part: its application and activity
    public static class TestApp extends DorvarioCoreApplication {
        /**
         * Counts calls to appWasInBackground, so a test can check that the hook runs once for each
         * return from the background.
         */
        int backgroundReturns;

        @Override
        protected void appWasInBackground() {
            backgroundReturns++;
        }
    }

    public static class TestActivity extends DorvarioCoreActivity {
    }

    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();

    @After
    public void resetLanguage() {
        // Without this reset, "de" from the language test would localise every later
        // attachBaseContext.
        DorvarioCoreApplication.language = "";
    }

    @Test
    public void onCreateSetsContextResourcesAndTabletFlag() {
        assertSame(app, DorvarioCoreApplication.getAppContext());
        assertSame(app.getResources(), DorvarioCoreApplication.getRes());
        // The default qualifiers lack sw600dp, so the flag is false.
        assertFalse(DorvarioCoreApplication.isTablet());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletQualifierSetsTabletFlag() {
        // A smallest width of 600dp is enough for the tablet flag.
        assertTrue(DorvarioCoreApplication.isTablet());
    }

    @Test
    public void languageSetBeforeCreationReachesResources() {
        // attaches fresh applications as the platform does, since Robolectric resets the
        // configuration of the one it creates
        Context base = app.getBaseContext();
        TestApp plain = new TestApp();
        plain.attachBaseContext(base);
        // With the empty language, the base context is attached unchanged, as the same instance.
        assertSame(base, plain.getBaseContext());
        // Set before attaching, because the locale is applied when the base context is attached.
        DorvarioCoreApplication.language = "de";
        TestApp german = new TestApp();
        german.attachBaseContext(base);
        assertEquals("de", german.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void resumedActivityIsCurrentAndVisibleUntilPaused() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity activity = controller.get();
        assertSame(activity, DorvarioCoreApplication.getCurrentActivity());
        assertTrue(DorvarioCoreApplication.isActivityVisible(activity));
        controller.pause();
        assertFalse(DorvarioCoreApplication.isActivityVisible(activity));
        // A context that is not an activity counts as not visible.
        assertFalse(DorvarioCoreApplication.isActivityVisible(app));
    }

    @Test
    public void stoppingLastActivityGoesBackgroundAndNextStartReturns() {
        // Cleared because the flag is static and an earlier test may have left it set.
        DorvarioCoreApplication.wasInBackground = false;
        ActivityController<TestActivity> first = Robolectric.buildActivity(TestActivity.class).setup();
        ActivityController<TestActivity> second = Robolectric.buildActivity(TestActivity.class).setup();
        first.pause().stop();
        // The second activity is still started, so the app is not yet in the background.
        assertFalse(DorvarioCoreApplication.wasInBackground);
        second.pause().stop();
        assertTrue(DorvarioCoreApplication.wasInBackground);
        // Going to the background does not call the hook by itself; it fires on the next start.
        assertEquals(0, app.backgroundReturns);
        Robolectric.buildActivity(TestActivity.class).setup();
        // Starting a third activity after the background state calls the hook exactly once.
        assertEquals(1, app.backgroundReturns);
    }

    @Test
    public void initJodaTimeResolvesNamedZones() {
        app.initJodaTime();
        // 60 * 60 * 1000 is 3,600,000 ms, the one-hour offset Berlin has at instant 0, so the
        // named zone must resolve.
        assertEquals(60 * 60 * 1000, DateTimeZone.forID("Europe/Berlin").getOffset(0L));
    }
}
