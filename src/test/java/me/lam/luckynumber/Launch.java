/*
 * Boots the app under Robolectric the way a launcher would: it asks the package manager which
 * activity answers the MAIN/LAUNCHER intent for this package, builds and shows that activity, and
 * lets the main looper run a simulated second so posted work settles. It then forces the decor
 * view to the display's size with exact measure specs and a layout, draws it into a bitmap of the
 * same size and saves it as PNG, before reading the fields and the current page's number from the
 * same view tree.
 */
package me.lam.luckynumber;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: run by the README's start command only. It launches the
 * manifest's launcher activity, lays its window out at the screen's size, writes the screen to
 * target/screen.png and prints what the fields and the number show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // -Dqualifiers=land starts it in landscape. Frames are paced as on a device: in landscape
        // the app lays the page's number out again after every layout.
        if (System.getProperty("qualifiers") != null) {
            // Applied before the activity is built, so its resources resolve with these
            // qualifiers.
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If no activity in the package answers the intent, launcher is null and the next line
        // throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Simulated time: the looper runs everything due within one second, such as a reveal,
        // without any real wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                       View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The number is the first child of the page that the animator shows.
        ViewGroup page = (ViewGroup) ((ViewAnimator) activity.findViewById(R.id.animator)).getCurrentView();
        System.out.println("Min: " + text(activity, R.id.minEditText)
                           + "  Max: " + text(activity, R.id.maxEditText)
                           + "  Quantity: " + text(activity, R.id.quantityEditText)
                           + "  Number: " + ((TextView) page.getChildAt(0)).getText()
                           + "  (screen written to target/screen.png)");
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
