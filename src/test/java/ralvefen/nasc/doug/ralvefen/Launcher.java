/*
 * Builds MainActivity through Robolectric's create, start and resume steps and lets the main
 * looper run 500 ms of virtual time. It then draws the decor view of the top window into a bitmap:
 * the latest dialog's window if a dialog was shown, otherwise the activity's. The bitmap is saved
 * as target/start.png and its absolute path is printed. Native graphics mode makes draw() paint
 * real pixels.
 */
package ralvefen.nasc.doug.ralvefen;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does and saves a picture of the window on top: mvn -q test -Dtest=Launcher */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivityTest finds no dialog at 400 ms, so a shorter wait would picture the window
        // behind the consent dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        Bitmap picture = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(picture));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png.getAbsolutePath());
    }
}
