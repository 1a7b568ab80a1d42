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
 * Implementation of a class that emulates some of the DatagramSocket API. The
 * difference to a normal DatagramSocket is that this class guarantees message
 * delivery at the cost of more datagrams being send and that this class is only
 * able to connect to a single host.
 *
 */
public class SRPSocket 
{
	private static final Logger LOG = Logger.get(SRPSocket.class);

	private static final boolean TRACE = false;
	
	// The socket over which all data is send
	private DatagramSocket      _dgSocket;
	
	// Keeps track of messages and guarantees delivery
	private SRPTracker          _tracker;
	
	// The channel of the socket
	private DatagramChannel		_datagramCh = DatagramChannel.open();
	
	// The queue used by the read() calls 
	private Queue<byte[]> 	    _rxQueue;
	
	// Buffer for datagram receive
	private ByteBuffer		    _rxByteBuffer;
	
	// Buffer for reading datagrams out of the socket 
	private byte[]              _rxBuffer;

	/**
	 * Shared handler; after register() it holds a reference to this socket, so close() must be
	 * called to release it.
	 */
	private SRPSocketHandler    _srpHdl;

	// Is the this a normal UDP or broadcast? If broadcast, no feedback is wanted and no acks sent
	private boolean				_broadcast;
	
	/**
	 * Volatile because handler threads read it in processRx while close() sets it.
	 */
	private volatile boolean 			_closed;
	
	// Optional callback if available
	private SRPSocketCallback 	_callback;
	

	/**
	 * Constructor that connects to a given address and port. If the address is
	 * a 255 comes in the last byte the broadcast bit is enabled, otherwise the
	 * given address is addressed. 
	 * 
	 * @param remoteAddr
	 * @param remotePort
	 * @throws IOException 
	 */
	public SRPSocket(Inet4Address remoteAddr, int remotePort) throws IOException
	{
		// A selector only accepts non-blocking channels, and receive() then returns null when
		// nothing is waiting.
		_datagramCh.configureBlocking(false);
		// The socket of the channel
		_dgSocket = _datagramCh.socket();
		
		// A last byte of 255 marks a broadcast address
		byte[] addr = remoteAddr.getAddress();
		// Java bytes are signed, so a last octet of 255 reads as -1.
		if (addr[3] == -1)
		{
			_dgSocket.setBroadcast(true);
			_broadcast = true;
		}
		else
		{
			_broadcast = false;
		}
		
		// In broadcast mode the tracker never queues acks for received messages.
		_tracker = new SRPTracker(_broadcast);
		
		_closed = false;
		
		// Constructor looks for routable local address for this; a failed connect closes the
		// channel again
		try
		{
			_dgSocket.connect(new InetSocketAddress(remoteAddr, remotePort));
		}
		catch (IOException e)
		{
			_datagramCh.close();
			throw e;
		}

		// 1500 bytes covers an Ethernet-sized datagram; DatagramChannel discards any bytes beyond
		// the buffer.
		_rxBuffer = new byte[1500];
		_rxByteBuffer = ByteBuffer.wrap(_rxBuffer);
		_rxQueue = new LinkedList<>();
		
		// Registering last means the handler never processes a partly built socket. The handler
		// is taken and the socket registered under the handlers' lock, so a handler that loses
		// its last socket meanwhile is not ended under it.
		synchronized (SRPSocketHandler.class)
		{
			_srpHdl = SRPSocketHandler.get();
			_srpHdl.register(this);
		}
	}
	
	/**
	 * Installs a callback to be notified of events on the socket
	 * 
	 * @param callback
	 */
	public void setCallback(SRPSocketCallback callback)
	{
		_callback = callback;
	}
	
	/**
	 * Returns the installed callback if available
	 */
	public SRPSocketCallback getCallback()
	{
		return _callback;
	}
	
	/**
	 * Returns the remote address that this socket communicates with
	 * 
	 * @return Our peer address
	 */
	public Inet4Address getRemoteAddress()
	{
		return Inet4Address.class.cast(_dgSocket.getInetAddress());
	}
	
	/**
	 * @return The local IPv4 address for this endpoint
	 */
	public Inet4Address getLocalAddress()
	{
		return Inet4Address.class.cast(_dgSocket.getLocalAddress());
	}
	
	/**
	 * Returns the channel that can be used to register this socket 
	 * with a NIO Selector
	 * 
	 * @return
	 */
	DatagramChannel getChannel()
	{
		return _datagramCh;
	}
	
	/**
	 * Returns a flag that indicates if this socket operates in broadcast or
	 * unicast mode.
	 * 
	 * @return true if this is a broadcast connection.
	 */
	public boolean isBroadcast()
	{
		return _broadcast;
	}
	
	/**
	 * Sends a new message. 
	 * 
	 * @param data         The data to send
	 * @throws IOException 
	 */
	public void send(byte[] data) throws IOException
	{
		if (_closed)
			throw new IllegalStateException("Closed");
		
		// Limit of 1024 payload bytes, to which the tracker adds a 4-byte header.
		if (data.length > SRPTracker.SRP_MAX_SIZE)
		{
			throw new RuntimeException("SRP message too big");
		}
		
		// The packet is recorded for resend before the first send, so a lost first datagram is
		// retried by check().
		SRPPacket packet = _tracker.createMessage(data);
		ByteBuffer bb = _tracker.prepareMessage(packet);
		_datagramCh.send(bb, _dgSocket.getRemoteSocketAddress());
	}
		
	private boolean processRx() throws IOException 
	{
		_rxByteBuffer.clear();
		
		SocketAddress addr = _datagramCh.receive(_rxByteBuffer);
		if (addr == null)
			return false;
		
		_rxByteBuffer.flip();
		
		byte[] r = _tracker.processRecv(_rxByteBuffer);
		// Null for ack-only datagrams, duplicates and datagrams shorter than the header.
		if (r != null)
		{
			// Might be that the socket is closed while this is executing
			if (!_closed)
			{
				// The queue is shared with receive() callers on other threads.
				synchronized(_rxQueue)
				{
					_rxQueue.add(r);
				}
				// Called on a handler pool thread after the data is queued.
				if (_callback != null)
					_callback.srpNewData();				
			}
		}
		
		return true;
	}
	
	/**
	 * Executes the tasks that this socket must do on a regular interval.
	 * @throws IOException 
	 */
	void process(boolean recv) throws IOException
	{
		if (recv)
		{
			// Reads at most one datagram per call.
			processRx();
		}
		
		// check() yields at most one resend or ack-only datagram per call, so a backlog drains one
		// per tick.
		ByteBuffer bb = _tracker.check();
		if (bb != null)
		{
			_datagramCh.send(bb, _dgSocket.getRemoteSocketAddress());
		}
	}
	
	/**
	 * Return true if there is a message pending, false otherwise.
	 * 
	 * @return True if a message is waiting
	 */
	public boolean receivePending()
	{
		synchronized(_rxQueue)
		{
			return !_rxQueue.isEmpty();
		}
	}
	
	/**
	 * Returns a newly allocated byte array that contains a new received packet 
	 * or null if no packet is received yet; 
	 * @return
	 */
	public byte[] receive()
	{
		synchronized(_rxQueue)
		{
			// poll() returns null when the queue is empty.
			return _rxQueue.poll();
		}
	}

	/**
	 * Closes the socket after waiting for all transactions to be acked
	 * @throws InterruptedException 
	 */
	public void close() throws InterruptedException
	{
		// Only the first caller proceeds; later calls return at once.
		synchronized(this)
		{
			if (_closed)
				return;
			
			_closed = true;
		}
		
		// During the wait _closed already makes processRx drop new data, while acks and resends
		// still flow.
		try
		{
			// Allow to process the last transactions
			_tracker.waitUntilDone();
		}
		finally
		{
			// Unregister before closing the channel so the handler stops selecting and processing
			// it.
			_srpHdl.unregister(this);
			try 
			{
				_datagramCh.close();
			} 
			catch (IOException e) 
			{
				// Not important
			}
			// A null channel makes later unregister() calls return early.
			_datagramCh = null;
			
			// May terminate the handler if this was its last socket.
			SRPSocketHandler.check(_srpHdl);
		}
	}

	/**
	 * Returns the address that identifies the remote end point.
	 * 
	 * @return
	 */
	public SocketAddress remoteAddress() 
	{
		return _dgSocket.getRemoteSocketAddress();
	}

	/**
	 * Returns the number of pending transactions (unacked messages and acks
	 * still to be sent) of this connection.
	 * 
	 * @return The number of pending transactions.
	 */
	public int transactionCount() 
	{
		return _tracker.transactionCount();
	}

	/**
	 * Same release steps as close(), without waiting for pending transactions; all failures are
	 * ignored.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (!_closed)
			{
				_srpHdl.unregister(this);
				try 
				{
					_datagramCh.close();
				} 
				catch (IOException e) 
				{
					// Not important
				}
				_datagramCh = null;
				
				SRPSocketHandler.check(_srpHdl);
			}
		}
		catch(Exception e)
		{
			
		}
		
		super.finalize();
	}
}
