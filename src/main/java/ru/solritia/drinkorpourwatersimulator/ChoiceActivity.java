/*
 * Drink-selection screen of the game: it animates eight drink buttons, starts the game screen for
 * an unlocked drink and offers a video ad prompt for a locked one. Selection and unlock state live
 * in static fields of MainActivity, which this screen reads and writes, and each drink tap clears
 * every Chosen flag before its handler sets its own. A shared MainActivity.InterstitialCounter is
 * raised by most taps and gates full-screen ads, which appear on a drink tap or a back press once
 * it exceeds 1. The interstitial is rebuilt in each onResume, before any tap handler can use it. A
 * rating window, shown from onResume after MainActivity.Rate_count passes 2, sends high ratings to
 * the store page and low ones to a feedback field.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solritia.appacheads.AdsDialog;
import com.solritia.appacheads.SolriTiaAdsListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.UnityAds;

public class ChoiceActivity extends AppCompatActivity implements View.OnClickListener  {

    /**
     * Set true by onBackPressed just before it shows the interstitial, so the interstitial's close
     * handler finishes the screen instead of opening the game; no other shown code assigns it.
     */
    boolean GoBack;
    /**
     * Recreated and reloaded in every onResume; the back and drink handlers call it without a null
     * check, which works because onResume runs before the user can tap.
     */
    InterstitialAd mInterstitialAd;
    TextView textViewDialog;
    ImageButton btn_back, btn_star1, btn_star2, btn_star3, btn_star4, btn_star5, btn_send;
    EditText edit;
    PercentRelativeLayout dialogLayout, Rate;
    /**
     * Second ad source, loaded once in onCreate; its close handler finishes this screen.
     */
    AdsDialog dial = new AdsDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flags are set before super.onCreate and setContentView, so the window
        // starts without a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);


        edit = findViewById(R.id.Edit_text);
        dialogLayout = findViewById(R.id.Rate_wnd);
        // The rating window gets this activity as its click listener, but its own id matches no
        // case in onClick, so taps on its background change nothing while being kept from the
        // views beneath it.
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

        // Banner loaded with a default request; no listener is attached to it here.
        AdView AdView1 = findViewById(R.id.AdCustomView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView1.loadAd(adRequest);

        TextView TextViewAdsQuestion = findViewById(R.id.textView_ads_question);
        TextViewAdsQuestion.setTypeface(MainActivity.MyFont);
        LinearLayout LinearLayoutAd = findViewById(R.id.LinearLayoutAd);
        // Swallow touches so the views under the ad prompt stay inactive
        LinearLayoutAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // One Animation instance is shared by all eight drink buttons, all started here, so they
        // scale together.
        Animation Scaling = AnimationUtils.loadAnimation(this, R.anim.scaling1);
        ImageButton ImageButtonWater = findViewById(R.id.imageButton_water);
        ImageButtonWater.startAnimation(Scaling);
        ImageButton ImageButtonSmoothie = findViewById(R.id.imageButton_smoothie);
        ImageButtonSmoothie.startAnimation(Scaling);
        ImageButton ImageButtonCocktail1 = findViewById(R.id.imageButton_cocktail1);
        ImageButtonCocktail1.startAnimation(Scaling);
        ImageButton ImageButtonCocktail2 = findViewById(R.id.imageButton_cocktail2);
        ImageButtonCocktail2.startAnimation(Scaling);
        ImageButton ImageButtonMilk = findViewById(R.id.imageButton_milk);
        ImageButtonMilk.startAnimation(Scaling);
        ImageButton ImageButtonCoke = findViewById(R.id.imageButton_coke);
        ImageButtonCoke.startAnimation(Scaling);
        ImageButton ImageButtonTea = findViewById(R.id.imageButton_tea);
        ImageButtonTea.startAnimation(Scaling);
        ImageButton ImageButtonWaterLemon = findViewById(R.id.imageButton_water_lemon);
        ImageButtonWaterLemon.startAnimation(Scaling);

        // onFailed and onAdLoaded do nothing; only the close event changes state.
        dial.setListener(new SolriTiaAdsListener() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                // Closing the dialog ad resets the counter and sets SolritiaAdsShown, so the next
                // back press tries the interstitial first; the screen then finishes.
                MainActivity.InterstitialCounter = 0;
                MainActivity.SolritiaAdsShown = true;
                finish();
            }


        });

        // Loaded with the application context rather than the activity.
        dial.LoadAd("YOUR_ADS_DIALOG_ID", getApplicationContext());

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Example: with Rate_count at 3 on return to this screen, the rating window appears and
        // the count restarts from 0; at 2 or less nothing changes.
        if (MainActivity.Rate_count > 2) {
            PercentRelativeLayout Rate_wnd = findViewById(R.id.Rate_wnd);
            Rate_wnd.setVisibility(View.VISIBLE);
            MainActivity.Rate_count = 0;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        // A fresh InterstitialAd on each resume replaces any ad loaded earlier, and its listener
        // is attached only after loadAd has been called.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }

            // Closing the interstitial always resets the counter. A drink tap (GoBack false) then
            // proceeds to the game, while a back press finishes and clears SolritiaAdsShown so the
            // AdsDialog is tried first next time.
            public void onAdClosed() {
                MainActivity.InterstitialCounter = 0;
                if (!GoBack) {
                    Intent GameActivity = new Intent(ChoiceActivity.this, GameActivity.class);//Старт активности с игрой
                    startActivity(GameActivity);//Данный метод определен в Activity
                } else {
                    MainActivity.SolritiaAdsShown = false;
                    finish();
                }
            }
                                            }

        );
        // Hiding the ad prompt on resume closes a prompt that was open when the screen was paused,
        // for example while a video ad played.
        LinearLayout linearLayout = findViewById(R.id.LinearLayoutAd);
        linearLayout.setVisibility(View.GONE);

        //IS UNLOCKED or not
        if (MainActivity.Cocktail1Unlocked) {
            ImageButton imageButton = findViewById(R.id.imageButton_cocktail1);
            imageButton.setImageResource(R.drawable.btn_cocktail1_unlocked);
        }
        if (MainActivity.Cocktail2Unlocked) {
            ImageButton imageButton = findViewById(R.id.imageButton_cocktail2);
            imageButton.setImageResource(R.drawable.btn_cocktail2_unlocked);
        }
        if (MainActivity.MilkUnlocked) {
            ImageButton imageButton = findViewById(R.id.imageButton_milk);
            imageButton.setImageResource(R.drawable.btn_milk_unlocked);
        }
        if (MainActivity.CokeUnlocked) {
            ImageButton imageButton = findViewById(R.id.imageButton_coke);
            imageButton.setImageResource(R.drawable.btn_coke_unlocked);
        }
        if (MainActivity.TeaUnlocked) {
            ImageButton imageButton = findViewById(R.id.imageButton_tea);
            imageButton.setImageResource(R.drawable.btn_tea_unlocked);
        }
        if (MainActivity.WaterWithLemonUnlocked) {
            ImageButton imageButton = findViewById(R.id.imageButton_water_lemon);
            imageButton.setImageResource(R.drawable.btn_water_with_lemon_unlocked);
        }

    }


    @Override
    public void onBackPressed() {
        // The increment runs before the rating check, so a back press that only closes the rating
        // window still counts toward the next ad.
        MainActivity.InterstitialCounter++;

        PercentRelativeLayout Rate = findViewById(R.id.Rate_wnd);
        // While the rating window is open, back only hides it and shows no ad.
        if (Rate.getVisibility()==View.VISIBLE){
            Rate.setVisibility(View.INVISIBLE);
        }else{

        // SolritiaAdsShown alternates which ad network is tried first on back: the AdsDialog when
        // it is false, the interstitial when true. With neither ready, or the counter at 1 or
        // less, the screen just finishes.
        if(!MainActivity.SolritiaAdsShown){
            if (dial.isLoaded()&&MainActivity.InterstitialCounter>1) {
                dial.show(getSupportFragmentManager(), "tag");
                // Reset here when the dialog is shown, and again by the dialog's close handler.
                MainActivity.InterstitialCounter = 0;
            } else
            if (mInterstitialAd.isLoaded()&&MainActivity.InterstitialCounter>1) {       //IS READY?
                GoBack = true;
                mInterstitialAd.show();
            } else {
                finish();
            }
        } else{
            if (mInterstitialAd.isLoaded()&&MainActivity.InterstitialCounter>1) {       //IS READY?
                GoBack = true;
                mInterstitialAd.show();
            }else
            if (dial.isLoaded()&&MainActivity.InterstitialCounter>1) {
                dial.show(getSupportFragmentManager(), "tag");
                MainActivity.InterstitialCounter = 0;
            } else {
                finish();
            }

        }

        }
    }

    /**
     * Water and Smoothie pass true, so they always lead to the game; the other six pass their
     * MainActivity unlock flag. Each handler raises the counter once and DrinkClick raises it
     * again, so from 0 a first tap leaves it at 2, enough to show a loaded interstitial.
     */
    public void Water(View v) {
        MainActivity.InterstitialCounter++;
        DrinkClick(true);
        // The Chosen flag is set after DrinkClick has cleared all flags and requested the next
        // screen, so it stays true even for a locked drink that only opened the ad prompt.
        MainActivity.WaterChosen = true;
    }

    public void Smoothie(View v) {
        MainActivity.InterstitialCounter++;
        DrinkClick(true);
        MainActivity.SmoothieChosen = true;
    }

    public void Cocktail1(View v) {
        MainActivity.InterstitialCounter++;
        DrinkClick(MainActivity.Cocktail1Unlocked);
        MainActivity.Cocktail1Chosen = true;
    }

    public void Cocktail2(View v) {
        MainActivity.InterstitialCounter++;
        DrinkClick(MainActivity.Cocktail2Unlocked);
        MainActivity.Cocktail2Chosen = true;
    }

    public void Milk(View v) {
        MainActivity.InterstitialCounter++;
        DrinkClick(MainActivity.MilkUnlocked);
        MainActivity.MilkChosen = true;
    }

    public void Coke(View v) {
        MainActivity.InterstitialCounter++;
        DrinkClick(MainActivity.CokeUnlocked);
        MainActivity.CokeChosen = true;
    }

    public void Tea(View v) {
        MainActivity.InterstitialCounter++;
        DrinkClick(MainActivity.TeaUnlocked);
        MainActivity.TeaChosen = true;
    }

    public void WaterWithLemon(View v) {
        MainActivity.InterstitialCounter++;
        DrinkClick(MainActivity.WaterWithLemonUnlocked);
        MainActivity.WaterWithLemonChosen = true;
    }
    
    /**
     * Resets all eight selection flags so that only the flag set afterwards by the calling drink
     * handler remains true.
     */
    public void AllChoiceToFalse() {
        MainActivity.WaterChosen = false;
        MainActivity.SmoothieChosen = false;
        MainActivity.Cocktail1Chosen = false;
        MainActivity.Cocktail2Chosen = false;
        MainActivity.MilkChosen = false;
        MainActivity.CokeChosen = false;
        MainActivity.TeaChosen = false;
        MainActivity.WaterWithLemonChosen = false;
    }
    
    public void DrinkClick(boolean Unlocked) {
        MainActivity.InterstitialCounter++;
        MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
        AllChoiceToFalse();
        if (Unlocked) {
            // With a loaded interstitial and the counter above 1 the ad shows first, and the game
            // opens from its close handler when GoBack is false; otherwise the game starts at
            // once.
            if (mInterstitialAd.isLoaded()&&MainActivity.InterstitialCounter>1) {
                mInterstitialAd.show();
            } else {
                Intent GameActivity = new Intent(this, GameActivity.class);//Старт активности с игрой
                startActivity(GameActivity);
            }
        } else {
            // A locked drink opens the ad prompt instead of the game; the touch-swallowing layout
            // keeps the drinks behind it inactive.
            LinearLayout LinearLayoutAd = findViewById(R.id.LinearLayoutAd);
            LinearLayoutAd.setVisibility(View.VISIBLE);
        }
    }

    public void AdsAccept(View v) {
        MainActivity.InterstitialCounter++;
        MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
        // Both UnityAds checks are evaluated because & does not short-circuit; when either is
        // false a toast is shown instead of a video.
        if (UnityAds.isInitialized() & UnityAds.isReady()) {
            UnityAds.show(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.video_ads_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses the ad prompt without showing a video or unlocking anything.
     */
    public void AdsCancel(View v) {
        MainActivity.InterstitialCounter++;
        MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
        LinearLayout linearLayout = findViewById(R.id.LinearLayoutAd);
        linearLayout.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        // The view intent is built for every click, but only the four- and five-star cases give it
        // a URI and start it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (v.getId()){
            // One to three stars fill that many stars, switch the window background and reveal the
            // feedback field and send button, keeping the window open.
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
            // Four or five stars fill that many stars, open the app's store page built from the
            // package name and close the rating window.
            case R.id.btn_star4:
                btn_star1.setBackgroundResource(R.drawable.star1);
                btn_star2.setBackgroundResource(R.drawable.star1);
                btn_star3.setBackgroundResource(R.drawable.star1);
                btn_star4.setBackgroundResource(R.drawable.star1);
                MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
                PercentRelativeLayout Rate = findViewById(R.id.Rate_wnd);
                Rate.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_star5:
                btn_star1.setBackgroundResource(R.drawable.star1);
                btn_star2.setBackgroundResource(R.drawable.star1);
                btn_star3.setBackgroundResource(R.drawable.star1);
                btn_star4.setBackgroundResource(R.drawable.star1);
                btn_star5.setBackgroundResource(R.drawable.star1);
                MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
                Rate = findViewById(R.id.Rate_wnd);
                Rate.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_back:
                MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
                Rate = findViewById(R.id.Rate_wnd);
                Rate.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_send:
                // Sending closes the window, sets every star and the send button to their second
                // images, hides the feedback controls and confirms with a toast.
                MainActivity.SP.play(MainActivity.SendSoundID, 1, 1, 0, 0, 1);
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
        }
    }

}
