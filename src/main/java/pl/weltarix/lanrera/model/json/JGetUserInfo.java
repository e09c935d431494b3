/*
 * Server response carrying user data, plus a nested user-info record that tracks when the avatar
 * image needs refreshing. setAvatarsDate compares each incoming date with the stored one and
 * raises pIfUpdateAvatarImage, while getAvatarsDate throws until a date has been set at least
 * once.
 */
package pl.weltarix.lanrera.model.json;

import java.nio.channels.NotYetBoundException;

import pl.weltarix.lanrera.model.MUserItem;

public class JGetUserInfo extends JBaseServerResponse {

    public MUserItem data;

    static public class UserInfo {

        public String login;

        public String nick;

        public String email;

        public String car;

        private long avatars_date;

        public int pluses;

        public int rating;

        
        public boolean active;
        
        
        public boolean premium;

        
        public String avatar_picture;
        public String avatar_voice;

        public String served_by;
        
        /* Our temporary variables */
        public boolean isAvatarsDateValid = false;
        public boolean pIfUpdateAvatarImage = false;

        /*
         * Setter and getter for avatars date
         */
        public void setAvatarsDate(long avatars_date) {
            // The first set always flags an update, and after that only a strictly newer date
            // does: stored 100 then 150 flags it, 90 does not but is still stored. The flag is
            // never cleared here.
            if (!isAvatarsDateValid || this.avatars_date < avatars_date) {
                pIfUpdateAvatarImage = true;
            }

            isAvatarsDateValid = true;
            this.avatars_date = avatars_date;
        }
   	 
        public long getAvatarsDate() throws NotYetBoundException {
            if (!isAvatarsDateValid) {
                throw new NotYetBoundException();
            }
            return avatars_date;
        }
        
    }

}
