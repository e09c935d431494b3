/*
 * Callbacks for a received push event and for a broken connection.
 */
package pl.weltarix.lanrera.interfaces;

public interface IPushChannelCallbacks {
    void onPushEventReceived(final String event);

    void ConnectionBroken(final Exception e);
}
