/*
 * Exercises sign-in and the home screen end to end under Robolectric. Each test copies the
 * accounts file into target, starts StubServer on it and signs in through the real ActivityLogin
 * and FetchTask. It then inspects views, toasts, dialogs and started intents. AppStart shares the
 * static helpers: tapLogin, openHome and signIn drive the flow, texts and tap read and press the
 * view tree as a user would, and waitFor bridges the background fetch threads and Robolectric's
 * paused main looper.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.vmarecharge.app.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

// The home screen, signed in through ActivityLogin against the server stand-in.
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest
{
    /**
     * A working copy, so setAccount edits never touch the file in stubs.
     */
    static final Path ACCOUNTS = Paths.get("target", "accounts.properties");
    HttpServer server;

    @Before
    public void startServer() throws Exception
    {
        // Copied again before each test, so changes made by setAccount in one test do not leak
        // into the next.
        Files.copy(Paths.get("stubs", "accounts.properties"), ACCOUNTS, StandardCopyOption.REPLACE_EXISTING);
        server = StubServer.start(8086, ACCOUNTS);
    }
    @After
    public void stopServer()
    {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0);
    }

    // Runs what the main thread has been handed until done holds, for five seconds at most.
    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Polls about every 20 ms, which allows at most roughly 250 rounds in five seconds. The
        // sleep gives background fetch threads time to post, and idle runs what they posted.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails the test rather than returning
        // quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    // Types the account into ActivityLogin and taps Login; the answer is in when the screen finishes or a toast shows.
    static ActivityLogin tapLogin(String user, String password) throws InterruptedException
    {
        // Reset first, or a toast left from an earlier sign-in would end the wait at once.
        ShadowToast.reset();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserId)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        tap(login.getWindow().getDecorView(), "Login");
        // A success finishes the activity, and a refusal or a failure shows a toast, so either one
        // ends the wait.
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    // Opens the home screen that sign-in starts, once both of its profile fetches are in.
    static MainActivity openHome(Intent intent) throws InterruptedException
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The extra sleep and idle let any answer still in flight be applied before the test looks
        // at the screen.
        waitFor(() -> main.findViewById(R.id.img_syncH).getVisibility() == View.VISIBLE);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static MainActivity signIn(String user, String password) throws InterruptedException
    {
        // Meant for accounts that sign in. The intent opened is the one ActivityLogin passed to
        // startActivity.
        return openHome(shadowOf(tapLogin(user, password)).getNextStartedActivity());
    }

    // The texts a person sees below root.
    static List<String> texts(View root)
    {
        // Walks depth first, parent before children, so the list follows the order of the view
        // tree. isShown skips hidden branches and empty TextViews are left out. Buttons and
        // EditTexts count, because they are TextViews.
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView && root.isShown() && ((TextView) root).length() > 0)
            texts.add(((TextView) root).getText().toString());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return texts;
    }

    // Taps what shows the title below root, as a finger would: a grid item or the clickable view around the title.
    static boolean tap(View root, String title)
    {
        // Matches the full text exactly, and only on a TextView that is shown.
        if (root instanceof TextView && root.isShown() && title.equals(((TextView) root).getText().toString()))
        {
            // Walks upward from the matching text, starting with the TextView itself.
            for (View view = root; view.getParent() instanceof View; view = (View) view.getParent())
            {
                // Grid cells are not clicked directly. The AdapterView reports the tap through
                // performItemClick with the cell's position and id, which is what its item
                // listener receives.
                if (view.getParent() instanceof AdapterView)
                {
                    AdapterView<?> grid = (AdapterView<?>) view.getParent();
                    int position = grid.getPositionForView(view);
                    return grid.performItemClick(view, position, grid.getItemIdAtPosition(position));
                }
                // Otherwise the nearest clickable view, either the text itself or a container,
                // takes the click. Its return value tells whether a listener ran.
                if (view.isClickable())
                    return view.performClick();
            }
        }
        // If this view did not match, or nothing above it could be clicked, the search continues
        // through the children in order and stops at the first successful tap.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            if (tap(((ViewGroup) root).getChildAt(i), title))
                return true;
        return false;
    }

    /**
     * The text of the TextView with that id in the activity's layout.
     */
    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The window's decor view: the root from which texts and tap search the whole screen.
     */
    static View screen(Activity activity)
    {
        return activity.getWindow().getDecorView();
    }

    static void setAccount(String key, String value) throws Exception
    {
        // Rewrites the single line key=value of the working file; (?m) makes ^ and $ match at each
        // line. With "retailer.balance" and "2000.00", only that line changes. The tests expect
        // the next request to see the new value.
        String accounts = new String(Files.readAllBytes(ACCOUNTS), StandardCharsets.UTF_8);
        Files.write(ACCOUNTS, accounts.replaceAll("(?m)^" + key + "=.*$", key + "=" + value).getBytes(StandardCharsets.UTF_8));
    }

    static Drawable.ConstantState drawable(Context context, int id)
    {
        // Compares resources by ConstantState, because each getDrawable call returns a new
        // Drawable that shares the same state.
        return context.getDrawable(id).getConstantState();
    }

    // The slider's timers: Timer threads still running.
    static long timerThreads()
    {
        // Counts live threads named after java.util.Timer's default names: Timer-0, Timer-1 and so
        // on.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().matches("Timer-\\d+")).count();
    }

    @Test
    public void signInSavesTheAccountOrShowsTheServersMessage() throws Exception
    {
        // A wrong password must keep the user on the login screen, show the server's message and
        // start no next screen.
        ActivityLogin refused = tapLogin("retailer", "wrong");
        assertEquals("Invalid user ID or password", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());

        ActivityLogin login = tapLogin("retailer", "ret123");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The saved preferences hold the keys that SAVED_TAGS maps, including AcceptPayment from
        // the answer.
        SharedPreferences prefs = login.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals("ret123", prefs.getString("Password", null));
        assertEquals("Retailer", prefs.getString("Usertype", null));
        assertEquals("yes", prefs.getString("AcceptPayment", null));
    }

    @Test
    public void homeShowsTheAccountAndHidesWhatUser2Lacks() throws Exception
    {
        MainActivity main = signIn("retailer", "ret123");
        assertEquals("Ravi Kumar", text(main, R.id.tvName));
        assertEquals("ravi@example.com", text(main, R.id.tvSubtitle));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvSubtitle).getVisibility());
        List<String> shown = texts(screen(main));
        // The balance appears twice, once bare and once with the rupee sign, along with the quick
        // actions and the Services heading.
        for (String text : new String[]{"1500.00", "₹ 1500.00", "₹ 250.00", "Add Money", "Send Money", "Passbook", "Notification", "Services"})
            assertTrue(text, shown.contains(text));
        TextView news = main.findViewById(R.id.tvNews);
        assertEquals("Cashback on DTH recharges this week", news.getText().toString());
        // Compares the whole ARGB value, opaque alpha included.
        assertEquals(0xFFC62828, news.getCurrentTextColor());

        // A second sign-in in the same test overwrites the saved keys before the user2 home screen
        // opens.
        MainActivity user2 = signIn("user2", "user123");
        assertEquals("Uma Rao", text(user2, R.id.tvName));
        // For user2 these views must be GONE rather than just invisible, so they take no space.
        for (int id : new int[]{R.id.cv_wallet, R.id.tvSubtitle, R.id.ll_service, R.id.add_money, R.id.send_money, R.id.Passbook, R.id.Notification})
            assertEquals(View.GONE, user2.findViewById(id).getVisibility());
    }

    @Test
    public void refreshShowsTheServersNewBalanceOrItsFailure() throws Exception
    {
        MainActivity main = signIn("retailer", "ret123");
        // Changed after sign-in, so only a fresh request can show 2000.00.
        setAccount("retailer.balance", "2000.00");
        main.findViewById(R.id.img_syncH).performClick();
        // The progress bar must show as soon as the tap is handled, before any answer arrives.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBarH).getVisibility());
        // Advances the main looper's clock so that delayed work posted by the refresh gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> texts(screen(main)).contains("₹ 2000.00"));
        assertEquals("2000.00", text(main, R.id.tvEarnAmount));

        // With the server stopped, the next refresh cannot connect, so the failure toast is
        // expected.
        server.stop(0);
        main.findViewById(R.id.img_syncH).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> "Failed to fetch data!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPasswordChangedOnTheServerLogsOut() throws Exception
    {
        MainActivity main = signIn("retailer", "ret123");
        // Once the server holds a different password, the saved one no longer matches on refresh.
        setAccount("retailer.Password", "changed");
        main.findViewById(R.id.img_syncH).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> "Logout successfully".equals(ShadowToast.getTextOfLatestToast()));
        // One more idle checks that nothing replaces the logout toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Logout successfully", ShadowToast.getTextOfLatestToast());
        // Logging out must clear every saved preference.
        assertTrue(main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sliderShowsAPageAndADotAnImageAndAdvancesByItself() throws Exception
    {
        // The baseline is taken before sign-in, so only the home screen's own timer is measured.
        long timers = timerThreads();
        MainActivity main = signIn("retailer", "ret123");
        ViewPager pager = main.findViewById(R.id.viewPager);
        LinearLayout dots = main.findViewById(R.id.SliderDots);
        // The retailer's home screen shows three slider pages with one dot each, and the first dot
        // is active.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(drawable(main, R.drawable.active_dot), ((ImageView) dots.getChildAt(0)).getDrawable().getConstantState());
        // The first page's image is set once its download thread posts the bitmap.
        waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);

        // Waits in real time, because the timer thread runs on the wall clock, not on the looper's
        // virtual time.
        Thread.sleep(8000);
        waitFor(() -> pager.getCurrentItem() > 0);
        // After the slide, the current page's dot is active and the first dot is not.
        assertEquals(drawable(main, R.drawable.active_dot), ((ImageView) dots.getChildAt(pager.getCurrentItem())).getDrawable().getConstantState());
        assertEquals(drawable(main, R.drawable.non_active_dot), ((ImageView) dots.getChildAt(0)).getDrawable().getConstantState());
        assertEquals("one timer for both fetches of the open", timers + 1, timerThreads());
        // Removing the home fragment must stop its timer thread, which waitFor then observes.
        main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        waitFor(() -> timerThreads() == timers);

        MainActivity distributor = signIn("distributor", "dist123");
        // The distributor's home screen shows no slider and no dots.
        assertEquals(View.GONE, distributor.findViewById(R.id.viewPager).getVisibility());
        assertEquals(View.GONE, distributor.findViewById(R.id.SliderDots).getVisibility());
    }

    @Test
    public void moreShowsTheServicesThatDidNotFit() throws Exception
    {
        MainActivity main = signIn("retailer", "ret123");
        RecyclerView services = main.findViewById(R.id.rvService);
        // Twelve tiles at first, with More last at index 11.
        assertEquals(12, services.getAdapter().getItemCount());
        assertTrue(texts(services).contains("Accept Payment"));
        assertEquals("More", texts(services).get(11));

        assertTrue(tap(services, "More"));
        // Tapping More removes it and appends the overflow: 12 - 1 + 11 = 22 tiles.
        waitFor(() -> services.getChildCount() == 22);
        assertFalse(texts(services).contains("More"));
        assertTrue(texts(services).containsAll(List.of("Credit Card", "Bus", "Pan Card")));
    }

    @Test
    public void aMenuTileStartsItsScreenWithItsExtrasAndRequestCode() throws Exception
    {
        MainActivity main = signIn("retailer", "ret123");
        // Payment Request is started for a result, with DTH as its rechargetype extra.
        assertTrue(tap(screen(main), "Payment Request"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Paymentreq.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("DTH", started.intent.getStringExtra("rechargetype"));
        // Only the low 16 bits are compared, so bits set above them while the request is routed do
        // not matter.
        assertEquals(2000, started.requestCode & 0xffff);

        assertTrue(tap(screen(main), "Recharge History"));
        assertEquals(Rechargehistory.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Retailer List appears for the admin account, with Distributor List, but not for the
        // retailer.
        assertFalse(texts(screen(main)).contains("Retailer List"));
        assertTrue(texts(screen(signIn("admin", "admin123"))).containsAll(List.of("Retailer List", "Distributor List")));
    }

    @Test
    public void commSettingsOffersPackageAndCommission() throws Exception
    {
        MainActivity main = signIn("distributor", "dist123");
        // Comm. Settings opens a dialog instead of a screen. Each option in it starts its screen
        // and closes the dialog.
        assertTrue(tap(screen(main), "Comm. Settings"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(tap(dialog.getWindow().getDecorView(), "Set Commission"));
        assertEquals(ActivitySetComm.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());

        tap(screen(main), "Comm. Settings");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Create Package");
        assertEquals(ActivityCreateCommPackage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(screen(main), "Comm. Settings");
        // The close button must dismiss the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void quickActionsOpenTheirScreens() throws Exception
    {
        MainActivity main = signIn("retailer", "ret123");
        // Pairs of label and activity class name in this package. Alerts and Notification both
        // open Notification.
        String[][] actions = {{"Add Money", "Addmoney"}, {"Send Money", "SendMoney"}, {"Passbook", "AccountReport"},
                {"Notification", "Notification"}, {"Alerts", "Notification"}, {"Profile", "EditProfile"}};
        for (String[] action : actions)
        {
            assertTrue(tap(screen(main), action[0]));
            // The label is the assertion message, so a failure names the action.
            assertEquals(action[0], getClass().getPackage().getName() + "." + action[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        MainActivity distributor = signIn("distributor", "dist123");
        tap(screen(distributor), "Add Money");
        // For the distributor, Add Money shows a toast and starts nothing.
        assertEquals("Service Not Available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(distributor).getNextStartedActivity());
    }

    @Test
    public void whatsAppOpensTheChat() throws Exception
    {
        MainActivity main = signIn("retailer", "ret123");
        main.findViewById(R.id.iv_whatsapp).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        // The chat opens as an ACTION_VIEW intent on the chat link, which is handled outside the
        // app.
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/919800000001", chat.getDataString());
    }
}
