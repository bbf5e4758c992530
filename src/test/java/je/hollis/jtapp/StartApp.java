package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the host's part only. Robolectric creates the app and launches the
 * manifest's launcher activity; with -Dmobile, -Demail and -Dpassword it signs in as a user
 * types it; it follows the activities the app starts, prints the text of the screen it ends on
 * and saves it as target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.reset();
        // The launch intent the manifest declares, so the run starts wherever the app itself
        // would.
        Intent launcher = AccountApp.context.getPackageManager()
                .getLaunchIntentForPackage(AccountApp.context.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = AppHost.follow(AppHost.launch(launcherClass, launcher));

        String mobile = System.getProperty("mobile");
        // Without -Dmobile, or when the first screen is not the login, nothing is typed. A missing
        // email or password types as empty.
        if (mobile != null && screen instanceof LoginActivity) {
            AppHost.type(screen, R.id.mobile, mobile);
            AppHost.type(screen, R.id.email, System.getProperty("email", ""));
            AppHost.type(screen, R.id.password, System.getProperty("password", ""));
            screen.findViewById(R.id.email_sign_in_button).performClick();
            AppHost.idle();
            screen = AppHost.follow(screen);
        }

        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.print(AppHost.visibleText(screen));

        View root = screen.getWindow().getDecorView();
        // Measure and layout must come before draw, or the views have no size. The frame is a
        // fixed 1080 x 1920.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Without a target folder the stream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
