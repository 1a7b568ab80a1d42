/*
 * Connects to the address in the first argument or a default, sends the "hola" command through
 * ctrl.bse, prints the returned string, and closes the connection in finally.
 */
package org.quanovik.clbv2.remote.test;

import org.quanovik.clbv2.remote.Control;

public class BaseTest {
	public static void main(String[] args) throws Exception {
		Control ctrl = new Control(args.length > 0 ? args[0] : "192.168.2.3");

		try {
			String fwVersion = ctrl.bse.lpmiCmd("hola").get();
			System.out.printf("EDFA firmware version: %s\n", fwVersion);
			Thread.sleep(1000);
			System.out.printf("done");
		} finally {
			ctrl.close();

		}
	}
}
