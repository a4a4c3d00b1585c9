/*
 * Gates the app behind a privacy policy screen. If the flag in this activity's own preferences is
 * set, it goes straight to SplashActivity. Otherwise it adds PrivacyPoliceFragment and waits for
 * the fragment to call OnAccept, which takes the same path to SplashActivity.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.solritia.privacypolicylibrary.OnPrivacy;
import com.solritia.privacypolicylibrary.PrivacyPoliceFragment;

public class PolicyActivity extends AppCompatActivity implements OnPrivacy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        FragmentManager FM = getSupportFragmentManager();
        FragmentTransaction FT = FM.beginTransaction();
        PrivacyPoliceFragment PF = new PrivacyPoliceFragment();

        // getPreferences reads a file private to this activity. When the flag is set, the
        // transaction is begun but never committed, so no fragment is added.
        if (getPreferences(MODE_PRIVATE).getBoolean("PrivacyPolitycsApplied", false)) {
            Intent SplashActivity = new Intent(PolicyActivity.this, SplashActivity.class);
            startActivity(SplashActivity);
            finish();
        } else {
            PF.initializeOnAcceptListener(this);
            FT.add(R.id.policy_id, PF, "policy_fragment");
            FT.commit();
        }
    }

    /**
     * finish() removes this screen, so pressing back from the splash does not return to the
     * policy.
     */
    public void ToSplash() {
        Intent SplashActivity = new Intent(PolicyActivity.this, SplashActivity.class);
        startActivity(SplashActivity);
        finish();
    }

    @Override
    public void OnAccept() {
        ToSplash();
    }
}
