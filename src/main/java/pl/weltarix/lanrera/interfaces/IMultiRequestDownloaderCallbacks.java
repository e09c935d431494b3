package pl.weltarix.lanrera.interfaces;

import pl.weltarix.lanrera.enums.EOperationStatus;

public interface IMultiRequestDownloaderCallbacks {
    /**
     * Called for each request with its data, URL and status; returns a status.
     */
    public EOperationStatus Response(Object requestData, String url, EOperationStatus status);
}
