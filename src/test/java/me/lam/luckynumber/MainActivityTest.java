/*
 * Drives MainActivity under Robolectric by sending real touch events to its window, then advancing
 * the main looper's simulated clock with settle() and reading the outcome from views, default
 * shared preferences and the latest showing dialog. Helpers compose each step: launch() builds and
 * settles the activity, draw() waits out the reveal on the wall clock before tapping the page, and
 * history() opens, reads and closes the history dialog. The first tap after launch shows the
 * interstitial, whose onAdClosed is only heard on the next looper idle. Connectivity is set on the
 * ConnectivityManager shadow and announced by broadcast.
 */
package me.lam.luckynumber;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can step the lifecycle (pause, stop, restart, destroy) after launch.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    void launch() {
        // Touch mode must be on before the activity is built; in it a tap gives an EditText focus,
        // which tapOutsideAFocusedFieldOnlyDropsTheKeyboard depends on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets posted work and a running reveal finish. */
    void settle() {
        // Only the looper's simulated clock moves here; the wall clock does not, which is why
        // outwaitTheReveal sleeps for real.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The app ignores taps within a reveal's length of the last accepted one, by the wall clock. */
    static void outwaitTheReveal() {
        try {
            // 450 ms of real time, since settle() never advances the clock that the tap check
            // reads.
            Thread.sleep(450);
        } catch (InterruptedException e) {
            // Rethrown so the test fails instead of tapping before the wait is over.
            throw new AssertionError(e);
        }
    }

    void tap(int x, int y) {
        tap(activity, x, y);
    }

    static void tap(Window.Callback window, int x, int y) {
        // Down and up share one timestamp and position, so the pair reads as a plain tap with no
        // movement and no long press.
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    void draw() {
        outwaitTheReveal();
        // The point the tests use as the page: a tap there draws, unless the previous accepted tap
        // was too recent or a field has focus.
        tap(160, 300);
        settle();
    }

    /** Types into min, max and quantity; null leaves a field as it is. */
    void type(String min, String max, String quantity) {
        int[] ids = {R.id.minEditText, R.id.maxEditText, R.id.quantityEditText};
        String[] texts = {min, max, quantity};
        for (int i = 0; i < ids.length; i++) {
            // Null skips a field, while "" really empties it, which the app then handles (an empty
            // quantity comes back as 1).
            if (texts[i] != null) {
                ((EditText) activity.findViewById(ids[i])).setText(texts[i]);
            }
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ViewAnimator pages() {
        return activity.findViewById(R.id.animator);
    }

    View page() {
        return pages().getCurrentView();
    }

    String number() {
        return ((TextView) ((ViewGroup) page()).getChildAt(0)).getText().toString();
    }

    int[] colors() {
        // The page's gradient as top and bottom colours, the pair saved under KEY_COLOR_TOP and
        // KEY_COLOR_BOTTOM.
        return ((GradientDrawable) page().getBackground()).getColors();
    }

    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    Dialog dialog() {
        // Robolectric still returns a dialog after it is dismissed, so one that is not showing
        // counts as none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    String dialogText(int id) {
        // Throws NullPointerException when no dialog is showing.
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    void clickDialog(int id) {
        dialog().findViewById(id).performClick();
    }

    String history() {
        // Opens, reads and confirms, so the dialog is closed again before the test goes on.
        activity.findViewById(R.id.historyImageView).performClick();
        String history = dialogText(R.id.dialog_content);
        clickDialog(R.id.dialog_confirm_button);
        return history;
    }

    void chooseNoRepeats() {
        activity.findViewById(R.id.noRadioButton).performClick();
    }

    @Test
    public void firstLaunchFillsDefaultsDrawsAndSaves() {
        launch();
        assertEquals("1", text(R.id.minEditText));
        assertEquals("100", text(R.id.maxEditText));
        assertEquals("1", text(R.id.quantityEditText));
        int number = Integer.parseInt(number());
        assertTrue(number >= 1 && number <= 100);
        // The first launch has already drawn and saved a number, before any tap.
        assertEquals(number, preferences().getInt("KEY_NUMBER", -1));
        assertEquals(colors()[0], preferences().getInt("KEY_COLOR_TOP", 0));
        assertEquals(colors()[1], preferences().getInt("KEY_COLOR_BOTTOM", 0));
        assertNotEquals(colors()[0], colors()[1]);
    }

    @Test
    public void tapDrawsInclusiveRangeOnARevealedPageAndTintsTheControl() {
        launch();
        // Min equals max, so the inclusive draw can only give 7; the empty quantity is written
        // back as 1.
        type("7", "7", "");
        draw();
        assertEquals("7", number());
        assertEquals(7, preferences().getInt("KEY_NUMBER", -1));
        assertEquals("1", text(R.id.quantityEditText));

        // Quantity 2 makes later draws a round; max 8 widens the range.
        type(null, "8", "2");
        View oldPage = page();
        draw();
        View page = page();
        // Each draw reveals a new page view, so the current view changes.
        assertNotEquals(oldPage, page);
        assertEquals("the old page is gone after the reveal", 1, pages().getChildCount());
        // Sent without outwaitTheReveal, so it falls within a reveal's length of the last accepted
        // tap.
        tap(100, 100);
        settle();
        assertEquals("a tap within a reveal's length draws nothing", page, page());

        int checked = ((RadioButton) activity.findViewById(R.id.yesRadioButton)).getCurrentTextColor();
        // Shifts 0, 8 and 16 check blue, green and red: e.g. top red 0x20 and bottom red 0x80 need
        // the checked text's red between them; alpha is not checked.
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = checked >> shift & 0xff;
            int top = colors()[0] >> shift & 0xff;
            int bottom = colors()[1] >> shift & 0xff;
            assertTrue(channel >= Math.min(top, bottom) && channel <= Math.max(top, bottom));
        }
        // The unchecked button stays opaque white.
        assertEquals(0xFFFFFFFF, ((RadioButton) activity.findViewById(R.id.noRadioButton)).getCurrentTextColor());
    }

    @Test
    public void invertedRangeFixesMaxAndWarnsWithoutDrawing() {
        launch();
        String number = number();
        // Min 50 over max 20: the app copies min into max, focuses max and warns instead of
        // drawing.
        type("50", "20", null);
        draw();
        EditText max = activity.findViewById(R.id.maxEditText);
        assertEquals("50", text(R.id.maxEditText));
        assertTrue(max.hasFocus());
        // Selection 2 puts the cursor after the two digits of "50".
        assertEquals(2, max.getSelectionStart());
        assertEquals(activity.getString(R.string.dialog_invalid_number_range_message), dialogText(R.id.dialog_content));
        assertEquals(activity.getString(R.string.dialog_action_input_again), dialogText(R.id.dialog_confirm_text));
        assertEquals(number, number());
        // The typed min of 50 was not saved; the launch's 1 still stands.
        assertEquals(1, preferences().getInt("KEY_MIN_NUMBER", -1));
    }

    @Test
    public void roundWithoutRepeatsDrawsDistinctNumbersThenAsks() {
        launch();
        // Range 1..3 with quantity 3 and no repeats, so three draws must use up every number.
        type("1", "3", "3");
        chooseNoRepeats();
        Set<String> drawn = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            draw();
            drawn.add(number());
        }
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), drawn);

        // A fourth draw finds the round full and asks instead of drawing.
        draw();
        assertEquals(activity.getString(R.string.dialog_quantity_has_reached_message), dialogText(R.id.dialog_content));
        // The left answer only closes the dialog: the round stays full, as the next draw asks
        // again. The right answer clears the history.
        clickDialog(R.id.dialog_confirm_left_text);
        assertNull(dialog());
        draw();
        clickDialog(R.id.dialog_confirm_right_text);
        assertNull(dialog());
        assertEquals("", history());
        // After the reset one draw starts a new history with that number alone.
        draw();
        assertEquals(number(), history());
    }

    @Test
    public void quantityOfOneOrLessDrawsFreelyWithoutHistory() {
        launch();
        // Quantity 0 means no round: four draws over 1..2 never ask and record nothing.
        type(null, "2", "0");
        for (int i = 0; i < 4; i++) {
            draw();
            assertNull(dialog());
        }
        assertEquals("", history());
    }

    @Test
    public void quantityLargerThanRangeWithoutRepeatsIsRefused() {
        launch();
        String number = number();
        // Four distinct numbers cannot come from 1..3 without repeats, so the draw is refused and
        // the page keeps its number.
        type(null, "3", "4");
        chooseNoRepeats();
        draw();
        assertEquals(activity.getString(R.string.dialog_invalid_quantity_input_message), dialogText(R.id.dialog_content));
        assertEquals(number, number());
    }

    @Test
    public void dialogsAsBuiltIgnoreTapsOutsideTheCard() {
        launch();
        for (Dialog dialog : new Dialog[] {new InfoDialog(activity), new ConfirmDialog(activity)}) {
            dialog.show();
            settle();
            // The top-left corner of the dialog's window; the dialog must stay open after the tap.
            tap(dialog, 5, 5);
            settle();
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void historyDialogListsTheRound() {
        launch();
        // Quantity 5 makes the draws a round, so they are recorded.
        type(null, null, "5");
        draw();
        String first = number();
        draw();
        activity.findViewById(R.id.historyImageView).performClick();
        assertEquals(activity.getString(R.string.history), dialogText(R.id.dialog_title));
        // The round's numbers in draw order, joined by a comma and a space.
        assertEquals(first + ", " + number(), dialogText(R.id.dialog_content));
        clickDialog(R.id.dialog_confirm_button);
        assertNull(dialog());
    }

    @Test
    public void editsAndModeSwitchStartANewRoundAndQuantityShowsTheControl() {
        launch();
        View control = activity.findViewById(R.id.controlLayout);
        // Hidden while quantity is the default 1.
        assertEquals(View.GONE, control.getVisibility());
        type(null, null, "5");
        // Each row is one edit of min, max or quantity, and the empty row switches to no repeats;
        // each must clear the history of the round drawn just before.
        String[][] edits = {{"2", null, null}, {null, "90", null}, {null, null, "6"}, {}};
        for (String[] edit : edits) {
            draw();
            assertNotEquals("", history());
            if (edit.length == 0) {
                chooseNoRepeats();
            } else {
                type(edit[0], edit[1], edit[2]);
            }
            assertEquals("", history());
        }
        // Quantity 6 from the last edit shows the control; 1 and "" hide it, 0 shows it.
        assertEquals(View.VISIBLE, control.getVisibility());
        type(null, null, "1");
        assertEquals(View.GONE, control.getVisibility());
        type(null, null, "0");
        assertEquals(View.VISIBLE, control.getVisibility());
        type(null, null, "");
        assertEquals(View.GONE, control.getVisibility());
    }

    @Test
    public void relaunchRestoresTheSavedState() {
        // Saved before launch so onCreate reads them instead of defaults; a negative min and the
        // history string must come back unchanged.
        preferences().edit().putInt("KEY_MIN_NUMBER", -5).putInt("KEY_MAX_NUMBER", 40)
                .putInt("KEY_QUANTITY", 6).putBoolean("KEY_ALLOW_REPEATING", false)
                .putInt("KEY_NUMBER", 33).putInt("KEY_COLOR_TOP", 0xFF112233)
                .putInt("KEY_COLOR_BOTTOM", 0xFF445566).putString("KEY_HISTORY", "4, 33").apply();
        launch();
        assertEquals("-5 40 6", text(R.id.minEditText) + " " + text(R.id.maxEditText) + " " + text(R.id.quantityEditText));
        assertTrue(((RadioButton) activity.findViewById(R.id.noRadioButton)).isChecked());
        assertEquals("33", number());
        assertEquals(0xFF112233, colors()[0]);
        assertEquals(0xFF445566, colors()[1]);
        assertEquals("4, 33", history());
    }

    @Test
    public void tapOutsideAFocusedFieldOnlyDropsTheKeyboard() {
        launch();
        EditText min = activity.findViewById(R.id.minEditText);
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The centre of the min field, in window coordinates, since the field's position is not
        // added.
        tap(min.getWidth() / 2, min.getHeight() / 2);
        assertTrue(min.hasFocus());
        // Robolectric's Activity.getCurrentFocus() answers only what its shadow was told.
        shadowOf(activity).setCurrentFocus(min);
        keyboard.showSoftInput(min, 0);
        View page = page();
        // The draw's tap lands outside the focused field: it clears focus and hides the keyboard,
        // and the page stays.
        draw();
        assertFalse(min.hasFocus());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(page, page());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsTheNumberOnOneLineAtNumberTextViewsPlace() {
        // The page's number is laid out again after every layout: frames are paced as on a device.
        ShadowChoreographer.setPaused(true);
        launch();
        // Six digits, long enough that landscape must cut the number to one line with an ellipsis.
        type("123456", "123456", null);
        draw();
        TextView numberTextView = activity.findViewById(R.id.numberTextView);
        TextView number = (TextView) ((ViewGroup) page()).getChildAt(0);
        for (TextView view : new TextView[]{numberTextView, number}) {
            assertEquals(1, view.getMaxLines());
            assertEquals(TextUtils.TruncateAt.END, view.getEllipsize());
        }
        assertEquals(3, number.getMaxEms());
        assertEquals("123456", numberTextView.getText().toString());
        // The page's number is placed over numberTextView through its RelativeLayout margins,
        // which must match that view's window position.
        int[] location = new int[2];
        numberTextView.getLocationInWindow(location);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) number.getLayoutParams();
        assertEquals(location[0], params.leftMargin);
        assertEquals(location[1], params.topMargin);
    }

    @Test
    public void resumeAfterStopDropsTheStaleTouchPoint() throws Exception {
        launch();
        // Read by reflection, since touchPoint is private to MainActivity.
        Field touchPoint = MainActivity.class.getDeclaredField("touchPoint");
        touchPoint.setAccessible(true);
        View page = page();
        outwaitTheReveal();
        // This first tap stores its point and shows the interstitial; the stop and restart stand
        // for the ad's full-screen time.
        tap(160, 300);
        // A resume after a stop must clear the stored point, and nothing is drawn until onAdClosed
        // runs.
        controller.pause().stop().restart().start().resume();
        assertNull(touchPoint.get(activity));
        assertEquals(page, page());
        // InterstitialAd.show() posts onAdClosed to the main looper; running it draws.
        shadowOf(getMainLooper()).idle();
        assertNotEquals("the interstitial's close draws", page, page());
        settle();
        outwaitTheReveal();
        tap(40, 60);
        // A tap after all this stores its point again.
        assertEquals(new Point(40, 60), touchPoint.get(activity));
    }

    void setNetwork(boolean available) {
        // A null active network means offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(available ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Before launch there is no receiver to tell; after it, the broadcast plus idle lets the
        // receiver run at once.
        if (activity != null) {
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(getMainLooper()).idle();
        }
    }

    boolean hearsConnectivity() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void bannerFollowsTheConnectionAndTheLifecycle() {
        setNetwork(false);
        launch();
        ViewGroup root = activity.findViewById(R.id.root);
        assertNull("offline nothing loads", root.findViewById(android.R.id.custom));
        setNetwork(true);
        View banner = root.findViewById(android.R.id.custom);
        // The banner sits at the bottom and the content is laid out above it.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams())
                .getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(banner.getId(), ((RelativeLayout.LayoutParams) activity.findViewById(R.id.content).getLayoutParams())
                .getRule(RelativeLayout.ABOVE));
        // While paused, losing the network removes the banner, and regaining it adds nothing back
        // until resume.
        controller.pause();
        setNetwork(false);
        assertEquals(-1, root.indexOfChild(banner));
        setNetwork(true);
        assertEquals("a paused banner shows nothing", -1, root.indexOfChild(banner));
        controller.resume();
        // Resume puts the same banner view back.
        assertEquals(banner, root.findViewById(android.R.id.custom));
        controller.pause().stop().destroy();
        // Destroy must leave no connectivity receiver registered.
        assertFalse(hearsConnectivity());
    }

    @Test
    public void firstTapShowsTheInterstitialLaterTapsDrawAtOnce() {
        launch();
        View page = page();
        outwaitTheReveal();
        tap(160, 300);
        // The first tap only shows the interstitial; the draw waits for onAdClosed on the main
        // looper.
        assertEquals("drawn when the ad closes", page, page());
        shadowOf(getMainLooper()).idle();
        assertNotEquals(page, page());
        page = page();
        outwaitTheReveal();
        tap(160, 300);
        // The ad was already shown, so this tap draws without any looper idle.
        assertNotEquals(page, page());
    }

    @Test
    public void anInterstitialThatThrowsStillDrawsOnce() throws Exception {
        launch();
        Field ad = MainActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        // Replaces the ad with one whose isLoaded throws; the draw must still happen exactly once.
        ad.set(activity, new InterstitialAd(activity) {
            @Override
            public boolean isLoaded() {
                throw new IllegalStateException();
            }
        });
        type(null, null, "5");
        draw();
        // With quantity 5, a double draw would leave two numbers in the history.
        assertEquals(number(), history());
    }

    @Test
    public void adsAreSkippedOnlyWhenDebuggableOnADebugDevice() {
        // ADB on makes this a debug device, yet the app is not debuggable, so the connectivity
        // receiver is still registered.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        launch();
        assertEquals("", AdableNative.getPublisherId(activity));
        assertEquals("", AdableNative.getBannerAdUnitId(activity));
        assertEquals("", AdableNative.getInterstitialAdUnitId(activity));
        assertTrue(AdableNative.isDebugDevice(activity));
        assertFalse(AdableNative.isDebug(activity));
        assertTrue(hearsConnectivity());
        controller.pause().stop().destroy();

        // Changed on the shared ApplicationInfo, so the second launch is debuggable and adds
        // neither banner nor receiver.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        assertTrue(AdableNative.isDebug(activity));
        assertNull(activity.findViewById(android.R.id.custom));
        assertFalse(hearsConnectivity());
    }

    @Test
    public void networkIsAvailableOnlyWhenTheActiveOneIs() {
        // The default active network counts as available.
        assertTrue(MainActivity.isNetworkAvailable(RuntimeEnvironment.getApplication()));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // An active network that is not connected is not enough.
        assertFalse(MainActivity.isNetworkAvailable(RuntimeEnvironment.getApplication()));
        setNetwork(false);
        assertFalse(MainActivity.isNetworkAvailable(RuntimeEnvironment.getApplication()));
    }
}
