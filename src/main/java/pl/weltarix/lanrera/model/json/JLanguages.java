package pl.weltarix.lanrera.model.json;

import java.util.List;

/**
 * Class used to represent list of languages offered in the LanreRa application (both on Client and
 * Server side).
 */
public class JLanguages {

    /**
     * List of languages offered in the LanreRa application
     */
    public List<MLang> langs;
}
