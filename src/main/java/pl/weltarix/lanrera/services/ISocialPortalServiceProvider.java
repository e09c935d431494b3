package pl.weltarix.lanrera.services;

/**
 * Provides the social portal services.
 */
public interface ISocialPortalServiceProvider {
    /**
     * Two accessors, one for the general social portal service and one for the Facebook service.
     */
    public ISocialPortalService getSocialPortalService();
    public ISocialPortalService getFacebookService();
}
