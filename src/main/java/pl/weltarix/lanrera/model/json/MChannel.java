package pl.weltarix.lanrera.model.json;

import android.content.Context;

import com.lanrera.R;

/**
 * Class used to represent channels offered by the LanreRa application.
 *
 */
public class MChannel {
    /**
     * Channel id used as string resource name
     */
    public String channel_id;

    /**
     * Number of users in the given channel
     */
    public int users_count;

    /**
     * Localized name of the channel in the language in which the currently running application is
     */
    public String pLocalizedName = null;

    /**
     * Basic constructor of MChannel
     *
     * @param channel_id  channel_id received from the server
     * @param users_count users_count received from the server
     */
    public MChannel(String channel_id, int users_count)
    {
        // The cast selects the Context overload. A bare null would be ambiguous between the String
        // and Context constructors.
        this(channel_id, users_count, (Context)null);
    }

    /**
     * Constructor of MChannel - allows to set pLocalizedName directly.
     *
     * @param channel_id    channel_id received from the server
     * @param users_count   users_count received from the server
     * @param localizedName Localized name of the channel in the language in which the currently running
     *                      application is
     */
    public MChannel(String channel_id, int users_count, String localizedName)
    {
        // With a null Context, no resource lookup happens and the given name is stored as is.
        this(channel_id, users_count, null, localizedName);
    }

    /**
     * Constructor of MChannel - transforms channel id into localized channel name.
     *
     * @param channel_id     channel_id received from the server
     * @param users_count    users_count received from the server
     * @param appContext     The context of the application that is currently running
     */
    public MChannel(String channel_id, int users_count, Context appContext) {
       this(channel_id, users_count, appContext, null);
    }

    /**
     * Constructor of MChannel - transforms channel id into localized channel name or sets the
     * pLocalizedName directly.
     *
     * @param channel_id    channel_id received from the server
     * @param users_count   users_count received from the server
     * @param appContext    The context of the application that is currently running
     * @param localizedName Localized name of the channel in the language in which the currently running
     *                      application is
     */
    public MChannel(String channel_id, int users_count, Context appContext, String localizedName)
    {
        this.channel_id = channel_id;
        this.users_count = users_count;
        // An explicit name takes precedence over localization. With neither a name nor a context,
        // pLocalizedName stays null.
        if(localizedName != null)
        {
            this.pLocalizedName = localizedName;
        }
        else if(appContext != null)
        {
            // channel_id must be assigned before this call, because localizeChannelId reads the
            // field.
            this.pLocalizedName = localizeChannelId(channel_id, appContext);
        }
    }

    /**
     * Method calling the appropriate id from the string resources file localized in the language
     * in which the currently running Context of the application is.
     *
     * @param channelId  channel id received from the server
     * @param appContext The Context of the application that is currently running
     * @return channel name localized in proper language
     */
    public String localizeChannelId(String channelId, Context appContext) {
        // Looks up the field this.channel_id, not the channelId argument. getIdentifier returns 0
        // when no string resource has that name, and then the generic channel text is returned.
        int channelResourceID = appContext.getResources().getIdentifier(this.channel_id, "string", appContext.getPackageName());
        if (channelResourceID == 0) {
            return appContext.getResources().getString(R.string.channel_text);
        } else {
            return appContext.getResources().getString(channelResourceID);
        }
    }
}
