package org.quanovik.clbv2.remote.msg;

import java.util.ArrayList;
import java.util.List;

/** Collection of responses to a batch of messages.
 * 
 *
 */
public class ResponseBatch {
    private List<Response<?>> _responses;
    
    public ResponseBatch() {
        _responses = new ArrayList<Response<?>>();
    }
    
    /** Adds a response to the batch.
     * 
     * @param resp The response to be added.
     */
    public void q(Response<?> resp) {
        _responses.add(resp);
    }
    
    /** Returns the responses, or thrown exceptions.
     * 
     * @return For each issues message, a value or exception representing the result.
     */
    public List<Object> exec() {
        List<Object> results = new ArrayList<Object>(_responses.size());
        for (Response<?> resp : _responses) {
            try {
                results.add(resp.get());
            } catch (CommandException e) {
                results.add(e);
            }
        }
        return results;
    }
}
