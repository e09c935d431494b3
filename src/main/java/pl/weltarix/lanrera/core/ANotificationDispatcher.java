/*
 * Runs a background loop that calls the subclass's dispatchNotification, then sleeps for
 * Finals.MESSAGE_DISPATCH_PERIOD, until the thread is interrupted. start creates the thread and
 * refuses a second start while the dispatcher is active. stop interrupts the thread and drops the
 * reference to it.
 */
package pl.weltarix.lanrera.core;

import pl.weltarix.lanrera.Finals;

public abstract class ANotificationDispatcher {

    private Thread aDispatchingThread;

    private boolean aIsActive = false;

    /**
     * DataLinkManager writes this value and the subclass reads it when deciding whether to pop a
     * notification; it stays zero until the first update.
     */
    public long aLastUserInteractionTimeStamp = 0;

    /**
     * Starts the dispatcher.
     */
    public void start() throws IllegalStateException {

        if (aIsActive) {
            throw new IllegalStateException("Dispatcher already running. Cant run again!");
        }

        // Interrupts any thread left from an earlier run, so an old loop does not keep dispatching
        // beside the new one.
        if (aDispatchingThread != null) {
            aDispatchingThread.interrupt();
        }

        aDispatchingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    try {
                        // Any exception from one dispatch is swallowed, so the loop keeps running.
                        dispatchNotification();
                    }
                    catch (Exception e) {
                    }
                    try {
                        Thread.sleep(Finals.MESSAGE_DISPATCH_PERIOD);
                    }
                    catch (InterruptedException e) {
                        // An interrupt during sleep arrives here rather than at the loop test, so
                        // this break is what ends the thread.
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }, "ANotificationDispatcher");
        synchronized (this) {
            aIsActive = true;
            aDispatchingThread.start();
        }
    }

    /**
     * Stop the dispatcher.
     */
    public void stop() {
        aIsActive = false;

        if (aDispatchingThread != null) {
            aDispatchingThread.interrupt();
            aDispatchingThread = null;
        }
    }

    public abstract void dispatchNotification();

    public abstract void startCarouselActivities();

    public abstract void stopCarouselActivities();
}
