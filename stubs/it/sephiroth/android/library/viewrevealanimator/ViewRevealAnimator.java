/*
 * Stand-in for the ViewRevealAnimator library, which no registry here serves: a ViewAnimator
 * whose pages are revealed in a circle growing from a point. It has only the members that the
 * app calls. The circle is a clip drawn in software, so the reveal also runs where the
 * RenderNode animator of ViewAnimationUtils.createCircularReveal does not advance (Robolectric).
 */
package it.sephiroth.android.library.viewrevealanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewAnimator;

public class ViewRevealAnimator extends ViewAnimator {

    public interface OnViewAnimationListener {
        /** A reveal from page previousIndex to page currentIndex starts. */
        void onViewAnimationStarted(int previousIndex, int currentIndex);

        /** A reveal from page previousIndex to page currentIndex has ended. */
        void onViewAnimationCompleted(int previousIndex, int currentIndex);
    }

    private final int animationDuration;
    private OnViewAnimationListener listener;
    private final Path circle = new Path();
    private View revealing;

    public ViewRevealAnimator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs,
                                                          new int[]{android.R.attr.animationDuration});
        animationDuration = array.getInt(0, 0);
        array.recycle();
    }

    /** The layout's android:animationDuration, in milliseconds. */
    public int getAnimationDuration() {
        return animationDuration;
    }

    public void setOnViewAnimationListener(final OnViewAnimationListener listener) {
        this.listener = listener;
    }

    /** Shows the next page, revealed from the centre. */
    @Override
    public void showNext() {
        setDisplayedChild((getDisplayedChild()+1)%getChildCount(),
                          true,
                          new Point(getWidth()/2, getHeight()/2));
    }

    /** Shows page index; with animate, revealed in a circle growing from origin over the page shown before. */
    public void setDisplayedChild(final int index, final boolean animate, final Point origin) {
        final int previousIndex = getDisplayedChild();
        final View previous = getCurrentView();
        setDisplayedChild(index);
        final View current = getCurrentView();
        if (!animate || (previous==null) || (previous==current)) {
            return;
        }
        previous.setVisibility(VISIBLE);
        revealing = current;
        float radius = (float) Math.hypot(Math.max(origin.x, getWidth()-origin.x),
                                          Math.max(origin.y, getHeight()-origin.y));
        ValueAnimator reveal = ValueAnimator.ofFloat(0, radius);
        reveal.setDuration(animationDuration);
        reveal.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                circle.reset();
                circle.addCircle(origin.x, origin.y, (float) animation.getAnimatedValue(), Path.Direction.CW);
                invalidate();
            }
        });
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                if (listener!=null) {
                    listener.onViewAnimationStarted(previousIndex, index);
                }
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                revealing = null;
                previous.setVisibility(GONE);
                if (listener!=null) {
                    listener.onViewAnimationCompleted(previousIndex, index);
                }
            }
        });
        reveal.start();
    }

    @Override
    protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
        if (child!=revealing) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int saved = canvas.save();
        canvas.clipPath(circle);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saved);
        return more;
    }
}
