/*
 * Tests the app's launcher screen, which fetches a privacy policy over HTTP, shows it, and moves
 * on to the splash once the user accepts it. A local HttpServer from PolicyServer serves the files
 * under stubs/policyserver/policies on port 8765. Tests that need a working fetch start it, and
 * the tear-down stops it. The screen moves from Page1, which reports loading or a lost connection
 * and offers a retry, to Page2 with the policy button, the tick box and Accept. Tests wait with
 * AppState.waitFor, which lets background work and the main looper run, until Page2 or the
 * lost-connection text shows.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import policyserver.PolicyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {
    /**
     * A relative path, resolved against the directory the tests run in; the file for the app's key
     * must be there both for the server to serve it and for policy() to read it.
     */
    static final Path POLICIES = Paths.get("stubs/policyserver/policies");
    /**
     * Stays null in tests that never start the server, hence the check in the tear-down.
     */
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without delay so the port is free for the next test.
        if (server != null)
            server.stop(0);
    }

    void startServer() throws Exception {
        // The fetch tests pass only if the app's request reaches this port.
        server = PolicyServer.start(8765, POLICIES);
    }

    static void touch(View view) {
        // The screen's views respond to touch events, so the tests dispatch ACTION_UP directly
        // rather than calling performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static int image(ImageView view) {
        // The resource ID the image was created from; this tells the active and passive Accept
        // images apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String text(PolicyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The policy text that the stand-in server keeps for the app's key. */
    static String policy(PolicyActivity activity) throws Exception {
        // Reads the file named after the app's solritiaKey string plus .txt, decoded as UTF-8; the
        // screen must show this text exactly.
        return new String(Files.readAllBytes(POLICIES.resolve(activity.getString(R.string.solritiaKey) + ".txt")), StandardCharsets.UTF_8);
    }

    static ConnectivityManager connectivity() {
        // Taken from the application, so shadow changes reach the network state the activity sees.
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    PolicyActivity waitForPage2() throws Exception {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        AppState.waitFor(() -> activity.findViewById(R.id.Page2).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void policyIsFetchedShownAcceptedAndThenSkipped() throws Exception {
        startServer();
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent must point at this screen, so a fresh start begins here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PolicyActivity.class.getName(), launcher.getComponent().getClassName());
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class, launcher).setup().get();
        // Before the fetch completes, the connection label shows the loading text.
        assertEquals(activity.getString(R.string.PrivacyPolicy_Loading), text(activity, R.id.Connection));
        AppState.waitFor(() -> activity.findViewById(R.id.Page2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.Page1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.PrivacyView).getVisibility());

        // Touching the policy button replaces the rules with the policy text, which must match the
        // served file exactly.
        touch(activity.findViewById(R.id.PrivacyButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.PrivacyView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.Rules).getVisibility());
        assertEquals(policy(activity), text(activity, R.id.PrivacyPolicy));

        // Ticking the box makes Accept active; accepting then starts the splash and finishes this
        // screen.
        touch(activity.findViewById(R.id.CheckApplyPolicy));
        assertEquals(R.drawable.btn_accept_active, image(activity.findViewById(R.id.Accept)));
        touch(activity.findViewById(R.id.Accept));
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // the next start goes straight to the splash
        PolicyActivity next = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        // With acceptance stored, a new launch goes straight to the splash and finishes without
        // adding any fragment.
        Intent splash = shadowOf(next).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(next.isFinishing());
        assertTrue(next.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void aRecreatedScreenStillShowsTheLoadedPolicy() throws Exception {
        startServer();
        ActivityController<PolicyActivity> controller = Robolectric.buildActivity(PolicyActivity.class).setup();
        AppState.waitFor(() -> controller.get().findViewById(R.id.Page2).getVisibility() == View.VISIBLE);

        // After recreation, a single idle is enough to see the loaded policy again, with no wait
        // for another fetch.
        PolicyActivity activity = controller.recreate().get();
        AppState.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Page2).getVisibility());
        touch(activity.findViewById(R.id.PrivacyButton));
        assertEquals(policy(activity), text(activity, R.id.PrivacyPolicy));
    }

    @Test
    public void acceptNeedsTheTick() throws Exception {
        startServer();
        PolicyActivity activity = waitForPage2();
        CheckBox box = activity.findViewById(R.id.CheckApplyPolicy);
        ImageView accept = activity.findViewById(R.id.Accept);

        // Two touches leave the box unchecked. Accept then stays passive, starts nothing, and
        // stores no PrivacyPolitycsApplied flag in the activity's private preferences.
        touch(box);
        touch(box);
        assertFalse(box.isChecked());
        assertEquals(R.drawable.btn_accept_passive, image(accept));
        touch(accept);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(activity.getPreferences(0).getBoolean("PrivacyPolitycsApplied", false));
    }

    @Test
    public void withoutConnectionPage1SaysSoAndRetryFetchesOnceItIsBack() throws Exception {
        startServer();
        // The current network is kept so it can be restored later; with no active network, the
        // screen reports the lost connection on Page1.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        String lost = activity.getString(R.string.PrivacyPolicy_LostIntenetConnection);
        AppState.waitFor(() -> text(activity, R.id.Connection).equals(lost));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Page1).getVisibility());

        // Once the network is back, touching CheckConnection fetches again and reaches Page2.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        touch(activity.findViewById(R.id.CheckConnection));
        AppState.waitFor(() -> activity.findViewById(R.id.Page2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void retryAfterBothUrlsFailedStartsOverOnceTheServerIsUp() throws Exception {
        // With no server running, the fetch fails and the lost-connection text appears. Starting
        // the server and retrying still reaches Page2, so a retry starts the fetch over instead of
        // staying failed.
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        String lost = activity.getString(R.string.PrivacyPolicy_LostIntenetConnection);
        AppState.waitFor(() -> text(activity, R.id.Connection).equals(lost));

        startServer();
        touch(activity.findViewById(R.id.CheckConnection));
        AppState.waitFor(() -> activity.findViewById(R.id.Page2).getVisibility() == View.VISIBLE);
    }
}
