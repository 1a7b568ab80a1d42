/*
 * Runs ten worker threads that each open ten local connections in turn, send two variable requests
 * with printing handlers, wait a second and close, while main randomly closes the workers' current
 * connections from outside. main keeps sweeping until every worker has cleared its running flag.
 */
package org.quanovik.clbv2.remote.test;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.tools.Logger;
import org.quanovik.tools.Utils;

public class VarTest {

	private static final int THREADS = 10;

	public static class ConnectTry extends Thread {

		private int _i;
		/**
		 * Volatile because main reads it through abort while the worker replaces it on each pass.
		 */
		private volatile Control c;
		/**
		 * Cleared only after all ten passes, including failed ones; main counts finished workers
		 * by it.
		 */
		public volatile boolean running = true;

		public ConnectTry(int i) {

			_i = i;
			start();
		}

		public void abort() throws InterruptedException {

			// c is read once, as the worker may clear it at any moment.
			Control cc = c;
			if (cc != null) {
				cc.close();
				System.out.printf("Cloze! (%d)\n", _i);
			}
		}

		public void run() {

			int[] varIds = Utils.makeIt(ProcVar.VAR_INFO.keySet().toArray(), int[].class);
			// Only the first ten ids in the key set's iteration order are requested.
			varIds = Arrays.copyOfRange(varIds, 0, 10);
			
			for (int i = 0; i < 10; i++) {
				
				// Cleared first so abort and the cleanup below never close the previous pass's
				// connection if the new one fails to open.
				c = null;
				try {
					c = new Control(127, 0, 0, 1);
					c.setBatchMode(false);

					c.clb.getVars(varIds).setHandler(
							new ResponseHandler<Map<Integer, Object>>() {
								@Override
								public void responseValue(Response<Map<Integer, Object>> r, Map<Integer, Object> value) {
									
									System.out.println("Got response");
								}
								@Override
								public void responseException(Response<Map<Integer, Object>> r, Exception e) {

									System.out.println("Got exception: " + e);
									e.printStackTrace();
								}
							});
					
					c.clb.getVars(varIds).setHandler(
							new ResponseHandler<Map<Integer, Object>>() {
								@Override
								public void responseValue(
										Response<Map<Integer, Object>> r,
										Map<Integer, Object> value) {
									
									System.out.println("Got response");
								}
								@Override
								public void responseException(
										Response<Map<Integer, Object>> r,
										Exception e) {

									System.out.println("Got exception: " + e);
									e.printStackTrace();
									
								}
							});
						
					Thread.sleep(1000);
					System.out.println("DEBUG D: " + Thread.activeCount());
					
				} catch (Exception e) {
				
					System.out.println("DEBUG X1: " + Thread.activeCount());
					if (c != null) {
						try {
							c.close();
						} catch (InterruptedException e1) {
						}
					}
					System.out.println("DEBUG X2: " + Thread.activeCount());
				} finally {
				
					try {
						if (c != null)
							c.close();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} 
			}
			
			running = false;
		}

	}

	public static void main(String[] args) throws InterruptedException {

		Logger.setLevel(Logger.LogLevel.INFO);

		ConnectTry[] cts = new ConnectTry[THREADS];
		for (int i = 0; i < cts.length; i++)
			cts[i] = new ConnectTry(i + 1);

		int activeCount = THREADS;
		Random r = new Random();

		while (activeCount > 0) {

			// The count is rebuilt each sweep: it starts at THREADS and drops by one per finished
			// worker, so the loop ends only in a sweep where all ten have finished.
			activeCount = THREADS;
			for (ConnectTry ct : cts) {
				if (!ct.running)
					activeCount--;
				else if (r.nextInt(3) == 0) {
					Thread.sleep(r.nextInt(1000));
					ct.abort();
				}
			}
		}
	}
}
