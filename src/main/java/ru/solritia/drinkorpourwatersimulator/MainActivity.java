/*
 * Runs the main menu: its buttons, a shared SoundPool and three ad sources. A Unity Ads finish
 * unlocks whichever drinks are flagged as chosen. An interstitial is rebuilt on each resume and
 * may stand between the start button and ChoiceActivity. An AdsIcon is polled every half second
 * until its image can be shown. The rate dialog is a layout inside activity_main that is shown and
 * hidden; star taps change its look and, for four or five stars, open the store page. Static
 * fields keep the press counter, sound ids and unlock state across instances of this activity.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solritia.appacheads.AdsIcon;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class MainActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener
{
    /**
     * Counts Start and MoreGames presses since the last interstitial closed. It is static, so it
     * survives this activity being recreated, and Start shows the ad only once it exceeds 1.
     */
    static int InterstitialCounter = 0;
    static boolean SolritiaAdsShown = false;

    static int LiquidChargingSoundID;
    static int LiquidChargingSoundStreamID;
    static int LiquidDischargingSoundID;
    static int LiquidDischargingSoundStreamID;

    static int SendSoundID;
    static int ClickSoundID;
    /**
     * The shared pool is released and rebuilt in every onCreate, and each *SoundID below is valid
     * only for the pool that loaded it.
     */
    static SoundPool SP;
    /**
     * These Chosen flags are read by the Unity Ads finish callback to pick which drink to unlock.
     */
    static boolean Cocktail1Chosen;
    static boolean Cocktail2Chosen;
    static boolean MilkChosen;
    static boolean TeaChosen;
    static boolean CokeChosen;
    static boolean WaterWithLemonChosen;
    static boolean WaterChosen;

    /**
     * These are set to true only in onUnityAdsFinish, are never reset here, and being static they
     * last as long as the process.
     */
    static boolean Cocktail1Unlocked;
    static boolean Cocktail2Unlocked;
    static boolean MilkUnlocked;
    static boolean TeaUnlocked;
    static boolean CokeUnlocked;
    static boolean WaterWithLemonUnlocked;

    static boolean SmoothieChosen;
    static Typeface MyFont;

    static UnityAds mUnityAds;

    static int Rate_count = 0;

    ImageView adsIconImage;
    TextView solritiaIconText;
    AdsIcon solritiaIcon;
    Bitmap iconImage;
    Handler h;
    Runnable run;
    /**
     * Becomes true once the icon bitmap is placed, so the polling runnable sets the image at most
     * once.
     */
    boolean bitmapSet;

    PercentRelativeLayout dialogLayout;
    TextView textViewDialog;
    ImageButton btn_back;
    ImageButton btn_star1;
    ImageButton btn_star2;
    ImageButton btn_star3;
    ImageButton btn_star4;
    ImageButton btn_star5;
    ImageButton btn_send;
    EditText edit;
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Full Screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //SolritiaIcon
        adsIconImage = findViewById(R.id.imageViewIcon);
        // Touches on the icon go to onTouch, which opens the icon ad on ACTION_DOWN once it has
        // loaded.
        adsIconImage.setOnTouchListener(this);
        solritiaIcon = new AdsIcon();
        solritiaIconText = findViewById(R.id.textViewIcon);

        //Rate dialog empty initialization
        edit = findViewById(R.id.Edit_text);

        dialogLayout = findViewById(R.id.Rate_wnd);
        // Registering a listener makes the dialog background clickable, so taps on it are consumed
        // there; onClick has no case for its id, so they do nothing.
        dialogLayout.setOnClickListener(this);

        textViewDialog = findViewById(R.id.textViewDialog);
        btn_back = findViewById(R.id.btn_back);
        btn_star1 = findViewById(R.id.btn_star1);
        btn_star2 = findViewById(R.id.btn_star2);
        btn_star3 = findViewById(R.id.btn_star3);
        btn_star4 = findViewById(R.id.btn_star4);
        btn_star5 = findViewById(R.id.btn_star5);
        btn_send = findViewById(R.id.btn_send);

        btn_back.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        btn_star1.setOnClickListener(this);
        btn_star2.setOnClickListener(this);
        btn_star3.setOnClickListener(this);
        btn_star4.setOnClickListener(this);
        btn_star5.setOnClickListener(this);

        // Loading starts first, and iconInitialize then polls isLoaded() for the result.
        requestNewSolritiaIcon();
        iconInitialize();

        // initialise Unity Ads
        mUnityAds = new UnityAds();
        IUnityAdsListener UnityAdsListener = new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId)
            {

            }
            @Override
            public void onUnityAdsStart(String placementId)
            {

            }
            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState)
            {
                // finishState is not examined, so any finish unlocks every drink whose Chosen flag
                // is set, and more than one can unlock at once. WaterChosen and SmoothieChosen
                // have no unlock flag here.
                if(Cocktail1Chosen)
                {
                    Cocktail1Unlocked = true;
                }

                if(Cocktail2Chosen)
                {
                    Cocktail2Unlocked = true;
                }

                if(MilkChosen)
                {
                    MilkUnlocked = true;
                }

                if(CokeChosen)
                {
                    CokeUnlocked = true;
                }

                if(TeaChosen)
                {
                    TeaUnlocked = true;
                }

                if(WaterWithLemonChosen)
                {
                    WaterWithLemonUnlocked = true;
                }
            }
            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s)
            {

            }
        };

        // initialize runs only on supported devices; elsewhere the listener is never registered
        // and nothing is unlocked through it.
        if (UnityAds.isSupported())
        {

            mUnityAds.initialize(this, "YOUR_UNITY_GAME_ID", UnityAdsListener);
        }

        // Показываем баннер
        AdView mAdView = findViewById(R.id.AdCustomView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //SoundPool initialization (the pool of an earlier menu is released first)
        if (SP != null)
            SP.release();
        // The Builder path is taken only above LOLLIPOP, that is API 22 and up. Older versions use
        // the legacy constructor, which plays at most one stream at a time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            SP = new SoundPool.Builder().setAudioAttributes(audioAttrib).build();
        } else {
            SP = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        //Get sound IDs
        ClickSoundID = SP.load(this, R.raw.click, 1);
        LiquidDischargingSoundID = SP.load(this, R.raw.liquid_discharging, 1);
        LiquidChargingSoundID = SP.load(this, R.raw.liquid_charging, 1);
        SendSoundID = SP.load(this, R.raw.send, 1);

        //Set custom font
        MyFont = Typeface.createFromAsset(getAssets(), "fonts/intro_cond_black_free.otf");

        //Set animations for buttons
        Animation Scaling1 = AnimationUtils.loadAnimation(this, R.anim.scaling1);
        ImageButton ImageButtonStart = findViewById(R.id.imageButton_start);
        ImageButtonStart.startAnimation(Scaling1);
        Animation Scaling2 = AnimationUtils.loadAnimation(this, R.anim.scaling2);
        ImageButton ImageButtonMoreGames = findViewById(R.id.imageButton_more_games);
        ImageButtonMoreGames.startAnimation(Scaling2);
        ImageButton ImageButtonRate = findViewById(R.id.imageButton_rate);
        ImageButtonRate.startAnimation(Scaling1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Make an ad request
        AdRequest adRequest = new AdRequest.Builder().build();
        // Prepare the Interstitial Ad Activity
        mInterstitialAd = new InterstitialAd(this);
        // Insert the Ad Unit ID
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(adRequest);
        // Prepare an Interstitial Ad Listener
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded()
            {
            }

            public void onAdClosed()
            {
                // Closing the ad resets the counter and opens ChoiceActivity, finishing the move
                // that Start handed to the ad.
                InterstitialCounter = 0;
                Intent ChoiceActivity = new Intent(MainActivity.this, ChoiceActivity.class);
                startActivity(ChoiceActivity);
            }
        });
    }

    //Start button
    public void Start(View v)
    {
        // On the first press the counter becomes 1, so the menu goes straight to ChoiceActivity.
        // On the second it becomes 2, and if an ad is loaded it is shown instead, with onAdClosed
        // doing the navigation. A MoreGames press also counts, so MoreGames followed by Start
        // already qualifies.
        ++InterstitialCounter;

        //Play sound and show interstitial ads or go to ChoiceActivity
        SP.play(ClickSoundID, 1, 1, 0, 0, 1);
        if (mInterstitialAd.isLoaded() && InterstitialCounter > 1) {
            mInterstitialAd.show();
        }
        else {
            Intent ChoiceActivity = new Intent(this, ChoiceActivity.class);
            startActivity(ChoiceActivity);
        }
    }

    //More games button
    public void MoreGames(View v)
    {
        ++InterstitialCounter;
        //Play sound and open Google Play market
        SP.play(ClickSoundID, 1, 1, 0, 0, 1);
        // If no app can handle this ACTION_VIEW uri, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
        startActivity(intent);
    }

    public boolean onTouch(View view,MotionEvent event)
    {
        // ACTION_MASK strips the pointer index bits before the action is compared.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                switch (view.getId()) {
                    case R.id.imageViewIcon:
                        if (solritiaIcon.isLoaded() == true) {
                            solritiaIcon.show(getSupportFragmentManager(), "tag");
                            solritiaIconText.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                break;
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    private void requestNewSolritiaIcon() {
        solritiaIcon.LoadAd("YOUR_SOLRITIA_ADS_KEY", getApplicationContext());
    }

    private void iconInitialize() {
        // The callback returns false, so messages fall through to default handling; this handler
        // is used only for posted runnables.
        h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });

        run = new Runnable() {
            @Override
            public void run() {
                // Once isLoaded() is true and a non-null image arrives, the bitmap is set and
                // bitmapSet blocks further updates. The runnable still reposts itself every 500 ms
                // until onDestroy removes it.
                if (solritiaIcon.isLoaded() == true && bitmapSet == false) {
                    iconImage = solritiaIcon.getImage();
                    if (iconImage != null && bitmapSet == false) {
                        adsIconImage.setImageBitmap(iconImage);
                        solritiaIconText.setVisibility(View.VISIBLE);
                        bitmapSet = true;
                    }
                }
                h.postDelayed(this, 500);
            }
        };
        h.post(run);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (h != null) {
            // Without this, the self-posting runnable would keep running, and keep this activity
            // referenced, after destroy.
            h.removeCallbacks(run);
        }
    }

    /**
     * Back first closes the rate dialog if it is visible, and only a later press finishes the
     * activity. super is not called, so finish() is the only way out.
     */
    public void onBackPressed() {
        PercentRelativeLayout Rate = findViewById(R.id.Rate_wnd);
        if (Rate.getVisibility() == View.VISIBLE) {
            Rate.setVisibility(View.INVISIBLE);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the four- and five-star branches use this intent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (v.getId()) {
            case R.id.btn_back:

                //Play sound and close Rate dialog
                SP.play(ClickSoundID, 1, 1, 0, 0, 1);

                 PercentRelativeLayout Rate = findViewById(R.id.Rate_wnd);
                Rate.setVisibility(View.INVISIBLE);

                break;

            case R.id.btn_send:

                // Send puts the dialog back in its starting look: star2 and send2 images, send
                // button and text field hidden, then a toast. The typed text is not read here.
                SP.play(SendSoundID,1,1,0,0,1);

                 Rate = findViewById(R.id.Rate_wnd);
                Rate.setVisibility(View.INVISIBLE);
                btn_send.setBackgroundResource(R.drawable.send2);
                btn_star1.setBackgroundResource(R.drawable.star2);
                btn_star2.setBackgroundResource(R.drawable.star2);
                btn_star3.setBackgroundResource(R.drawable.star2);
                btn_star4.setBackgroundResource(R.drawable.star2);
                btn_star5.setBackgroundResource(R.drawable.star2);
                btn_send.setVisibility(View.INVISIBLE);
                edit.setVisibility(View.INVISIBLE);
                Toast.makeText(this, getString(R.string.send), Toast.LENGTH_SHORT).show();
                break;

            // Stars 1 to 3 fill up to the tapped star, switch to the screen2 background and reveal
            // the text field and send button. Stars above the tapped one are not cleared, so
            // tapping star 3 and then star 1 leaves three filled.
            case R.id.btn_star1:
                btn_star1.setBackgroundResource(R.drawable.star1);
                dialogLayout.setBackgroundResource(R.drawable.screen2);
                btn_send.setVisibility(View.VISIBLE);
                edit.setVisibility(View.VISIBLE);

                break;

            case R.id.btn_star2:
                btn_star1.setBackgroundResource(R.drawable.star1);
                btn_star2.setBackgroundResource(R.drawable.star1);
                dialogLayout.setBackgroundResource(R.drawable.screen2);
                btn_send.setVisibility(View.VISIBLE);
                edit.setVisibility(View.VISIBLE);
                break;

            case R.id.btn_star3:
                btn_star1.setBackgroundResource(R.drawable.star1);
                btn_star2.setBackgroundResource(R.drawable.star1);
                btn_star3.setBackgroundResource(R.drawable.star1);
                dialogLayout.setBackgroundResource(R.drawable.screen2);
                btn_send.setVisibility(View.VISIBLE);
                edit.setVisibility(View.VISIBLE);
                break;

            case R.id.btn_star4:

                btn_star1.setBackgroundResource(R.drawable.star1);
                btn_star2.setBackgroundResource(R.drawable.star1);
                btn_star3.setBackgroundResource(R.drawable.star1);
                btn_star4.setBackgroundResource(R.drawable.star1);
                // Four or five stars skip the text form: they open this app's store page by
                // package name and then hide the dialog.
                SP.play(ClickSoundID,1,1,0,0,1);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);

                PercentRelativeLayout Rate_2 = findViewById(R.id.Rate_wnd);
                Rate_2.setVisibility(View.INVISIBLE);

                break;

            case R.id.btn_star5:

                btn_star1.setBackgroundResource(R.drawable.star1);
                btn_star2.setBackgroundResource(R.drawable.star1);
                btn_star3.setBackgroundResource(R.drawable.star1);
                btn_star4.setBackgroundResource(R.drawable.star1);
                btn_star5.setBackgroundResource(R.drawable.star1);


                SP.play(ClickSoundID,1,1,0,0,1);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);

                PercentRelativeLayout Rate_3 = findViewById(R.id.Rate_wnd);
                Rate_3.setVisibility(View.INVISIBLE);

                break;
        }
    }

    public void Rate(View view)
    {
        //Play sound and open Rate dialog
        SP.play(ClickSoundID,1,1,0,0,1);

        // Nothing is reset on opening, so the dialog shows whatever star and send state it was
        // last left in.
        dialogLayout.setVisibility(View.VISIBLE);
    }
}
