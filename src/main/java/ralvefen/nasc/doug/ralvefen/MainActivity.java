/*
 * Plays looping MP3 sounds from the assets and toggles the camera flash, behind a consent check
 * and a menu. onCreate hands control to ConsentManager, which calls setupMenu once consent is
 * known. setupMenu creates the banner and interstitial ads on its first call and then shows the
 * menu layout. SplashTask shows a loading layout for two seconds and then, depending on the screen
 * value captured when the task was created, opens the sound screen or returns to the menu,
 * sometimes by way of an interstitial. The screen field drives back-button handling, and onDestroy
 * stops the player and the torch.
 */
package ralvefen.nasc.doug.ralvefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import setget.batrep.R;

public class MainActivity extends Activity
{
    AdView adView;
    AdRequest.Builder adRequestBuilder;
    ConsentManager consent;
    Button playingButton;
    CameraManager cameraManager;
    boolean menuReady = false;
    long lastClickTime = 0;
    boolean ready = false;
    /**
     * 1 is the menu, 2 the sound screen and 3 the loading screen. onBackPressed and SplashTask
     * branch on this value.
     */
    public int screen = 1;  

    InterstitialAd interstitial = null;
    /**
     * Cleared the first time the interstitial is shown, so it appears at most once for each
     * activity instance.
     */
    boolean firstLaunch = true;

    Handler handler = new Handler();

    public boolean isPlaying = false;
    String currentSound = "";
    /**
     * Starts as an unused player so that playSound has something to release on its first call.
     */
    MediaPlayer player = new MediaPlayer();
    /**
     * Set only when this activity switched the flash on. turnTorchOff does nothing while it is
     * false, and the torch button reads it to choose between on and off.
     */
    private boolean torchOn = false;

    /**
     * Works only on API 23 and above, where setTorchMode exists, and uses the first camera id. If
     * the list is empty or access fails, the exception is caught and torchOn stays false.
     */
    private void turnTorchOn() {
        torchOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, true);
                torchOn = true;
            } catch (CameraAccessException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) { }
        }
    }

    private void turnTorchOff() {
        // Skips when the torch was never turned on here or cameraManager was never obtained, so
        // onDestroy and the back handler can call this without checking first.
        if(torchOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cameraManager != null){
            try{
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);
                torchOn = false;
            } catch (CameraAccessException e)
            {}
        }
    }

    /**
     * onPreExecute shows the loading layout on the UI thread. doInBackground sleeps for 2 s off
     * the main thread. onPostExecute then picks the next screen back on the UI thread.
     */
    class SplashTask extends AsyncTask {
        public SplashTask() {
            super();
            // Captured before onPreExecute sets screen to 3. A task started from the menu (1)
            // opens the sound screen, and one started from the sound screen (2) goes back to the
            // menu.
            targetScreen = screen;
        }

        /**
         * Field initializers run before the constructor body, so this 1 is always overwritten by
         * the assignment from screen.
         */
        public int targetScreen = 1;
        @Override
        protected Object doInBackground(Object[] params) {
            return waitBeforeStart((String[])params);
        }
        @Override
        protected void onPostExecute(Object result) {
            openNextScreen((String) result);
        }

        @Override
        protected void onPreExecute() {
            showLoadingScreen();
        }

        protected String waitBeforeStart(String... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) { }

            // The null result is passed through onPostExecute, and openNextScreen does not use it.
            return null;
        }

        protected void openNextScreen(String result) {

            if(targetScreen == 1){
                showMainScreen();
            } else {
                // On the first return from the sound screen, a loaded interstitial is shown in
                // place of the menu. Its onAdClosed listener then calls setupMenu.
                if(firstLaunch && interstitial.isLoaded()){
                    firstLaunch = false;
                    interstitial.show();
                } else
                    setupMenu();
            }
        }
    }

    /**
     * Reached from the consent flow, from SplashTask and when the interstitial closes. The null
     * checks create the ads only once per activity, so later calls only rebuild the menu layout
     * and its listeners.
     */
    public void setupMenu() {
        if(adView == null) {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
            // Kept so that showMainScreen can request a new banner when it moves the view to a new
            // layout.
            adRequestBuilder = new AdRequest.Builder();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    // Opening the banner's ad stops any looping sound.
                    stopSound();
                }
            });

            adView.loadAd(new AdRequest.Builder().build());
        }

        if(interstitial == null){
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
            interstitial.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    // Both ads already exist by the time this runs, so this call only restores the
                    // menu layout.
                    setupMenu();
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }

        // With screen set to 1, the back button finishes the activity.
        screen = 1;
        setContentView(R.layout.menu);
        Button buttonRevoke = findViewById(R.id.revokeButton);
        buttonRevoke.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Reuses the consent dialog. Its "REVOKE" button saves false and finishes the
                // activity, and its accept button only saves true.
                consent.showConsentDialog("REVOKE", "YES, Continue.", false);
            }
        });
        Button buttonStart = findViewById(R.id.btStart);
        buttonStart.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // screen is 1 here, so the task opens the sound screen after the loading delay.
                new SplashTask().execute(new String[]{""});
            }
        });
        Button btShare = findViewById(R.id.btShare);
        btShare.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBodyText = "Try Ultrasonic Bat Repeller. \nhttps://play.google.com/store/apps/details?id=setget.batrep";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Ultrasonic Bat Repeller");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                startActivity(Intent.createChooser(sharingIntent, "https://play.google.com/store/apps/details?id=setget.batrep"));
            }
        });
        Button btFechar = findViewById(R.id.btFechar);
        btFechar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // finish leads to onDestroy, which stops sound and torch.
                MainActivity.this.finish();
            }
        });
        Button btSobre = findViewById(R.id.btSobre);
        btSobre.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("About")
                        .setMessage(" Bats are extremely sensitive to sounds in ultrasonic frequency range. So you can use this app to play high frequencies to try repel the bats.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton("OK", null).show();
            }
        });
    }

    /**
     * Acts as a toggle. Tapping the sound that is playing stops it, and tapping another sound
     * switches to it. Example: with a1 playing, tapping a2 stops and releases the player and turns
     * a1's button black; the names differ, so a fresh player loops a2.mp3 and a2's button turns
     * red.
     */
    public void playSound(String soundName, Button linkedButton) {
        try {
            if (currentSound != null && player.isPlaying()) {
                player.stop();
                player.release();
                isPlaying = false;
                playingButton.setTextColor(Color.BLACK);
                // Same sound tapped again: currentSound is cleared and nothing restarts, which
                // leaves playback stopped.
                if(soundName.equals(currentSound)){
                    currentSound = null;
                    return;
                }
            }

            // A new player is made for every sound. The old one is released first when the field
            // still holds it, because stopSound can clear it later.
            if (player != null) player.release();
            player = new MediaPlayer();
            linkedButton.setTextColor(Color.RED);
            playingButton = linkedButton;

            // The asset is opened by descriptor with its start offset and length. The descriptor
            // is closed once setDataSource has taken it.
            AssetFileDescriptor fd = getAssets().openFd(soundName + ".mp3");
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            // prepare runs synchronously on the main thread, because the buttons post their calls
            // through the handler.
            player.prepare();

            player.setVolume(1, 1);
            // Looping keeps the sound going until the same button is tapped again, or stopSound or
            // another sound stops it.
            player.setLooping(true);
            player.start();
            isPlaying = true;

            currentSound = soundName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingScreen() {
        // No branch in onBackPressed handles 3, so back does nothing while the loading layout is
        // shown.
        screen = 3;
        setContentView(R.layout.loading);
    }

    public void showMainScreen() {
        screen = 2;
        setContentView(R.layout.activity_main);

        // add the ad view to the screen
        LinearLayout layout = findViewById(R.id.adMob);
        // The banner is reused across visits. A view can have only one parent, so it is detached
        // from its old layout first and a new ad is requested.
        if(adView.getParent() != null){
            ((LinearLayout)(adView.getParent())).removeView(adView);
            adView.loadAd(adRequestBuilder.build());
        }
        layout.addView(adView);

        final Button firstButton = findViewById(R.id.bt1);
        firstButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each sound button posts playSound to the main-thread handler, so playback starts
                // after the click callback returns.
                handler.post(new Runnable() {
                    public void run() {
                        playSound("a1", firstButton);
                    }
                });
            }
        });

        final Button secondButton = findViewById(R.id.bt2);
        secondButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handler.post(new Runnable() {
                    public void run() {
                        playSound("a2", secondButton);
                    }
                });
            }
        });

        final Button thirdButton = findViewById(R.id.bt3);
        thirdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handler.post(new Runnable() {
                    public void run() {
                        playSound("a3", thirdButton);
                        Toast.makeText(MainActivity.this, "SDK_INT = " + Build.VERSION.SDK_INT, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        final Button torchButton = findViewById(R.id.btLuz);
        // The torch control exists only on API 23 and above and is hidden otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            torchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    handler.post(new Runnable() {
                        public void run() {
                            if(!torchOn) {
                                turnTorchOn();
                                // The flash did not turn on, so the button keeps its black text.
                                if(!torchOn){
                                    return;
                                }
                                torchButton.setTextColor(Color.RED);
                            }else {
                                turnTorchOff();
                                torchButton.setTextColor(Color.BLACK);
                            }
                        }
                    });
                }
            });
        }else torchButton.setVisibility(View.GONE);

        menuReady = false;
    }

    public void stopSound() {
        try {
            // Does nothing unless a sound is playing. The player field is cleared 800 ms later on
            // the handler, which is why playSound checks it for null.
            if (isPlaying && player != null) {
                player.stop();
                player.release();
                currentSound = null;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        player = null;
                    }
                }, 800);
            }
        } catch (Exception ex) {
        }
        // Reset even when stop or release throws.
        isPlaying = false;
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity from the menu. From the sound screen it stops the sound and
        // the torch and goes back to the menu through SplashTask. During loading it is ignored.
        if(screen == 1)
            finish();
        else if(screen == 2) {
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSound();
                    }
                });
            } catch (Exception ex) {}
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        turnTorchOff();
                    }
                });
            } catch (Exception ex) {}
            // screen is 2 when this task is created, so it returns to the menu, or to the
            // interstitial the first time one is loaded.
            new SplashTask().execute(new String[]{""});
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No layout is set here. The menu appears only after the consent check runs 500 ms later,
        // or after the user accepts.
        consent = new ConsentManager(this);
        consent.scheduleConsentCheck();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases sound and torch before finishing.
     */
    @Override
    protected void onDestroy() {
        // Stops playback and the flash so neither continues after the activity is gone.
        stopSound();
        turnTorchOff();
        System.gc();
        super.onDestroy();
        super.finish();
    }

}
