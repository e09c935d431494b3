/*
 * Maps a language string to one of the supported language constants, or to the application default
 * when none matches.
 */
package pl.weltarix.lanrera.enums;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.helpers.LanreRaUtils;

public enum ELangType {
    PL,
    EN,
    CZ;


    public static List<String> getLanguageTypes() {
        List<String> returnList = new LinkedList<>();
        for (ELangType langType : ELangType.values()) {
            returnList.add(langType.toString());
        }
        return returnList;
    }

    public static ELangType getLangType(String lang) {
        // Example: "cs" becomes "CS", which is mapped to "CZ" and gives CZ; "de" gives "DE",
        // valueOf throws and the default is returned. A null argument throws.
        String upLangCode = LanreRaUtils.getSeeBeedLanugageCode(lang.toUpperCase(Locale.US));
        ELangType retValue;
        try {
            retValue = ELangType.valueOf(upLangCode);
        } catch (IllegalArgumentException e) {
            retValue = Finals.DEFAULT_APPLICATION_LANGUAGE;
        }
        return retValue;
    }
}
