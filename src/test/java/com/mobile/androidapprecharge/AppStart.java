/*
 * StubServer serves the accounts file from stubs while the test signs in and taps. show reports
 * each result, and the screens counter numbers the PNG files in order.
 */
package com.mobile.androidapprecharge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

// The start command (./start, see README): the app in Robolectric as its host, against the server stand-in.
// Signs in with the user ID and password given, then taps each tile title given after them on the home screen
// (or the dialog it opened); each screen that shows is printed and drawn to target/screen-N.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    /**
     * Numbers the files that show writes. It advances after each write, so the first file is
     * screen-0.
     */
    int screens = 0;

    @Test
    public void run() throws Exception
    {
        // With no property set, the split gives one empty string, so the user ID is "" and the
        // password defaults to "".
        String[] args = System.getProperty("start.args", "").split("\n");
        HttpServer server = StubServer.start(8086, Paths.get("stubs", "accounts.properties"));
        try
        {
            ActivityLogin login = HomeFragmentTest.tapLogin(args[0], args.length > 1 ? args[1] : "");
            Intent home = shadowOf(login).getNextStartedActivity();
            // A refused login starts nothing, so the login screen and its toast are shown instead.
            if (home == null)
            {
                show(HomeFragmentTest.screen(login));
                return;
            }
            MainActivity main = HomeFragmentTest.openHome(home);
            show(HomeFragmentTest.screen(main));
            for (int i = 2; i < args.length; i++)
            {
                // Cleared before each tap so that show reports only a toast raised by this tap.
                ShadowToast.reset();
                // The latest dialog may already be dismissed, so it counts only while it is
                // showing.
                Dialog dialog = ShadowDialog.getLatestDialog();
                View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : HomeFragmentTest.screen(main);
                System.out.println("> tap " + args[i] + (HomeFragmentTest.tap(screen, args[i]) ? "" : ": not on the screen"));
                // Gives delayed main-thread work half a second of looper time before the outcome
                // is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                // Reading the next started intent consumes it, so each start is reported once.
                // Later titles are still looked up on home or a dialog, not on the opened screen.
                Intent opened = shadowOf(main).getNextStartedActivity();
                dialog = ShadowDialog.getLatestDialog();
                // An intent without a component is implicit, such as a link, so only its action
                // and data are printed.
                if (opened != null && opened.getComponent() == null)
                    System.out.println("opens " + opened.getAction() + " " + opened.getDataString());
                else if (opened != null)
                    show(HomeFragmentTest.screen(Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get()));
                else
                    show(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : HomeFragmentTest.screen(main));
            }
        }
        finally
        {
            server.stop(0);
        }
    }

    private void show(View screen) throws Exception
    {
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("screen " + screens + ": " + String.join(" | ", HomeFragmentTest.texts(screen)));
        // Native graphics mode lets draw produce real pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen-" + screens++ + ".png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
