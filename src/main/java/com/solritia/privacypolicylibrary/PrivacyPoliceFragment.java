/*
 * Shows a privacy-policy screen in a support Fragment, downloads the policy text over HTTP in the
 * background, and records acceptance in the host activity's private preferences. onCreateView
 * finds the views, sets text sizes and touch listeners, starts a one-second UI poll and launches
 * the download. The download task and the poll share state only through static volatile flags and
 * a static text field, so that state outlives a single fragment instance within the process. The
 * poll shows the policy page once the loaded flag is set. Accepting requires the checkbox; it
 * saves the flag, stops the poll, notifies the listener set by initializeOnAcceptListener and
 * removes the fragment.
 */
package com.solritia.privacypolicylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PrivacyPoliceFragment extends Fragment implements SoundPool.OnLoadCompleteListener {

//  ------------------------------------------------------------------------------------------------
//  CONST
//  ------------------------------------------------------------------------------------------------


    private static volatile boolean isPoliticsLoaded = false;
    /**
     * Set while a download task is in flight. InitPolicyText checks it together with
     * isPoliticsLoaded, so repeated calls start no second task.
     */
    private static volatile boolean isPoliticsLoading = false;
    /**
     * Set by doGet only after a JSON body was parsed, and only ever set to true in this class;
     * onPostExecute turns it into isPoliticsLoaded.
     */
    private static volatile boolean haveResponce = false;
    /**
     * Base addresses tried in order. Slot 1 is overwritten in onCreateView with the safeUrl string
     * resource before InitPolicyText runs.
     */
    private static String Urls[] = {"https://policy-host.example/api/privacy/", " "};
    /**
     * Index into Urls for the next request; it moves forward on each failure and returns to 0
     * after the last entry.
     */
    private static int CurrentUrl = 0;

//  ------------------------------------------------------------------------------------------------
//  VARIABLE
//  ------------------------------------------------------------------------------------------------

    //  (links to the objects on the layout)
    PercentRelativeLayout Window, Page1, Page2; //Windows
    /**
     * View fields filled in by initViews; they stay null until onCreateView has run, so
     * setTextSizes, initHandlers and the poll must come after it.
     */
    ImageView checkConnectionButton, policyButton, applyButton;
    TextView connection, connectionText, policyButtonText, privacyPolicy, rules, acceptText;
    ScrollView privacyPolicyScroll;
    CheckBox box;
    /**
     * Handler bound to the looper of the thread that runs onCreateView; it only reschedules
     * updateRunnable and is nulled by DestroyHandler.
     */
    private Handler handler;
    private Runnable updateRunnable;

    //  Variable for link policy text (static like the loaded flag, so a re-created fragment shows it too)
    private static String privacyPolicyString;

    // Link to the interface
    OnPrivacy listener = null;

//  ------------------------------------------------------------------------------------------------
//  INIT FRAGMENT
//  ------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // (remove initialized fragment from window if policy was accepted)
        if (GetPrivacyPolitycsApplied()) {
            // commit only schedules the removal, so the rest of onCreateView still runs and
            // returns a view.
            getActivity().getSupportFragmentManager().beginTransaction().remove(GetCurrentFragment()).commit();
        }

        // (inflate the layout)
        View rootView = inflater.inflate(R.layout.policy_layout, container, false);

        // (init views on the layout)
        initViews(rootView);

        // (add fallback url to urls list)
        Urls[1] = getString(R.string.safeUrl);

        // (init sizes in text views)
        setTextSizes();

        // (make the accept button semi-transparent)
        applyButton.setAlpha(0.5f);

        // (prohibit using Fading edge of scroll view)
        privacyPolicyScroll.setVerticalFadingEdgeEnabled(false);

        // (assign handlers for views)
        initHandlers();

        // (init and update handler to control the updates on the UI)
        UIHandler();

        // (initialize policy text from Internet)
        InitPolicyText();

        return rootView;
    }

//  ------------------------------------------------------------------------------------------------
//  NETWORK
//  ------------------------------------------------------------------------------------------------


    // Get current Fragment
    private Fragment GetCurrentFragment() {
        // Returns this fragment, so the anonymous touch listeners can pass it to remove(), where a
        // bare this would mean the listener.
        return this;
    }

    /**
     * Returns true only when there is an active network and it reports both available and
     * connected; no active network gives false. Reading network state needs the
     * ACCESS_NETWORK_STATE permission.
     */
    public static boolean checkInternetConnection(Context context) {

        //get the connectivity manager
        ConnectivityManager con_manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //check for internet connectivity
        if (con_manager.getActiveNetworkInfo() != null
                && con_manager.getActiveNetworkInfo().isAvailable()
                && con_manager.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }

    // Async Task for link to the server
    public void InitPolicyText() {
        // Both flags are static, so this check spans all instances: nothing starts while a task
        // runs or after the text has loaded.
        if (!isPoliticsLoading && !isPoliticsLoaded) {
            // Set before execute, so the next poll tick already shows the loading message.
            isPoliticsLoading = true;
            // (make async loading the policy text)
            new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... voids) {

                    // This empty string is returned if doGet throws; onPostExecute does not use
                    // the result.
                    String pass = "";

                    try {
                        // (link to the server and get the ready result)
                        pass = doGet(Urls[CurrentUrl] + getString(R.string.solritiaKey) + "/");
                    } catch (Exception e) {
                        // (on failure try the next url in the list; after the last, a retry starts over;
                        // this task is cancelled so that its onPostExecute leaves the next task's flags alone)
                        isPoliticsLoading = false;
                        isPoliticsLoaded = false;
                        // With two entries: a failure on index 0 sets CurrentUrl to 1 and starts a
                        // new task for the fallback. A failure on index 1 sets it to 2, which is
                        // not below 2, so it resets to 0 and nothing more starts until
                        // InitPolicyText is called again, for example from the check-connection
                        // button.
                        CurrentUrl++;
                        if (CurrentUrl < Urls.length) {
                            // The flags were cleared just above, so this nested call passes the
                            // guard in InitPolicyText and starts a fresh task.
                            InitPolicyText();
                            cancel(false);
                        } else
                            CurrentUrl = 0;
                        e.printStackTrace();
                    }
                    return pass;
                }
                @Override
                protected void onPostExecute(String pass) {
                    super.onPostExecute(pass);
                    // Clearing this makes the next poll tick show the lost-connection message
                    // unless the text has loaded.
                    isPoliticsLoading = false;
                    // haveResponce is set only when doGet parsed a response. A run where the
                    // connectivity check failed leaves isPoliticsLoaded false and the first page
                    // stays up.
                    if (haveResponce) {
                        isPoliticsLoaded = true;
                    }
                }
            }.execute();
        }
    }

    // Get information that politics applied
    public boolean GetPrivacyPolitycsApplied(){
        // Reads the acceptance flag from Activity.getPreferences, a file private to the host
        // activity's class, with false as the default. The fragment must be attached, because
        // getActivity is used directly.
        return getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("PrivacyPolitycsApplied", false);
    }

    // Save information that politics applied
    private void SavePrivacyPolitycsApplied()
    {
        // Save the applied policy
        SharedPreferences.Editor edit = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        // Same key that GetPrivacyPolitycsApplied reads; the two must match for a later
        // onCreateView to find acceptance.
        edit.putBoolean("PrivacyPolitycsApplied", true);
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // GetPrivacyPolitycsApplied at once.
        edit.apply();
    }

    // Load the policy text from the server
    public String doGet(String targetUrl) throws Exception {
        URL url = new URL(targetUrl);
        // openConnection only creates the connection object; the request goes out when
        // getInputStream is called below.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // optional default is GET
        connection.setRequestMethod("GET");

        //add request header
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        connection.setRequestProperty("Content-Type", "application/json");

        // Connectivity is checked before any network I/O. If it fails, nothing is read, no
        // exception is thrown and the earlier privacyPolicyString is returned, which is null on a
        // first run. The failure path in doInBackground is then not taken.
        if (checkInternetConnection(getContext())) {
            // getInputStream sends the request; for HTTP error statuses such as 404 it throws, and
            // control goes to the catch in doInBackground.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            // readLine drops line breaks, so a multi-line body is joined into one string before
            // JSON parsing.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            connection.disconnect();
            // The raw body is stored first and then replaced by the "privacy" string of the parsed
            // object. For example, {"privacy":"Text"} gives "Text". If the body is not JSON or
            // lacks that key, a JSONException propagates and the raw body stays in
            // privacyPolicyString.
            privacyPolicyString = response.toString();
            privacyPolicyString = (new JSONObject(response.toString())).getString("privacy");
            // Checked by onPostExecute to mark the policy as loaded.
            haveResponce = true;
        }
        return privacyPolicyString;
    }

//  ------------------------------------------------------------------------------------------------
//  CASES
//  ------------------------------------------------------------------------------------------------

    public void UICurrentStateCheck() {
        // Called every second from updateRunnable. The loaded flag chooses the visible page, and
        // once loaded the policy text is set again on each tick.
        if (isPoliticsLoaded) {
            // Hide FirstPage
            Page1.setVisibility(View.GONE);
            // Open SecondPage
            Page2.setVisibility(View.VISIBLE);
            privacyPolicy.setText(privacyPolicyString);
        } else {
            // Open FirstPage
            Page1.setVisibility(View.VISIBLE);
            // Hide SecondPage
            Page2.setVisibility(View.GONE);
        }

        // The first page's status line reads loading while a task runs and the lost-connection
        // message at all other times.
        if (isPoliticsLoading) {
            connection.setText(getString(R.string.PrivacyPolicy_Loading));
        } else {
            connection.setText(getString(R.string.PrivacyPolicy_LostIntenetConnection));
        }
    }

//  ------------------------------------------------------------------------------------------------
//  HANDLERS
//  ------------------------------------------------------------------------------------------------

    private void UIHandler() {
        // The callback handles no messages and returns false; the handler is only used to post
        // updateRunnable.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {


                // Return answer
                return false;
            }
        }
        );

        updateRunnable = new Runnable() {
            // (reinitialize update every second)
            @Override
            public void run() {
                UICurrentStateCheck();
                // Reschedules itself 1000 ms later, so the poll keeps running until DestroyHandler
                // removes the pending callback.
                handler.postDelayed(this, 1000);
            }
        };

        // (start the Update)
        handler.post(updateRunnable);
    }

//  ------------------------------------------------------------------------------------------------
//  APPEARANCE
//  ------------------------------------------------------------------------------------------------

    // (init all views on the layout)
    private void initViews(View rootView) {
        // The generic findViewById infers each field's type. An id missing from policy_layout
        // leaves its field null, and later calls on it would fail.
        Window = rootView.findViewById(R.id.Window);
        Page1 = rootView.findViewById(R.id.Page1);
        Page2 = rootView.findViewById(R.id.Page2);
        checkConnectionButton = rootView.findViewById(R.id.CheckConnection);
        policyButton = rootView.findViewById(R.id.PrivacyButton);
        applyButton = rootView.findViewById(R.id.Accept);
        connection = rootView.findViewById(R.id.Connection);
        connectionText = rootView.findViewById(R.id.ConnectionText);
        policyButtonText = rootView.findViewById(R.id.PrivacyButtonText);
        privacyPolicy = rootView.findViewById(R.id.PrivacyPolicy);
        rules = rootView.findViewById(R.id.Rules);
        acceptText = rootView.findViewById(R.id.AcceptText);
        privacyPolicyScroll = rootView.findViewById(R.id.PrivacyView);
        box = rootView.findViewById(R.id.CheckApplyPolicy);
    }

    // Set Text Sizes Depending Screen Size
    private void setTextSizes() {
        // screenLayout packs several bit fields; the mask below keeps only the screen-size class.
        int size = getContext().getResources().getConfiguration().screenLayout;

        size = size & Configuration.SCREENLAYOUT_SIZE_MASK;

        float policyButtonText_size = 11f;
        float privacyPolicy_size = 15f;
        float rules_size = 20f;
        float connection_size = 15f;
        float connectionText_size = 15f;
        float acceptText_size = 15f;


        // Each size class above SMALL multiplies every base size by 1.5 once more. For example,
        // the policy text's 15 sp becomes 22.5 on NORMAL, 33.75 on LARGE and 50.625 on XLARGE.
        // SMALL and an undefined size keep the base values.
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                 break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                policyButtonText_size *= 1.5f;
                privacyPolicy_size *= 1.5f;
                rules_size *= 1.5f;
                connection_size *= 1.5f;
                connectionText_size *= 1.5f;
                acceptText_size *= 1.5f;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                policyButtonText_size *= (1.5f*1.5f);
                privacyPolicy_size *= (1.5f*1.5f);
                rules_size *= (1.5f*1.5f);
                connection_size *= (1.5f*1.5f);
                connectionText_size *= (1.5f*1.5f);
                acceptText_size *= (1.5f*1.5f);
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                policyButtonText_size *= (1.5f*1.5f*1.5f);
                privacyPolicy_size *= (1.5f*1.5f*1.5f);
                rules_size *= (1.5f*1.5f*1.5f);
                connection_size *= (1.5f*1.5f*1.5f);
                connectionText_size *= (1.5f*1.5f*1.5f);
                acceptText_size *= (1.5f*1.5f*1.5f);
        }

        // (set sizes to the fields and view)
        policyButtonText.setTextSize(policyButtonText_size);
        // setTextSize with one float argument takes scaled pixels (sp).
        privacyPolicy.setTextSize(privacyPolicy_size);
        rules.setTextSize(rules_size);
        connection.setTextSize(connection_size);
        connectionText.setTextSize(connectionText_size);
        acceptText.setTextSize(acceptText_size);
    }

//  ------------------------------------------------------------------------------------------------
//  BUTTONS
//  ------------------------------------------------------------------------------------------------

    // (init handlers and touch listeners on the fragment)
    private void initHandlers() {
        // Each touch listener acts only on ACTION_UP and returns true for every event. It
        // therefore consumes the gesture from ACTION_DOWN on and gets the release even when the
        // finger lifts outside the view. The other listed cases do nothing.
        checkConnectionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                            break;
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        break;
                    case MotionEvent.ACTION_BUTTON_RELEASE:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        // Retries the download; while a task runs or after the text has loaded,
                        // the guard in InitPolicyText makes this a no-op.
                        InitPolicyText();
                        break;
                }
                return true;
            }
        });

        policyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        break;
                    case MotionEvent.ACTION_BUTTON_RELEASE:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        // Shows the scroll view and policy text, and hides the button, its label
                        // and the rules. The text is copied from the static field at tap time, so
                        // it is null if nothing has loaded yet.
                        privacyPolicyScroll.setVisibility(View.VISIBLE);
                        privacyPolicy.setVisibility(View.VISIBLE);
                        // (give text of Privacy Policy into field)
                        privacyPolicy.setText(privacyPolicyString);
                        policyButtonText.setVisibility(View.GONE);
                        policyButton.setVisibility(View.GONE);
                        rules.setVisibility(View.GONE);
                        break;
                }
                return true;
            }
        });


        applyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        break;
                    case MotionEvent.ACTION_BUTTON_RELEASE:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        // (accept only when the checkbox is set)
                        if (box.isChecked()) {
                            // The order matters. The flag is saved first, so a re-created fragment
                            // removes itself. The poll is stopped before removal so it no longer
                            // updates these views. Then the listener is told, and the fragment is
                            // removed.
                            SavePrivacyPolitycsApplied();
                            // Destroy Old Handler
                            DestroyHandler();
                            if (listener != null) {
                                listener.OnAccept();
                            }
                            // The fragment must still be attached here, because getActivity is
                            // used directly.
                            getActivity().getSupportFragmentManager().beginTransaction().remove(GetCurrentFragment()).commit();
                        }
                        break;
                }
                return true;
            }
        });

        // (toggle the checkbox and the accept button image)
        box.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_BUTTON_PRESS:

                        break;
                    case MotionEvent.ACTION_BUTTON_RELEASE:

                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:
                        // The listener consumes every event, so the CheckBox's own click toggling
                        // never runs. The state is flipped here, and the accept button image is
                        // kept in step with it.
                        if (box.isChecked()) {
                            box.setChecked(false);
                            applyButton.setImageResource(R.drawable.btn_accept_passive);
                        } else {
                            box.setChecked(true);
                            applyButton.setImageResource(R.drawable.btn_accept_active);
                        }


                        break;
                }
                return true;
            }
        });
    }

//  ------------------------------------------------------------------------------------------------
//  LISTENERS
//  ------------------------------------------------------------------------------------------------


    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

    }

//  ------------------------------------------------------------------------------------------------
//  DESTROY
//  ------------------------------------------------------------------------------------------------

    // Destroy the Handler
    @Override
    public void onDestroy() {
        // Stops the poll when the fragment is destroyed without being accepted.
        super.onDestroy();
        // Stops the one-second UI poll.
        DestroyHandler();
    }

    // Destroy the Handler
    void DestroyHandler() {
        // A second call after acceptance finds handler null and only assigns null again.
        if (handler != null)
            handler.removeCallbacks(updateRunnable);
        handler = null;
    }

    // Init OnAccept Listener
    public void initializeOnAcceptListener(Activity activity) {
        // A non-null activity that does not implement OnPrivacy throws ClassCastException here. A
        // null activity casts without error and leaves the listener null.
        try {
            listener =  (OnPrivacy) activity;
        } catch (ClassCastException e) {
            // With no listener, accepting only saves the flag and removes the fragment.
            listener = null;
            Log.e("3666", "Interface not implemented");
        }
    }
}
