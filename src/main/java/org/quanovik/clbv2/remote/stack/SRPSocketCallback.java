package org.quanovik.clbv2.remote.stack;

/**
 * Callback that an SRPSocket notifies of its events.
 *
 */
public interface SRPSocketCallback 
{
	/**
	 * This method is called whenever new data is available on
	 * the socket.
	 */
	void srpNewData();
}
