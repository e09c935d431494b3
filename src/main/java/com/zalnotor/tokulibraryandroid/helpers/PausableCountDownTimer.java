package com.zalnotor.tokulibraryandroid.helpers;

import android.os.CountDownTimer;

/**
 * Schedule a countdown until a time in the future, with regular notifications on intervals along
 * the way. This implementation allows pausation and resumption of the underlying timer.
 *
 * This class wraps {@link android.os.CountDownTimer} and adds the ability to be paused and
 * resumed.
 *
 * @see android.os.CountDownTimer
 */
public abstract class PausableCountDownTimer {
    /** The amount of time in the future to count down */
    private long aMillisInFuture = 0;
    /** The interval in millis that the user receives callbacks */
    private long aCountDownInterval = 0;
    /** The remaining time */
    private long aMillisRemaining = 0;
    /** The underlying CountDownTimer object */
    private CountDownTimer aCountDownTimer = null;
    /** The boolean value which becomes true when this CountDownTimer is paused */
    private boolean aIsPaused = true;

    /**
     * Creates a new CountDown Timer
     *
     * @param millisInFuture
     *         The number of millis in the future from the call to
     *         start() until the countdown is done and onFinish() is called.
     * @param countDownInterval
     *         The interval along the way to receive
     *         {@link #onTick(long)} callbacks.
     */
    public PausableCountDownTimer(long millisInFuture, long countDownInterval) {
        this.aMillisInFuture = millisInFuture;
        aCountDownInterval = countDownInterval;
        aMillisRemaining = this.aMillisInFuture;
    }

    /**
     * Creates and gives the initial values to an internal CountDownTimer object
     */
    private void createCountDownTimer() {
        // Each run starts from aMillisRemaining, which changes only on ticks. A resume therefore
        // restarts from the last ticked value, not the exact pause instant.
        aCountDownTimer = new CountDownTimer(aMillisRemaining, aCountDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // This must be recorded before forwarding the tick so that a pause() made inside
                // the callback keeps this value.
                aMillisRemaining = millisUntilFinished;
                PausableCountDownTimer.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                PausableCountDownTimer.this.onFinish();
            }
        };
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished
     *         The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /** Callback fired when the time is up. */
    public abstract void onFinish();

    /** Cancels the countdown. */
    public final void cancel() {
        if (aCountDownTimer != null) {
            aCountDownTimer.cancel();
            aCountDownTimer = null;
        }
        // The timer is discarded, so resume() does nothing until start() is called, which then
        // counts down the whole time again.
        aMillisRemaining = aMillisInFuture;
        aIsPaused = true;
    }

    /** Start the countdown. */
    public final synchronized PausableCountDownTimer start() {
        // Start countDownTimer only if it was previously paused
        if (aIsPaused) {
            // A fresh CountDownTimer is built on every start, because a cancelled one would
            // restart from its original duration.
            createCountDownTimer();
            aCountDownTimer.start();
            aIsPaused = false;
        }
        return this;
    }

    /**
     * Pause the timer and allows it to be later resumed from the point it stayed.
     *
     * @throws IllegalStateException
     * @see #resume()
     */
    public void pause() throws IllegalStateException {
        if ((aCountDownTimer != null) && (!aIsPaused)) {
            // aCountDownTimer is kept after cancelling, because resume() requires it to be
            // non-null.
            aCountDownTimer.cancel();
            aIsPaused = true;
        }
    }

    /**
     * Resume the timer from the location that it stayed if it was paused.
     *
     * @see #pause()
     */
    public void resume() {
        // Before the first start() there is no timer, so resume() cannot be used in place of
        // start().
        if ((aCountDownTimer != null) && (aIsPaused)) {
            start();
        }
    }

    /**
     * @return a boolean value which is true when this CountDownTimer was paused or before it was
     * started and false otherwise
     */
    public boolean isPaused() {
        return aIsPaused;
    }
}
