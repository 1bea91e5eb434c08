/*
 * The two hooks a request task calls: one fills the outgoing SOAP request, the other parses the
 * reply into a status code.
 */
package com.quademex.azs.lib.bn_request_task;

import org.ksoap2.serialization.SoapObject;

public interface IRequestProcess {
    public void prepareRequest(SoapObject request);
    public int postExecute(SoapObject object);
}
