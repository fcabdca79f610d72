/*
 * Callbacks reporting a request's success, its failure with a message, or its cancellation.
 */
package com.fenletor.gokds.common;

public interface ResponseListener
{
    void responseSuccessfully();
    void responseFailed(String msg);
    void onCancelled();
}
