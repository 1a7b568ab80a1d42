/*
 * Starts eight threads that share one Control to the local host. Each thread makes 100 getVars
 * requests at random intervals, and main waits until all have finished before closing the
 * connection.
 */
package org.quanovik.clbv2.remote.test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.tools.Logger;
import org.quanovik.tools.Utils;

public class OneCtrlMulThreads {

	private static final int THREADS = 8;

	public static class DoStuff extends Thread {
		private int _i;
		private volatile Control c;
		public volatile boolean running = true;

		public DoStuff(Control c, int i) {
			_i = i;
			this.c = c;
			// The thread starts itself as soon as it is constructed.
			start();
		}

		@Override
		public void run() {
			Random r = new Random();

			int[] varIds = Utils.makeIt(ProcVar.VAR_INFO.keySet().toArray(), int[].class);

			// Only the first ten variable ids are requested; copyOfRange pads with zeros if fewer
			// exist.
			varIds = Arrays.copyOfRange(varIds, 0, 10);

			// Each round sleeps 0 to 99 ms, which spreads the threads' requests over time. The
			// handlers only print whether a value or an exception arrived.
			for (int i = 0; i < 100; i++) {
				try {
					Thread.sleep(r.nextInt(100));

					c.clb.getVars(varIds)
							.setHandler(new ResponseHandler<Map<Integer, Object>>() {

								public void responseException(Response<Map<Integer, Object>> r,
										Exception e) {
									System.out.println("Got exception: " + e);
									e.printStackTrace();
								}

								public void responseValue(Response<Map<Integer, Object>> r,
										Map<Integer, Object> value) {
									System.out.println("Got response");
								}

							});

					System.out.println("DEBUG D: " + Thread.activeCount());

				} catch (Exception e) {
					System.out.println("DEBUG X1: " + Thread.activeCount());
					e.printStackTrace();

				}
			}

			// Set after all 100 rounds, including failed ones, so main's poll can count this
			// thread as finished.
			running = false;

		}
	}

	public static void main(String[] args) throws InterruptedException, IOException {

		Logger.setLevel(Logger.LogLevel.INFO);

		Control c = new Control(127, 0, 0, 1);
		c.setBatchMode(false);

		DoStuff[] cts = new DoStuff[THREADS];

		for (int i = 0; i < THREADS; i++) {
			cts[i] = new DoStuff(c, i + 1);
		}

		int activeCount = THREADS;

		// Each pass recounts from THREADS and subtracts each finished thread, checking once per
		// second.
		while (activeCount > 0) {
			activeCount = THREADS;

			for (DoStuff ct : cts) {
				if (!ct.running)
					activeCount--;
			}

			Thread.sleep(1000);
		}

		c.close();
	}
}
