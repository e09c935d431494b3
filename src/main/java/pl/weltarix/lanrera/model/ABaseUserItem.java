/*
 * Base user record held in public fields; getUserId and setUserId read and write login, so the
 * user id and the login are one value.
 */
package pl.weltarix.lanrera.model;

public abstract class ABaseUserItem {

    /**
     * User id for the connection
     */
    public String login;

    public String nick;
    public String email;
    public boolean active;
    public boolean premium;

    /**
     * the dispatcher server id
     */
    public String served_by;

    public String car;

    public long avatars_date;
    public boolean pIfUpdateAvatarImage = false;

    public String getUserId() {
        return login;
    }

    public void setUserId(String pUserId) {
        login = pUserId;
    }
}
