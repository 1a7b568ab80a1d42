/*
 * Sends a 100-byte random packet over an SRP socket, waits for it to come back, compares the echo
 * byte for byte and repeats forever. execute and the socket callback share _txdata: non-null means
 * a packet is in flight, and the callback clears it on each reply so the loop sends the next one.
 */
package org.quanovik.clbv2.remote.test;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;

import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.stack.SRPSocket;
import org.quanovik.clbv2.remote.stack.SRPSocketCallback;
import org.quanovik.tools.Logger;

public class SRPEchoTest implements SRPSocketCallback {

	SRPSocket _sock;
	Random _rand=new Random();
	/**
	 * Volatile because the sending loop polls it while the callback writes null.
	 */
	volatile byte[] _txdata;
	
	public SRPEchoTest(String ip) throws UnknownHostException, IOException {
		_sock = new SRPSocket((Inet4Address)Inet4Address.getByName(ip), MessageProcessor.DEFAULT_PORT);
		_sock.setCallback(this);
	}

	public static void main(String[] args) {
		
		Logger.setLevel(Logger.LogLevel.TRACE);
		try {
			SRPEchoTest test = new SRPEchoTest(args.length > 0 ? args[0] : "192.168.1.10");
			test.execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void execute() throws IOException {
		
		int i = 0;
		while (true) {
			if (_txdata == null) {
				_txdata = new byte[100];
				_rand.nextBytes(_txdata);
				String val = String.format("%5d", i);
				// The first five bytes carry the counter as text, e.g. i = 42 gives three spaces
				// then 42, followed by a zero byte, so the printed reply names its packet.
				System.arraycopy(val.getBytes(), 0, _txdata, 0, val.length());
				_txdata[val.length()] = 0;
				System.out.printf("PING: %5d\n", i);
				_sock.send(_txdata);
				i++;
			} else {
				
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void srpNewData() {
		
		byte[] rxdata = _sock.receive();
		if (rxdata != null) {
			String rx = new String(rxdata, 0, 5);
			if (!Arrays.equals(rxdata, _txdata)) 
				System.out.println("!!PANG!!" + rx);
			else
				System.out.println("PONG" + rx);
			
			_txdata = null;
		}
	}
}
