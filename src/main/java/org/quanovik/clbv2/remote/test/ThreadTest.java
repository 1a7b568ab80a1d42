/*
 * Starts 20 threads, each repeatedly opening a new Control to its own board address, requesting up
 * to ten process variables, closing a second later and printing whatever reply or error reaches
 * its handler. Thread i targets the base address with i added to the last byte.
 */
package org.quanovik.clbv2.remote.test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.tools.Logger;

public class ThreadTest {

	public static class ConnectTry extends Thread implements ResponseHandler<Map<Integer, Object>> {
		
		private int _i;

		public ConnectTry(int i) {

			_i = i;
			// The thread starts from the constructor, so _i must be assigned before start().
			start();
		}

		public void run() {

			int[] varIds = new int[10];
			int i = 0;
			for (int varId : ProcVar.VAR_INFO.keySet()) {
				varIds[i++] = varId;
				if (i >= varIds.length)
					break;
			}

			try {
				while (true) {
					Control c = new Control(_base[0], _base[1], _base[2], _base[3] + _i);
					c.setBatchMode(false);

					Response<Map<Integer, Object>> resp = c.clb.getVars(varIds);
					// The reply is not awaited here; it is printed from the handler while the loop
					// only sleeps a second and then closes.
					resp.setHandler(this);					
					Thread.sleep(1000);
					c.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void responseValue(Response<Map<Integer, Object>> r, Map<Integer, Object> value) {

			System.out.println("Response: " + value);
		}

		@Override
		public void responseException(Response<Map<Integer, Object>> r, Exception e) {
		
			System.out.println("Response Error: " + e.getMessage());			
		}
		
	}
	
	// The first of the 20 board addresses; the first argument may name another.
	private static int[] _base = {192, 168, 1, 10};

	public static void main(String[] args) throws UnknownHostException {
		if (args.length > 0) {
			// Address bytes are signed, so & 0xFF turns e.g. -64 back into 192.
			byte[] b = InetAddress.getByName(args[0]).getAddress();
			for (int i = 0; i < 4; i++)
				_base[i] = b[i] & 0xFF;
		}

		Logger.setLevel(Logger.LogLevel.INFO);
		
		for (int i = 0; i < 20; i++) {

			new ConnectTry(i);
		}
	}
}
