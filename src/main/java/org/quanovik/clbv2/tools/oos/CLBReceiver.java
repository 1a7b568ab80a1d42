/*
 * Listens on one UDP port on its own thread, which the constructor starts. Each datagram is parsed
 * into a CLBData and appended to the queue supplied by the caller. The receive timeout of 500 ms
 * lets the loop notice the volatile stop flag set by shutdown within about half a second, after
 * which shutdown joins the thread. One buffer is reused for every packet; this works because each
 * packet is fully parsed into a new object before the next receive overwrites it.
 */
package org.quanovik.clbv2.tools.oos;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Queue;

public class CLBReceiver implements Runnable {
	static final int MAX_PACKET_SIZE = 9000;
	
	private volatile boolean _stop = false;
	private Thread _serverThread;
	private byte[] _buffer;
	private int _port;
	private Queue<CLBData> _queue;
	private InetAddress _localAddress; 
	
	
	public CLBReceiver(int port, Queue<CLBData> q) {
		_serverThread = new Thread(this);
		_buffer = new byte[MAX_PACKET_SIZE];
		_port = port;
		_queue = q;
		_serverThread.start();
	}
	
	public InetAddress getLocalAddress() {
		return _localAddress;
	}
	
	/**
	 * A second call returns immediately without joining again.
	 */
	public void shutdown() throws InterruptedException {
		if(_stop)
			return;
		
		_stop = true;
		_serverThread.join();
	}
	
	@Override
	public void run() {
		try {
			// If binding the port fails, the exception is printed, the thread ends, and nothing is
			// ever queued.
			DatagramSocket serverSocket = new DatagramSocket(_port);
			// Stays null until the receiver thread has bound the socket.
			_localAddress = serverSocket.getLocalAddress();
			System.out.println(_localAddress.toString());
			serverSocket.setSoTimeout(500);
			
			try {
				DatagramPacket rxPacket = new DatagramPacket(_buffer, _buffer.length);
				
				while(!_stop) {
					try {
						serverSocket.receive(rxPacket);
						// A truncated packet is dropped by the EOFException catch; any other
						// IOException leaves the loop, after which the socket is closed.
						_queue.add(process(rxPacket));						
					}
					catch (SocketTimeoutException e) {}
					catch (EOFException e) {
						// Packet shorter than its header or payload, drop it
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			serverSocket.close();			
		} catch (SocketException e) {
			e.printStackTrace();
		}		
	}

	private CLBData process(DatagramPacket rxPacket) throws IOException {
		// Limits the stream to getLength() so bytes left in the shared buffer from an earlier,
		// longer datagram are not parsed.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rxPacket.getData(), 0, rxPacket.getLength()));		
		return new CLBData(dis);
	}					
	
	
}
