/*
 * Simulates a glass of the drink picked in MainActivity: the accelerometer gives a tilt angle, and
 * a background thread turns that angle plus a stored liquid area into a trapezoid or triangle
 * drawn on a SurfaceView between background and glass images, pouring off area that no longer
 * fits. onSensorChanged writes SensorAngle, and the loop started by Go() reads it, limits how fast
 * it changes and updates LiquidSquare, which Charge refills. Each drawn frame's liquid shape is
 * also painted as a black-on-white mask into LiquidCanvasBitmap and read back on the next frame,
 * to float the fruit or ice image on the surface and to keep bubbles inside the liquid. onResume
 * starts the loop and sensor listening and onPause stops both. The back button chooses between an
 * ad and closing the screen, using counters shared through MainActivity's static fields.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.solritia.appacheads.AdsDialog;
import com.solritia.appacheads.SolriTiaAdsListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class GameActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Screen size filled in onCreate; DW and DH are copied from it.
     */
    DisplayMetrics DisplayMetrics = new DisplayMetrics();
    Paint mPaint = new Paint();

    /**
     * Canvas that draws into the mask bitmap; after onCreate only the render thread draws on it.
     */
    Canvas LiquidCanvas;
    Bitmap LiquidCanvasBitmap;
    Paint LiquidCanvasPaint = new Paint();
    /**
     * Angle of the previous frame, kept so the next frame's change can be limited.
     */
    float preAngle;
    /**
     * Latest rotation within the screen plane in whole degrees, written by the sensor callback and
     * read once per frame by the render loop.
     */
    float SensorAngle;

    /**
     * Liquid heights at the right and left glass edges in trapezoid mode, and the matching screen
     * y of the surface (DH minus the height).
     */
    float HR, YR, HL, YL;
    /**
     * Width and height of the liquid region in pixels; DH is cut to 80% of the screen height in
     * onCreate.
     */
    float DW, DH;
    /**
     * Angle of the liquid surface in degrees after the per-frame limit.
     */
    float Angle;

    /**
     * Horizontal and vertical legs of the right triangle used in triangle mode.
     */
    float W, H;

    Sensor accelerometer;

    /**
     * Liquid area in square pixels; each frame's shape is solved so that its area equals this
     * value.
     */
    float LiquidSquare;

    /**
     * Set on a frame where liquid was clipped at the top; it drives the pouring sound and, read on
     * the next frame, slows rotation.
     */
    boolean Discharging;
    /**
     * Frames of filling left after Charge; each one adds 1% of DW*DH.
     */
    int ChargePercent;
    /**
     * Loop flag of the render thread; volatile so the false written in onPause is seen by that
     * thread.
     */
    volatile boolean Go;
    SurfaceView SV;
    Thread MyThread;
    /**
     * Exactly one of these is true after onCreate; they select which shape formula applies.
     */
    boolean TrapezeMode, TriangleMode;
    Canvas tempCanvas;
    LinearLayout LinearLayoutUI;

    /**
     * True on a frame whose mode just flipped, so that frame is not drawn.
     */
    boolean ModeSwitch;
    /**
     * Centre of the addition image: X is the target set from the liquid shape, Y the surface found
     * in the mask.
     */
    int Y_addition, X_addition;
    /**
     * Previous frame's addition position, used to cap how far it moves per frame.
     */
    int preY_addition, preX_addition;

    Matrix MatrixAddition;

    Bitmap Addition;

    Bitmap Glass;
    Bitmap Background;
    Bitmap Bubble;
    /**
     * True for drinks drawn with rising bubbles.
     */
    boolean Bubbles;

    /**
     * Top-left corners of the 100 bubbles in screen pixels.
     */
    int[] BubblesX = new int[100];
    int[] BubblesY = new int[100];

    Random Random;

    /**
     * Loop index shared by onCreate and the render thread's loops.
     */
    int i;

    InterstitialAd mInterstitialAd;
    /**
     * Ad dialog shown from onBackPressed, taking turns with the interstitial.
     */
    AdsDialog dial;

    AdView AdCustomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MatrixAddition = new Matrix();

        Random = new Random();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        dial = new AdsDialog();

        AdCustomView = findViewById(R.id.AdCustomView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdCustomView.loadAd(adRequest);

        SV = findViewById(R.id.surfaceView);

        BitmapFactory.Options Options1 = new BitmapFactory.Options();
        // Decodes at 16 bits per pixel and, with inScaled false, at the stored pixel size without
        // density scaling; each image is then scaled directly to the size it needs.
        Options1.inPreferredConfig = Bitmap.Config.RGB_565;
        Options1.inScaled = false;

        getWindowManager().getDefaultDisplay().getMetrics(DisplayMetrics);

        DW = DisplayMetrics.widthPixels;
        DH = DisplayMetrics.heightPixels;

        // Background and glass are stretched to the full screen; the bubble is a square 1/70 of
        // the screen width.
        Background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_drink_screen, Options1), (int) DW, (int) DH, false);
        Glass = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.glass, Options1), (int) DW, (int) DH, false);
        Bubble = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.bubble, Options1), (int) (DW / 70), (int) (DW / 70), false);

        // Drink flags are checked in order and each one sets the paint colour, so if several were
        // true the last would win; only some drinks set an addition image or bubbles.
        if (MainActivity.WaterChosen)
            mPaint.setColor(Color.argb(110, 61, 153, 205));
        if (MainActivity.SmoothieChosen) {
            mPaint.setColor(Color.argb(220, 255, 61, 26));
            Addition = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.addition_lime, Options1), (int) (DW / 1.5), (int) (DW / 1.5), false);
        }
        if (MainActivity.Cocktail1Chosen) {
            Bubbles = true;
            mPaint.setColor(Color.argb(220, 202, 11, 6));
            Addition = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.addition_starfruit, Options1), (int) (DW / 1.5), (int) (DW / 1.5), false);
        }
        if (MainActivity.Cocktail2Chosen) {
            Bubbles = true;
            mPaint.setColor(Color.argb(180, 9, 92, 215));
            Addition = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.addition_cherry, Options1), (int) (DW / 1.5), (int) (DW / 1.5), false);
        }
        if (MainActivity.MilkChosen)
            mPaint.setColor(Color.argb(255, 206, 206, 203));
        if (MainActivity.CokeChosen) {
            Bubbles = true;
            mPaint.setColor(Color.argb(220, 98, 11, 0));
            // Ice is scaled to half the screen width, the other additions to two thirds.
            Addition = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.addition_ice, Options1), (int) (DW / 2), (int) (DW / 2), false);
        }
        if (MainActivity.TeaChosen) {
            mPaint.setColor(Color.argb(220, 142, 33, 27));
            Addition = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.addition_lemon, Options1), (int) (DW / 1.5), (int) (DW / 1.5), false);
        }
        if (MainActivity.WaterWithLemonChosen) {
            mPaint.setColor(Color.argb(110, 61, 153, 205));
            Addition = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.addition_lemon, Options1), (int) (DW / 1.5), (int) (DW / 1.5), false);
        }

        // Off-screen mask of the liquid shape, used for hit tests of bubbles and the addition
        LiquidCanvasBitmap = Bitmap.createBitmap((int) DW, (int) DH, Bitmap.Config.RGB_565);
        LiquidCanvas = new Canvas(LiquidCanvasBitmap);
        // Liquid is painted black on a white fill, so any non-black pixel read back lies outside
        // the liquid; the mask keeps the full screen height because DH is reduced only on the next
        // line.
        LiquidCanvasPaint.setColor(Color.BLACK);

        // Liquid may reach only 80% of the screen height; everything after this, including bubble
        // spawning and the mask scans, uses the reduced value.
        DH *= 0.8f;

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        TrapezeMode = true;

        LinearLayoutUI = findViewById(R.id.LinearLayout_UI);

        // Bubbles start at random points in the liquid region; those outside the liquid are
        // respawned by the render loop.
        if (Bubbles)
            for (i = 0; i <= 99; i++) {
                BubblesX[i] = Random.nextInt((int) DW);
                BubblesY[i] = Random.nextInt((int) DH);
            }

        // The addition starts centred, with the previous X equal, so the first frame's movement
        // cap does not drag it from 0.
        X_addition = (int) DW / 2;
        preX_addition = (int) DW / 2;

        dial.setListener(new SolriTiaAdsListener() {

            @Override
            public void onFailed() {

            }

            @Override
            public void onAdLoaded() {

            }

            // Closing the dialog resets the Charge counter, marks the dialog as the last ad shown
            // so the interstitial is preferred next time, and closes the screen.
            @Override
            public void onAdClosed() {
                MainActivity.InterstitialCounter = 0;
                MainActivity.SolritiaAdsShown = true;
                finish();
            }
        });

        // The dialog is loaded once per activity here, while the interstitial is created and
        // loaded in onResume.
        dial.LoadAd("YOUR_SOLRITIA_ADS_APP_ID", getApplicationContext());
    }

    SensorManager mSensorManager;
    float[] g = new float[3];

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        // Works on a copy, so the normalisation below leaves the event's own array untouched.
        g = event.values.clone();

        // After dividing by the length each component is the cosine of the angle between gravity
        // and a device axis; a phone upright in portrait reads about (0, 9.8, 0) and becomes (0,
        // 1, 0).
        double norm_Of_g = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);

        g[0] = g[0] / (float) norm_Of_g;
        g[1] = g[1] / (float) norm_Of_g;
        g[2] = g[2] / (float) norm_Of_g;

        // Angle between gravity and the screen's normal: 0 when lying face up, 90 when upright,
        // 180 face down.
        int inclination = (int) Math.round(Math.toDegrees(Math.acos(g[2])));

        // Only update the rotation angle when the device is not lying flat
        if (inclination >= 25 && inclination <= 155) {
            // atan2(x, y) measures rotation within the screen plane, 0 when upright in portrait;
            // for example g = (0.5, 0.866, 0) gives 30. Outside the range the previous angle is
            // kept.
            SensorAngle = (int) Math.round(Math.toDegrees(Math.atan2(g[0], g[1])));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag ends the render loop after its current frame; the loop below waits for
        // the thread to exit before the sensor listener is removed.
        Go = false;
        while (MyThread.isAlive()) {
        }
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // A new interstitial is created and loaded on every resume.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {

                // Closing the interstitial clears SolritiaAdsShown so the dialog is preferred on
                // the next back press, then closes the screen.
                MainActivity.InterstitialCounter = 0;
                MainActivity.SolritiaAdsShown = false;
                finish();
            }
        });

        // The flag must be true before Go() starts the thread, otherwise its loop would end at
        // once.
        Go = true;
        Go();
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onBackPressed() {

        // Counted on every back press, whether or not an ad follows.
        MainActivity.Rate_count++;

        if (!MainActivity.SolritiaAdsShown) {
            // The in-house dialog and the interstitial take turns, decided by SolritiaAdsShown.
            // Neither is shown until Charge has been pressed more than once since the last ad, and
            // otherwise back just closes the screen.
            if (!dial.isLoaded() || MainActivity.InterstitialCounter <= 1) {
                if (!mInterstitialAd.isLoaded() || MainActivity.InterstitialCounter <= 1)
                    finish();
                else {
                    mInterstitialAd.show();
                }
            } else {
                dial.show(getSupportFragmentManager(), "tag");
                // On this path the counter is reset at once; after the interstitial it is reset in
                // its onAdClosed.
                MainActivity.InterstitialCounter = 0;
            }
        } else {
            // Mirror of the branch above, with the interstitial tried first.
            if (!mInterstitialAd.isLoaded() || MainActivity.InterstitialCounter <= 1) {
                if (!dial.isLoaded() || MainActivity.InterstitialCounter <= 1)
                    finish();
                else {
                    dial.show(getSupportFragmentManager(), "tag");
                    MainActivity.InterstitialCounter = 0;
                }
            } else {
                mInterstitialAd.show();
            }
        }
    }

    public void Charge(View v) {
        // Each press counts toward the ad threshold checked in onBackPressed.
        MainActivity.InterstitialCounter++;
        // A stream id of 0 means no filling sound is playing, so repeated presses don't stack it;
        // the loop stops the sound and clears the id when filling ends.
        if (MainActivity.LiquidChargingSoundStreamID == 0)
            MainActivity.LiquidChargingSoundStreamID = MainActivity.SP.play(MainActivity.LiquidChargingSoundID, 1, 1, 0, 0, 1);
        // Empties the glass and starts 90 frames of filling, ending at 90% of DW*DH, e.g. 0.9 *
        // 1000 * 1600 = 1,440,000 px².
        LiquidSquare = 0;
        ChargePercent = 90;
    }

    public void Go() {
        // Each call starts one thread; every iteration updates angle, area, shape and sounds,
        // draws a frame and sleeps 7 ms.
        MyThread = new Thread() {

            public void run() {

                while (Go) {

                    try {

                        // SensorAngle is read once per frame, so a sensor update mid-frame cannot
                        // change the angle between the shape maths and the drawing.
                        preAngle = Angle;
                        Angle = SensorAngle;

                        // Limit how fast the liquid surface may rotate per frame
                        if (!MainActivity.SmoothieChosen) {
                            // Discharging still holds the previous frame's value here, since it is
                            // cleared further down; while pouring the surface turns at most 1
                            // degree per frame instead of 5, so a jump from 0 to 20 takes 20
                            // frames rather than 4.
                            if (Discharging) {
                                if (Angle - preAngle > 1) {
                                    Angle = preAngle + 1;
                                }

                                if (Angle - preAngle < -1) {
                                    Angle = preAngle - 1;
                                }
                            }

                            if (!Discharging) {
                                if (Angle - preAngle > 5) {
                                    Angle = preAngle + 5;
                                }

                                if (Angle - preAngle < -5) {
                                    Angle = preAngle - 5;
                                }
                            }
                        }

                        // For the smoothie the limit is always 1 degree per frame.
                        if (MainActivity.SmoothieChosen) {
                            if (Angle - preAngle > 1) {
                                Angle = preAngle + 1;
                            }

                            if (Angle - preAngle < -1) {
                                Angle = preAngle - 1;
                            }
                        }

                        // Filling adds 1% of the region per remaining frame; once none remain, the
                        // filling sound is stopped once and its id cleared.
                        if (ChargePercent >= 1) {
                            LiquidSquare += DW * DH / 100;
                            ChargePercent--;
                        } else {
                            if (MainActivity.LiquidChargingSoundStreamID != 0) {
                                MainActivity.SP.stop(MainActivity.LiquidChargingSoundStreamID);
                                MainActivity.LiquidChargingSoundStreamID = 0;
                            }
                        }

                        // Both flags are worked out again by the shape step below.
                        ModeSwitch = false;
                        Discharging = false;

                        // Buttons and banner show only while the glass holds under 10% of DW*DH;
                        // visibility is changed on the UI thread, and the current-state check
                        // means a change is posted only while the state differs.
                        if (LinearLayoutUI.getVisibility() == View.GONE && LiquidSquare < DW * DH * 0.1f) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    LinearLayoutUI.setVisibility(View.VISIBLE);
                                    AdCustomView.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        if (LinearLayoutUI.getVisibility() == View.VISIBLE && LiquidSquare > DW * DH * 0.1f) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    LinearLayoutUI.setVisibility(View.GONE);
                                    AdCustomView.setVisibility(View.GONE);
                                }
                            });
                        }

                        // Liquid is either a trapezoid spanning the full width or a triangle in one corner
                        if (TrapezeMode) {
                            // The trapezoid spans the full width: its mean height is LiquidSquare
                            // / DW and its edges differ by DW*tan(Angle), so HR = mean - DW*tan/2
                            // and HL = mean + DW*tan/2, keeping (HR+HL)/2*DW equal to
                            // LiquidSquare. E.g. DW 1000, area 500000, Angle 10: mean 500, tan
                            // about 0.176, HR about 412, HL about 588.
                            HR = LiquidSquare / DW - DW * (float) Math.sin(Math.toRadians(Angle)) / (2 * (float) Math.sin(Math.toRadians(90 - Angle)));
                            HL = 2 * LiquidSquare / DW - HR;

                            // A negative edge height means the surface meets the bottom, so the
                            // shape becomes a triangle and this frame is marked as a switch.
                            if ((HR < 0) || (HL < 0)) {
                                TrapezeMode = false;
                                TriangleMode = true;
                                ModeSwitch = true;
                            }

                            // A side rising above DH is clamped to it; if the clamped trapezoid
                            // holds less than LiquidSquare, the excess is poured off by shrinking
                            // LiquidSquare. The check on the other side skips this when that side
                            // is already negative.
                            if (HR > DH) {
                                HR = DH;
                                if (HL > 0) {
                                    if (((HR + HL) / 2 * DW) < LiquidSquare) {
                                        LiquidSquare = (HR + HL) / 2 * DW;
                                        Discharging = true;
                                    }
                                }
                            }
                            if (HL > DH) {
                                HL = DH;
                                if (HR > 0) {
                                    if (((HR + HL) / 2 * DW) < LiquidSquare) {
                                        LiquidSquare = (HR + HL) / 2 * DW;
                                        Discharging = true;
                                    }
                                }
                            }
                            // Heights become screen y by measuring up from DH, the bottom of the
                            // liquid region.
                            YR = DH - HR;
                            YL = DH - HL;
                        } else if (TriangleMode) {
                            if (Angle > 0) {
                                // Right triangle with legs H and W where H/W = tan(Angle) and
                                // H*W/2 = LiquidSquare, so H = sqrt(2*LiquidSquare*tan) and W =
                                // 2*LiquidSquare/H; negative angles flip the sign to keep the root
                                // real. E.g. area 50000 at 45 degrees gives H and W of about 316.
                                // At exactly 0 degrees H keeps its last value.
                                H = (float) Math.sqrt((2 * LiquidSquare * (float) Math.sin(Math.toRadians(Angle)) / (float) Math.sin(Math.toRadians(90 - Angle))));
                            } else if (Angle < 0) {
                                H = (float) Math.sqrt(-(2 * LiquidSquare * (float) Math.sin(Math.toRadians(Angle)) / (float) Math.sin(Math.toRadians(90 - Angle))));
                            }

                            W = 2 * LiquidSquare / H;

                            // Once the base would be wider than the glass, the liquid reaches both
                            // sides and the trapezoid takes over next frame.
                            if (W > DW) {
                                TrapezeMode = true;
                                TriangleMode = false;
                                ModeSwitch = true;
                            }

                            // Same pouring rule as the trapezoid: the height is capped at DH and
                            // any area above it is removed.
                            if (H > DH) {
                                H = DH;
                                if ((H * W / 2) < LiquidSquare) {
                                    LiquidSquare = H * W / 2;
                                    Discharging = true;
                                }
                            }
                            // The triangle's tip lies on one glass edge, so YR and YL both take
                            // its y.
                            YR = DH - H;
                            YL = DH - H;
                        }

                        // The pouring sound starts on the first spilling frame and stops on the
                        // first frame without spilling; a stream id of 0 marks it silent.
                        if (Discharging) {
                            if (MainActivity.LiquidDischargingSoundStreamID == 0)
                                MainActivity.LiquidDischargingSoundStreamID = MainActivity.SP.play(MainActivity.LiquidDischargingSoundID, 1, 1, 0, 0, 1);
                        } else {
                            if (MainActivity.LiquidDischargingSoundStreamID != 0) {
                                MainActivity.SP.stop(MainActivity.LiquidDischargingSoundStreamID);
                                MainActivity.LiquidDischargingSoundStreamID = 0;
                            }
                        }

                        // lockCanvas can return null, for example before the surface exists; then
                        // nothing is drawn and nothing is unlocked.
                        tempCanvas = SV.getHolder().lockCanvas(null);

                        synchronized (SV.getHolder()) {

                            if (tempCanvas != null) {

                                // On a mode-switch frame the shape values don't yet fit the new
                                // mode, so the canvas is posted without drawing.
                                if (!ModeSwitch) {

                                    tempCanvas.drawColor(Color.BLACK);
                                    tempCanvas.drawBitmap(Background, 0, 0, null);

                                    if (Addition != null) {

                                        // Find the liquid surface below the addition, scanning upwards
                                        for (i = (int) DH - 1; i >= 0; i -= 5) {
                                            if (X_addition >= 0 && X_addition <= DW - 1) {
                                                if (LiquidCanvasBitmap.getPixel(X_addition, i) != Color.BLACK) {
                                                    Y_addition = i;
                                                    break;
                                                }
                                            }
                                        }

                                        // X is kept where the whole image fits within the width,
                                        // and Y no lower than DH.
                                        if (X_addition <= Addition.getWidth() / 2)
                                            X_addition = Addition.getWidth() / 2;
                                        if (X_addition >= DW - Addition.getWidth() / 2)
                                            X_addition = (int) (DW - Addition.getWidth() / 2);
                                        if (Y_addition >= DH)
                                            Y_addition = (int) DH;

                                        // Per-frame movement is capped at DW/100 sideways and
                                        // upward and DW/50 downward, so the addition sinks twice
                                        // as fast as it rises; with DW 1000 that is 10, 10 and 20
                                        // px.
                                        if (X_addition - preX_addition > DW / 100) {
                                            X_addition = preX_addition + (int) (DW / 100);
                                        }
                                        if (X_addition - preX_addition < -DW / 100) {
                                            X_addition = preX_addition - (int) (DW / 100);
                                        }
                                        if (Y_addition - preY_addition > DW / 50) {
                                            Y_addition = preY_addition + (int) (DW / 50);
                                        }
                                        if (Y_addition - preY_addition < -DW / 100) {
                                            Y_addition = preY_addition - (int) (DW / 100);
                                        }

                                        preX_addition = X_addition;
                                        preY_addition = Y_addition;

                                        // The image is centred on the found point and then turned
                                        // with the surface about that same point.
                                        MatrixAddition.setTranslate(X_addition - Addition.getWidth() / 2, Y_addition - Addition.getHeight() / 2);
                                        MatrixAddition.postRotate(Angle, X_addition, Y_addition);
                                        tempCanvas.drawBitmap(Addition, MatrixAddition, null);
                                    }
                                    if (Bubbles) {
                                        // Each bubble rises 10 px and drifts -1, 0 or 1 px
                                        // sideways per frame.
                                        for (i = 0; i <= 99; i++) {
                                            BubblesX[i] = BubblesX[i] + Random.nextInt(3) - 1;
                                            BubblesY[i] = BubblesY[i] - 10;

                                            // The test point is three bubble heights above the
                                            // bubble; if it leaves the region or lies outside the
                                            // liquid in the mask, the bubble respawns at random,
                                            // so bubbles appear only well below the surface. The
                                            // bounds check also keeps getPixel inside the bitmap.
                                            if (BubblesX[i] <= 0 || BubblesX[i] >= DW || BubblesY[i] - Bubble.getHeight() * 3 <= 0 || BubblesY[i] - Bubble.getHeight() * 3 >= DH) {
                                                BubblesX[i] = Random.nextInt((int) DW);
                                                BubblesY[i] = Random.nextInt((int) DH);
                                            } else {
                                                if (LiquidCanvasBitmap.getPixel(BubblesX[i], BubblesY[i] - Bubble.getHeight() * 3) != Color.BLACK) {
                                                    BubblesX[i] = Random.nextInt((int) DW);
                                                    BubblesY[i] = Random.nextInt((int) DH);
                                                } else {
                                                    tempCanvas.drawBitmap(Bubble, BubblesX[i], BubblesY[i], null);
                                                }
                                            }
                                        }
                                    }

                                    // Traces the liquid outline for this frame and sets the next
                                    // frame's horizontal target for the addition to the middle of
                                    // the shape.
                                    Path Path1 = new Path();

                                    if (TrapezeMode) {
                                        Path1.moveTo(0, YL);
                                        Path1.lineTo(0, DH);
                                        Path1.lineTo(DW, DH);
                                        Path1.lineTo(DW, YR);
                                        Path1.lineTo(0, YL);
                                        X_addition = (int) (DW / 2);
                                    } else if (TriangleMode) {
                                        if (Angle > 0) {
                                            Path1.moveTo(0, YL);
                                            Path1.lineTo(0, DH);
                                            Path1.lineTo(W, DH);
                                            Path1.lineTo(0, YL);
                                            // Left triangle with its base from x 0 to W; the
                                            // addition aims at the middle of that base.
                                            X_addition = (int) (W / 2);
                                        } else if (Angle < 0) {
                                            // Mirror image against the right edge, base from DW -
                                            // W to DW.
                                            Path1.moveTo(DW, YR);
                                            Path1.lineTo(DW, DH);
                                            Path1.lineTo(DW - W, DH);
                                            Path1.lineTo(DW, YR);
                                            X_addition = (int) (DW - W + W / 2);
                                        }
                                    }

                                    tempCanvas.drawPath(Path1, mPaint);
                                    // The glass image is drawn over the liquid so it frames it.
                                    tempCanvas.drawBitmap(Glass, 0, 0, null);

                                    // The mask is repainted only when bubbles or an addition read
                                    // it, and after drawing, so the next frame's lookups see this
                                    // frame's shape.
                                    if (Bubbles || Addition != null) {
                                        LiquidCanvas.drawColor(Color.WHITE);
                                        LiquidCanvas.drawPath(Path1, LiquidCanvasPaint);
                                    }
                                }
                            }
                        }

                    } finally {
                        // A locked canvas is posted even if an exception left the frame half
                        // drawn.
                        if (tempCanvas != null)
                            SV.getHolder().unlockCanvasAndPost(tempCanvas);
                    }

                    try {
                        // Short pause between frames; an interrupt is logged and the loop goes on.
                        sleep(7);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        MyThread.start();
    }
}
