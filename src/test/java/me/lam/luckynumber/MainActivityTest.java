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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity launch() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Lets posted work and a running reveal finish. */
    void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The app ignores taps within a reveal's length of the last accepted one, by the wall clock. */
    static void outwaitTheReveal() {
        try {
            Thread.sleep(450);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    void draw() {
        outwaitTheReveal();
        tap(160, 300);
        settle();
    }

    EditText field(int id) {
        return activity.findViewById(id);
    }

    void type(int id, String text) {
        field(id).setText(text);
    }

    ViewAnimator pages() {
        return activity.findViewById(R.id.animator);
    }

    String number() {
        return ((TextView) ((ViewGroup) pages().getCurrentView()).getChildAt(0)).getText().toString();
    }

    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    void clickDialog(int id) {
        dialog().findViewById(id).performClick();
    }

    String history() {
        activity.findViewById(R.id.historyImageView).performClick();
        String history = dialogText(R.id.dialog_content);
        clickDialog(R.id.dialog_confirm_button);
        return history;
    }

    @Test
    public void firstLaunchFillsDefaultsDrawsAndSaves() {
        launch();
        assertEquals("1", field(R.id.minEditText).getText().toString());
        assertEquals("100", field(R.id.maxEditText).getText().toString());
        assertEquals("1", field(R.id.quantityEditText).getText().toString());
        int number = Integer.parseInt(number());
        assertTrue(number >= 1 && number <= 100);
        assertEquals(number, preferences().getInt("KEY_NUMBER", -1));
        int[] colors = ((GradientDrawable) pages().getCurrentView().getBackground()).getColors();
        assertEquals(colors[0], preferences().getInt("KEY_COLOR_TOP", 0));
        assertEquals(colors[1], preferences().getInt("KEY_COLOR_BOTTOM", 0));
        assertNotEquals(colors[0], colors[1]);
    }

    @Test
    public void tapDrawsInclusiveRangeOnARevealedPageAndTintsTheControl() {
        launch();
        type(R.id.minEditText, "7");
        type(R.id.maxEditText, "7");
        type(R.id.quantityEditText, "");
        draw();
        draw();
        assertEquals("7", number());
        assertEquals(1, pages().getChildCount());
        assertEquals(7, preferences().getInt("KEY_NUMBER", -1));
        assertEquals("1", field(R.id.quantityEditText).getText().toString());

        type(R.id.quantityEditText, "2");
        type(R.id.maxEditText, "8");
        View oldPage = pages().getCurrentView();
        draw();
        View page = pages().getCurrentView();
        assertNotEquals(oldPage, page);
        assertEquals("the old page is gone after the reveal", 1, pages().getChildCount());
        tap(100, 100);
        settle();
        assertEquals("a tap within a reveal's length draws nothing", page, pages().getCurrentView());

        int checked = ((RadioButton) activity.findViewById(R.id.yesRadioButton)).getCurrentTextColor();
        int[] colors = ((GradientDrawable) pages().getCurrentView().getBackground()).getColors();
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = checked >> shift & 0xff;
            int top = colors[0] >> shift & 0xff;
            int bottom = colors[1] >> shift & 0xff;
            assertTrue(channel >= Math.min(top, bottom) && channel <= Math.max(top, bottom));
        }
        assertEquals(0xFFFFFFFF, ((RadioButton) activity.findViewById(R.id.noRadioButton)).getCurrentTextColor());
    }

    @Test
    public void invertedRangeFixesMaxAndWarnsWithoutDrawing() {
        launch();
        draw();
        String number = number();
        type(R.id.minEditText, "50");
        type(R.id.maxEditText, "20");
        draw();
        EditText max = field(R.id.maxEditText);
        assertEquals("50", max.getText().toString());
        assertTrue(max.hasFocus());
        assertEquals(2, max.getSelectionStart());
        assertEquals(activity.getString(R.string.dialog_invalid_number_range_message), dialogText(R.id.dialog_content));
        assertEquals(activity.getString(R.string.dialog_action_input_again), dialogText(R.id.dialog_confirm_text));
        assertEquals(number, number());
        assertEquals(1, preferences().getInt("KEY_MIN_NUMBER", -1));
    }

    @Test
    public void roundWithoutRepeatsDrawsDistinctNumbersThenAsks() {
        launch();
        type(R.id.minEditText, "1");
        type(R.id.maxEditText, "3");
        type(R.id.quantityEditText, "3");
        activity.findViewById(R.id.noRadioButton).performClick();
        Set<String> drawn = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            draw();
            drawn.add(number());
        }
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), drawn);
        assertEquals(3, history().split(", ").length);

        draw();
        assertEquals(activity.getString(R.string.dialog_quantity_has_reached_message), dialogText(R.id.dialog_content));
        clickDialog(R.id.dialog_confirm_left_text);
        assertNull(dialog());
        draw();
        clickDialog(R.id.dialog_confirm_right_text);
        assertNull(dialog());
        assertEquals("", history());
        draw();
        assertEquals(number(), history());
    }

    @Test
    public void quantityOfOneOrLessDrawsFreelyWithoutHistory() {
        launch();
        type(R.id.maxEditText, "2");
        type(R.id.quantityEditText, "0");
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
        type(R.id.maxEditText, "3");
        type(R.id.quantityEditText, "4");
        activity.findViewById(R.id.noRadioButton).performClick();
        draw();
        assertEquals(activity.getString(R.string.dialog_invalid_quantity_input_message), dialogText(R.id.dialog_content));
        assertEquals(number, number());
    }

    @Test
    public void historyDialogListsTheRound() {
        launch();
        type(R.id.quantityEditText, "5");
        draw();
        String first = number();
        draw();
        activity.findViewById(R.id.historyImageView).performClick();
        assertEquals(activity.getString(R.string.history), dialogText(R.id.dialog_title));
        assertEquals(first + ", " + number(), dialogText(R.id.dialog_content));
        clickDialog(R.id.dialog_confirm_button);
        assertNull(dialog());
    }

    @Test
    public void editsAndModeSwitchStartANewRoundAndQuantityShowsTheControl() {
        launch();
        View control = activity.findViewById(R.id.controlLayout);
        assertEquals(View.GONE, control.getVisibility());
        int[] fields = {R.id.minEditText, R.id.maxEditText, R.id.quantityEditText, 0};
        for (int id : fields) {
            type(R.id.quantityEditText, "5");
            draw();
            assertNotEquals("", history());
            if (id == 0) {
                activity.findViewById(R.id.noRadioButton).performClick();
            } else {
                type(id, field(id).getText().toString());
            }
            assertEquals("", history());
        }
        assertEquals(View.VISIBLE, control.getVisibility());
        type(R.id.quantityEditText, "1");
        assertEquals(View.GONE, control.getVisibility());
        type(R.id.quantityEditText, "0");
        assertEquals(View.VISIBLE, control.getVisibility());
        type(R.id.quantityEditText, "");
        assertEquals(View.GONE, control.getVisibility());
    }

    @Test
    public void relaunchRestoresTheSavedState() {
        preferences().edit().putInt("KEY_MIN_NUMBER", -5).putInt("KEY_MAX_NUMBER", 40)
                .putInt("KEY_QUANTITY", 6).putBoolean("KEY_ALLOW_REPEATING", false)
                .putInt("KEY_NUMBER", 33).putInt("KEY_COLOR_TOP", 0xFF112233)
                .putInt("KEY_COLOR_BOTTOM", 0xFF445566).putString("KEY_HISTORY", "4, 33").apply();
        launch();
        assertEquals("-5", field(R.id.minEditText).getText().toString());
        assertEquals("40", field(R.id.maxEditText).getText().toString());
        assertEquals("6", field(R.id.quantityEditText).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.noRadioButton)).isChecked());
        assertEquals("33", number());
        int[] colors = ((GradientDrawable) pages().getCurrentView().getBackground()).getColors();
        assertEquals(0xFF112233, colors[0]);
        assertEquals(0xFF445566, colors[1]);
        assertEquals("4, 33", history());
    }

    @Test
    public void tapOutsideAFocusedFieldOnlyDropsTheKeyboard() {
        launch();
        EditText min = field(R.id.minEditText);
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        tap(min.getWidth() / 2, min.getHeight() / 2);
        assertTrue(min.hasFocus());
        // Robolectric's Activity.getCurrentFocus() answers only what its shadow was told.
        shadowOf(activity).setCurrentFocus(min);
        keyboard.showSoftInput(min, 0);
        View page = pages().getCurrentView();
        draw();
        assertFalse(min.hasFocus());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(page, pages().getCurrentView());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsTheNumberOnOneLineAtNumberTextViewsPlace() {
        // The page's number is re-laid out after every layout: frames are paced as on a device.
        ShadowChoreographer.setPaused(true);
        launch();
        type(R.id.minEditText, "123456");
        type(R.id.maxEditText, "123456");
        draw();
        TextView numberTextView = activity.findViewById(R.id.numberTextView);
        TextView number = (TextView) ((ViewGroup) pages().getCurrentView()).getChildAt(0);
        for (TextView view : new TextView[]{numberTextView, number}) {
            assertEquals(1, view.getMaxLines());
            assertEquals(android.text.TextUtils.TruncateAt.END, view.getEllipsize());
        }
        assertEquals(3, number.getMaxEms());
        assertEquals("123456", numberTextView.getText().toString());
        int[] location = new int[2];
        numberTextView.getLocationInWindow(location);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) number.getLayoutParams();
        assertEquals(location[0], params.leftMargin);
        assertEquals(location[1], params.topMargin);
    }

    @Test
    public void resumeAfterStopDropsTheStaleTouchPoint() throws Exception {
        launch();
        Field touchPoint = MainActivity.class.getDeclaredField("touchPoint");
        touchPoint.setAccessible(true);
        View page = pages().getCurrentView();
        outwaitTheReveal();
        tap(160, 300);
        controller.pause().stop().restart().start().resume();
        assertNull(touchPoint.get(activity));
        assertEquals(page, pages().getCurrentView());
        shadowOf(getMainLooper()).idle();
        assertNotEquals("the interstitial's close draws", page, pages().getCurrentView());
        settle();
        outwaitTheReveal();
        tap(40, 60);
        assertEquals(new Point(40, 60), touchPoint.get(activity));
    }

    void setNetwork(boolean available) {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(available ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void bannerFollowsTheConnectionAndTheLifecycle() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch();
        ViewGroup root = activity.findViewById(R.id.root);
        assertNull("offline nothing loads", root.findViewById(android.R.id.custom));
        setNetwork(true);
        View banner = root.findViewById(android.R.id.custom);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams())
                .getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(banner.getId(), ((RelativeLayout.LayoutParams) activity.findViewById(R.id.content).getLayoutParams())
                .getRule(RelativeLayout.ABOVE));
        controller.pause();
        setNetwork(false);
        assertEquals(-1, root.indexOfChild(banner));
        setNetwork(true);
        assertEquals("a paused banner shows nothing", -1, root.indexOfChild(banner));
        controller.resume();
        assertEquals(banner, root.findViewById(android.R.id.custom));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void firstTapShowsTheInterstitialLaterTapsDrawAtOnce() {
        launch();
        View page = pages().getCurrentView();
        outwaitTheReveal();
        tap(160, 300);
        assertEquals("drawn when the ad closes", page, pages().getCurrentView());
        shadowOf(getMainLooper()).idle();
        page = pages().getCurrentView();
        outwaitTheReveal();
        tap(160, 300);
        assertNotEquals(page, pages().getCurrentView());
    }

    @Test
    public void anInterstitialThatThrowsStillDrawsOnce() throws Exception {
        launch();
        Field ad = MainActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        ad.set(activity, new InterstitialAd(activity) {
            @Override
            public boolean a() {
                throw new IllegalStateException();
            }
        });
        type(R.id.quantityEditText, "5");
        draw();
        assertEquals(number(), history());
    }

    @Test
    public void adsAreSkippedOnlyWhenDebuggableOnADebugDevice() {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        launch();
        assertEquals("", AdableNative.getPublisherId(activity));
        assertEquals("", AdableNative.getBannerAdUnitId(activity));
        assertEquals("", AdableNative.getInterstitialAdUnitId(activity));
        assertTrue(AdableNative.isDebugDevice(activity));
        assertFalse(AdableNative.isDebug(activity));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        controller.pause().stop().destroy();

        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        assertTrue(AdableNative.isDebug(activity));
        assertNull(activity.findViewById(android.R.id.custom));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void networkIsAvailableOnlyWhenTheActiveOneIs() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        assertTrue(MainActivity.isNetworkAvailable(RuntimeEnvironment.getApplication()));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertFalse(MainActivity.isNetworkAvailable(RuntimeEnvironment.getApplication()));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(MainActivity.isNetworkAvailable(RuntimeEnvironment.getApplication()));
    }
}
