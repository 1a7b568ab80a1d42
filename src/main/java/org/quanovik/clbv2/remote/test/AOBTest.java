/*
 * Sends ten thousand empty setVars requests in batch mode, one at a time. Each request waits until
 * its handler reports success or error before the next is sent, and the connection is then closed.
 */
package org.quanovik.clbv2.remote.test;

import java.util.Collections;
import java.util.Map;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;

/**
 * Test of AOB
 * 
 */
public class AOBTest {

    /**
     * Written by the response handler and polled by main; volatile makes the handler's write
     * visible to the polling loop.
     */
    private static volatile boolean done = false;

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws InterruptedException {

        Control c = null;
        try {
            c = new Control(args.length > 0 ? args[0] : "192.168.1.10");
            c.setBatchMode(true);

            done = false;

            // The raw EMPTY_MAP is why the unchecked warning is suppressed above.
            Map<Integer, Object> nothing = Collections.EMPTY_MAP;

            for (int i = 0; i < 10000; i++) {

                Response<Void> resp = c.clb.setVars(nothing);
                resp.setHandler(new ResponseHandler<Void>() {

                    public void responseException(Response<Void> r, Exception error) {
                        System.out.println("Error");
                        done = true;
                    }

                    public void responseValue(Response<Void> r, Void value) {
                        System.out.println("Done");
                        done = true;
                    }
                });

                resp.get();

                // Polls every 5 ms until either handler method has run, then clears the flag for
                // the next request.
                while (!done) {
                    Thread.sleep(5);
                }
                done = false;

            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed request still closes the connection.
            if (c != null)
                c.close();
        }


    }
}
