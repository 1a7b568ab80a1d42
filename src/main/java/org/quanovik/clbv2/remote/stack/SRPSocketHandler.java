package org.quanovik.clbv2.remote.stack;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quanovik.tools.Logger;

/**
 * This class implements the SRP allowing it to execute the logic of many
 * SRPSockets using a limited number threads.
 * 
 * <p> If a SRPSocket is registered with this object it is not subject to 
 * garbage collector and requires the explicit call to close().
 *
 */
public class SRPSocketHandler 
{
	/** Size of the thread pool associated with each handler */
	private static final int HANDLER_POOL_SIZE = 4;
	
	/** Number of sockets that a single handler can handle */
	private static final int HANDLER_MAX_SOCKETS = 500;

	private static final Logger LOG    = Logger.get(SRPSocketHandler.class);

	private static final boolean  TRACE = false;
	
	
	/**
	 * One pool thread runs the selector loop for the handler's lifetime; the rest run socket
	 * tasks.
	 */
	private ScheduledThreadPoolExecutor		 _tp;

	// Selector that waits for incoming datagrams on all channels
	private Selector  			_select;
	
	// The handler is requested to stop
	private volatile boolean	_stop;

	/**
	 * Channels waiting to be registered by the selector thread, since register() blocks while
	 * select() is in progress. Guarded by _sockets.
	 */
	private Queue<DatagramChannel> _regQueue = new LinkedList<>();
	
	// Requires access sync on _sockets
	private Map<DatagramChannel, SRPSocketContainer> _sockets = new HashMap<>();
	
	/**
	 * Guarded by the class lock of get() and check().
	 */
	private static Set<SRPSocketHandler> _HANDLERS = new HashSet<>();

	/**
	 * Returns an instance of a SRPSocket Handler. The handler is either a new or
	 * an old object, depending on if there is still capacity available.
	 */
	public synchronized static SRPSocketHandler get()
	{
		// Try to find an established handler first
		for (SRPSocketHandler hdl: _HANDLERS)
		{
			// The first handler below 500 sockets is reused.
			if (hdl.socketCount() < HANDLER_MAX_SOCKETS)
				return hdl;
		}
		
		// Create a new one
		SRPSocketHandler hdl = new SRPSocketHandler(HANDLER_POOL_SIZE);
		
		_HANDLERS.add(hdl);
		
		return hdl;
	}
	
	/**
	 * Given a SRPSocket handler tells this method that the size of the handler
	 * might have changed. If the last socket of the handler is released this 
	 * handler will be terminated.
	 * 
	 * @param hdl Handler that might have changed
	 */
	public synchronized static void check(SRPSocketHandler hdl)
	{
		// An empty handler is shut down and forgotten; the next get() creates a fresh one.
		if (hdl.socketCount() == 0)
		{
			hdl.terminate();
			_HANDLERS.remove(hdl);
		}
	}
	
	/**
	 * Run both every 100 ms and on demand when the channel is readable; the lock keeps the two
	 * runs from calling process() at the same time.
	 */
	private class SRPSocketContainer implements Runnable
	{
		SRPSocket               socket;
		volatile boolean receive = false;
		ScheduledFuture<?>      tick;
		
		SRPSocketContainer(SRPSocket socket)
		{
			this.socket = socket;
		}
		
		/**
		 * Synchronized so the flag cannot be set between process() and the reset in run(), which
		 * would lose a readiness signal.
		 */
		public synchronized void armReceive()
		{
			receive = true;
		}
		
		@Override
		public void run()
		{
			try
			{
				synchronized(this)
				{
					socket.process(receive);			
					receive = false;
				}
			}
			catch (IOException e)
			{
				// Caught so that one failed run does not cancel the periodic task.
				LOG.warning("Socket failed (%s): %s", e.getClass().getSimpleName(), e.getMessage());
			}
		}
	}
	
	/**
	 * @return Number of sockets managed by this handler.
	 */
	public int socketCount()
	{
		return _sockets.size();
	}
	
	public SRPSocketHandler(int threadPoolSize)
	{
		// If thread count is unspecified we use an amount matching the CPU count
		if (threadPoolSize == 0)
		{
			// Zero means derive it from the CPU count, e.g. 4 cores give 9 threads.
			threadPoolSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
		}

		// The selector loop occupies one thread, so at least 2 are needed
		threadPoolSize = (threadPoolSize < 2) ? 2 : threadPoolSize;

		// Init our thread pool 
		_tp = new ScheduledThreadPoolExecutor(threadPoolSize);
		_tp.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		_tp.setMaximumPoolSize(threadPoolSize);
		
		try 
		{
			_select = Selector.open();
		} 
		catch (IOException e) 
		{
			throw new RuntimeException("Could not open selector");
		}

		// Start the main Listener thread
		_tp.execute(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					execute();
				} 
				catch (IOException e) 
				{
					LOG.error("SRPSocketHandler failed: " + e.getMessage());
					stop();
				}
			}
		});
	}
	
	void execute() throws IOException 
	{
		// Count from the previous select(); its keys are handled on the next pass, after pending
		// registrations.
		int s = 0;	
		while(!_stop)
		{
			synchronized (_sockets)
			{
				for (DatagramChannel dch = _regQueue.poll(); dch != null; dch = _regQueue.poll())
				{
					SRPSocketContainer ssc = _sockets.get(dch);
					// A socket closed before it got here is no longer in _sockets.
					if (ssc == null)
						continue;
					dch.register(_select, SelectionKey.OP_READ);
					// The 100 ms tick drives resends and ack-only datagrams even without incoming
					// traffic.
					ssc.tick = _tp.scheduleAtFixedRate(ssc, 100, 100, TimeUnit.MILLISECONDS);
				}
				
				if (s > 0)
				{
					// Process all selected keys
					Iterator<SelectionKey> keyIt = _select.selectedKeys().iterator();
					while (keyIt.hasNext()) 
					{
						SelectionKey key = keyIt.next();
						
						DatagramChannel ch = (DatagramChannel) key.channel();
						
						SRPSocketContainer ssc = _sockets.get(ch);
						// A socket closed since select() is no longer in _sockets.
						if (ssc != null)
						{
							ssc.armReceive();
							_tp.execute(ssc);
						}
						// Removing the key from the selected set keeps it from being handled again
						// on the next pass.
						keyIt.remove();
					}
				}
			}
			
			
			// Blocks until a channel is readable or wakeup() is called; returns 0 after a wakeup.
			s = _select.select();
		}
	}
	
	private void stop() 
	{
		if (_stop)
			return;
		
		_stop = true;
		
		List<SRPSocketContainer> copy;
		
		synchronized (_sockets)
		{
			// Copy because each close() unregisters and removes its socket from _sockets.
			copy = new ArrayList<>(_sockets.values());
		}
		
		for (SRPSocketContainer sc: copy)
		{
			try 
			{
				// close() may wait up to SRP_CLOSE_TIMEOUT per socket for pending transactions.
				sc.socket.close();
			} 
			catch (Exception e) 
			{
				// Not too much to do if the close fails
			}
		}
		
		try 
		{
			// Closing wakes a blocked select(), so the loop sees _stop and ends.
			_select.close();
		} 
		catch (IOException e) 
		{
			LOG.warning("Failed to close selector: %s", e.getMessage());
		}
		
		// Running tasks finish; periodic tasks are not run again.
		_tp.shutdown();
	}	

	void register(SRPSocket socket) throws ClosedChannelException
	{
		LOG.debug("Registering new SRP socket");
		DatagramChannel ch = socket.getChannel();

		SRPSocketContainer ssc = new SRPSocketContainer(socket);
		
		// Change our state from outside the Selector thread
		synchronized(_sockets)
		{
			_sockets.put(ch, ssc);
			_regQueue .add(ch);
		}
		
		// Wakes the selector so the queued channel is registered without waiting for traffic.
		_select.wakeup();
	}
	
	void unregister(SRPSocket srpSocket) 
	{	
		DatagramChannel ch = srpSocket.getChannel();
		// Null after close() or finalize() has released the channel, making a repeated call a
		// no-op.
		if (ch == null)
			return;
		
		synchronized(_sockets)
		{
			SelectionKey key = ch.keyFor(_select);
			if (key != null)
				key.cancel();
			
			SRPSocketContainer ssc = _sockets.remove(ch);
			// The periodic tick is cancelled through its future; the executor holds it wrapped.
			if (ssc != null && ssc.tick != null)
			{
				ssc.tick.cancel(false);
			}
		}
	}

	/**
	 * Terminates all sockets attached to this and most likely causes a number of
	 * IOExceptions to occur in threads calling send() and receive()
	 */
	public void terminate() 
	{
		stop();
	}	
}
