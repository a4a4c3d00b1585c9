/*
 * Checks the star rating window in the menu and in the picker. Helpers read each star's background
 * resource to tell which stars are lit, and check the window's state after a low or a high rating.
 * The tests open the window either with the menu's Rate button or by presetting
 * MainActivity.Rate_count before building a picker.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating window, as the menu opens it with Rate and the picker after three games. */
@RunWith(RobolectricTestRunner.class)
public class RateWindowTest {
    /**
     * Ordered from one star to five; assertLit relies on this order.
     */
    static final int[] STARS = {R.id.btn_star1, R.id.btn_star2, R.id.btn_star3, R.id.btn_star4, R.id.btn_star5};
    MainActivity menu;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        menu = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static int background(Activity activity, int id) {
        // The resource ID the background was built from; it tells lit stars from unlit ones and
        // the window's screen images apart.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static void assertLit(Activity activity, int stars) {
        // Stars up to the given count must show star1 and the rest star2. For 3, stars 1 to 3 show
        // star1 and stars 4 and 5 show star2; a count of 0 means none is lit.
        for (int i = 0; i < STARS.length; i++)
            assertEquals("star " + (i + 1), i < stars ? R.drawable.star1 : R.drawable.star2, background(activity, STARS[i]));
    }

    static ChoiceActivity picker() {
        // Built without a menu of its own, so whether the window opens depends only on Rate_count;
        // the SoundPool is the one the menu in setUp created.
        return Robolectric.buildActivity(ChoiceActivity.class).setup().get();
    }

    /** Stars 1-3 ask for feedback; Send thanks, resets the stars and closes the window. */
    static void lowRatingAndSend(Activity activity) {
        // Three stars switch the window to the screen2 background and show the feedback box and
        // Send.
        activity.findViewById(R.id.btn_star3).performClick();
        assertLit(activity, 3);
        assertEquals(R.drawable.screen2, background(activity, R.id.Rate_wnd));
        assertEquals(View.VISIBLE, visibility(activity, R.id.Edit_text));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_send));

        activity.findViewById(R.id.btn_send).performClick();
        assertTrue(shadowOf(MainActivity.SP).wasResourcePlayed(R.raw.send));
        assertLit(activity, 0);
        for (int id : new int[]{R.id.Edit_text, R.id.btn_send, R.id.Rate_wnd})
            assertEquals(View.INVISIBLE, visibility(activity, id));
        assertEquals(activity.getString(R.string.send), ShadowToast.getTextOfLatestToast());
    }

    /** Stars 4-5 open this app's store page and close the window. */
    static void highRating(Activity activity) {
        activity.findViewById(R.id.btn_star4).performClick();
        assertLit(activity, 4);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The VIEW intent points at this app's own store page, built from its package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.Rate_wnd));
    }

    @Test
    public void rateOpensTheWindowAndALowRatingSendsFeedback() {
        assertEquals(View.INVISIBLE, visibility(menu, R.id.Rate_wnd));
        menu.findViewById(R.id.imageButton_rate).performClick();
        assertEquals(View.VISIBLE, visibility(menu, R.id.Rate_wnd));
        assertEquals(View.INVISIBLE, visibility(menu, R.id.btn_send));
        lowRatingAndSend(menu);
    }

    @Test
    public void highRatingOpensTheStorePage() {
        menu.findViewById(R.id.imageButton_rate).performClick();
        highRating(menu);
    }

    @Test
    public void backButtonClosesTheWindow() {
        menu.findViewById(R.id.imageButton_rate).performClick();
        // The window's own back button hides it without finishing the menu.
        menu.findViewById(R.id.btn_back).performClick();
        assertEquals(View.INVISIBLE, visibility(menu, R.id.Rate_wnd));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void pickerOpensTheWindowOnceThreeGamesHaveBeenLeft() {
        // A count of 2 keeps the window shut, while 3 opens it and resets the count to 0. That
        // reset is why each later case sets 3 again before building a picker.
        MainActivity.Rate_count = 2;
        assertEquals(View.INVISIBLE, visibility(picker(), R.id.Rate_wnd));

        MainActivity.Rate_count = 3;
        ChoiceActivity picker = picker();
        assertEquals(View.VISIBLE, visibility(picker, R.id.Rate_wnd));
        assertEquals(0, MainActivity.Rate_count);
        lowRatingAndSend(picker);

        MainActivity.Rate_count = 3;
        highRating(picker());
        MainActivity.Rate_count = 3;
        picker = picker();
        // The window's back button closes it in the picker too.
        picker.findViewById(R.id.btn_back).performClick();
        assertEquals(View.INVISIBLE, visibility(picker, R.id.Rate_wnd));
    }
}
