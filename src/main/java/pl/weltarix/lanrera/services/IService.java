package pl.weltarix.lanrera.services;

/**
 * ISocialPortalService extends this, so every social portal service must implement
 * processServiceStartup.
 */
public interface IService {

    /**
     * Called that all the things required at service start are loaded
     */
    public void processServiceStartup();
}
