package pl.weltarix.lanrera.listeners;

import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;

/**
 * One call per LanreRaDataLink request. requestType identifies the request the response belongs to,
 * and operationStatus carries any error.
 */
public interface IRequestResponseListener {
    /*
    * This callback is called by DataLink module when it gets a response
    * (or an error code) for the request issued.
    *
    * If there has been an error during processing of LanreRaDataLink,
    * operationStatus will hold relevant error code describing the error.
    */
    void Response(LanreRaDataLink.RequestData.EType requestType, Object response, String messageCode, EOperationStatus operationStatus);
}
