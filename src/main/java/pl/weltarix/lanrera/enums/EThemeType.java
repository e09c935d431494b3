/*
 * Theme constants, each holding the resource-name prefix that LanreRaUtils.getThemedResource
 * prepends to a stripped resource name to pick that theme's variant.
 */
package pl.weltarix.lanrera.enums;

import pl.weltarix.lanrera.Finals;

public enum EThemeType {
    BETA(Finals.BETA_THEME_RESOURCE_PREFIX),
    WP7_STYLE(Finals.WP7_THEME_RESOURCE_PREFIX);

    private String pThemeResPrefix;

    EThemeType(String themeResPrefix) {
        pThemeResPrefix = themeResPrefix;
    }

    public String getThemeResPrefix() {
        return pThemeResPrefix;
    }
}
