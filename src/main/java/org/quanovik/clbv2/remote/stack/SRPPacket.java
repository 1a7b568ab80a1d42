package org.quanovik.clbv2.remote.stack;

/**
 * Class that is used to maintain information about a single message.
 */
public class SRPPacket
{
	/** Number of this packet */
	public int id;
	
	/** The data that is transmitted */
	public byte[] data;
	
	/** Time when this packet should be resend */
	public long resendTimeout;
	
	/** Number of times the packet was send. 0 if never sent */
	public int  sendCount;
	
	public SRPPacket()
	{
		// Due at creation; each send moves it SRP_RESEND_TO times the send count further out.
		resendTimeout = System.currentTimeMillis();
		sendCount = 0;
	}
}
