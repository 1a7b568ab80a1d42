package org.quanovik.clbv2.remote.stack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.quanovik.clbv2.remote.msg.MessageException;
import org.quanovik.tools.Utils;

/**
 * A packet is a collection of MCFMessages that can be transferred using UDP.
 * The packet stores messages in the order they were added and tries to keep them.
 * The header stores the time of the packet creation and the times of the messages
 * are relative to this.
 *
 */
public class MCFPacket implements Iterable<MCFMessage>
{
	/** The UDP packet size */
	public static final int 		MCFPACKET_MAX_SIZE = 1400;
	/**
	 * Milliseconds per day (86,400,000); the header carries only the offset within the current
	 * day.
	 */
	private static final long 		TIME_MOD           = 1000*60*60*24;

	/** Size of just the packet header */
	private static final int HDR_SIZE = 6;
	
	/** Size of a message header */
	private static final int MSG_HDR_SIZE = 6;

	/**
	 * The maximum content size of a message.
	 */
	public static final int MAX_CONTENT_SIZE  = MCFPACKET_MAX_SIZE - HDR_SIZE - MSG_HDR_SIZE;

	// All messages that are contained in this packet
	private List<MCFMessage> 	_messages = new ArrayList<>();
	
	// Amount of bytes used by messages and header information
	private int					_used;
	
	// The start time for the messages (unix timestamp milliseconds) of this packet.
	// Message times are stored relative to it.
	private long				_toffset;
		
	/**
	 * Constructor that parses the given byte buffer to generate a new MCF Packet.
	 * 
	 * @param data
	 */
	public MCFPacket(byte[] data)
	{
		fromBytes(data);
	}
		
	/**
	 * Parses the given bytes, as received over UDP, into the messages of
	 * this packet.
	 * 
	 * @param data The received packet bytes
	 */
	public void fromBytes(byte[] data)
	{
		// Just to make sure we are cleaned up
		reset();

		// 12 bytes: the packet header plus one empty message.
		if (data.length < HDR_SIZE + MSG_HDR_SIZE)
			throw new MessageException("Data to small for even one message");
		
		ByteBuffer bb = ByteBuffer.wrap(data);
		// Get the time of the packet creation (usually since midnight)
		_toffset = (System.currentTimeMillis() / TIME_MOD) * TIME_MOD;
		
		// The absolute time is rebuilt against the receiver's current day start, so sender and
		// receiver must agree on the day.
		_toffset += bb.getInt();

		@SuppressWarnings("unused")
		int version = bb.get();
		
		// The count byte stores count minus one: 0 means 1 message, 255 means 256, and zero
		// messages cannot be encoded.
		int count = (bb.get() & 0xFF) + 1;
		
		try
		{
			for (int i = 0; i < count; i ++)
			{
				MCFMessage msg = new MCFMessage();
				msg.fromByteBuffer(bb, _toffset);
				_messages.add(msg);
			}
		}
		catch(RuntimeException e)
		{
			// The raw packet is dumped for diagnosis before the exception propagates.
			Utils.hexDump(data);
			throw e;
		}
	}
	
	
	/**
	 * Default constructor that creates an empty packet
	 */
	public MCFPacket()
	{
		reset();
	}

	/**
	 * Returns the free spaces that is left in the packet
	 * 
	 * @return Free bytes for messages (including the message headers)
	 */
	public int free()
	{
		// On an empty packet this gives 1400 - 6 - 6 = 1388, equal to MAX_CONTENT_SIZE.
		return MCFPACKET_MAX_SIZE - _used - HDR_SIZE;
	}
	
	/**
	 * Adds a message to the packet. If the packet is full, the message does
	 * not fit or the message time is out of the packet timespan an exception
	 * is thrown.
	 * 
	 * @param message       Message to add
	 * @throws IllegalArgumentException 
	 */
	public void addMessage(MCFMessage message)
	{
		// 256 is the most the count byte can express.
		if (_messages.size() == 256)
			throw new IllegalArgumentException("Packet can not contain more messages");
		
		// _used already includes the packet header.
		if (_used + (MSG_HDR_SIZE + message.content.length) > MCFPACKET_MAX_SIZE)
			throw new IllegalArgumentException("Message does not fit in packet");
		
		// The message header holds the content length in 10 bits.
		if (message.content.length > 0x3FF)
			throw new IllegalArgumentException("Message content too long");
		
		// A message older than those already here moves the base back; theirs must still fit.
		for (MCFMessage m : _messages)
			if (m.time - message.time > 0xFFFF)
				throw new IllegalArgumentException("Message exceeds maximum packet timespan");
		
		// The earliest message time becomes the packet base; -1 marks an empty packet.
		if (_toffset == -1 || _toffset > message.time)
			_toffset = message.time;
		
		// Relative times must fit the 16-bit field, about 65.5 seconds.
		if ((message.time - _toffset) > 0xFFFF)
			throw new IllegalArgumentException("Message exceeds maximum packet timespan");
		
		_messages.add(message);
		
		_used += MSG_HDR_SIZE + message.content.length;
	}
		
	/**
	 * Resets the the packet to the empty state
	 */
	public void reset()
	{
		// Starting at the header size keeps _used equal to the exact encoded size that toBytes
		// allocates.
		_used = HDR_SIZE;
		_messages.clear();
		
		_toffset = -1;
	}
	
	/**
	 * Returns the iterator to traverse the collection
	 */
	@Override
	public Iterator<MCFMessage> iterator() 
	{
		return _messages.iterator();
	}
	
	/**
	 * Transforms the packet object into a byte array that can be sent over UDP
	 * 
	 * @return       The new created byte array.
	 */
	public byte[] toBytes()
	{
		// An empty packet cannot be encoded because the count byte starts at one.
		if (_messages.size() == 0)
			return null;
		
		byte[] b = new byte[_used];
		ByteBuffer bb = ByteBuffer.wrap(b);
		
		// Packet time offset within the day
		bb.putInt((int)(_toffset % TIME_MOD));
		
		// Packet format version
		bb.put((byte)0);
		
		// Number of messages (-1 for internal storage)
		bb.put((byte)(_messages.size()-1));
		
		// Store all messages
		for (MCFMessage msg: _messages)
		{
			msg.toByteBuffer(bb, _toffset);
		}
		
		return b;
	}

	/**
	 * Return the number of messages in this packet.
	 * 
	 * @return
	 */
	public int msgCount() 
	{
		return _messages.size();
	}
}
