/*
 * Runs a random-number draw: the user enters a range, a quantity and a repeat mode, and each tap
 * on the screen shows one number on a random two-color gradient. A tap goes through onTouchEvent,
 * which stores the touch point and calls showInterstitialAd. That method either shows a loaded
 * interstitial and draws when it closes, or runs generateRunnable at once. generateNumber checks
 * the inputs, picks the number and the colors, and calls showNumber, which renders either through
 * the reveal animator on Lollipop and later or on the root background before it, then persists
 * everything. The history list is shared by the draw, the dialogs and the input listeners, and any
 * input edit clears it. onPostCreate restores the last draw from preferences, or makes a first
 * draw.
 */
package me.lam.luckynumber;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.app.lifecycle.activity.tracker.ActivityTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import info.hoang8f.android.segmented.SegmentedGroup;

import it.sephiroth.android.library.viewrevealanimator.ViewRevealAnimator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.RelativeLayout.CENTER_IN_PARENT;

/**
 * Main activity.
 */
public final class MainActivity
        extends Activity
        implements View.OnClickListener,
                   ActivityTracker.Listener {

    /**
     * Packed ARGB colors passed to GradientDrawable; each draw picks two different entries of
     * these 44 by index, one for the top and one for the bottom.
     */
    private static final int[] colorPalette = {
                                                      -12759063,
                                                      -13878078,
                                                      -13729049,
                                                      -15705899,
                                                      -13249795,
                                                      -13980417,
                                                      -6765356,
                                                      -10663883,
                                                      -11584211,
                                                      -13948117,
                                                      -14277082,
                                                      -5090657,
                                                      -5686637,
                                                      -8360391,
                                                      -9346763,
                                                      -2583750,
                                                      -4817874,
                                                      -8794624,
                                                      -9981952,
                                                      -6374144,
                                                      -7888640,
                                                      -3685443,
                                                      -7500673,
                                                      -12361680,
                                                      -13086422,
                                                      -4106886,
                                                      -6406048,
                                                      -13285794,
                                                      -13812656,
                                                      -10735264,
                                                      -11720367,
                                                      -8752399,
                                                      -10922277,
                                                      -11679072,
                                                      -13061239,
                                                      -4163080,
                                                      -6596137,
                                                      -14012038,
                                                      -14604441,
                                                      -9271389,
                                                      -10521714,
                                                      -2905701,
                                                      -6397612,
                                                      -8435652
    };

    /**
     * Time of the last draw that passed the debounce in generateNumber. It is only compared on
     * Lollipop and later, against the reveal animation duration.
     */
    private long lastClickTime;
    private EditText minEditText;
    private EditText maxEditText;
    private EditText quantityEditText;
    private ViewGroup topLayout;
    private View controlLayout;
    private SharedPreferences preferences;
    private TextView numberTextView;
    private SegmentedGroup segmentedGroup;
    private ImageView historyImageView;
    /**
     * Numbers drawn so far in a multi-number session; its size is compared with the quantity. Any
     * input change or the regenerate button clears it, and it is persisted and restored as a
     * comma-separated string.
     */
    private List<Integer> history;
    /**
     * Set just before showNumber, which reads it instead of taking the number as a parameter.
     */
    private int currentNumber;
    /**
     * The one dialog this activity tracks; every show method dismisses it first, so a new dialog
     * replaces the old one instead of stacking.
     */
    private Dialog dialog;
    private ViewRevealAnimator revealAnimator;
    /**
     * Where the last tap landed, used as the reveal origin. null makes showNumber fall back to
     * showNext().
     */
    private Point touchPoint;
    private Random random;
    /**
     * Scratch buffer shared by layoutListener and the landscape branch of showNumber for
     * getLocationInWindow results.
     */
    private int[] location = new int[2];
    /**
     * Ads need this to be a RelativeLayout that directly parents contentView, because the banner
     * is added here and contentView is re-anchored above it.
     */
    private View rootView;
    private View contentView;
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Registered only in landscape on Lollipop and later. After every layout pass it moves the
     * number on the animator's current page to where numberTextView now sits in the window, so the
     * two stay aligned after size changes.
     */
    private OnGlobalLayoutListener layoutListener = new OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (isLollipopOrLater()) {
                numberTextView.getLocationInWindow(location);
                // The casts hold because showNumber builds every page as a RelativeLayout whose
                // first child is the number TextView.
                RelativeLayout viewGroup = (RelativeLayout) revealAnimator.getCurrentView();
                TextView child = (TextView) viewGroup.getChildAt(0);
                // The child is removed and added back with fresh LayoutParams whose margins carry
                // the new window position.
                viewGroup.removeView(child);
                LayoutParams layoutParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                layoutParams.setMargins(location[0], location[1], 0, 0);
                viewGroup.addView(child, layoutParams);
            }
        }
    };

    /**
     * touchPoint is read when the runnable runs, not when it is created. A draw started after an
     * ad closes therefore reveals from the tap that opened the ad, unless clearTouchPoint ran in
     * between.
     */
    private Runnable generateRunnable = new Runnable() {
        @Override
        public void run() {
            generateNumber(touchPoint);
        }
    };

    /**
     * Both bounds are inclusive: min 1 and max 6 give nextInt(6), which is 0 to 5, plus 1, so 1 to
     * 6. max - min + 1 must be positive; a span wider than the int range turns it negative and
     * nextInt throws IllegalArgumentException.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt(max-min+1) + min;
    }

    /**
     * Builds a ConfirmDialog that only its buttons can close and shows it at once. It is returned
     * so the caller can store it in the dialog field for later dismissal. Only the right button
     * gets a listener here.
     */
    private ConfirmDialog showConfirmDialog(final Context context,
                                            final String titleText,
                                            final String contentText,
                                            final String leftText,
                                            final String rightText,
                                            final DialogInterface.OnClickListener rightListener) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitleText(titleText);
        dialog.setContentText(contentText);
        dialog.setLeftButtonText(leftText);
        dialog.setRightButtonText(rightText);
        dialog.setRightButtonListener(rightListener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Same pattern as showConfirmDialog, with a single confirm button that has no listener of its
     * own.
     */
    private InfoDialog showInfoDialog(final Context context,
                                      final String titleText,
                                      final String contentText,
                                      final String buttonText) {
        InfoDialog dialog = new InfoDialog(context);
        dialog.setTitleText(titleText);
        dialog.setContentText(contentText);
        dialog.setConfirmText(buttonText);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * itemPoint is the reveal origin for the new page, or null when there is no tap, as on first
     * launch. A call can end without a draw: it is debounced, an input is invalid, or the quantity
     * is reached.
     */
    private void generateNumber(final Point itemPoint) {
        final long currentTimeMillis = System.currentTimeMillis();
        // Drops taps that arrive before the previous reveal can finish. With a 400 ms duration, a
        // tap at 1000 ms is drawn and one at 1300 ms returns here. lastClickTime is updated before
        // the inputs are checked, so a rejected input also restarts the window.
        if (isLollipopOrLater() && currentTimeMillis-lastClickTime<=revealAnimator.getAnimationDuration()) {
            return;
        }
        lastClickTime = currentTimeMillis;

        // Empty fields take the default strings and are written back, so the UI shows the values
        // used. Writing back fires the TextWatchers, which clear history.
        String minStr = minEditText.getText().toString();
        String maxStr = maxEditText.getText().toString();
        if (TextUtils.isEmpty(minStr)) {
            minStr = getString(R.string.default_min);
            minEditText.setText(minStr);
        }
        if (TextUtils.isEmpty(maxStr)) {
            maxStr = getString(R.string.default_max);
            maxEditText.setText(maxStr);
        }

        // Integer.valueOf throws NumberFormatException on text that is not an int, so these fields
        // must hold integer text by this point.
        final int min = Integer.valueOf(minStr);
        final int max = Integer.valueOf(maxStr);
        // An inverted range copies min into the max field and puts the cursor at its end, e.g. min
        // 10 and max 5 leave max showing 10. That setText also clears history, and nothing is
        // drawn.
        if (max < min) {
            maxEditText.setText(minStr);
            maxEditText.requestFocus();
            maxEditText.setSelection(minStr.length());
            showInvalidRangeDialog();
            return;
        }

        String quantityStr = quantityEditText.getText().toString();
        if (TextUtils.isEmpty(quantityStr)) {
            quantityStr = getString(R.string.default_quantity);
            quantityEditText.setText(quantityStr);
        }
        int quantity = Integer.valueOf(quantityStr);

        // Stays min only on the paths that do not draw; every drawing path overwrites it.
        int number = min;

        // false means a dialog was shown instead of a number. Example: no repeating, range 1 to 3
        // and quantity 5 gives 3 < 5, so the invalid-quantity dialog appears.
        boolean generate = true;
        // Without repeating, the range must hold at least as many numbers as requested.
        if (segmentedGroup.getCheckedRadioButtonId()==R.id.noRadioButton && max-min+1<quantity) {
            generate = false;
            showInvalidQuantityDialog();
        } else {
            // Only a quantity above 1 uses history. A quantity of 1, 0 or a negative one draws
            // freely and leaves history untouched.
            if (quantity>1) {
                // Once history holds quantity numbers the set is done. With quantity 3 and draws
                // 4, 9, 2, the fourth tap shows the quantity-reached dialog instead.
                if (history.size()<quantity) {
                    number = randomInRange(min, max);
                    if (segmentedGroup.getCheckedRadioButtonId()==R.id.yesRadioButton) {
                        number = randomInRange(min, max);
                    } else if (segmentedGroup.getCheckedRadioButtonId()==R.id.noRadioButton) {
                        // Redraws until a number not yet in history turns up. With range 1 to 5
                        // and history [2, 4], each try has a 3 in 5 chance of being accepted.
                        while (history.contains(number)) {
                            number = randomInRange(min, max);
                        }
                    } else {
                        // Reached only when neither radio button is checked.
                        throw new RuntimeException();
                    }

                    // In repeat mode a duplicate is added too, since only the count of entries
                    // matters there.
                    history.add(number);
                } else {
                    generate = false;
                    // No draw happens here. The dialog's regenerate button only clears history, so
                    // the next tap starts a new set.
                    showQuantityReachedDialog();
                }
            } else {
                number = randomInRange(min, max);
            }
        }

        if (generate) {
            // Two distinct indices over 0 to length-1 inclusive guarantee different top and bottom
            // colors.
            int[] colorPositions = pickDistinctIndices(0, colorPalette.length-1, 2);
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                             new int[]{colorPalette[colorPositions[0]],
                                                                       colorPalette[colorPositions[1]]});
            // Must be set before showNumber, which reads the field for its text.
            currentNumber = number;
            showNumber(gradient, itemPoint);

            // All draw state is written in one apply() call. History is stored without brackets,
            // so [3, 7, 1] becomes "3, 7, 1", which onPostCreate splits on ", ". With quantity 1
            // the stored history is simply whatever the list holds.
            preferences
                    .edit()
                    .putInt("KEY_MIN_NUMBER", min)
                    .putInt("KEY_MAX_NUMBER", max)
                    .putInt("KEY_QUANTITY", quantity)
                    .putBoolean("KEY_ALLOW_REPEATING",
                                segmentedGroup.getCheckedRadioButtonId()==R.id.yesRadioButton)
                    .putInt("KEY_NUMBER", number)
                    .putInt("KEY_COLOR_TOP", colorPalette[colorPositions[0]])
                    .putInt("KEY_COLOR_BOTTOM", colorPalette[colorPositions[1]])
                    .putString("KEY_HISTORY",
                               history.toString().replace("[", "").replace("]", ""))
                    .apply();
        }
    }

    /**
     * On Lollipop and later a new page is added to revealAnimator and revealed; the tint is done
     * later in onViewAnimationCompleted. Before Lollipop, numberTextView and the content
     * background are updated in place, and the segmented control is tinted here.
     */
    @SuppressWarnings("deprecation")
    private void showNumber(final GradientDrawable gradient,
                            final Point itemPoint) {
        if (isLollipopOrLater()) {
            TextView numberView = new TextView(this);
            numberView.setGravity(Gravity.CENTER);
            // The two-argument setTextAppearance is used below API 23 and the single-argument
            // overload from API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                numberView.setTextAppearance(this,
                                             R.style.NumberTextView);
            } else {
                numberView.setTextAppearance(R.style.NumberTextView);
            }
            numberView.setText(String.valueOf(currentNumber));

            RelativeLayout item = new RelativeLayout(this);
            // setBackground exists from API 16; below that the deprecated setBackgroundDrawable is
            // used, hence the SuppressWarnings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                item.setBackgroundDrawable(gradient);
            } else {
                item.setBackground(gradient);
            }
            LayoutParams layoutParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // Portrait centers the number on the page. Landscape limits it to one line of 3 ems
            // with an ellipsis and places it with margins at numberTextView's window position.
            // layoutListener keeps that position current on later layouts.
            if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.addRule(CENTER_IN_PARENT);
            } else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                numberView.setMaxEms(3);
                numberView.setMaxLines(1);
                numberView.setSingleLine();
                numberView.setEllipsize(TextUtils.TruncateAt.END);

                // numberTextView gets the same text so its own layout matches the number shown on
                // the page.
                numberTextView.setText(numberView.getText());
                numberTextView.getLocationInWindow(location);
                layoutParams.setMargins(location[0], location[1], 0, 0);
            }
            item.addView(numberView, layoutParams);

            // The first page appears without animation. Later pages reveal from the touch point,
            // or go through showNext() when there is none.
            if (revealAnimator.getChildCount()==0) {
                revealAnimator.addView(item);
            } else {
                revealAnimator.addView(item);

                // itemPoint is null on the restore path in onPostCreate and after clearTouchPoint;
                // showNext() is then used without a reveal origin.
                if (itemPoint==null) {
                    revealAnimator.showNext();
                } else {
                    // Reveals the page just added from the tap point. When the animation ends,
                    // onViewAnimationCompleted removes the page behind it.
                    revealAnimator.setDisplayedChild(revealAnimator.getChildCount()-1,
                                                     true,
                                                     itemPoint);
                }
            }
        } else {
            // This local shadows the rootView field and refers to the platform content view, not
            // R.id.root.
            View rootView = findViewById(android.R.id.content);

            numberTextView.setVisibility(View.VISIBLE);
            numberTextView.setText(String.valueOf(currentNumber));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rootView.setBackgroundDrawable(gradient);
            } else {
                rootView.setBackground(gradient);
            }

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // The gradient is rendered at screen size only to read the pixel under
            // segmentedGroup's top-left corner, which is passed to setTintColor with white.
            Bitmap bitmap = Bitmap.createBitmap(width,
                                                height,
                                                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            gradient.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            gradient.draw(canvas);

            // A local array, separate from the location field, used only for this sample.
            int[] location = new int[2];
            segmentedGroup.getLocationInWindow(location);
            segmentedGroup.setTintColor(Color.WHITE,
                                      bitmap.getPixel(location[0], location[1]));
        }

        // Runs on both paths, so every shown number also gives haptic feedback.
        numberTextView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns false when there is no active network and true only when the active one reports
     * available. It is static so the receiver and loadBannerAd share one check.
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo!=null) && activeNetworkInfo.isAvailable();
    }

    /**
     * Adds random values in min to max inclusive to a set until it holds quantity distinct ones.
     * The result follows the set's iteration order, not draw order. quantity must not exceed max -
     * min + 1 or the loop never ends; here it is 2 out of 44.
     */
    private int[] pickDistinctIndices(int min, int max, int quantity) {
        Set<Integer> indexSet = new HashSet<>();
        while (indexSet.size()<quantity) {
            indexSet.add(random.nextInt(max-min+1)+min);
        }
        int[] indices = new int[indexSet.size()];
        int i = 0;
        for (Integer index : indexSet) {
            indices[i++] = index;
        }
        return indices;
    }

    /**
     * Uses the same bracket-free formatting as the persisted history, e.g. "5, 1, 8".
     */
    private void showHistory() {
        dismissDialog();
        dialog = showInfoDialog(this,
                                getString(R.string.history),
                                history.toString().replace("[", "").replace("]", ""),
                                getString(android.R.string.ok));
    }

    private void showInvalidQuantityDialog() {
        dismissDialog();
        dialog = showInfoDialog(this,
                                getString(android.R.string.dialog_alert_title),
                                getString(R.string.dialog_invalid_quantity_input_message),
                                getString(R.string.dialog_action_input_again));
    }

    private void showInvalidRangeDialog() {
        dismissDialog();
        dialog = showInfoDialog(this,
                                getString(android.R.string.dialog_alert_title),
                                getString(R.string.dialog_invalid_number_range_message),
                                getString(R.string.dialog_action_input_again));
    }

    private void showQuantityReachedDialog() {
        dismissDialog();
        dialog = showConfirmDialog(this,
                                   getString(android.R.string.dialog_alert_title),
                                   getString(R.string.dialog_quantity_has_reached_message),
                                   getString(android.R.string.cancel),
                                   getString(R.string.dialog_action_regenerate),
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(final DialogInterface dialog, final int which) {
                                           dialog.dismiss();
                                           history.clear();
                                       }
                                   });
    }

    /**
     * Returns true only if a dialog was showing and got dismissed. A stored dialog that was
     * already closed is still dropped, so the field ends as null in every case.
     */
    private boolean dismissDialog() {
        if (dialog!=null) {
            boolean dismissed = false;
            if (dialog.isShowing()) {
                dialog.dismiss();
                dismissed = true;
            }
            dialog = null;
            return dismissed;
        }
        return false;
    }

    /**
     * Ads run only when the layout allows the banner placement done in onAdLoaded, and not when
     * both native debug checks are true. onCreate and onDestroy use this same test, so the
     * receiver is unregistered only when it was registered.
     */
    private boolean shouldShowAds() {
        return (rootView instanceof RelativeLayout) &&
               (contentView!=null) &&
               (contentView.getParent()==rootView) &&
               !(AdableNative.isDebug(this) && AdableNative.isDebugDevice(this));
    }

    /**
     * Does nothing without a network. The AdView is created once and reused, and each call sends a
     * new request and installs a new listener.
     */
    private void loadBannerAd() {
        if (MainActivity.isNetworkAvailable(this)) {
            if (adView==null) {
                adView = new AdView(this);
                // A fixed id lets contentView's ABOVE rule refer to the banner.
                adView.setId(android.R.id.custom);
                adView.setAdUnitId(AdableNative.getBannerAdUnitId(this));
                adView.setAdSize(AdSize.SMART_BANNER);
            }

            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (shouldShowAds()) {
                        // Show the adView programmatically.
                        final RelativeLayout rootView = (RelativeLayout) MainActivity.this.rootView;
                        assert rootView!=null;
                        // Skips placement if the banner is already attached, so later successful
                        // loads do not add it a second time.
                        if (rootView.indexOfChild(adView)==-1) {
                            // The banner spans the full width at the bottom; ALIGN_PARENT_START is
                            // added on API 17 and later for right-to-left layouts.
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                                                       LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            }
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            rootView.addView(adView, layoutParams);

                            // The content is re-anchored to fill the space above the banner, so
                            // the banner does not cover it.
                            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                           LayoutParams.MATCH_PARENT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            }
                            layoutParams.addRule(RelativeLayout.ABOVE, adView.getId());
                            assert contentView!=null;
                            contentView.setLayoutParams(layoutParams);
                        }
                    }
                }
            });
        }
    }

    /**
     * Registered in onCreate only when ads run. It loads or reloads the banner when a network
     * appears and detaches it when the network drops.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (MainActivity.isNetworkAvailable(MainActivity.this)) {
                    loadBannerAd();
                } else {
                    removeBannerAd();
                }
            }
        }
    };

    /**
     * Only detaches the banner; adView is kept, so a later loadBannerAd reuses it and onAdLoaded
     * attaches it again.
     */
    private void removeBannerAd() {
        if ((rootView!=null) && (rootView instanceof ViewGroup)) {
            final ViewGroup rootView = (ViewGroup) this.rootView;
            if ((rootView.indexOfChild(adView)!=-1) && (adView!=null)) {
                rootView.removeView(adView);
            }
        }
    }

    /**
     * ActivityTracker.Listener callback. After it, the next draw has no reveal origin and
     * showNumber uses showNext().
     */
    @Override
    public void clearTouchPoint() {
        touchPoint = null;
    }

    /**
     * A tap that ends outside the focused EditText clears focus and hides the keyboard. Returning
     * false without calling super keeps that tap from reaching onTouchEvent, so it does not draw a
     * number.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction()==MotionEvent.ACTION_UP) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return false;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only historyImageView registers this listener, so any click here opens the history dialog.
     */
    @Override
    public void onClick(View v) {
        showHistory();
    }

    /**
     * Does nothing while an instance is held. showInterstitialAd sets the field to null after
     * showing, so a later call here builds and loads a fresh one.
     */
    public void loadInterstitialAd() {
        if (interstitialAd==null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(AdableNative.getInterstitialAdUnitId(this));

            AdRequest request = new AdRequest.Builder().build();
            interstitialAd.loadAd(request);

            // After show(), showInterstitialAd skips the draw, and the only other place that draws
            // is this callback.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // The draw for the tap that opened the ad happens only once the ad is closed.
                    if (generateRunnable!=null) {
                        generateRunnable.run();
                    }
                }
            });
        }
    }

    /**
     * Exactly one path draws the number for a tap. When isLoaded() is true, show() runs, the field
     * is cleared and finally skips the draw. When isLoaded() is false, finally draws. When either
     * call throws, catch draws, and the cleared field keeps finally from drawing again.
     */
    public void showInterstitialAd() {
        if (interstitialAd!=null) {
            try {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    interstitialAd = null;
                }
            } catch (Exception e) {
                interstitialAd = null;
                if (generateRunnable!=null) {
                    generateRunnable.run();
                }
            } finally {
                if ((interstitialAd!=null) && (generateRunnable!=null)) {
                    generateRunnable.run();
                }
            }
        } else if (generateRunnable!=null) {
            generateRunnable.run();
        }
    }

    /**
     * setContentView must come first because every findViewById below depends on it. history and
     * random are created before the listeners that use them are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActivityTracker.init(this, this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        history = new ArrayList<>();

        // Seeded from nanoTime, so draw sequences differ between launches.
        random = new Random(System.nanoTime());

        numberTextView = (TextView) findViewById(R.id.numberTextView);
        // Landscape keeps the number to one line. On Lollipop and later it also registers
        // layoutListener, which onDestroy removes under the same conditions.
        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            numberTextView.setMaxLines(1);
            numberTextView.setSingleLine();
            numberTextView.setEllipsize(TextUtils.TruncateAt.END);

            if (isLollipopOrLater()) {
                numberTextView.setMaxEms(3);
                numberTextView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }

        if (isLollipopOrLater()) {
            revealAnimator = (ViewRevealAnimator) findViewById(R.id.animator);
            // Each finished reveal removes the page just behind the new front page, then samples
            // the new gradient at segmentedGroup's window position and tints the control from that
            // pixel.
            revealAnimator.setOnViewAnimationListener(new ViewRevealAnimator.OnViewAnimationListener() {
                @Override
                public void onViewAnimationStarted(int previousIndex, int currentIndex) {
                }

                @Override
                public void onViewAnimationCompleted(int previousIndex, int currentIndex) {
                    View frontView = revealAnimator.getCurrentView();
                    revealAnimator.removeViewAt(revealAnimator.indexOfChild(frontView)-1);

                    GradientDrawable background = (GradientDrawable) frontView.getBackground();
                    Bitmap bitmap = Bitmap.createBitmap(frontView.getWidth(),
                                                        frontView.getHeight(),
                                                        Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    background.draw(canvas);

                    int[] location = new int[2];
                    segmentedGroup.getLocationInWindow(location);
                    segmentedGroup.setTintColor(Color.WHITE,
                                              bitmap.getPixel(location[0], location[1]));
                }
            });
        }


        // Any edit to min or max clears history, including setText calls from generateNumber and
        // onPostCreate.
        minEditText = (EditText) findViewById(R.id.minEditText);
        minEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                history.clear();
            }
        });
        maxEditText = (EditText) findViewById(R.id.maxEditText);
        maxEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                history.clear();
            }
        });
        quantityEditText = (EditText) findViewById(R.id.quantityEditText);
        quantityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // controlLayout is shown only for non-empty quantity text other than 1: "" or "1"
            // hides it, "5" or "0" shows it. History is cleared on every quantity edit.
            @Override
            public void afterTextChanged(Editable s) {
                final String quantityStr = quantityEditText.getText().toString();
                boolean hide = true;
                if (!TextUtils.isEmpty(quantityStr)) {
                    int quantity = Integer.valueOf(quantityStr);
                    if (quantity!=1) {
                        hide = false;
                    }
                }
                controlLayout.setVisibility(hide?View.GONE:View.VISIBLE);

                history.clear();
            }
        });


        topLayout = (ViewGroup) findViewById(R.id.topLayout);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            // Animates child changes in topLayout, such as controlLayout showing or hiding.
            // LayoutTransition exists from API 11.
            topLayout.setLayoutTransition(new LayoutTransition());
        }

        controlLayout = findViewById(R.id.controlLayout);

        segmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);
        // Switching repeat mode clears history, so a no-repeat set never holds numbers drawn with
        // repeats.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                history.clear();
            }
        });

        historyImageView = (ImageView) findViewById(R.id.historyImageView);
        historyImageView.setOnClickListener(this);

        rootView = findViewById(R.id.root);
        contentView = findViewById(R.id.content);

        // The ads SDK is initialized with the publisher ID before either ad loads. The
        // connectivity receiver is registered here and nowhere else.
        if (shouldShowAds()) {
            MobileAds.initialize(this,
                                 AdableNative.getPublisherId(this));
            registerReceiver(connectivityReceiver,
                             new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            loadBannerAd();
            loadInterstitialAd();
        }
    }

    /**
     * Restores the last draw when one was saved, otherwise draws a first number. The setText and
     * check calls fire the watchers, which clear history, so history is parsed only after them;
     * parsing it earlier would lose it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (preferences.contains("KEY_NUMBER")) {
            minEditText.setText(String.valueOf(preferences.getInt("KEY_MIN_NUMBER",
                                                                  Integer.parseInt(getString(R.string.default_min)))));
            maxEditText.setText(String.valueOf(preferences.getInt("KEY_MAX_NUMBER",
                                                                  Integer.parseInt(getString(R.string.default_max)))));
            quantityEditText.setText(String.valueOf(preferences.getInt("KEY_QUANTITY",
                                                                       Integer.parseInt(getString(R.string.default_quantity)))));
            segmentedGroup.check(preferences.getBoolean("KEY_ALLOW_REPEATING",
                                                        true)?R.id.yesRadioButton:R.id.noRadioButton);
            currentNumber = preferences.getInt("KEY_NUMBER",
                    Integer.parseInt(getString(R.string.default_min)));

            int topColor = preferences.getInt("KEY_COLOR_TOP", Color.BLACK);
            int bottomColor = preferences.getInt("KEY_COLOR_BOTTOM", Color.BLACK);

            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                             new int[]{topColor,
                                                                       bottomColor});
            // null makes this first page appear without a reveal.
            showNumber(gradient, null);
            // Tints from the stored top color, since this first page gets no completion callback.
            // On the pre-Lollipop path this replaces the tint sampled in showNumber.
            segmentedGroup.setTintColor(Color.WHITE, topColor);

            String historyStr = preferences.getString("KEY_HISTORY", null);
            if (!TextUtils.isEmpty(historyStr)) {
                // Reverses the joined format saved in generateNumber: "3, 7, 1" becomes [3, 7, 1].
                // An empty or missing value leaves history empty.
                for (String str : historyStr.split(", ")) {
                    history.add(Integer.parseInt(str));
                }
            }
        } else {
            // On first launch the fields are empty, so generateNumber fills in the defaults before
            // drawing.
            generateNumber(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.resume();
        // The banner is resumed here and paused in onPause only when ads run and the banner
        // exists.
        if (shouldShowAds() && (adView!=null)) {
            adView.resume();
        }
    }

    @Override
    protected void onStop() {
        ActivityTracker.stop();
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap that no view consumed records its point as the reveal origin and goes through the
        // interstitial flow, which decides when the draw happens.
        if (event.getAction()==MotionEvent.ACTION_UP) {
            numberTextView.playSoundEffect(SoundEffectConstants.CLICK);
            touchPoint = new Point((int) event.getX(), (int) event.getY());
            showInterstitialAd();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        if (shouldShowAds() && (adView!=null)) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialog before the activity goes away.
        dismissDialog();
        ActivityTracker.destroy();
        // Removes layoutListener under the same conditions onCreate used to add it. The pre-API 16
        // method name is removeGlobalOnLayoutListener.
        if (isLollipopOrLater() &&
            (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                numberTextView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                numberTextView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
        // The same test that registered the receiver in onCreate guards unregistering it and
        // destroying the banner.
        if (shouldShowAds()) {
            unregisterReceiver(connectivityReceiver);
            if (adView!=null) {
                adView.destroy();
            }
        }
        super.onDestroy();
    }
}
