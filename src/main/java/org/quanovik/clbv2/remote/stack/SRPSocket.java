/*
 * Sends and receives messages to one remote address over a non-blocking, connected UDP channel.
 * Outgoing payloads are wrapped by the SRPTracker before sending. Incoming datagrams are read when
 * the shared SRPSocketHandler calls process(), which passes them to the tracker, queues any
 * payload the tracker returns and notifies the callback. Each process() call also sends whatever
 * buffer the tracker's check yields. Readers take payloads with receivePending and receive, and
 * close waits for the tracker before unregistering and closing the channel.
 */
package org.quanovik.clbv2.remote.stack;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.LinkedList;
import java.util.Queue;

import org.quanovik.tools.Logger;

/**
 * The UDP socket used to transmit and receive messages to/from the clb.
 */
public class SRPSocket {
	private static final Logger LOG = Logger.get(SRPSocket.class);
	private static final boolean TRACE = false;
		
	static final boolean _SHOW_TRACES = false;
	
	private DatagramSocket _dgSocket;
	private SRPTracker _tracker;
	private DatagramChannel _datagramCh;
	private Queue<byte[]> _rxQueue;
	private SRPSocketHandler _srpHdl;
	private ByteBuffer _rxByteBuffer;
	private byte[] _rxBuffer;
	private boolean _broadcast;
	/**
	 * Volatile because processRx and send read it without a lock while close sets it.
	 */
	private volatile boolean _closed;
	private SRPSocketCallback _callback;
	
	
	public SRPSocket(Inet4Address remoteAddr, int remotePort) throws IOException {
		_datagramCh = DatagramChannel.open();
		_datagramCh.configureBlocking(false);
		
		_dgSocket = _datagramCh.socket();
		
		byte[] addr = remoteAddr.getAddress();
		
		// A last octet of 255 denotes a broadcast address
		if (addr[3] == -1) {
			_dgSocket.setBroadcast(true);
			_broadcast = true;
		} else _broadcast = false;

		_tracker = new SRPTracker(_broadcast);
		
		_closed = false;

		// A failed connect closes the channel again.
		try {
			_dgSocket.connect(new InetSocketAddress(remoteAddr, remotePort));
		} catch (IOException e) {
			_datagramCh.close();
			throw e;
		}
			
		// One datagram must fit in 1500 bytes; receive cuts a longer one to this size and drops
		// the rest.
		_rxBuffer = new byte[1500];
		_rxByteBuffer = ByteBuffer.wrap(_rxBuffer);
		
		_rxQueue = new LinkedList<byte[]>();
		// Registration comes last because process() uses the tracker, the buffer and the queue,
		// which must all exist by then. The handler is taken and the socket registered under the
		// handlers' lock, so a handler that loses its last socket meanwhile is not ended under it.
		synchronized (SRPSocketHandler.class) {
			_srpHdl = SRPSocketHandler.get();
			_srpHdl.register(this);
		}
	}
	
	public void setCallback(SRPSocketCallback callback) {
		_callback = callback;
	}
	
	public SRPSocketCallback getCallback() {
		return _callback;
	}
	public Inet4Address getRemoteAddress() {
		return Inet4Address.class.cast(_dgSocket.getInetAddress());
	}
	
	public Inet4Address getLocalAddress() {
		return Inet4Address.class.cast(_dgSocket.getLocalAddress());
	}
	
	DatagramChannel getChannel() {
		return _datagramCh;
	}
	
	public boolean isBroadcast() {
		return _broadcast;
	}
	
	public void send(byte[] data) throws IOException {
			if (_closed) throw new IllegalStateException("Closed");
		
			// The limit applies to the payload before the tracker wraps it.
			if (data.length > 1024)
				throw new RuntimeException("SRP message too big");

			final SRPPacket packet = _tracker.createMessage(data); 
			final ByteBuffer bb = _tracker.prepareMessage(packet);
			
			_datagramCh.send(bb, _dgSocket.getRemoteSocketAddress());
	}
	
	/**
	 * Returns false when the channel is closed or, because the channel is non-blocking, when no
	 * datagram is waiting. Returns true once a datagram was consumed, even if it yielded no
	 * payload.
	 */
	private boolean processRx() throws IOException {
		final ByteBuffer bb = _rxByteBuffer;
		// clear makes the whole buffer writable for receive; the flip below limits reading to the
		// bytes received.
		bb.clear();
		final DatagramChannel dc = _datagramCh;
		
		if (!dc.isOpen()) return false;
		SocketAddress addr = dc.receive(bb);
		if (addr == null) return false;
	
		bb.flip();
		
		byte[] r = _tracker.processRecv(bb);

		// Payloads that arrive after close has begun are dropped.
		if (r != null && !_closed) {
			synchronized (_rxQueue) {
				_rxQueue.add(r);
			}

			// The callback runs on the thread calling process, after the payload is queued, so it
			// can call receive at once.
			if (_callback != null) {
				_callback.srpNewData();
			}
		}
		
		return true;
	}
	
	void process(boolean recv) throws IOException {
		if (recv) processRx();
		
		// The check runs on every call, whether or not a receive was done.
		final ByteBuffer bb = _tracker.check();
		if (bb != null) {
			_datagramCh.send(bb, _dgSocket.getRemoteSocketAddress());
		}
	}
	
	public boolean receivePending() {
		synchronized (_rxQueue) {
			return !_rxQueue.isEmpty();
		}
	}
	
	/**
	 * Returns null when the queue is empty.
	 */
	public byte[] receive() {
		synchronized (_rxQueue) {
			return _rxQueue.poll();
		}
	}
	
	/**
	 * Close SRPSocket
	 * @throws InterruptedException 
	 */
	public void close() throws InterruptedException {
		// Only the first caller gets past this block; later calls return at once.
		synchronized (this) {
			if (_closed) return;
			
			_closed = true;
		}

		try {
			// The finally block unregisters and closes the channel even if this wait is
			// interrupted.
			_tracker.waitUntilDone();
		}
		finally {
			_srpHdl.unregister(this);
			
			try {
				_datagramCh.close();
			}
			catch (IOException e) {
				/* swallow */
			}
			
			_datagramCh = null;
			
			SRPSocketHandler.check(_srpHdl);
		}
	}
	
	public SocketAddress remoteAddress() {
		return _dgSocket.getRemoteSocketAddress();
	}

	public SocketAddress localAddress() {
		return _dgSocket.getLocalSocketAddress();
	}

	
	public int transactionCount() {
		return _tracker.transactionCount();
	}
	
	/**
	 * Cleans up like close for a socket that was never closed, but without waiting for the
	 * tracker. Any exception is ignored so that super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (!_closed) {
				_srpHdl.unregister(this);
				
				try {
					_datagramCh.close();
				}
				catch (IOException e) {
					/* swallow */
				}
				
				_datagramCh = null;
				
				SRPSocketHandler.check(_srpHdl);
			}
		}
		catch (Exception e) { }
		super.finalize();
	}
}
