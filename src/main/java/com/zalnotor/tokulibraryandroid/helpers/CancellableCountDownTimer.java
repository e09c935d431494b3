package com.zalnotor.tokulibraryandroid.helpers;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Schedule a countdown until a time in the future, with regular notifications on intervals along
 * the way. This implementation allows cancellation of the underlying timer.<p><p>
 *
 * <b>IMPLEMENTATION NOTES:</b><br>
 * Example of showing a 30 second countdown in a TextView.<p>
 * <p/>
 * <code> new CountDownTimer(30000, 1000) {<p>
 * <p/>
 * public void onTick(long millisUntilFinished) {<p>
 * mTextView.setText("seconds remaining: " + millisUntilFinished / 1000);<p>
 * }<p>
 * <p/>
 * public void onFinish() {<p>
 * mTextView.setText("done!");<p>
 * }<p>
 * }.start();<p>
 * </code><p>
 * The calls to {@link #onTick(long)} are synchronized to this object so that
 * one call to {@link #onTick(long)} won't ever occur before the previous
 * callback is complete. This is only relevant when the implementation of
 * {@link #onTick(long)} takes an amount of time to execute that is significant
 * compared to the countdown interval.<p><p>
 *
 * This class works like {@link android.os.CountDownTimer}, with the addition of the
 * ability of being cancelled.<p><p>
 *
 * @see android.os.CountDownTimer */

public abstract class CancellableCountDownTimer {
    /** A boolean value which becomes true when this timer is cancelled and false otherwise. Stops
     * further ticks from being scheduled */
    private boolean aIsCancelled;
    /** The amount of time in the future that will stop the timer */
    private long mStopTimeInFuture;
    /** The interval in millis that the user receives callbacks */
    private final long mCountdownInterval;
    /** The amount of time in the future to count down */
    private final long mMillisInFuture;

    /**
     * Creates a new CountDown Timer
     *
     * @param millisInFuture    The number of millis in the future from the call to
     *                          start() until the countdown is done and onFinish()
     *                          is called. If millisInFuture is zero or negative,
     *                          onFinish() is called immediately by start().
     * @param countDownInterval The interval along the way to receive
     *                          {@link #onTick(long)} callbacks.
     */
    public CancellableCountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Cancels the countdown.
     */
    public final void cancel() {
        // The flag is set first so that a handleMessage already running stops before rescheduling,
        // since that message is not in the queue for removeMessages to drop.
        aIsCancelled = true;
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public final synchronized CancellableCountDownTimer start() {
        aIsCancelled = false;
        if (mMillisInFuture <= 0) {
            // onFinish runs on the calling thread inside start(), before start() returns, and no
            // message is posted.
            onFinish();
        }
        else {
            // elapsedRealtime is unaffected by wall-clock changes, so the deadline holds across
            // clock adjustments.
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
        return this;
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished
     *         The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    /** The message token */
    private static final int MSG = 1;

    /** The timer updating handler */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Holding the timer lock means start() cannot replace mStopTimeInFuture while a tick
            // is being computed.
            synchronized (CancellableCountDownTimer.this) {
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                // Rounding is not applied, so with 400 ms left and a 1000 ms interval the next
                // message finishes without calling onTick again.
                if (millisLeft <= 0) {
                    onFinish();
                }
                else if (millisLeft < mCountdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                }
                else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) {
                        // With a 1000 ms interval and an onTick that took 2300 ms, delay goes from
                        // -1300 to -300 to 700, so any missed ticks are skipped rather than fired
                        // in a burst.
                        delay += mCountdownInterval;
                    }

                    // This is checked after onTick so that a cancel() made from inside onTick
                    // stops the next tick.
                    if (!aIsCancelled) {
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
}
