/*
 * Callback that receives the status of an asynchronous connection operation.
 */
package pl.weltarix.lanrera.interfaces;

import pl.weltarix.lanrera.enums.EOperationStatus;

public interface IAsyncConnectCallback {
    public void ConnectionOperationStatus(EOperationStatus pOperationStatus);
}
