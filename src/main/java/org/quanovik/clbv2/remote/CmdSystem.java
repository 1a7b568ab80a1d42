package org.quanovik.clbv2.remote;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.MessageDecoder;
import org.quanovik.clbv2.remote.msg.MessageEventHandler;
import org.quanovik.clbv2.remote.msg.MessageException;
import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;
import org.quanovik.clbv2.remote.msg.StdDecoders;

/**
 * System commands: ping, revision and image queries, firmware update, log retrieval, console
 * tunnel and boot configuration.
 */
public class CmdSystem extends Control.CommandGroup
{

	/* ******************************************************************************************
	 * Private
	 ****************************************************************************************** */
	CmdSystem(Control ctl, MessageProcessor control)
	{
		super(ctl, control);
	}

	/* ******************************************************************************************
	 * system
	 ****************************************************************************************** */

	/**
	 * Ping the FPGA firmware of the node. The node should respond with an acknowledge
	 */
	public Response<Void> ping()
	{
		return msg.postCommand(MsgTypes.MSG_SYS_PING, null, StdDecoders.VOID, ctl);
	}

	/* ******************************************************************************************
	 * Date Revision resposse
	 ****************************************************************************************** */

	public static class DateRev
	{
		/**
		 * The declaration order is the wire encoding, because the reply byte indexes values().
		 * Unknown must stay first and existing constants must not be reordered. For example, byte
		 * 2 decodes as Runtime.
		 */
		public enum ImageType
		{
			Unknown("Unknown"), Golden("Golden"), Runtime("Runtime"), Base(
					"Base"), Calibration("Calib");

			private ImageType(String name)
			{
				this.name = name;
			}

			public final String name;
		}

		public long hwDateRev;
		public long swDateRev;
		public ImageType imgType;
	}

	/**
	 * Get the Date Revision of the image
	 */
	public Response<DateRev> dateRev()
	{
		return msg.postCommand(MsgTypes.MSG_SYS_DATEREV, null,
				new MessageDecoder<DateRev>()
				{
					@Override
					public DateRev decodeMessage(MessageReader mr)
					{
						DateRev dr = new DateRev();
						dr.hwDateRev = mr.readU32();
						dr.swDateRev = mr.readU32();
						// Firmware that ends the reply after the two revision words is still
						// accepted. With no byte left, the image type is Unknown (index 0).
						if (mr.available() < 1) // Support for legacy firmware
						{
							dr.imgType = DateRev.ImageType.values()[0];
						} else
						{
							int imgType = mr.readU8();

							/* In case of an unknown imgType, just return unknown */
							if (imgType >= DateRev.ImageType.values().length)
							{
								// An index past the last constant, such as 5 or 255, maps to
								// Unknown instead of throwing.
								dr.imgType = DateRev.ImageType.values()[0];
							} else
							{
								dr.imgType = DateRev.ImageType.values()[imgType];
							}
						}
						return dr;
					}
				}, ctl);
	}

	/* ******************************************************************************************
	 * Event target
	 ****************************************************************************************** */
	public Response<Void> eventTarget()
	{
		return msg.postCommand(MsgTypes.MSG_SYS_EVT_TARGET, null, StdDecoders.VOID, ctl);
	}

	/**
	 * Set the address of the remote that receive event messages. An
	 * event-target with address 0:0 will disable the sending of messages to
	 * remote.
	 * 
	 * @param sAddr
	 *            Either an IPv4 address and port, or null to disable.
	 */
	public Response<Void> setEventTarget(InetSocketAddress sAddr)
	{
		MessageWriter mw = new MessageWriter();
		if (null == sAddr)
		{
			mw.writeU32(0L);
			mw.writeU16(0);
		} else
		{
			byte[] addrB = sAddr.getAddress().getAddress();

			// Only 4-byte addresses are accepted. An IPv6 address throws before anything is
			// posted.
			if (addrB.length != 4)
				throw new IllegalArgumentException(
						"sAddr: Supplied address must be IPv4 address");

			int addr = (addrB[0] & 0xff) << 24 | (addrB[1] & 0xff) << 16
					| (addrB[2] & 0xff) << 8 | (addrB[3] & 0xff);

			mw.writeU32(addr);
			mw.writeU16(sAddr.getPort());
		}
		return msg.postCommand(MsgTypes.MSG_SYS_EVT_TARGET, mw, StdDecoders.VOID, ctl);
	}

	/* ******************************************************************************************
	 * Firmware update
	 ******************************************************************************************* 
	 */

	/**
	 * Start FW update transaction. No checks are made on the supplied
	 * parameters.
	 * 
	 * @param imgIdx
	 *            Image number
	 * @param chunkCnt
	 *            Number of chunks
	 */
	public Response<Void> startUpdate(int imgIdx, int chunkCnt)
	{
		// Both values are sent as U16, so the image index and chunk count must each fit in 0 to
		// 65535.
		MessageWriter mw = new MessageWriter();
		mw.writeU16(imgIdx);
		mw.writeU16(chunkCnt);
		return msg.postCommand(MsgTypes.MSG_SYS_UPDATE_START, mw, StdDecoders.VOID,
				ctl);
	}

	/**
	 * Send an update
	 */
	public Response<Void> sendUpdate(int chunkNo, byte[] chunk)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeU16(chunkNo);
		mw.writeFixedArrayI8(chunk);
		return msg.postCommand(MsgTypes.MSG_SYS_UPDATE, mw, StdDecoders.VOID, ctl);
	}

	/**
	 * Send chunk without waiting for response
	 * 
	 * @param chunkNo
	 *            Chunk number
	 * @param chunk
	 *            Chunk
	 */
	public void emitUpdate(int chunkNo, byte[] chunk)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeU16(chunkNo);
		mw.writeFixedArrayI8(chunk);
		// This is posted as an event, so no Response exists. Neither acknowledgement nor error
		// reaches the caller; sendUpdate gives per-chunk confirmation.
		msg.postEvent(MsgTypes.EVT_SYS_UPDATE, mw);
	}

	/**
	 * Finish a firmware update session
	 */
	public Response<Void> endUpdate()
	{
		return msg.postCommand(MsgTypes.MSG_SYS_UPDATE_END, null, StdDecoders.VOID,
				ctl);
	}

	/* ******************************************************************************************
	 * System utilities
	 ****************************************************************************************** */
	public Response<Void> unlockGolden()
	{
		return msg.postCommand(MsgTypes.MSG_SYS_GOLDEN_UNLOCK, null, StdDecoders.VOID,
				ctl);
	}

	public Response<Void> stopGolden()
	{
		return msg.postCommand(MsgTypes.MSG_SYS_GOLDEN_STOP, null, StdDecoders.VOID,
				ctl);
	}

	/**
	 * Schedule a restart of the node
	 */
	public Response<Void> boot(int imgNo)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeU8((short) imgNo);
		return msg.postCommand(MsgTypes.MSG_SYS_BOOT, mw, StdDecoders.VOID, ctl);
	}

	/**
	 * Verify a chunk has already been programmed. The NCP will return true if
	 * the chunk is found in the flash at the location.
	 */
	public Response<Boolean> verify(int imgNo, int chunkNo, byte[] chunk)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeU8((short) imgNo);
		// The payload is the image as one byte, the chunk number as U16, then the raw chunk bytes.
		// The reply is a single boolean.
		mw.writeU16(chunkNo);
		mw.writeFixedArrayI8(chunk);

		return msg.postCommand(MsgTypes.MSG_SYS_VERIFY, mw, StdDecoders.BOOL, ctl);
	}

	/* ******************************************************************************************
	 * Log
	 ****************************************************************************************** */

	public static class LogData
	{
		private LogData(String[] lastLines, long lastId)
		{
			this.lastLines = lastLines;
			this.lastId = lastId;
		}

		public final String[] lastLines;
		public final long lastId;
	}

	/**
	 * Reply layout: strings up to and including an empty terminator string, then the U32 id of the
	 * last line.
	 */
	private static final MessageDecoder<LogData> LOG_DECODER = new MessageDecoder<LogData>()
	{
		@Override
		public LogData decodeMessage(MessageReader mr)
		{
			List<String> logArr = new ArrayList<String>(4);
			String l;
			// The first empty string ends the list, so an empty log line cannot appear as content.
			// The last-line id must follow the terminator.
			while (!(l = mr.readString()).isEmpty())
			{
				logArr.add(l);
			}

			long lastId = mr.readU32();

			return new LogData(logArr.toArray(new String[logArr.size()]),
					lastId);
		}

	};

	/**
	 * Retrieve lines from log.
	 * 
	 * @param lastId
	 *            last read line number
	 */
	public Response<LogData> logGet(long lastId)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeU32(lastId);

		return msg.postCommand(MsgTypes.MSG_SYS_LOG_GET, mw, LOG_DECODER, ctl);
	}

	/**
	 * Decodes every string until the payload is exhausted. Empty strings are kept as entries,
	 * which PersistentLogLines relies on as its end marker.
	 */
	private static final MessageDecoder<String[]> STRINGS_DECODER = new MessageDecoder<String[]>()
	{
		@Override
		public String[] decodeMessage(MessageReader mr)
		{
			List<String> logArr = new ArrayList<String>(4);
			while (mr.available() > 0)
			{
				String l = mr.readString();
				logArr.add(l);
			}
			return logArr.toArray(new String[logArr.size()]);
		}
	};

	/**
	 * Initialiaze an persistent log line retriever. <br>
	 * 
	 * This is how it works: <br>
	 * Create an implementation of @PersistentLogLines, and pass it into
	 * logPersistentGet. The log lines will the be returned by newLine/finished
	 * functions on the thread or worker process that calls
	 * @ResponseHandler#responseValue or @ResponseHandler#responseException()
	 * 
	 * The class is also responsible for detecting that the end of data from a
	 * segmented retrieve has happened.
	 */
	public static abstract class PersistentLogLines implements
			ResponseHandler<String[]>
	{

		public abstract void newLine(String line);

		public abstract void finished(Exception e);

		@Override
		public void responseValue(Response<String[]> r, String[] value)
		{
			// An empty batch is treated as an error, distinct from a batch that contains the empty
			// end-marker string.
			if (value.length == 0)
			{
				finished(new CommandException("Invalid response"));
				return;
			}

			for (String v : value)
			{
				// Lines before the marker are delivered. The rest of the batch is discarded and no
				// further request is sent.
				if (v.isEmpty())
				{
					finished(null);
					return;
				} else
				{
					newLine(v);
				}
			}

			/* Send next command */
			try
			{
				// This relies on the Control passed as the last postCommand argument coming back
				// as r.user. Follow-up requests carry no payload; only the first one sends a line
				// count.
				Control ctl = (Control) r.user;
				MessageProcessor msg = ctl.getProcessor();
				Response<String[]> resp = msg.postCommand(
						MsgTypes.MSG_SYS_P_LOG_GET, null, STRINGS_DECODER,
						ctl);
				// Re-attaching this handler chains the retrieval. Each batch triggers the next
				// request until an empty line, an empty batch or an exception ends the chain
				// through finished.
				resp.setHandler(this);
			} catch (Exception e)
			{
				// A failure while posting the follow-up is reported through finished and is not
				// thrown to whoever delivered the response.
				finished(e);
			}
		}

		@Override
		public void responseException(Response<String[]> r, Exception e)
		{
			finished(e);
		}

	}

	/**
	 * Starts the chain by sending noOfLines as a signed 32-bit value. All later results arrive
	 * only through the callback.
	 */
	public void logPersistentGet(int noOfLines, PersistentLogLines callback)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeI32(noOfLines);

		Response<String[]> resp = msg.postCommand(MsgTypes.MSG_SYS_P_LOG_GET,
				mw, STRINGS_DECODER, ctl);

		resp.setHandler(callback);
	}

	/* ******************************************************************************************
	 * Console tunneling
	 ****************************************************************************************** */

	/**
	 * Initialiaze a UDP socket for the remote host with address addr.
	 * 
	 * TODO: Implement for IPv6
	 */
	public Response<Void> consoleTunnelInit(InetSocketAddress addr)
	{
		MessageWriter mw = new MessageWriter();

		if (null == addr)
		{
			mw.writeU32(0L);
			mw.writeU16(0);
			
		} else
		{
			byte[] ip = addr.getAddress().getAddress();
			if (ip.length != 4)
				throw new IllegalArgumentException("Expected IPv4 address");

			int ipInt = (ip[0] & 0xff) << 24 | (ip[1] & 0xff) << 16
					| (ip[2] & 0xff) << 8 | (ip[3] & 0xff);

			mw.writeU32(ipInt);
			mw.writeU16(addr.getPort());
		}
		return msg.postCommand(MsgTypes.MSG_SYS_CONTUN_INIT, mw, null, ctl);
	}

	/**
	 * De-initialize console tunnel.
	 */
	public Response<Void> consoleTunnelDeinit()
	{
		return msg.postCommand(MsgTypes.MSG_SYS_CONTUN_INIT, null, null, ctl);
	}

	public Response<Void> consoleTunnelSend(String ptp, String secLm)
	{
		MessageWriter mw = new MessageWriter();
		// Null is sent as an empty string, so both fields are always present and in this order.
		mw.writeString(null == ptp ? "" : ptp);
		mw.writeString(null == secLm ? "" : secLm);

		return msg.postCommand(MsgTypes.MSG_SYS_CONTUN_SEND, mw, null, ctl);
	}

	/**
	 * Register an handler for receiving console tunnel messages
	 * 
	 * @param handler
	 *            The callback, or null to remove
	 */
	public void consoleTunnelSetRecvHandler(MessageEventHandler<String[]> handler)
	{
		// With a handler set, each receive event's payload is decoded into all the strings it
		// carries.
		if (null == handler)
			msg.removeEventListenr(MsgTypes.EVT_SYS_CONTUN_RECV);
		else
			msg.setEventListener(MsgTypes.EVT_SYS_CONTUN_RECV, STRINGS_DECODER, handler);
	}

	/* ******************************************************************************************
	 * Image info
	 ****************************************************************************************** */
	public static class ImageInfo
	{
		public static final int IMGTYPE_NONE = -1;
		public static final int IMGTYPE_UNKNOWN = 0;
		public static final int IMGTYPE_GOLDEN = 1;
		public static final int IMGTYPE_RUNTIME = 2;
		public static final int IMGTYPE_BASE = 3;
		public static final int IMGTYPE_CALIB = 4;

		private ImageInfo(short idx, MessageReader mr)
		{
			this.idx = idx;
			hwRev = mr.readI32();
			swRev = mr.readI32();
			// The type byte is read as signed, so 0xFF gives IMGTYPE_NONE (-1).
			type = (short) mr.readI8();
		}

		public final short idx;
		public final short type;
		public final int hwRev;
		public final int swRev;
	}

	public Response<ImageInfo[]> getImageInfo()
	{
		return msg.postCommand(MsgTypes.MSG_SYS_IMG_GET, null,
				new MessageDecoder<ImageInfo[]>()
				{
					@Override
					public ImageInfo[] decodeMessage(MessageReader mr)
					{
						// The image count is one byte, so there are at most 255 entries. Each
						// entry takes 9 bytes, and idx records its position in the reply.
						int noOfImg = mr.readU8();
						ImageInfo[] imgInfo = new ImageInfo[noOfImg];
						for (int i = 0; i < noOfImg; i++)
							imgInfo[i] = new ImageInfo((short) i, mr);

						return imgInfo;
					}
				}, ctl);
	}

	/*
	 * ******************************************************************************************
	 * CLB V2 boot configuration
	 * ******************************************************************************************
	 */

	public static class RtConfig
	{
		public short rtImage; // among others
	}

	/**
	 * Set the configuration. Setting null for reading
	 */
	public Response<RtConfig> setRtConfig(final RtConfig rtConfig)
	{
		// A null config leaves the payload null, so the same message type reads the current
		// configuration instead. getRtConfig depends on this.
		MessageWriter mw = null;
		if (null != rtConfig)
		{
			mw = new MessageWriter();
			mw.writeU8((short) 0x01); // Version
			mw.writeI8(rtConfig.rtImage);
		}

		return msg.postCommand(MsgTypes.MSG_SYS_RT_CONFIG, mw,
				new MessageDecoder<RtConfig>()
				{

					@Override
					public RtConfig decodeMessage(MessageReader mr)
					{
						// An empty reply yields a null value rather than an error.
						if (mr.length == 0)
							return null;

						/* TODO: Handle different versions */
						if (mr.readU8() != (short) 0x01)
							throw new MessageException(
									"Configuration version not supported");

						// Only layout version 1 reaches here: a version byte followed by a signed
						// image byte.
						RtConfig rtCfg = new RtConfig();
						rtCfg.rtImage = (short) mr.readI8();

						return rtCfg;
					}
				}, ctl);
	}

	/**
	 * Get the configuration
	 */
	public Response<RtConfig> getRtConfig()
	{
		return setRtConfig(null);
	}

	/*
	 * ******************************************************************************************
	 * Coredump
	 * ******************************************************************************************
	 */
	public Response<Void> coreDumpClear()
	{
		return msg.postCommand(MsgTypes.MSG_SYS_COREDUMP_CLR, null, StdDecoders.VOID, ctl);
	}
}
