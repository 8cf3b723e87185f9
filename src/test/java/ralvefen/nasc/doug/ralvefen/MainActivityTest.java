/*
 * Drives MainActivity through Robolectric as the launcher starts it, with one test per behaviour.
 * setUp gives the device a media decoder, a single camera and an AsyncTask executor that runs
 * tasks at once. launch() can store consent first, then builds the activity and runs the main
 * looper for 500 ms. click() and clickDialog() press a view and then drain due looper work, so
 * each assertion sees the state after the posted step. Besides views, the tests read the
 * activity's fields: screen, player, currentSound, adView, interstitial and firstLaunch.
 */
package ralvefen.nasc.doug.ralvefen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import setget.batrep.R;

/** Each job of MainActivity, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * The system CameraManager whose shadow holds camera "0"; torch() and the refusal test read
     * and change it.
     */
    private CameraManager cameras;

    /** Robolectric's device has no media decoder and no camera: it gets both here. */
    @Before
    public void setUp() {
        // Every data source gets a default MediaInfo, so the shadow player accepts whatever sound
        // the activity loads instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // An interrupt ends SplashTask's 2 s wait early, as its code allows.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread.currentThread().interrupt();
            // The task runs at once on the calling thread, but a result it posts still waits on
            // the paused main looper, which is why tests idle after starting it.
            task.run();
        });
        cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Id "0" is the camera torch() reads; the refusal test removes it to leave the device with
        // no camera.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /**
     * Robolectric gives each test a fresh application, so this file starts empty and holds only
     * what launch(true) or the activity writes.
     */
    private SharedPreferences consentPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE);
    }

    private void launch(boolean consentStored) {
        // commit() finishes the write before the activity is built, so at creation it already sees
        // consent and shows no dialog.
        if (consentStored)
            consentPrefs().edit().putBoolean("OKTERMO", true).commit();
        // The 500 ms idle lets the delayed consent dialog appear when no consent is stored.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
    }

    private void idle(long millis) {
        // Moves the paused looper's clock forward and runs every task due by then; 0 runs only
        // what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        button(id).performClick();
        idle(0);
    }

    private void clickDialog(int which) {
        // With no dialog shown, getLatestAlertDialog gives null and this throws
        // NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0);
    }

    private void startSoundScreen() {
        launch(true);
        click(R.id.btStart);
        // Stored consent avoids the dialog and click's idle finishes the loading step, so screen
        // reads 2 rather than the loading value 3.
        assertEquals(2, activity.screen);
    }

    private void assertPlaying(String sound, int buttonId) {
        assertEquals(sound, activity.currentSound);
        assertTrue(activity.player.isPlaying());
        assertTrue(activity.player.isLooping());
        assertEquals(Color.RED, button(buttonId).getCurrentTextColor());
    }

    private void assertStopped(MediaPlayer player) {
        // END is the state after release(), so a player that is only stopped or paused fails this.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private boolean torch() {
        return shadowOf(cameras).getTorchMode("0");
    }

    @Test
    public void consentDialogShowsHalfASecondAfterStart() throws Exception {
        // Built without launch() to control the clock: at 400 ms there is no dialog, and at 500 ms
        // there is one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(400);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(100);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ultrasonic Bat Repeller", shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("NO, Leave.", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("YES, Continue.", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        TextView text = (TextView) shadowOf(dialog).getView();
        try (InputStream consent = activity.getResources().openRawResource(R.raw.consent)) {
            assertEquals(new String(consent.readAllBytes()), text.getText().toString());
        }
        Spanned shown = (Spanned) text.getText();
        assertTrue(shown.getSpans(0, shown.length(), URLSpan.class).length > 0);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // The menu is not shown while consent is pending.
        assertNull(activity.findViewById(R.id.btStart));
    }

    @Test
    public void storedConsentOpensTheMenuDirectly() {
        launch(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(activity.findViewById(R.id.btStart));
    }

    @Test
    public void acceptingStoresConsentAndOpensTheMenu() {
        launch(false);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The default is false, so this passes only if true was stored.
        assertTrue(consentPrefs().getBoolean("OKTERMO", false));
        assertNotNull(activity.findViewById(R.id.btStart));
    }

    @Test
    public void decliningStoresFalseAndCloses() {
        launch(false);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // The default is true here, so only an explicitly stored false passes.
        assertFalse(consentPrefs().getBoolean("OKTERMO", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void revokeAsksAgain() {
        launch(true);
        Button start = button(R.id.btStart);
        click(R.id.revokeButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("REVOKE", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(consentPrefs().getBoolean("OKTERMO", false));
        // Accepting again keeps the same Button instance, so the menu was not rebuilt.
        assertSame(start, button(R.id.btStart));
        assertFalse(activity.isFinishing());

        // Second round: the negative button, labelled REVOKE, stores false and finishes the
        // activity, as declining does on first launch.
        click(R.id.revokeButton);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(consentPrefs().getBoolean("OKTERMO", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startShowsLoadingThenTheSoundScreenWithTheBanner() {
        launch(true);
        // Clicked without idle to catch screen 3 before the posted result switches it to 2.
        button(R.id.btStart).performClick();
        assertEquals(3, activity.screen);
        assertNull(activity.findViewById(R.id.btStart));
        idle(0);
        assertEquals(2, activity.screen);
        assertSame(activity.findViewById(R.id.adMob), activity.adView.getParent());
    }

    @Test
    public void soundButtonsPlayStopAndSwitch() {
        startSoundScreen();
        click(R.id.bt1);
        assertPlaying("a1", R.id.bt1);

        // Switching from bt1 to bt2 releases the first player, builds a new one and turns bt1
        // black again.
        MediaPlayer first = activity.player;
        click(R.id.bt2);
        assertStopped(first);
        assertEquals(Color.BLACK, button(R.id.bt1).getCurrentTextColor());
        assertPlaying("a2", R.id.bt2);

        MediaPlayer second = activity.player;
        click(R.id.bt2);
        assertStopped(second);
        assertEquals(Color.BLACK, button(R.id.bt2).getCurrentTextColor());

        click(R.id.bt3);
        assertPlaying("a3", R.id.bt3);
        assertEquals("SDK_INT = 35", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void torchButtonTurnsTheTorchOnAndOff() {
        startSoundScreen();
        click(R.id.btLuz);
        assertTrue(torch());
        assertEquals(Color.RED, button(R.id.btLuz).getCurrentTextColor());
        click(R.id.btLuz);
        assertFalse(torch());
        assertEquals(Color.BLACK, button(R.id.btLuz).getCurrentTextColor());
    }

    /** A camera that refuses the torch with `refusal`. */
    @Implements(CameraManager.class)
    public static class ShadowRefusingCameraManager extends ShadowCameraManager {
        static Exception refusal;

        @Implementation
        protected void setTorchMode(String cameraId, boolean enabled) {
            // A null refusal makes throw raise NullPointerException instead.
            MainActivityTest.<RuntimeException>throwUnchecked(refusal);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable checked) throws T {
        throw (T) checked;
    }

    /** Camera in use, camera with no flash unit, no camera at all. */
    @Test
    @Config(shadows = ShadowRefusingCameraManager.class)
    public void torchThatFailsLeavesTheButtonColour() {
        // Each case launches a new activity on the consent already stored, and the colour before
        // and after the press must match.
        for (Exception refusal : new Exception[] {
                new CameraAccessException(CameraAccessException.CAMERA_IN_USE),
                new IllegalArgumentException("no flash unit"), null}) {
            ShadowRefusingCameraManager.refusal = refusal;
            // The last case also removes camera "0", so the device has no camera at all.
            if (refusal == null)
                shadowOf(cameras).removeCamera("0");
            startSoundScreen();
            int colour = button(R.id.btLuz).getCurrentTextColor();
            click(R.id.btLuz);
            assertEquals(colour, button(R.id.btLuz).getCurrentTextColor());
        }
    }

    @Test
    public void backFromTheSoundScreenStopsAllAndReturnsToTheMenu() {
        startSoundScreen();
        click(R.id.bt1);
        click(R.id.btLuz);
        MediaPlayer player = activity.player;

        // Back on the sound screen moves to 3 at once, and a second back while loading leaves it
        // at 3. Idle then reaches the menu with the sound released, the torch off and the
        // interstitial not loaded, as the stub's show() leaves it.
        activity.onBackPressed();
        assertEquals(3, activity.screen);
        activity.onBackPressed();
        assertEquals(3, activity.screen);
        idle(0);
        assertStopped(player);
        assertFalse(torch());
        assertFalse(activity.firstLaunch);
        assertFalse(activity.interstitial.isLoaded());
        assertNotNull(activity.findViewById(R.id.btStart));

        click(R.id.btStart);
        // From the sound screen, back plus idle now lands on screen 1 without finishing; a further
        // back closes the activity.
        activity.onBackPressed();
        idle(0);
        assertEquals(1, activity.screen);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOffersTheAppInAChooser() {
        launch(true);
        click(R.id.btShare);
        // Share starts a chooser that wraps an ACTION_SEND text intent, not the send intent
        // itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Ultrasonic Bat Repeller", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Try Ultrasonic Bat Repeller."));
    }

    @Test
    public void aboutShowsItsDialog() {
        launch(true);
        click(R.id.btSobre);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About", shadowOf(dialog).getTitle());
        // Only a fragment of the message is checked.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Bats are extremely sensitive"));
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void exitCloses() {
        launch(true);
        click(R.id.btFechar);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingTheBannerStopsTheSoundAndItMovesToEachSoundScreen() {
        startSoundScreen();
        click(R.id.bt1);
        MediaPlayer player = activity.player;
        // A tap on the stub AdView calls the listener's onAdOpened, which must release the playing
        // sound.
        activity.adView.performClick();
        assertStopped(player);

        activity.onBackPressed();
        idle(0);
        // After the menu and a new start, the same adView must sit in the new screen's adMob
        // container.
        click(R.id.btStart);
        assertSame(activity.findViewById(R.id.adMob), activity.adView.getParent());
    }
}
