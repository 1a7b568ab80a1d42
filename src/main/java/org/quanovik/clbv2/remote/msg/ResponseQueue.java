/*
 * Collects finished responses: q() makes this object the handler of a Response and counts it as
 * pending, and each value or exception callback decrements the count and appends the Response to a
 * thread-safe blocking queue that callers drain with poll, peek or take.
 */
package org.quanovik.clbv2.remote.msg;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Utility class for tracking a set of responses.
 * 
 * 
 *
 */
public class ResponseQueue<T> implements ResponseHandler<T> {
    private BlockingQueue<Response<T>> _q;
    private int _resultsPending;
    
    public ResponseQueue() {
        _q = new LinkedBlockingQueue<Response<T>>();
        _resultsPending = 0;
    }
    
    public synchronized void q(Response<T> resp) {
        ++_resultsPending;
        resp.setHandler(this);
    }

    @Override
    public void responseValue(Response<T> r, T value) {
        synchronized (this) {
            --_resultsPending;
        }
        // The add happens outside the lock, so for a moment a finished response may be neither
        // counted as pending nor visible in the queue.
        _q.add(r);
    }

    @Override
    public void responseException(Response<T> r, Exception e) {
        synchronized (this) {
            --_resultsPending;
        }
        _q.add(r);
    }
    
    public synchronized int resultsPending() {
        return _resultsPending;
    }
    public int queueSize() { return _q.size(); }
    
    public Response<T> poll() {
        return _q.poll();
    }
    
    public Response<T> peek() {
        return _q.peek();
    }
    
    /**
     * Returns null if nothing arrives within the timeout.
     */
    public Response<T> poll(long timeout, TimeUnit unit) throws InterruptedException {
        return _q.poll(timeout, unit);
    }
    
    public Response<T> take() throws InterruptedException {
        return _q.take();
    }
}
