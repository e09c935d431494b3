package pl.weltarix.lanrera.enums;

public enum EThemeType {
    BETA("beta_themed_"),
    WP7_STYLE("wp7_themed_");

    private String pThemeResPrefix;

    EThemeType(String themeResPrefix) {
        pThemeResPrefix = themeResPrefix;
    }

    public String getThemeResPrefix() {
        return pThemeResPrefix;
    }
}
