/*
 * Snaps a horizontal scroller so that one fixed-width item sits at the left edge, using scroll
 * offsets that are multiples of the item width. Touches and flings go through a GestureDetector. A
 * release without a fling snaps at once. A fling schedules a snap on a background Timer, delayed
 * by a duration estimated from its velocity, and that task posts the work back to the UI thread.
 * An optional auto-scroll Timer advances one item at a time, wraps to the first item and pauses
 * during a fling. setItemWidth and setItemCount must be called for snapping to give useful
 * indexes, and the Context must be an Activity because the timer tasks cast it to post UI work.
 */
package com.mirabex.tunekast3.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Horizontal ScrollView acts like ViewPager with 1 view on the page
 */
public class CenterLockHorizontalScrollView extends HorizontalScrollView {
    private int mItemCount = 0;
    /**
     * Starts at 1, and setItemWidth accepts only positive values, so the divisions in the snap
     * methods never divide by zero.
     */
    private int mItemWidth = 1;
    private int mCurrentView = 0;
    private int mItemDivider=0;
    // set when the current touch gesture ended in a fling
    private boolean mGotFling=false;

    private Context mContext;
    /**
     * One timer shared by all flings; each fling adds its own delayed snap task to it.
     */
    private Timer mScrollBackTimer=new Timer();
    private Timer mAutoScrollTimer=null;
    private TimerTask mAutoTimerTask=null;
    /**
     * Milliseconds counted since the last touch, fling or auto step; the touch and fling handlers
     * reset it, so auto-scroll waits a full period after user input.
     */
    private int mAutoScrollTicks=0;
    private int mAutoScrollPeriod=5000;
    /**
     * Written on the UI thread during a fling and read on the auto-scroll timer thread, which is
     * why the accessors are synchronized.
     */
    private boolean mScrollingNow=false;

    public interface OnCurrentItemChange {
        void onChange(int currentItem, int itemCount);
    }
    private OnCurrentItemChange onCurrentItemChange = null;

    private GestureDetector mGestureDetector;

    private float mFlingFriction = ViewConfiguration.getScrollFriction();

    /**
     * The auto-scroll task runs every 500 ms and adds this many ticks each time, so the period is
     * in effect rounded up to a multiple of 500 ms.
     */
    private static final int AUTO_SCROLL_TICKS_PER_TIMER = 500;

    private static final float INFLEXION = 0.35f; // Tension lines cross at
    // (INFLEXION, 1)
    private static final float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));

    private float mPhysicalCoeff;

    public CenterLockHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CenterLockHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CenterLockHorizontalScrollView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Logarithm of the speed scaled by friction and the physical coefficient; Math.abs makes the
     * direction irrelevant, and a zero velocity gives negative infinity.
     */
    private double getSplineDeceleration(int velocity) {
        return Math.log(INFLEXION * Math.abs(velocity) / (mFlingFriction * mPhysicalCoeff));
    }

    private double getSplineFlingDistance(int velocity) {
        final double l = getSplineDeceleration(velocity);
        final double decelMinusOne = DECELERATION_RATE - 1.0;
        return mFlingFriction * mPhysicalCoeff * Math.exp(DECELERATION_RATE / decelMinusOne * l);
    }

    /**
     * Returns exp(l / (DECELERATION_RATE - 1)) seconds as milliseconds. DECELERATION_RATE is about
     * 2.358. With density 1 (coefficient about 51890) and a friction of 0.015, a velocity of 2000
     * px/s gives l of about -0.106 and a duration of about 925 ms; zero velocity yields 0.
     */
    private int getSplineFlingDuration(int velocity) {
        final double l = getSplineDeceleration(velocity);
        final double decelMinusOne = DECELERATION_RATE - 1.0;
        return (int) (1000.0 * Math.exp(l / decelMinusOne));
    }

    private void init(Context context) {
        mContext=context;
        setSmoothScrollingEnabled(true);
        // disable the horizontal scrollbar
        this.setHorizontalScrollBarEnabled(false);

        // determine the density-dependent physical coefficient.
        // see ViewConfiguration.computeDeceleration().
        final float ppi = mContext.getResources().getDisplayMetrics().density * 160.0f;
        final float gravity = 386.0878f;
        // With density 1 this is 386.0878 × 160 × 0.84, about 51890.
        mPhysicalCoeff = gravity * ppi * 0.84f;

        // mGotFling is cleared before each event, so it is true only if onFling fires for this
        // very event. Returning true on the final event keeps that event from the scroll view's
        // own onTouchEvent; returning false lets normal scrolling run.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGotFling=false;
                mAutoScrollTicks=0;
                mGestureDetector.onTouchEvent(event);

                // snap to the nearest item when the touch ends or is cancelled without a fling
                if (!mGotFling && (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    scrollOnCurrentItem();
                    return true;
                }
                return false;
            }
        });

        mGestureDetector = new GestureDetector(mContext,
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
                    try {
                        // Marks a fling in progress, so the auto-scroll task skips its ticks until
                        // the delayed snap clears the flag.
                        setScrollingNow(true);
                        mAutoScrollTicks=0;
                        // The velocity is truncated to an int before the estimate, so the snap
                        // waits for roughly the time the fling takes to decelerate.
                        int duration = getSplineFlingDuration((int) velocityX);
                        mGotFling=true;
                        // The snap is posted to the UI thread because smoothScrollTo and the
                        // callback touch views; the cast fails if the view was built with a
                        // Context that is not an Activity.
                        TimerTask mScrollBackTask = new TimerTask() {
                            @Override
                            public void run() {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollOnCurrentItem();
                                        setScrollingNow(false);
                                    }
                                });
                            }
                        };
                        mScrollBackTimer.schedule(mScrollBackTask, duration);
                    } catch (Exception e) {
                        Log.e("FLIP", "There was an error processing the Fling event:"
                                + e.getMessage());
                    }
                    // The touch listener ignores this return value and reads only mGotFling.
                    return false;
                }
            });
    }

    /**
     * Start auto scroll timer
     * @param timerInMs timer period in ms
     * @return Timer object
     */

    public Timer startAutoScrollTimer(int timerInMs) {

        // Cancels any earlier timer, so only one auto-scroll task runs at a time.
        if (mAutoScrollTimer!=null) {
            mAutoScrollTimer.cancel();
        }
        mAutoScrollPeriod=timerInMs; // timer in ms
        mAutoScrollTimer = new Timer();

        mAutoTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks do not accumulate during a fling, so the countdown resumes where it
                // stopped once the snap finishes.
                if (isScrollingNow()) {
                    return;
                }
                mAutoScrollTicks+=AUTO_SCROLL_TICKS_PER_TIMER;

                // With a 5000 ms period the tenth tick reaches 5000 and posts one step; a period
                // of 500 or less steps on every tick.
                if (mAutoScrollTicks>=mAutoScrollPeriod) {
                    mAutoScrollTicks=0;
                    ((Activity) mContext).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                scrollToNextItem();
                            }
                        }
                    );
                }
            }
        };
        mAutoScrollTimer.schedule(mAutoTimerTask, (long)AUTO_SCROLL_TICKS_PER_TIMER, (long)AUTO_SCROLL_TICKS_PER_TIMER);

        return mAutoScrollTimer;
    }

    public void stopAutoScrollTimer() {
        if (mAutoScrollTimer!=null) {
            mAutoScrollTimer.cancel();
        }
        // Leaves a fresh Timer with no task scheduled; the next startAutoScrollTimer cancels it
        // before creating its own.
        mAutoScrollTimer = new Timer();
    }

    private synchronized boolean isScrollingNow() {
        return mScrollingNow;
    }

    private synchronized void setScrollingNow(boolean scrollingNow) {
        mScrollingNow = scrollingNow;
    }

    private void scrollOnCurrentItem() {
        // Rounds to the nearest item: with width 300, scrollX 449 gives (449+150)/300 = 1, and
        // scrollX 450 gives 2.
        mCurrentView =
            (CenterLockHorizontalScrollView.this.getScrollX() + (mItemWidth / 2)) / mItemWidth;

        // Clamps offsets past the end to the last item; with a count of 0 the index becomes -1,
        // and the callback receives -1.
        if (mCurrentView >= mItemCount) {
            mCurrentView = mItemCount - 1;
        }

        CenterLockHorizontalScrollView.this.smoothScrollTo(mCurrentView * mItemWidth, 0);

        if (onCurrentItemChange!=null) {
            onCurrentItemChange.onChange(mCurrentView, mItemCount);
        }
    }

    private void scrollToNextItem() {

        // Rounds the current offset to the nearest item first, so a partly scrolled view advances
        // from the item it is closest to.
        mCurrentView =
            (CenterLockHorizontalScrollView.this.getScrollX() + (mItemWidth / 2)) / mItemWidth;

        mCurrentView++;
        // Wraps from the last item to the first, for example index 4 of 5 goes to 0.
        if (mCurrentView >= mItemCount) {
            mCurrentView = 0;
        }

        CenterLockHorizontalScrollView.this.smoothScrollTo(mCurrentView * mItemWidth, 0);

        if (onCurrentItemChange!=null) {
            onCurrentItemChange.onChange(mCurrentView, mItemCount);
        }
    }

    /**
     * Set witdh of the item in pixels
     *
     * @param mItemWidth
     */
    public void setItemWidth(int mItemWidth) {
        if (mItemWidth > 0) {
            this.mItemWidth = mItemWidth;
        }
    }

    /**
     * Set number of items in horizontal scroll view
     *
     * @param mItemCount
     */
    public void setItemCount(int mItemCount) {
        // Negative counts are ignored and the previous value is kept.
        if (mItemCount >= 0) {
            this.mItemCount = mItemCount;
        }
    }

    public void setItemDivider(int mItemDivider) {
        this.mItemDivider=mItemDivider;
    }

    public int getCurrentItem() {
        return mCurrentView;
    }

    /**
     * Scroll view immediately
     *
     * @param item
     */
    public void setCurrentItem(int item) {
        // Out-of-range indexes are ignored entirely, with no scroll and no callback; in range,
        // scrollTo jumps without animation.
        if (item >= 0 && item < mItemCount) {
            this.mCurrentView = item;
            CenterLockHorizontalScrollView.this.scrollTo(mCurrentView * mItemWidth, 0);

            if (onCurrentItemChange!=null) {
                onCurrentItemChange.onChange(mCurrentView, mItemCount);
            }
        }
    }

    public void setOnCurrentItemChange(OnCurrentItemChange ocic) {
        onCurrentItemChange=ocic;
    }

    /**
     * Make callback immediately
     */
    public void performCallback() {
        // Reports the stored index, which is updated only by snaps and setCurrentItem, so it can
        // differ from the visible position during a drag.
        if (onCurrentItemChange!=null) {
            onCurrentItemChange.onChange(mCurrentView, mItemCount);
        }
    }

}
