/*
 * Exercises the pouring game: Charge fills the glass, accelerometer tilts turn the liquid surface
 * and pour it out, and back takes ad turns. Each test opens the game through a real picker click
 * and adds an accelerometer before setup. It then either lets the render thread run freely,
 * waiting with AppState.waitFor, or pauses it and steps MyThread's loop one frame at a time on the
 * test thread through frames. Liquid is compared as a fraction of the glass area DW*DH, angles are
 * in degrees, and sound state is read from MainActivity's static stream IDs, which are 0 while
 * nothing plays.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Set by openFromPicker; the tear-down reads game, so every test must open the game first.
     */
    ActivityController<GameActivity> controller;
    GameActivity game;
    SensorManager sensors;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @After
    public void stopTheRenderThread() throws InterruptedException {
        // Clears the loop flag and waits for MyThread so that no render thread keeps running into
        // the next test; for a paused game the thread is already dead and join returns at once.
        game.Go = false;
        game.MyThread.join();
    }

    /** Opens the game as the picker does after a tap on the drink, with an accelerometer on the phone. */
    void openFromPicker(int drink) {
        // The menu is built for its static set-up, such as the SoundPool the tests inspect. The
        // drink click plus an idle lets any interstitial close, so the game intent has been
        // started by the time it is read.
        Robolectric.buildActivity(MainActivity.class).setup();
        ChoiceActivity picker = Robolectric.buildActivity(ChoiceActivity.class).setup().get();
        picker.findViewById(drink).performClick();
        AppState.idle();
        controller = Robolectric.buildActivity(GameActivity.class, shadowOf(picker).getNextStartedActivity());
        game = controller.get();
        // The accelerometer is added between get() and setup() because the activity looks for it
        // while it is created or resumed, and added any later it would go unseen.
        sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.setup();
    }

    /** Stops the render thread, so that the test runs its frames one by one. */
    void openPaused(int drink) {
        openFromPicker(drink);
        // Pausing ends the render thread, leaving the test as the only caller of the loop.
        controller.pause();
        assertFalse(game.MyThread.isAlive());
    }

    /** Runs the render thread's loop for that many frames on this thread. */
    void frames(int count) {
        SurfaceView surface = game.SV;
        // The replacement view clears Go as soon as the loop asks for the holder, so each run()
        // below returns after exactly one frame. This depends on the loop calling SV.getHolder()
        // in every frame; if it did not, run() would never return.
        game.SV = new SurfaceView(game) {
            @Override
            public SurfaceHolder getHolder() {
                game.Go = false; // the loop ends after the frame under way
                return surface.getHolder();
            }
        };
        for (int i = 0; i < count; i++) {
            // Go has to be set again before every frame, because the previous frame left it false.
            game.Go = true;
            game.MyThread.run();
        }
        // The real view is put back so later drawing uses the original surface.
        game.SV = surface;
    }

    /**
     * Gravity for a phone held upright and rolled by the given angle: x is 9.81·sin, y is 9.81·cos
     * and z is 0. For 60° that gives about (8.50, 4.91, 0), which the game reads as a SensorAngle
     * of 60.
     */
    static float[] gravity(double degrees) {
        return new float[]{(float) (9.81 * Math.sin(Math.toRadians(degrees))), (float) (9.81 * Math.cos(Math.toRadians(degrees))), 0};
    }

    void tilt(float[] values) {
        // Calls the game's listener method directly rather than going through the SensorManager,
        // so the angle changes even while the game is paused.
        game.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(values).setTimestamp(1).build());
    }

    float glass() {
        // The glass area; LiquidSquare is checked against fractions of it, for example 0.9 of it
        // when full.
        return game.DW * game.DH;
    }

    View charge() {
        // The Charge control is the first child of the controls row.
        return ((ViewGroup) game.findViewById(R.id.LinearLayout_UI)).getChildAt(0);
    }

    @Test
    public void chargeFillsTheGlassAndTiltingPoursItOut() throws Exception {
        openFromPicker(R.id.imageButton_water);
        View controls = game.findViewById(R.id.LinearLayout_UI);
        View banner = game.findViewById(R.id.AdCustomView);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Here the render thread runs freely. The wait ends once the controls are hidden and the
        // charging stream ID is back at 0, and by then the glass holds 90% of its area to within
        // 0.1%.
        charge().performClick();
        AppState.waitFor(() -> controls.getVisibility() == View.GONE && MainActivity.LiquidChargingSoundStreamID == 0);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0.9f * glass(), game.LiquidSquare, glass() / 1000);
        assertTrue(shadowOf(MainActivity.SP).wasResourcePlayed(R.raw.liquid_charging));

        // This event goes through the SensorManager, so it also proves that the game registered
        // for the accelerometer. At 90° the liquid pours out until the shape turns triangular and
        // the controls and banner come back.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(gravity(90)).setTimestamp(1).build());
        AppState.waitFor(() -> controls.getVisibility() == View.VISIBLE && game.TriangleMode);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(shadowOf(MainActivity.SP).wasResourcePlayed(R.raw.liquid_discharging));

        // Pausing must stop the render thread.
        controller.pause();
        assertFalse(game.MyThread.isAlive());
    }

    @Test
    public void chargeFillsToNinetyPercentOverNinetyFramesAndHidesTheControls() {
        openPaused(R.id.imageButton_water);
        charge().performClick();
        // Stepped frame by frame, the fill is still more than 0.5% of the glass short of 90% after
        // 89 frames and reaches 90% on the 90th. Only on the 91st frame does the charging sound
        // stop, the controls hide and the shape switch to trapeze mode.
        frames(89);
        assertTrue(game.LiquidSquare < 0.9f * glass() - glass() / 200);
        assertNotEquals(0, MainActivity.LiquidChargingSoundStreamID);
        frames(1);
        assertEquals(0.9f * glass(), game.LiquidSquare, glass() / 1000);
        frames(1);
        assertEquals(0, MainActivity.LiquidChargingSoundStreamID);
        assertEquals(0.9f * glass(), game.LiquidSquare, glass() / 1000);
        assertEquals(View.GONE, game.findViewById(R.id.LinearLayout_UI).getVisibility());
        assertTrue(game.TrapezeMode);
    }

    @Test
    public void theSurfaceTurnsAtMostFiveDegreesAFrameAndOneWhilePouring() {
        openPaused(R.id.imageButton_water);
        charge().performClick();
        frames(90);
        // SensorAngle follows the sensor at once, while Angle turns toward it. Three frames at 5°
        // each give 15°, where the liquid already crosses the rim and the discharging sound
        // starts.
        tilt(gravity(60));
        assertEquals(60, game.SensorAngle, 0);
        frames(3);
        assertEquals(15, game.Angle, 0);
        assertTrue("past the rim at 15 degrees", game.Discharging);
        assertTrue(game.LiquidSquare < 0.9f * glass());
        assertNotEquals(0, MainActivity.LiquidDischargingSoundStreamID);
        // Once pouring starts, the step drops to 1°, so the fourth frame gives 16° rather than
        // 20°.
        frames(1);
        assertEquals(16, game.Angle, 0);

        // Tilting the other way takes the angle below zero within 30 frames. Held upright for 60
        // frames, it settles at 0, pouring stops and the discharging stream ID is cleared.
        tilt(gravity(-60));
        frames(30);
        assertTrue(game.Angle < 0);
        tilt(gravity(0));
        frames(60);
        assertEquals(0, game.Angle, 0);
        assertFalse(game.Discharging);
        assertEquals(0, MainActivity.LiquidDischargingSoundStreamID);
    }

    @Test
    public void smoothieTurnsOneDegreeAFrame() {
        // A smoothie turns more slowly: without any charging, three frames toward 60° give only
        // 3°.
        openPaused(R.id.imageButton_smoothie);
        tilt(gravity(60));
        frames(3);
        assertEquals(3, game.Angle, 0);
    }

    @Test
    public void aPhoneLyingFlatLeavesTheAngleAsItWas() {
        openPaused(R.id.imageButton_water);
        tilt(gravity(30));
        // Readings dominated by z, with the phone lying flat face up or face down at about 4° from
        // flat, are ignored, so SensorAngle keeps its 30°. At about 29° from flat the reading
        // counts again, and the angle is taken from x and y alone: 4 and 4 give 45°.
        tilt(new float[]{0.5f, 0.5f, 9.8f});
        tilt(new float[]{-0.5f, 0.5f, -9.8f});
        assertEquals(30, game.SensorAngle, 0);
        tilt(new float[]{4, 4, 8.6f}); // 29 degrees from flat
        assertEquals(45, game.SensorAngle, 0);
    }

    @Test
    public void pouringOutTurnsTheShapeToATriangleAndShowsTheControlsAgain() {
        openPaused(R.id.imageButton_water);
        charge().performClick();
        frames(90);
        // At 85° for 100 frames the glass is left below 10%, the shape becomes a triangle, and the
        // controls and banner come back; 20 frames upright restore trapeze mode.
        tilt(gravity(85));
        frames(100);
        assertTrue(game.TriangleMode);
        assertTrue(game.LiquidSquare < 0.1f * glass());
        assertEquals(View.VISIBLE, game.findViewById(R.id.LinearLayout_UI).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.AdCustomView).getVisibility());

        tilt(gravity(0));
        frames(20);
        assertTrue(game.TrapezeMode);
    }

    @Test
    public void backCountsTowardTheRatingWindowAndTakesAdTurns() {
        openPaused(R.id.imageButton_water);
        // The first back counts one toward the rating window and finishes at once.
        game.onBackPressed();
        assertEquals(1, MainActivity.Rate_count);
        assertTrue("no ad while the counter is at 1 or less", game.isFinishing());

        openPaused(R.id.imageButton_water);
        // With two Charge presses before back, an ad turn comes. This turn adds the dialog tagged
        // "tag" and resets the counter; dismissing the dialog sets SolritiaAdsShown and finishes
        // the game.
        charge().performClick();
        charge().performClick();
        game.onBackPressed();
        AppState.idle();
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("tag"));
        assertEquals(0, MainActivity.InterstitialCounter);
        ShadowDialog.getLatestDialog().dismiss();
        AppState.idle();
        assertTrue(MainActivity.SolritiaAdsShown);
        assertTrue(game.isFinishing());

        // The next turn goes the other way, so finishing waits for the idle and SolritiaAdsShown
        // flips back. Each of the three backs in this test added one to Rate_count.
        openPaused(R.id.imageButton_water);
        charge().performClick();
        charge().performClick();
        game.onBackPressed();
        assertFalse(game.isFinishing());
        AppState.idle();
        assertFalse(MainActivity.SolritiaAdsShown);
        assertTrue(game.isFinishing());
        assertEquals(3, MainActivity.Rate_count);
    }
}
