package org.quanovik.clbv2.remote.stack;

import java.nio.ByteBuffer;

import org.quanovik.clbv2.remote.msg.MessageException;

/**
 * The class represents the MCF message entity. It is
 * able to write itself to a byte buffer and to parse itself from a byte buffer.
 *
 */
public class MCFMessage 
{
	/**
	 * First header word: type in the low 12 bits (0-4095), class ordinal in the top 4 bits.
	 */
	private static int MSG_TYPE_MASK	= 0x0FFF;
	private static int MSG_TYPE_SHIFT	= 0;
	private static int	MSG_CLASS_MASK	= 0xF000;
	private static int MSG_CLASS_SHIFT	= 12;

	/**
	 * Second header word: content length in the top 10 bits (0-1023), id in the low 6 bits (0-63).
	 */
	private static int MSG_CONTLEN_MASK		= 0xFFC0;
	private static int MSG_CONTLEN_SHIFT	= 6;
	private static int MSG_ID_MASK			= 0x003F;
	private static int MSG_ID_SHIFT			= 0;
		
	/** The class of this message */
	public MCFClass clazz;
	
	/** The type of this message */
	public int type;
	
	/** The message id (only the range 0 - 63 is stored in the packet) */
	public int id;
	
	/** The content of this message */
	public byte[] content;
	
	/** Time the message was added/created */
	public long time;

	/** Default constructor that creates and empty object */
	public MCFMessage()
	{
	}
	
	/**
	 * Constructor for requests to CLBv2 containing all required parameters.
	 * 
	 * @param clazz  Class of this message.
	 * @param id     ID for this message (just an value stored in the generated packet)
	 * @param type   The type of the message within the given class.
	 * @param content The content of the message
	 */
	public MCFMessage(MCFClass clazz, int id, int type, byte[] content)
	{
		this.clazz = clazz;
		this.type = type;
		this.id = id;
		this.content = content;
		
		this.time = System.currentTimeMillis();
	}
		
	void toByteBuffer(ByteBuffer bb, long toffset)
	{
		// Stored relative to the packet start and cut to 16 bits; addMessage keeps the difference
		// within 0xFFFF.
		bb.putShort((short)(0xFFFF & (time - toffset)));

		// Builds the type and class field
		int buf = 0;
		buf |= type <<  MSG_TYPE_SHIFT & MSG_TYPE_MASK;
		// The enum ordinal is the wire value, so reordering MCFClass changes the protocol.
		buf |= clazz.ordinal() << MSG_CLASS_SHIFT & MSG_CLASS_MASK;
		
		bb.putShort((short)(0xFFFF & buf));
		
		// Builds the content length and message id field
		buf = 0;
		// Only lengths 0-1023 survive the mask and can be read back.
		buf |= content.length << MSG_CONTLEN_SHIFT & MSG_CONTLEN_MASK;
		buf |= id << MSG_ID_SHIFT & MSG_ID_MASK;
		
		bb.putShort((short)(0xFFFF & buf));
		
		bb.put(content);
	}

	void fromByteBuffer(ByteBuffer bb, long toffset)
	{
		// Six bytes is the message header size.
		if (bb.remaining() < 6)
			throw new MessageException("Not enough bytes remaining for message");

		time = toffset + (0xFFFF & bb.getShort());
		
		// Builds the type and class field
		int buf = 0xFFFF & bb.getShort();
		type = (buf & MSG_TYPE_MASK) >> MSG_TYPE_SHIFT;
		int t = (buf & MSG_CLASS_MASK) >> MSG_CLASS_SHIFT;
		// The 4-bit field can hold 0-15, but only the ordinals of MCFClass are accepted.
		if (t >= MCFClass.values().length)
			throw new MessageException("Invalid class identifier");
		
		clazz = MCFClass.values()[t];
		
		// Builds the content length and message id field
		buf = 0xFFFF & bb.getShort();
		int len = (buf & MSG_CONTLEN_MASK) >> MSG_CONTLEN_SHIFT;
		id = (buf & MSG_ID_MASK) >> MSG_ID_SHIFT;
		
		// bb wraps the whole packet, so capacity is the packet length.
		if (bb.position() + len > bb.capacity())
		{
			throw new MessageException("Invalid message length, bigger than packet");
		}
		
		content = new byte[len];
		bb.get(content);
	}
}
