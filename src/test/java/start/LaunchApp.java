/*
 * Resolves the launcher activity from the manifest's launch intent and drives it through its
 * lifecycle in Robolectric. It then walks the view tree to print every visible non-empty text, and
 * draws the window onto a bitmap. Each dialog still showing is printed and drawn over it, centered
 * on a half-transparent dark layer. The result is written to target/screen.png. Native graphics
 * mode is set so that drawing into the bitmap renders real pixels.
 */
package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the launcher does, with Robolectric as its host: the application class (made by
 * Robolectric from the manifest), then the manifest's MAIN/LAUNCHER activity through create, start,
 * post-create (which shows the title) and resume. Prints the texts of the visible views (and of
 * the dialogs shown over them) and saves the screen as target/screen.png.
 * Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent's component names the activity class; Class.forName and asSubclass make sure
        // it is an Activity before it is built.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, launcher).create().start().postCreate(null).resume().visible();
        // Runs whatever the lifecycle posted to the main looper, such as dialogs shown from a
        // post, before the texts are read.
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + context.getClass().getName() + " and " + type.getName() + "; visible texts:");
        printTexts(root);
        // Falls back to 480 by 800 when the decor view was never laid out and its width or height
        // is 0.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        // every dialog still showing, in the order they were shown (the last one is on top)
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs already dismissed stay in the shown list, so only those still showing are
            // printed and drawn.
            if (!dialog.isShowing()) {
                continue;
            }
            View top = dialog.getWindow().getDecorView();
            System.out.println("and over it, a dialog:");
            printTexts(top);
            // save and restore keep each dialog's dim layer and translation from carrying over to
            // the next one.
            canvas.save();
            canvas.drawColor(0x80000000);
            // Centers the dialog on the screen; Math.max keeps its corner at 0 when the dialog is
            // larger than the screen.
            canvas.translate(Math.max(0, (width - top.getWidth()) / 2f), Math.max(0, (height - top.getHeight()) / 2f));
            top.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory, so the target folder must exist there.
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out, so only texts a user would see are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
