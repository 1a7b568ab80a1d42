/*
 * Callback receiving a Response's value or the exception it completed with.
 */
package org.quanovik.clbv2.remote.msg;

public interface ResponseHandler<T> {
    void responseValue(Response<T> resp, T value);
    void responseException(Response<T> resp, Exception e);
}
