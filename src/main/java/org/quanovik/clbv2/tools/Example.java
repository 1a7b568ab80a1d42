/*
 * Opens a Control to the address in the first argument or a default, waits for one ping, then
 * closes it.
 */
package org.quanovik.clbv2.tools;

import org.quanovik.clbv2.remote.Control;

public class Example {

  public static void main(String args[]) throws Exception {


    Control ctrl = new Control(args.length > 0 ? args[0] : "192.168.1.10");

    try {
        ctrl.sys.ping().get();
    } finally {
        // Runs even when the ping throws, so the connection still gets closed.
        ctrl.close();
    }

  }
}
