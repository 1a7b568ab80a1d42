/*
 * Sends commands and events to a remote peer over an SRP socket and dispatches the messages that
 * come back. Outgoing messages are packed into one shared packet that is sent at once or, in batch
 * mode, when it is full or flushed. Each command gets a 6-bit transaction id and a Response that
 * stays in a cache until a reply or error with that id arrives. Incoming data is drained by a pool
 * task: replies complete their cached Response, and events are decoded and queued to a second task
 * that runs the registered handlers one at a time. One thread pool serves every open processor and
 * is released when the last one closes.
 */
package org.quanovik.clbv2.remote.msg;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quanovik.clbv2.remote.stack.MCFClass;
import org.quanovik.clbv2.remote.stack.MCFMessage;
import org.quanovik.clbv2.remote.stack.MCFPacket;
import org.quanovik.clbv2.remote.stack.SRPSocket;
import org.quanovik.clbv2.remote.stack.SRPSocketCallback;
import org.quanovik.tools.Logger;

public class MessageProcessor implements SRPSocketCallback {
	private static final Logger LOG = Logger.get(MessageProcessor.class);
	/**
	 * Timeout base in milliseconds; Response waits twice this, 20000 ms, for a reply.
	 */
	public static final int MAX_COMMAND_TIME = 10000;

	/**
	 * Seconds an idle pool thread beyond the four core threads lives before it exits.
	 */
	public static final long MAX_KEEP_ALIVE_SEC = 10;

	public static final int DEFAULT_PORT = 56014;
	/**
	 * Pool shared by all processors; the count below decides when it is built and shut down.
	 */
	private static ThreadPoolExecutor _tpe;
	private static int _procCount = 0;
	private final SRPSocket _socket;

	/**
	 * Reference-counts pool users under the class lock, building the pool only when the count goes
	 * from zero to one. A SynchronousQueue holds no tasks, so each execute hands the task to an
	 * idle thread or starts a new one.
	 */
	private static synchronized void incPoolUser() {
		if (_procCount == 0)
			_tpe = new ThreadPoolExecutor(4, Integer.MAX_VALUE, MAX_KEEP_ALIVE_SEC, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>());

		_procCount++;
	}

	/**
	 * The last user shuts the pool down and clears it, so the next constructor builds a fresh one.
	 */
	private static synchronized void decPoolUser() {
		_procCount--;
		if (_procCount == 0) {
			_tpe.shutdown();
			_tpe = null;
		}
	}

	private final ResponseCache _cache = new ResponseCache();
	/**
	 * Outgoing packet; it is also the lock that serializes packing and sending.
	 */
	private MCFPacket _txPacket;
	private boolean _batch;
	/**
	 * Last transaction id handed out; see cmdId().
	 */
	private int _cmdId;
	/**
	 * Set by close or finalize and read without locking by the receive task, the event task and
	 * postCommand, which is why it is volatile.
	 */
	private volatile boolean _stop;

	/**
	 * Binds a decoded value to its handler so the handler can run later on the event task; a
	 * RuntimeException from the handler is logged and does not stop the drain.
	 */
	private static class AsyncEventHandler<T> {
		private final MessageContext context;
		private final MessageEventHandler<T> handler;
		private final T result;

		public AsyncEventHandler(MessageEventHandler<T> handler, MessageContext context, T result) {
			this.context = context;
			this.handler = handler;
			this.result = result;
		}

		public void handle() {
			LOG.debug("Asynchronous event handler invoked for sender=%s, msgtype=%x", context.sender, context.type);
			try {
				handler.handleEvent(context, result);
			} catch (RuntimeException re) {
				LOG.error("Asynchronous event handler failed (sender=%s, msgtype=%x): %s", context.sender,
						context.type, re.getMessage());
			}
		}
	}

	private class EventContainer<T> {
		final MessageDecoder<T> decoder;
		final MessageEventHandler<T> handler;

		public EventContainer(MessageDecoder<T> decoder, MessageEventHandler<T> handler) {
			this.decoder = decoder;
			this.handler = handler;
		}

		/**
		 * Decoding happens here on the receive thread, so only the handler call is deferred.
		 */
		AsyncEventHandler<T> createHandler(final MessageContext context, MessageReader mr) {
			return new AsyncEventHandler<T>(handler, context, decoder.decodeMessage(mr));
		}
	}

	/**
	 * Runs queued event handlers one after another on a pool thread. The _running flag, guarded by
	 * this object's monitor, keeps at most one drain scheduled, so handlers run in arrival order.
	 */
	private class EventProc implements Runnable {
		private Queue<AsyncEventHandler<?>> _eventQueue = new ConcurrentLinkedQueue<AsyncEventHandler<?>>();
		private boolean _running = false;

		@Override
		public void run() {
			try {
				AsyncEventHandler<?> h;
				while ((h = _eventQueue.poll()) != null) {
					h.handle();
				}
			} finally {
				synchronized (this) {
					// A handler queued after the last poll saw invokeLater() find the drain running;
					// drain it now.
					_running = !_stop && !_eventQueue.isEmpty();
					if (_running)
						_tpe.execute(this);
				}
			}
		}

		/**
		 * Does nothing after close. Otherwise it queues the handler first and then starts a drain
		 * only if none is running.
		 */
		public void invokeLater(AsyncEventHandler<?> asyncEvtHandler) {
			if ( _stop )
				return;
			
			_eventQueue.add(asyncEvtHandler);
			synchronized (this) {
				if (!_running) {
					_running = true;
					_tpe.execute(this);
				}
			}
		}
	};

	private EventProc _evtProc = new EventProc();

	/**
	 * Drains every pending datagram from the socket on a pool thread and feeds each to
	 * receiveData; _running prevents a second drain from running at the same time.
	 */
	private class RxProc implements Runnable {
		volatile boolean _running = false;

		@Override
		public void run() {
			try {
				while (_socket.receivePending()) {
					try {
						// An IllegalStateException from the socket is dropped silently; other
						// failures are logged and the loop moves on to the next datagram.
						receiveData(_socket.remoteAddress(), _socket.receive());
					} catch (IllegalStateException ise) {
					} catch (Exception e) {
						LOG.error("Receive failed: %s", e.getMessage());
					}
				}
			} finally {
				synchronized (this) {
					_running = false;
				}
			}
			// A datagram queued after the last check saw request() return early; drain it now.
			if (_socket.receivePending())
				request();
		}

		/**
		 * Synchronized with the finally block in run, so a request either sees the drain still
		 * running or starts a new one.
		 */
		public synchronized void request() {
			if ( _stop )
				return;
			
			if (_running)
				return;

			_running = true;
			_tpe.execute(this);
		}
	};

	private RxProc _rxProc = new RxProc();

	/**
	 * Event listeners by message type, one per type; a later registration replaces the earlier
	 * one.
	 */
	private Map<Integer, EventContainer<?>> _event = new ConcurrentHashMap<Integer, EventContainer<?>>();

	public MessageProcessor(Inet4Address inetAddress) throws IOException {

		_socket = new SRPSocket(inetAddress, DEFAULT_PORT);
		_socket.setCallback(this);
		incPoolUser();
		// Math.random() * 0x3f floors to 0..62, so the first id from cmdId() lies between 1 and
		// 63.
		_cmdId = (int) (Math.random() * 0x3f);
		_txPacket = new MCFPacket();

	}

	private synchronized int cmdId() {
		// Ids stay within 6 bits: 63 + 1 wraps to 0.
		_cmdId = (_cmdId + 1) & 0x3f;
		return _cmdId;
	}

	public void postEvent(int type, MessageWriter mw) {
		// A null writer sends an event with an empty body.
		byte[] noCnt = {};
		MCFMessage msg = new MCFMessage(MCFClass.event, cmdId(), type, mw == null ? noCnt : mw.toBytes());
		postMessage(msg);
	}

	public <T> Response<T> postCommand(int type, MessageWriter mw, MessageDecoder<T> decoder, Object user) {
		if ( _stop )
			throw new MessageException("Closed");
		
		if (_socket.isBroadcast())
			throw new MessageException("Can not send command to broadcast socket.");

		if (decoder == null)
			decoder = (MessageDecoder<T>) StdDecoders.VOID;

		byte[] noCnt = {};
		MCFMessage msg = new MCFMessage(MCFClass.command, cmdId(), type, mw == null ? noCnt : mw.toBytes());

		LOG.debug("Sending command of type %d with trxID %d", msg.type, msg.id);

		// The response goes into the cache before the message is sent, so a reply that arrives at
		// once can already be matched by id.
		Response<T> response = new Response<T>(decoder, this, msg.id, msg.type, user);

		_cache.add((Response<?>) response);

		postMessage(msg);

		return response;
	}

	public void flush() {
		// A failed send throws MessageException, but the finally block still empties the packet,
		// so those messages are dropped rather than resent.
		synchronized (_txPacket) {
			if (_txPacket.msgCount() == 0)
				return;

			try {
				_socket.send(_txPacket.toBytes());
			} catch (IOException io) {
				throw new MessageException("Failed to send message", io);
			} finally {
				_txPacket.reset();
			}
		}
	}

	private void postMessage(MCFMessage message) {
		synchronized (_txPacket) {
			// Only the body length is checked against the free space, so addMessage may still
			// reject the message; the catch below handles that, and a rejection on the retry
			// reaches the caller.
			if (_txPacket.free() < message.content.length)
				flush();

			try {
				_txPacket.addMessage(message);
			} catch (IllegalArgumentException e) {
				// Message did not fit: send the current packet and retry
				flush();
				_txPacket.addMessage(message);
			}
		}

		// Outside batch mode each message goes out in its own packet at once. In batch mode
		// messages wait for a full packet, flush(), setBatchMode(false) or a Response wait.
		if (!_batch)
			flush();
	}

	public <T> void setEventListener(int type, MessageDecoder<T> decoder, MessageEventHandler<T> handler) {
		_event.put(type, new EventContainer<T>(decoder, handler));
	}

	public void removeEventListenr(int type) {
		_event.remove(type);
	}

	private void receiveData(SocketAddress sender, byte[] data) {
		MCFPacket mcfPacket = new MCFPacket(data);

		// A packet can carry several messages, and each is handled on its own, so a failing event
		// does not skip the rest.
		for (MCFMessage msg : mcfPacket) {

			final MessageContext context = new MessageContext(sender, msg.time, msg.type);
			switch (msg.clazz) {
			case event:
				// Only event messages are dispatched by type; unregistered types are logged and
				// dropped.
				if (_event.containsKey(msg.type)) {
					EventContainer<?> ec = _event.get(msg.type);

					try {
						LOG.debug("Received event of type %03x", msg.type);

						AsyncEventHandler<?> h = ec.createHandler(context, new MessageReader(msg.content));
						_evtProc.invokeLater(h);
					} catch (Exception e) {
						LOG.error("Event processor failed for type %03x failed: %s", msg.type, e.getMessage());
					}
				} else
					LOG.warning("Received event for unknown type %03x", msg.type);
				break;
			case error:
			case reply:
				// Replies and errors are matched by transaction id; the entry is removed after
				// decoding, so a duplicate reply is logged as unknown.
				Response<?> resp = _cache.byId(msg.id);

				if (resp != null) {
					LOG.debug("Received reply for message trxID %d", msg.id);
					resp.decodeMessage(context, msg);
					_cache.remove(resp);
				} else
					LOG.warning("Received response for unknown message trxID %d", msg.id);
				break;
			default:
				LOG.warning("Received response for unknown message class %s with trxID %d", msg.clazz, msg.id);
			}
		}
	}

	/**
	 * Turning batch mode off sends whatever is already packed.
	 */
	public void setBatchMode(boolean batch) {
		_batch = batch;
		if (!_batch)
			flush();
	}

	public boolean isBatchMode() {
		return _batch;
	}

	/**
	 * The _stop check and set happen under this lock, so only the first close releases resources
	 * and later calls return at once.
	 */
	public void close() throws InterruptedException {
		synchronized (this) {
			if ( _stop )
				return;
			
			_stop = true;
		}
		
		// A failed send of the queued messages still releases the cache, socket and pool.
		try {
			synchronized (_txPacket) {
				if (_txPacket.msgCount() > 0)
					flush();
			}
		} finally {
			_cache.close();
			_socket.close();

			decPoolUser();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs only for a processor that was never closed: it stops it, closes the socket,
		// discards queued messages without sending them and releases its share of the pool.
		if ( ! _stop ) {
			_stop = true;
			_socket.close();
			synchronized (_txPacket) {
				_txPacket.reset();
			}
			
			decPoolUser();
		}
		
		super.finalize();
	}

	public int maxPacketSize() {
		return 1388;
	}

	public SRPSocket getSocket() {
		return _socket;
	}

	/**
	 * Socket callback for arriving data; it only schedules the receive task, which does nothing
	 * after close.
	 */
	@Override
	public void srpNewData() {
		_rxProc.request();

	}

	/**
	 * Holds the cache's monitor while cleaning.
	 */
	public void cleanCache() {
		synchronized (_cache) {
			_cache.cleanCache();
		}
	}
}
