package pl.weltarix.lanrera.model.json;

import java.util.List;

import pl.weltarix.lanrera.enums.ELangType;

/**
 * Class used to represent languages offered in the LanreRa application (both on Client and
 * Server side).
 */
public class MLang {

    public String lang_id;

    /**
     * List of channels offered in the LanreRa application
     */
    public List<MChannel> channels;

    public ELangType getLangType() {
        ELangType returnLangType = ELangType.getLangType(lang_id);
        // When ELangType.getLangType gives null, PL is returned instead, so this method never
        // returns null.
        return returnLangType != null ? returnLangType : ELangType.PL;
    }
}
