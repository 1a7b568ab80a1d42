package org.quanovik.clbv2.remote.stack;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.quanovik.tools.Logger;

/**
 * Class that is used by Simple Reliable Protocol (SRP) to track messages
 * issues associated to one end of the connection. 
 * <p>
 * Messages send get a id assigned. The tracker also send acks for 
 * all messages that are received and ignores repeated messages using the
 * id. To improve response time up to two acks are transmitted with each
 * message.
 */
class SRPTracker 
{	
	private static final Logger LOG    = Logger.get(SRPTracker.class);
	private static final boolean  TRACE = false;

	/** Indicated that the data section of the packet must be processed */
	public static final int SRP_FLAG_MSG 	= 1;

	/** Indicates that this is a broadcast message */
	public static final int SRP_FLAG_BC 	= 2;
	
	/** Position and mask of the number of acks in the flags byte */
	public static final int SRP_FLAG_ACK_SHIFT = 4;
	/**
	 * Upper nibble (0xF0) of the flags byte; only 0-2 are written since bytes 2 and 3 hold the
	 * acks.
	 */
	public static final int SRP_FLAG_ACK_MASK  = 0xF << 4;

	/** How many different messages do we remember on the receive side */
	public static final int SRP_MAX_RX_TRANSIT = 32;
	
	/** Maximum message size supported by SRP */
	public static final int SRP_MAX_SIZE = 1024;
	
	/** Default time in milliseconds that a packet must be resent */
	public static final int SRP_RESEND_TO = 200;

	/** Number of time that a message is resend if not acknowledged */
	public static final int SRP_RESEND_MAX = 6;

	/** Extra milliseconds of slack for the rx cache */
	public static final int SRP_RX_CACHE_TO_SLACK = 1000;

	/** Number of milliseconds that a message ID is kept in the rx cache */
	public static final int SRP_RX_CACHE_TO = 5200;

	/** If the received ID cache has this size a forced cleanup can be performed */
	public static final int SRP_RX_CACHE_CLEAN_SIZE = 50;

	/**
	 * close() waits at most this long for the tx and ack queues to drain.
	 */
	public static final long SRP_CLOSE_TIMEOUT = 5200L;

	private boolean     _broadcast;

	// The ID for the next transaction
	private int		 		 _id;
	
	// List of all pending transactions where we wait for an ack
	private Map<Integer, SRPPacket> 	 _txCache  = new HashMap<>();
	
	// Cache of the last messages received messages, mapping the entry id
	// to the time it expires
	private HashMap<Integer, Long>	 	 _rxCache  = new LinkedHashMap<Integer, Long>()
	{
		// Insertion-ordered; beyond 32 ids the eldest is dropped, so an id seen 32 distinct ids
		// earlier is delivered again.
		@Override
        protected boolean removeEldestEntry(Map.Entry<Integer,Long> arg0)
        {
        	return size() > SRP_MAX_RX_TRANSIT;
        };
	};
	
	// List of all messages that must be acked on the tx cycle
	private NavigableSet<Integer> _ackQueue = new TreeSet<>();
		
	/**
	 * Constructor that sets the tx id to a random value.
	 */
	protected SRPTracker(boolean broadcast)
	{
		// Ids are 8 bits and wrap; the start lies in 0-254.
		_id = (int)(Math.random() * 255);
		_broadcast = broadcast;
	}	
	
	/**
	 * Creates a new transaction object associated to the given buffer. The initial
	 * 4 bytes are not touch.The method also adds the datagram to the internal
	 * cache that is monitored by the check method.
	 * 
	 * @param payload 	The payload for the packet. 
	 */
	SRPPacket createMessage(byte[] payload)
	{
		// Payload + space for messages id
		byte[] data = new byte[payload.length+4];
		// Layout: byte 0 flags, byte 1 id, bytes 2-3 up to two acked ids, payload from byte 4.
		// prepareMessage fills the header.
		System.arraycopy(payload, 0, data, 4, payload.length);
		
		SRPPacket msg = new SRPPacket();
		
		// Wraps from 255 to 0; a 257th unacked message replaces the entry with the same id in
		// _txCache.
		msg.id = 0xFF & _id++;		
		msg.data = data;

		synchronized (_txCache)
		{
			_txCache.put(msg.id, msg);
		}
		
		return msg;
	}
	
	/**
	 * Copies up to two pending acks into the message.
	 */
	private void msgAck(byte[] msgData)
	{
		int i = 0;
		
		// Copy any pending acks into the packet
		synchronized (_ackQueue)
		{
			// At most two, for bytes 2 and 3; the TreeSet yields the lowest ids first and holds
			// each id once.
			for (; !_ackQueue.isEmpty() && i < 2; i ++)
			{
				int c = _ackQueue.pollFirst();
				
				// Polled acks are sent once; if this datagram is lost, the peer resends and the id
				// is queued again on receipt.
				msgData[i+2] = (byte)c;
			}
		}
		msgData[0] |= (byte)((i << SRP_FLAG_ACK_SHIFT) & SRP_FLAG_ACK_MASK);
	}
	
	/**
	 * Creates a new packet that carries just acks
	 */
	ByteBuffer prepareAckOnly()
	{
		// Flags without SRP_FLAG_MSG, so the receiver reads only the acks.
		byte[] buffer = new byte[4];
		buffer[0] = 0x00;
		buffer[1] = 0x00;			
		
		msgAck(buffer);
		
		return ByteBuffer.wrap(buffer);
	}
	
	/**
	 * Prepares a packet associated to the given transaction for transmission.
	 * It fill the flags and ack-section of the packet but does not change the
	 * message id of the packet. Any repeated messages must reuse the initial
	 * assigned id.
	 * 
	 */
	ByteBuffer prepareMessage(SRPPacket msg)
	{
		// Indicate that this is a message packet
		msg.data[0] = SRPTracker.SRP_FLAG_MSG;
		// The BC flag tells receivers not to ack.
		if (_broadcast)
			msg.data[0] |= SRP_FLAG_BC; 
		
		// The id of the packet
		msg.data[1] = (byte)msg.id;
		
		// Acks are taken fresh on every send, so a resend carries whatever is pending at that
		// moment.
		msgAck(msg.data);
		
		++msg.sendCount;
		// Cumulative from creation: due at +200, +600, +1200 ms and so on; after the sixth send at
		// +4200 ms the entry is dropped, inside the receiver's 5200 ms rx cache time.
		msg.resendTimeout += SRPTracker.SRP_RESEND_TO * msg.sendCount;
		
		return ByteBuffer.wrap(msg.data, 0, msg.data.length);
	}
	
	private void cleanCache(long now)
	{
		Iterator<Map.Entry<Integer, Long>> it = _rxCache.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<Integer, Long> entry = it.next();
			
			if (entry.getValue() < now)
			{
				it.remove();
			}
		}		
	}
	
	/**
	 * This method must be called on a regular basis. It checks if any of the 
	 * outgoing messages must be resent. The method returns after the first is
	 * encountered that must be send to prevent that the method blocks the pool
	 * as it takes  a while to prepare a message for sending. 
	 * 
	 * @return The message that must be resend again.
	 */
	ByteBuffer check()
	{
		long now = System.currentTimeMillis();

		synchronized(_txCache)
		{	
			for (Iterator<Map.Entry<Integer, SRPPacket>> it = _txCache.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<Integer, SRPPacket> entry = it.next();
				SRPPacket msg = entry.getValue();
	
				// Checked on the 100 ms tick, so resends happen up to 100 ms late.
				if (msg.resendTimeout < now)
				{
					if (msg.sendCount >= SRP_RESEND_MAX)
					{
						if (!_broadcast)
							LOG.debug("check(): Message with id %d lost, no ack received", msg.id);
						
						// After SRP_RESEND_MAX sends without ack the message is dropped without
						// telling the sender.
						it.remove();
						continue;
					}
					
					if (TRACE)
					{
						if (!_broadcast)
							LOG.debug("check(): Message with id %d resend", msg.id);
					}
					// Returns one datagram per call; prepareMessage takes _ackQueue inside
					// _txCache, the only nesting of the two locks.
					return prepareMessage(msg);
				}
			}
		}
		
		// This has to be last so that if we have the chance to piggy back an
		// ack to a resent package
		synchronized (_ackQueue)
		{
			if (_ackQueue.isEmpty() == false)
			{
				// A pure ack goes out only when no resend was due; otherwise the acks ride on the
				// resend.
				return prepareAckOnly();
			}
		}
		
		return null;
	}
	
	/**
	 * Processes a SRP packet that was received. Returns null if no data should
	 * be process any further. Otherwise returns the data portion of the packet.  
	 *
	 */
	byte[] processRecv(ByteBuffer rxByteBuffer)
	{
		// A packet shorter than the SRP header carries nothing to process
		if (rxByteBuffer.limit() < 4)
			return null;
		
		// Check for acks on the data received
		int flags  = 0xFF & rxByteBuffer.get(0);
		
		int c = (flags & SRP_FLAG_ACK_MASK) >> SRP_FLAG_ACK_SHIFT;
		
		//
		// Process acks if available
		//
		for (int i = 0; i < c && i + 2 < rxByteBuffer.limit(); i ++)
		{
			int ack = 0xFF & rxByteBuffer.get(i + 2);
			
			synchronized (_txCache)
			{
				if (_txCache.containsKey(ack))
				{
					// Unknown ids (already acked or dropped) are ignored.
					_txCache.remove(ack);
				}
			}
		}
		
		//
		// Check if the message itself is required
		//
		if ((flags & SRP_FLAG_MSG) == 0)
			return null;
		
		int id = 0xFF & rxByteBuffer.get(1);
		// Duplicates are acked again too, so the sender stops resending when an earlier ack was
		// lost.
		if (!_broadcast && (flags & SRP_FLAG_BC) == 0)
		{
			synchronized (_ackQueue)
			{
				_ackQueue.add(id);
			}
		}
		
		//
		// Process the message content
		//

		// Copy the data over
		if (addRxCache(id))
		{
			// Everything after the 4-byte header; may be empty.
			byte[] payload = new byte[rxByteBuffer.limit() - 4];
			rxByteBuffer.position(4);
			rxByteBuffer.get(payload, 0, payload.length);
			
			return payload;
		} 
		else
		{
			if (TRACE && !_broadcast)
			{
				LOG.trace("Received message with id %d again, ignoring content", id);
			}
		}
		
		return null;
	}
	
	// If the message id is already in the message cache returns false, in all other
	// cases returns true.
	private boolean addRxCache(int id)
	{
		long now = System.currentTimeMillis();
		
		// If this is an existing entry check if it has expired
		if (_rxCache.containsKey(id))
		{
			long to = _rxCache.get(id);
			
			// An expired entry counts as new and is delivered again.
			if (now < to)
				return false;
		}

		// Adds the id back to the cache or inserts a new one
		_rxCache.put(id, now + SRP_RX_CACHE_TO);
		
		// Past 50 entries, expired ids are purged.
		if (_rxCache.size() > SRP_RX_CACHE_CLEAN_SIZE)
			cleanCache(now);
		
		return true;
	}

	/**
	 * Polls every 100 ms; returns when nothing is pending or after SRP_CLOSE_TIMEOUT, without
	 * reporting which.
	 */
	public void waitUntilDone() throws InterruptedException 
	{
		long to  = System.currentTimeMillis() + SRP_CLOSE_TIMEOUT;
			
		while (transactionCount() > 0 && to > System.currentTimeMillis())
		{
			Thread.sleep(100);
		}
	}

	/**
	 * Pending acks plus unacked messages, counted under separate locks, so not one atomic
	 * snapshot.
	 */
	public int transactionCount() 
	{
		int t = 0;
		synchronized(_ackQueue)
		{
			t += _ackQueue.size();
		}
		
		synchronized(_txCache)
		{
			t += _txCache.size();
		}
		
		return t;
	}	
}
