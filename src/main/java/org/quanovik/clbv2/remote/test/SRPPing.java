/*
 * Pings the board at the given address 100 times, pausing 40 ms after each attempt, and prints
 * each round-trip time or the failure.
 */
package org.quanovik.clbv2.remote.test;

import java.io.IOException;
import java.net.UnknownHostException;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;

public class SRPPing {

	public static void main(String[] args) throws InterruptedException, UnknownHostException, IOException, CommandException {
		if (args.length == 1) {
			Control ctrl = new Control(args[0]);

			ctrl.setBatchMode(false);

			for (int i = 0; i < 100; ++i) {
				try {
					long t = System.currentTimeMillis();
					ctrl.sys.ping().get();
					// The measured time covers sending the ping and waiting for the reply in
					// get().
					t = System.currentTimeMillis() - t;
					
					System.out.printf("%d: Ping to %s took %d ms\n", i, args[0], t);
				}
				catch (Exception e) {
					System.out.printf("%d: Ping to %s failed: %s\n", i, args[0], e);
				}
				
				Thread.sleep(40);
			}
	
			ctrl.close();
		}
		else System.out.println("run as: ping <ip>");
	}

}
