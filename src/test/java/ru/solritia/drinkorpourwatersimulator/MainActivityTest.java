/*
 * Checks the menu screen, which is built fresh after AppState.reset for each test. The menu loads
 * the shared font, pulses its three buttons, and plays the click sound and opens the picker on
 * Start, sending later Start presses through the interstitial. More games opens the store's
 * developer page. The icon ad is shown as a bitmap, and touching it opens a dialog fragment. Back
 * closes an open rating window before it finishes the menu.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity menu;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // setup() takes the menu through create, start and resume, so the static font and
        // SoundPool are in place before any test reads them.
        menu = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void menuLoadsAndStartOpensThePicker() {
        assertNotNull(MainActivity.MyFont);
        for (int id : new int[]{R.id.imageButton_start, R.id.imageButton_more_games, R.id.imageButton_rate})
            assertEquals(Animation.INFINITE, menu.findViewById(id).getAnimation().getRepeatCount());

        menu.findViewById(R.id.imageButton_start).performClick();
        assertTrue(shadowOf(MainActivity.SP).wasResourcePlayed(R.raw.click));
        assertEquals(ChoiceActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startGoesThroughTheInterstitialFromTheSecondPressOn() {
        // The first Start press opens the picker directly. The second starts nothing until the
        // looper runs the queued interstitial work; after that the picker opens and
        // InterstitialCounter is back at 0.
        menu.findViewById(R.id.imageButton_start).performClick();
        assertNotNull(shadowOf(menu).getNextStartedActivity());

        menu.findViewById(R.id.imageButton_start).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        AppState.idle();
        assertEquals(ChoiceActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, MainActivity.InterstitialCounter);
    }

    @Test
    public void moreGamesAndTheIconAdOpenWhatTheyShow() {
        // More games sends a VIEW intent to the developer's page on the store.
        menu.findViewById(R.id.imageButton_more_games).performClick();
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));

        // By the time setup returns, the icon ad is loaded as a bitmap and its caption is visible.
        // A touch-down on it, followed by an idle, adds the fragment tagged "tag".
        ImageView icon = menu.findViewById(R.id.imageViewIcon);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.textViewIcon).getVisibility());

        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppState.idle();
        assertNotNull(menu.getSupportFragmentManager().findFragmentByTag("tag"));
    }

    @Test
    public void backClosesAnOpenRatingWindowFirst() {
        // While the rating window is open, the first back only hides it and the menu stays; the
        // second back finishes the menu.
        menu.findViewById(R.id.imageButton_rate).performClick();
        menu.onBackPressed();
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.Rate_wnd).getVisibility());
        assertFalse(menu.isFinishing());

        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
