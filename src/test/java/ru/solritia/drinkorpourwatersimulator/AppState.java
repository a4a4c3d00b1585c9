package ru.solritia.drinkorpourwatersimulator;

import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.solritia.privacypolicylibrary.PrivacyPoliceFragment;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the app keeps its state in static fields, which outlive a test in Robolectric. */
final class AppState {

    /** Puts every static flag and counter of the app (and of the ad stand-ins) back to a fresh start. */
    static void reset() throws IllegalAccessException {
        // Only non-final primitive statics are touched, so object fields such as MainActivity.SP
        // or MyFont keep their values from one test to the next.
        for (Class<?> owner : new Class<?>[]{MainActivity.class, PrivacyPoliceFragment.class, InterstitialAd.class, UnityAds.class})
            for (Field field : owner.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    // A boolean gets false and any other primitive gets an Integer 0, which
                    // Field.set accepts for int and wider numeric fields.
                    field.set(null, field.getType() == boolean.class ? (Object) false : (Object) 0);
                }
    }

    /** Runs what is due on the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main thread's clock run until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 200 rounds of 50 ms real sleep, about 10 s. Each round also moves
        // the paused main looper 500 ms ahead, up to 100 s of posted delays in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // The condition is checked once more after the loop, so the last round's result counts.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
