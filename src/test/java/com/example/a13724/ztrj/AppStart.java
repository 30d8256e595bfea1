/*
 * Starts the app the way a launcher would and saves its first screen as target/app-start.png,
 * drawn with native graphics at 360×800dp xhdpi. It starts TestBackend, resolves the launcher
 * activity through the package manager and waits up to 30 seconds. The wait ends once the home
 * fragment's banner and three lists have items and every ImageView under it has a drawable. It
 * then paints the decor view, plus any dialog still showing, onto one bitmap.
 */
package com.example.a13724.ztrj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (not part of the test run): starts the app as a phone would, with the backend
 * stand-in, waits for the home tab's server answers and writes a screenshot to target/.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        TestBackend.start();
        // The manifest's launcher activity; Robolectric has made the application (FApplication) first.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the manifest's launch intent rather than being named in code, so
        // the screenshot starts on whatever screen the app declares as its entry.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Takes the first fragment the activity holds as the home page; the cast assumes the
        // launcher is a FragmentActivity.
        final View home = ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0).getView();
        // All five conditions must hold at once. The 30_000 ms limit leaves time for the pictures
        // to arrive as well as the list data.
        TestBackend.waitFor(() -> filled(home, R.id.customBanner) && filled(home, R.id.recyclerView1)
                && filled(home, R.id.recyclerView2) && filled(home, R.id.recyclerView3) && imagesLoaded(home), 30_000);

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, and ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Dialogs are separate windows and are not part of the activity's decor view, so each one
        // still showing is painted on top by hand.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // A dialog still up (the first-run agreement): dimmed behind and centred, as the window manager shows it.
                View window = dialog.getWindow().getDecorView();
                // dimAmount runs from 0 to 1 and is scaled to an alpha from 0 to 255; for example,
                // 0.6 gives 153, a black wash over the screen.
                canvas.drawARGB((int) (255 * dialog.getWindow().getAttributes().dimAmount), 0, 0, 0);
                canvas.save();
                // Offsets the dialog so it is centred; a 720-pixel-wide screen and a
                // 600-pixel-wide dialog give an x offset of 60. save and restore undo the shift
                // before the next dialog is drawn.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File png = new File("target/app-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** A list or banner of the home tab that has its items from the server. */
    private static boolean filled(View home, int id) {
        View view = home.findViewById(id);
        // A RecyclerView counts as filled once it has a laid-out child. Any other view, such as
        // the banner, is treated as a group whose first child is itself a group holding the items;
        // the casts throw if the layout differs.
        return view instanceof RecyclerView ? ((RecyclerView) view).getChildCount() > 0 : ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildCount() > 0;
    }

    /** True when every image shown on the home tab has its picture (served by the stand-in). */
    private static boolean imagesLoaded(View view) {
        // An ImageView counts as loaded only once it has a drawable.
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() != null;
        }
        // Groups are searched depth-first and the search stops at the first empty image. A tree
        // with no ImageView at all counts as loaded.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!imagesLoaded(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
