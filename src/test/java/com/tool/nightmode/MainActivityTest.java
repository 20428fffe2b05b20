/*
 * Robolectric tests that drive MainActivity through its switch, its two sliders, its background
 * views and the volume keys, then check what each action leaves behind. They look at the
 * LightModel persisted under Global.LYVALUE_PATER, the float extras of the next MaskService start,
 * any overlay-permission screen and the status notification. Each test launches its own activity,
 * and helpers seed or read the store, tap a slider at a chosen progress and fetch notification 0
 * from the shadow NotificationManager. Overlay permission is granted in setUp and withdrawn only
 * by the tests of the refused path.
 */
package com.tool.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;

import com.tool.nightmode.model.LightModel;

import io.paperdb.Paper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granting overlay permission up front lets slider and switch actions go through; tests of
        // the refused path turn it off before acting.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private MainActivity launch() {
        // setup() takes the activity through creation to a resumed, visible state, so views have
        // sizes and drag can turn a progress into a touch position.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The light value is stored as the model holds it, while the slider shows it inverted: a
     * stored 30 appears as progress 50 on the 0..80 light slider.
     */
    private void store(float light, float yellow) {
        LightModel model = new LightModel();
        model.lightValue = light;
        model.yellowValue = yellow;
        // Paper is initialised here so the write has a directory even before any activity has run
        // in the test.
        Paper.init(app);
        Paper.book().write(Global.LYVALUE_PATER, model);
    }

    private static LightModel stored() {
        // Returns null when nothing has been written, which the refused-permission test checks to
        // prove that no settings were saved.
        return Paper.book().read(Global.LYVALUE_PATER);
    }

    /** Asserts that the next start of MaskService carries these values, as float extras. */
    private void assertSent(float light, float yellow) {
        // getNextStartedService removes the intent it returns, so successive calls check
        // successive starts, and tests clear the queue when the launch itself starts the service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MaskService.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail, instead of passing quietly as 0.
        assertEquals(light, intent.getFloatExtra(Global.LIGHT_VALUE, -1), 0.001);
        assertEquals(yellow, intent.getFloatExtra(Global.YELLOW_VALUE, -1), 0.001);
    }

    /** A finger put down on the slider at the point of the given progress and lifted there. */
    private static void drag(SeekBar bar, int progress) {
        // x is the left padding plus progress/max of the track width, with the division done in
        // float; on the 80-wide light slider, progress 60 lands three quarters of the way along
        // the track.
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // The down and up events share one point, so the slider jumps to that position as it would
        // under a tap, without any drag movement.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tests expect the activity to post its notification under id 0.
        return shadowOf(nm).getNotification(0);
    }

    private String notificationTitle() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void opensScreenWithItsViews() {
        MainActivity activity = launch();

        assertFalse(((Switch) activity.findViewById(R.id.on_off_switch)).isChecked());
        // The light slider runs 0..80 and the yellow slider 0..100.
        assertEquals(80, activity.mLightSeekBar.getMax());
        assertEquals(100, activity.mYellowSeekBar.getMax());
        assertEquals(0, activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertNotNull(notification());
    }

    @Test
    public void restoresStoredSettingsOrStartsFresh() {
        // With an empty store the switch starts off and no service is started.
        MainActivity fresh = launch();
        assertFalse(((Switch) fresh.findViewById(R.id.on_off_switch)).isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        store(30, 40);
        MainActivity activity = launch();

        assertTrue(((Switch) activity.findViewById(R.id.on_off_switch)).isChecked());
        // Stored light 30 shows as progress 80 − 30 = 50, while yellow 40 shows unchanged, and the
        // launch itself sends the stored values to MaskService.
        assertEquals(50, activity.mLightSeekBar.getProgress());
        assertEquals(40, activity.mYellowSeekBar.getProgress());
        assertSent(30, 40);
    }

    @Test
    public void lightSliderStoresAndSendsTheInvertedValue() {
        MainActivity activity = launch();

        // Progress 60 on the light slider becomes 80 − 60 = 20, which is both stored and sent,
        // with yellow still 0; the touch also turns the switch on.
        drag(activity.mLightSeekBar, 60);

        assertTrue(((Switch) activity.findViewById(R.id.on_off_switch)).isChecked());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(20, stored().lightValue, 0.001);
        assertSent(20, 0);
        assertEquals(app.getString(R.string.notification_title_open), notificationTitle());
    }

    @Test
    public void lightSliderWithoutOverlayPermissionOpensItsScreenAndStoresNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();

        // With permission refused, the tap opens the overlay settings screen for this package, the
        // same intent SettingsCompat.manageDrawOverlays builds, and nothing is stored or sent.
        drag(activity.mLightSeekBar, 60);

        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:com.tool.nightmode", permission.getDataString());
        assertNull(stored());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void yellowSliderStoresItsValueAndNudgesALightOfZero() {
        MainActivity activity = launch();

        // Yellow 50 on a light of 0 raises light to 0.1, and the light slider then shows 79, the
        // whole-number part of 80 − 0.1 = 79.9.
        drag(activity.mYellowSeekBar, 50);

        assertEquals(50, stored().yellowValue, 0.001);
        assertEquals(0.1, stored().lightValue, 0.001);
        assertEquals(79, activity.mLightSeekBar.getProgress());
        assertSent(0.1f, 50);
    }

    @Test
    public void yellowSliderLeavesALightThatWasNotZeroAtTouch() {
        store(5, 10);
        MainActivity activity = launch();
        // This drops the service start made by the launch, so assertSent checks the start that the
        // drag causes.
        shadowOf(app).clearStartedServices();

        drag(activity.mYellowSeekBar, 50);

        assertEquals(5, stored().lightValue, 0.001);
        assertSent(5, 50);
    }

    @Test
    public void switchOffSendsZeroWithoutStoringAndSwitchOnResends() {
        store(30, 40);
        MainActivity activity = launch();
        shadowOf(app).clearStartedServices();
        Switch onOff = activity.findViewById(R.id.on_off_switch);

        // Switching off sends 0/0 and moves the sliders to their off positions (light at 80, which
        // means a value of 0, and yellow at 0) while the stored 30/40 stays as it was.
        onOff.performClick();

        assertSent(0, 0);
        assertEquals(80, activity.mLightSeekBar.getProgress());
        assertEquals(0, activity.mYellowSeekBar.getProgress());
        assertEquals(30, stored().lightValue, 0.001);
        assertEquals(app.getString(R.string.notification_title_pause), notificationTitle());

        // Switching back on resends the stored values, not the zeros the sliders showed.
        onOff.performClick();

        assertSent(30, 40);
        assertEquals(app.getString(R.string.notification_title_open), notificationTitle());

        ShadowSettings.setCanDrawOverlays(false);
        // Without permission, switching on starts no service.
        onOff.performClick();

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapOutsideThePanelClosesTheScreen() {
        MainActivity activity = launch();

        // A click on the panel itself must not close the screen; only a click on the view behind
        // it finishes the activity.
        activity.findViewById(R.id.setting_view).performClick();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.back_ground_touch_view).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationShowsTheStateAndOpensTheScreen() {
        // No settings are stored here, so the notification shows the paused title.
        launch();
        Notification notification = notification();

        assertEquals(app.getString(R.string.notification_title_pause), notificationTitle());
        assertEquals(app.getString(R.string.notification_subtitle),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_light, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // The flags are compared as a whole, so the notification must carry exactly auto-cancel
        // and ongoing.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT, notification.flags);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void volumeKeysAreConsumed() {
        MainActivity activity = launch();

        // True for both volume keys means the activity consumes them; any other key returns false
        // and is left to the default handling.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void whatASliderStoresIsReadBackAfterARestart() {
        // A controller is kept so the first activity can be taken through pause, stop and destroy
        // before the second launch.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        drag(first.get().mLightSeekBar, 60);
        drag(first.get().mYellowSeekBar, 30);
        first.pause().stop().destroy();

        MainActivity again = launch();
        MaskService service = Robolectric.buildService(MaskService.class).create().get();

        assertEquals(60, again.mLightSeekBar.getProgress());
        assertEquals(30, again.mYellowSeekBar.getProgress());
        // A freshly created MaskService reads the stored model: light 80 − 60 = 20, and yellow 30,
        // which is not inverted.
        assertEquals(20, service.lightModel.lightValue, 0.001);
        assertEquals(30, service.lightModel.yellowValue, 0.001);
    }
}
