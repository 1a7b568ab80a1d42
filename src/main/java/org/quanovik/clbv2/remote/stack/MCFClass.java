package org.quanovik.clbv2.remote.stack;

/**
 * The currently four different MCF classes.
 *
 */
public enum MCFClass 
{
	/**
	 * CLBv2 encountered an error and informs the host about the error.
	 */
	error,
	
	/**
	 * Command sent to the CLBv2 
	 */
	command,
	
	/** 
	 * CLBv2's reply to a host command
	 */
	reply,

	/**
	 * Event sent by the CLBv2
	 */
	event

	;
}
