package pl.weltarix.lanrera.listeners;

import java.util.ArrayList;

import pl.weltarix.lanrera.model.json.MChannel;

/**
 * Two outcomes: a new channel list arrives, or a channel change is dismissed with nothing updated.
 */
public interface IChannelsListener {

    /** Subscibers will get notified via this
     *  method when the channels list has been updated.
     *  Second argument is set to true when the update
     *  came from a location update.
     */
    void onChannelsListUpdated(ArrayList<MChannel> p_Channels, boolean returnedFromLocationUpdate);

    /** called when the change channel operation has been
     * dismissed (nothing has changed) */
    void onChangeChannelDismissed();
}
