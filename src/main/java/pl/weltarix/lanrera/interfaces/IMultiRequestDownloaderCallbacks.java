package pl.weltarix.lanrera.interfaces;

import pl.weltarix.lanrera.enums.EOperationStatus;

public interface IMultiRequestDownloaderCallbacks {
    /**
     * Called for each request with its data, response text and status; returns a status.
     */
    public EOperationStatus Response(Object requestData, String response, EOperationStatus status);
}
