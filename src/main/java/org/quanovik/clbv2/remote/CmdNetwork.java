/*
 * Builds network commands for a node and posts them through the shared message processor: a mux
 * destination, relative or absolute changes to a wavelength tune word, a tune status query and an
 * acknowledgement. Each method writes its arguments with a MessageWriter in a fixed field order
 * and returns the Response from postCommand. Only the status query passes a decoder, which builds
 * a WlTuneInfo from the reply.
 */
package org.quanovik.clbv2.remote;

import java.net.Inet4Address;

import org.quanovik.clbv2.remote.msg.MessageDecoder;
import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;

public class CmdNetwork extends Control.CommandGroup
{

	protected CmdNetwork(Control ctl, MessageProcessor msg)
	{
		super(ctl, msg);
	}

	/* ******************************************************************************************
	 * Mux setup
	 ****************************************************************************************** */
	public Response<Void> setMuxDest(Inet4Address destTarget)
	{
		MessageWriter mw = new MessageWriter();
		// Inet4Address.getAddress returns four bytes, most significant first, so the loop sends
		// the whole address in that order.
		for (int i = 0; i < 4; i++)
		{
			mw.writeI8(destTarget.getAddress()[i]);
		}

		return msg.postCommand(MsgTypes.MSG_NET_MUX_DEST, mw, null, ctl);
	}

	/* ******************************************************************************************
	 * WL-Tune
	 ****************************************************************************************** */
	/**
	 * Change the tuneword relative to the current
	 * 
	 * @param delta
	 *            change value
	 */
	public Response<Void> changeWLTuneWord(int delta)
	{
		MessageWriter mw = new MessageWriter();
		// The leading flag marks the value as relative, so the signed delta goes out as 32 bits
		// and a negative value such as -5 lowers the word.
		mw.writeBoolean(true); // Relative
		mw.writeI32(delta);

		return msg.postCommand(MsgTypes.MSG_NET_WL_TUNE_SET, mw, null, ctl);
	}

	/**
	 * Set the tuneword to an absolute value
	 * 
	 * @param tw
	 *            seek value
	 */
	public Response<Void> setWLTuneWord(long tw)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeBoolean(false); // Absolute
		// Here the flag marks an absolute value, written as unsigned 32 bits, which is why the
		// parameter is a long.
		mw.writeU32(tw);

		return msg.postCommand(MsgTypes.MSG_NET_WL_TUNE_SET, mw, null, ctl);
	}

	public static final int WL_TUNE_STATE_IDLE = 0x0;
	public static final int WL_TUNE_STATE_BUSY = 0x1;
	public static final int WL_TUNE_STATE_WAITACK = 0x2;
	public static final int WL_TUNE_STATE_ERROR = 0x7;

	public static final int WL_TUNE_PROC_NONE = 0x0;
	public static final int WL_TUNE_PROC_EOPTOLINK = 0x1;
	public static final int WL_TUNE_PROC_OESOLUTIONS = 0x2;
	public static final int WL_TUNE_PROC_SIMULATION = 0x3;
	public static final int WL_TUNE_PROC_LUMENTUM = 0x4;
	public static final int WL_TUNE_PROC_JDSU = 0x5;

	public static class WlTuneInfo
	{
		/**
		 * Fields are read in reply order: process byte, state byte, 16-bit temperature, 32-bit
		 * tune word; reordering them would misread every later field.
		 */
		private WlTuneInfo(MessageReader mr)
		{
			tuneProc = mr.readI8();
			tuneState = mr.readI8();
			laserTemp = mr.readU16();
			tuneWord = mr.readU32();
		}

		public final byte tuneProc;
		public final byte tuneState;
		public final int laserTemp;
		public final long tuneWord;
	}

	/**
	 * Get Wavelength tune process information
	 */
	public Response<WlTuneInfo> getWlInfo()
	{
		return msg.postCommand(MsgTypes.MSG_NET_WL_TUNE_INFO, null,
				new MessageDecoder<WlTuneInfo>()
				{
					@Override
					public WlTuneInfo decodeMessage(MessageReader mr)
					{
						return new WlTuneInfo(mr);
					}
				}, ctl);
	}

	/**
	 * Send an ack
	 */
	public Response<Void> sendWlAck()
	{
		// The acknowledgement carries no payload and passes no decoder.
		return msg.postCommand(MsgTypes.MSG_NET_WL_TUNE_ACK, null, null, ctl);
	}
}
