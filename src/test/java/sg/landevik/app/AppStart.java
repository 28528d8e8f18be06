package sg.landevik.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): the replacement server, then LandevikApplication and the launcher
 * activity, with the deep link of -Duri when given. Prints the texts on the screen and writes it
 * to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppDriver {
    @Test
    public void start() throws Exception {
        Activity activity = launch(System.getProperty("uri"));
        Thread.sleep(2000);
        activity = follow(activity);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(visibleTexts(activity));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: target/screen.png ==");
    }
}
