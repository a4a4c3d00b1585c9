/*
 * Drives the drink picker under Robolectric. The picker is either opened from the menu's Start
 * button, with the intent the menu started fed to a new ChoiceActivity, or built bare. It reports
 * its outcome through static fields of MainActivity: the chosen and unlocked drinks,
 * InterstitialCounter and SolritiaAdsShown. Free drinks start GameActivity, a locked drink shows a
 * prompt whose Watch button unlocks just that drink, and back either finishes at once or shows an
 * ad first. Work the ad code queues on the main thread only runs when a test idles the looper, so
 * starts and closes are checked after AppState.idle.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoiceActivityTest {
    /**
     * The eight drink buttons on the picker; the first test checks that each one carries an
     * endlessly repeating animation.
     */
    static final int[] DRINKS = {R.id.imageButton_water, R.id.imageButton_smoothie, R.id.imageButton_cocktail1, R.id.imageButton_cocktail2,
            R.id.imageButton_milk, R.id.imageButton_coke, R.id.imageButton_tea, R.id.imageButton_water_lemon};

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields between tests in one run, so without this a flag set
        // earlier, such as an unlocked drink or a raised counter, would change what the picker
        // shows.
        AppState.reset();
    }

    /** The picker as the menu's Start opens it. */
    static ActivityController<ChoiceActivity> pickerFromMenu() {
        // A menu is built first because the picker relies on state the menu sets up, such as
        // MainActivity.SP, whose sounds other tests check. The menu's first Start press starts the
        // picker at once, as MainActivityTest shows, so no idle is needed here.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.imageButton_start).performClick();
        // The picker is built from the exact intent the menu started rather than a bare one.
        return Robolectric.buildActivity(ChoiceActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    static void assertGameStarted(ChoiceActivity picker) {
        // Robolectric removes the intent it returns, so a later call in the same test looks at the
        // next start, not this one.
        assertEquals(GameActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    /** The Watch (0) or Cancel (1) button of the rewarded-video prompt. */
    static View promptButton(ChoiceActivity picker, int index) {
        ViewGroup prompt = picker.findViewById(R.id.LinearLayoutAd);
        // Relies on the prompt's layout, where child 1 is the row holding the two buttons;
        // reordering those children would make tests press the wrong view.
        return ((ViewGroup) prompt.getChildAt(1)).getChildAt(index);
    }

    @Test
    public void drinksPulseAndWaterOpensTheGameThroughTheInterstitial() {
        ChoiceActivity picker = pickerFromMenu().get();
        for (int id : DRINKS)
            assertEquals(Animation.INFINITE, picker.findViewById(id).getAnimation().getRepeatCount());

        // While an interstitial fills, the click starts nothing yet. The game opens only after the
        // looper runs the queued ad work, and the counter then reads 0, as it does after a closed
        // ad.
        picker.findViewById(R.id.imageButton_water).performClick();
        assertNull(shadowOf(picker).getNextStartedActivity());
        AppState.idle();
        assertGameStarted(picker);
        assertTrue(MainActivity.WaterChosen);
        assertEquals(0, MainActivity.InterstitialCounter);
    }

    @Test
    public void lockedDrinksAskForAVideoWhileFreeOnesOpenTheGame() {
        // With no interstitial to show, a click that would wait for one starts its activity at
        // once, which is why the smoothie check below needs no idle.
        InterstitialAd.noFill = true;
        ChoiceActivity picker = pickerFromMenu().get();
        View prompt = picker.findViewById(R.id.LinearLayoutAd);

        // In a fresh state cocktail2 is locked, so the click shows the prompt instead of starting
        // the game; Cancel then hides the prompt and leaves the drink locked.
        picker.findViewById(R.id.imageButton_cocktail2).performClick();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertNull(shadowOf(picker).getNextStartedActivity());
        promptButton(picker, 1).performClick();
        assertEquals(View.GONE, prompt.getVisibility());

        picker.findViewById(R.id.imageButton_smoothie).performClick();
        assertGameStarted(picker);
        assertTrue(MainActivity.SmoothieChosen);
        // Only the drink actually started is flagged as chosen.
        assertFalse(MainActivity.Cocktail2Chosen);
    }

    @Test
    public void aWatchedVideoUnlocksTheChosenDrink() {
        ActivityController<ChoiceActivity> controller = pickerFromMenu();
        ChoiceActivity picker = controller.get();
        ImageButton tea = picker.findViewById(R.id.imageButton_tea);

        tea.performClick();
        // The reward reaches the app on the main looper, hence the idle before the unlock is
        // checked; only tea becomes unlocked, not milk as well.
        promptButton(picker, 0).performClick();
        AppState.idle();
        assertTrue(MainActivity.TeaUnlocked);
        assertFalse(MainActivity.MilkUnlocked);

        // After a pause and resume, the prompt is hidden and tea shows its unlocked image, which
        // is what a player sees on coming back from the video.
        controller.pause().resume();
        assertEquals(View.GONE, picker.findViewById(R.id.LinearLayoutAd).getVisibility());
        assertEquals(R.drawable.btn_tea_unlocked, shadowOf(tea.getDrawable()).getCreatedFromResId());
        // An unlocked drink now opens the game the same way a free one does.
        tea.performClick();
        AppState.idle();
        assertGameStarted(picker);
        assertTrue(MainActivity.TeaChosen);
    }

    @Test
    public void withNoVideoReadyAToastSaysSo() {
        // the app's state before Unity Ads has come up
        MainActivity.SP = new SoundPool.Builder().build();
        // Built without the menu, so it has no starting intent and none of the menu's set-up
        // beyond the SoundPool assigned above.
        ChoiceActivity picker = Robolectric.buildActivity(ChoiceActivity.class).setup().get();

        picker.findViewById(R.id.imageButton_milk).performClick();
        // Pressing Watch with no video ready shows the error toast, keeps milk locked and leaves
        // the prompt on screen.
        promptButton(picker, 0).performClick();
        AppState.idle();
        assertEquals(picker.getString(R.string.video_ads_error), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.MilkUnlocked);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.LinearLayoutAd).getVisibility());
    }

    @Test
    public void backTakesTurnsBetweenTheDialogAndTheInterstitial() {
        ChoiceActivity picker = pickerFromMenu().get();
        MainActivity.InterstitialCounter = 0; // as right after an ad has closed
        // Back raises the counter to 1, which is too low for an ad, so the picker finishes at
        // once.
        picker.onBackPressed();
        assertTrue("no ad while the counter is at 1", picker.isFinishing());

        // With the counter at 2, back takes an ad turn. This first turn adds the dialog fragment
        // tagged "tag" after idling and drops the counter to 0. The picker finishes only once the
        // dialog is dismissed, and the dismissal also sets SolritiaAdsShown.
        MainActivity.InterstitialCounter = 2;
        picker = Robolectric.buildActivity(ChoiceActivity.class).setup().get();
        picker.onBackPressed();
        AppState.idle();
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("tag"));
        assertEquals(0, MainActivity.InterstitialCounter);
        assertFalse(picker.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        AppState.idle();
        assertTrue(MainActivity.SolritiaAdsShown);
        assertTrue(picker.isFinishing());

        // The next turn goes the other way: no fragment is added and the picker waits for the
        // queued ad work instead. SolritiaAdsShown flips back to false, and the picker finishes
        // after the idle.
        MainActivity.InterstitialCounter = 2;
        picker = Robolectric.buildActivity(ChoiceActivity.class).setup().get();
        picker.onBackPressed();
        assertFalse(picker.isFinishing());
        AppState.idle();
        assertNull(picker.getSupportFragmentManager().findFragmentByTag("tag"));
        assertFalse(MainActivity.SolritiaAdsShown);
        assertTrue(picker.isFinishing());
    }
}
