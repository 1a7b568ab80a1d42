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
 * General system commands for CLB communication.
 */
public class CmdSystem extends Control.CommandGroup {

    /**
     * Initialize system-related commands.
     * 
     * @param ctl Parent system control to be assigned to sent messages.
     * @param control Parent message processor.
     */
    CmdSystem(Control ctl, MessageProcessor control) {
        super(ctl, control);
    }

    /**
     * Send heartbeat signal (PING!). Simply echo back ({@code PONG!}).
     * 
     * @return Void response.
     */
    public Response<Void> ping() {
        return msg.postCommand(MsgTypes.MSG_SYS_PING, null, StdDecoders.VOID, ctl);
    }

    /**
     * Date and revision code.
     */
    public static class DateRev {

        /** Hardware date revision code. */
        public long hwDateRev;

        /** Software date revision code. */
        public long swDateRev;

        /**
         * Software image type.
         */
        public static enum ImageType {
            /**
             * Declaration order is the wire encoding and lines up with the ImageInfo.IMGTYPE_*
             * values 0..4.
             */
            Unknown("Unknown"),
            Golden("Golden"),
            Runtime("Runtime"),
            Base("Base"),
            Calibration("Calib");

            public final String name;

            ImageType(String name) {
                this.name = name;
            }
        }

        /** Image type. */
        public ImageType imgType;
    }

    /**
     * Get date and revision of the hardware and software.
     * @return Date and revision.
     */
    public Response<DateRev> dateRev() {
        return msg.postCommand(MsgTypes.MSG_SYS_DATEREV, null, new MessageDecoder<DateRev>() {
            @Override
            public DateRev decodeMessage(MessageReader mr) {
                DateRev dr = new DateRev();
                dr.hwDateRev = mr.readU32();
                dr.swDateRev = mr.readU32();
                // If the payload ends after the two revision words, or the type byte is past the
                // last constant, the type falls back to values()[0] (Unknown).
                if (mr.available() < 1) {
                    dr.imgType = DateRev.ImageType.values()[0];
                } else {
                    int imgType = mr.readU8();
                    if (imgType >= DateRev.ImageType.values().length) {
                        dr.imgType = DateRev.ImageType.values()[0];
                    } else {
                        // The wire byte is the enum ordinal, so byte 2 gives Runtime. Reordering
                        // ImageType changes decoding.
                        dr.imgType = DateRev.ImageType.values()[imgType];
                    }
                }
                return dr;
            }
        }, ctl);
    }
    
    /**
     * Initialize default event target to default. Default associated with 
     * sender of the current message.
     * 
     * @return Void response.
     */
    public Response<Void> eventTarget() {
        return msg.postCommand(MsgTypes.MSG_SYS_EVT_TARGET, null, StdDecoders.VOID, ctl);
    }

    /**
     * Initialize default event target. This is supposed to be a UDP endpoint,
     * to which all events are sent.
     * (See {@link #eventTarget()} for resetting to the default target).<br />
     * <p>
     * Set to {@code null} to reset the address to {@code 0.0.0.0:0}.
     * </p>
     *
     * @param sAddr Target endpoint address for UDP event delivery.
     * 
     * @return Void response.
     */
    public Response<Void> setEventTarget(InetSocketAddress sAddr) {
        MessageWriter mw = new MessageWriter();
        if (sAddr == null) {
            // A null target is sent as address 0 and port 0.
            mw.writeU32(0L);
            mw.writeU16(0);
        } else {
            // An unresolved InetSocketAddress has no InetAddress, so this dereference throws
            // NullPointerException. An IPv6 address yields 16 bytes and is rejected below.
            byte[] addrB = sAddr.getAddress().getAddress();
            if (addrB.length != 4) {
                throw new IllegalArgumentException("sAddr: Supplied address must be IPv4 address");
            }
            int addr  = ( (0xff & addrB[0]) << 24) | ((0xff & addrB[1]) << 16) | 
                        ( (0xff & addrB[2]) << 8) | (0xff & addrB[3]);
            mw.writeU32(addr);
            mw.writeU16(sAddr.getPort());
        }
        return msg.postCommand(MsgTypes.MSG_SYS_EVT_TARGET, mw, StdDecoders.VOID, ctl);
    }
    
    /**
     * Start platform image update procedure.
     * 
     * @param imgIdx Index of image to update.
     * @param chunkCnt Number of data chunks the image will be split to.
     * See {@link #sendUpdate(int, byte[])} for info about data chunks.
     * 
     * @return Void response.
     */
    public Response<Void> startUpdate(int imgIdx, int chunkCnt) {
        MessageWriter mw = new MessageWriter();
        mw.writeU16(imgIdx);
        mw.writeU16(chunkCnt);
        return msg.postCommand(MsgTypes.MSG_SYS_UPDATE_START, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Send one image data chunk to target device.
     * Called repeatedly to upload entire image.
     * 
     * @param chunkNo Number of the chunk to be sent.
     * @param chunk Payload. Data of the chunk.
     * 
     * @return Void response.
     */
    public Response<Void> sendUpdate(int chunkNo, byte[] chunk) {
        MessageWriter mw = new MessageWriter();
        mw.writeU16(chunkNo);
        mw.writeFixedArrayI8(chunk);
        return msg.postCommand(MsgTypes.MSG_SYS_UPDATE, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Slightly different to {@link #sendUpdate(int, byte[])}. Does not expect
     * response, but just fires the message immediately.
     *
     * @param chunkNo Number of the chunk to be sent.
     * @param chunk Payload. Data of the chunk.
     */
    public void emitUpdate(int chunkNo, byte[] chunk) {
        MessageWriter mw = new MessageWriter();
        mw.writeU16(chunkNo);
        mw.writeFixedArrayI8(chunk);
        // postEvent returns no Response, so delivery of this chunk is not confirmed.
        msg.postEvent(MsgTypes.EVT_SYS_UPDATE, mw);
    }
    
    /**
     * End platform image update procedure.
     * Should be called at the end, after all chunks have been successfully 
     * delivered to the target.
     * 
     * @return Void response.
     */
    public Response<Void> endUpdate() {
        return msg.postCommand(MsgTypes.MSG_SYS_UPDATE_END, null, StdDecoders.VOID, ctl);
    }

    /**
     * Unlock the golden image.
     * 
     * @return Void response.
     */
    public Response<Void> unlockGolden() {
        return msg.postCommand(MsgTypes.MSG_SYS_GOLDEN_UNLOCK, null, StdDecoders.VOID, ctl);
    }
    
    /**
     * Stop execution of the golden image.
     * 
     * @return Void response.
     */
    public Response<Void> stopGolden() {
        return msg.postCommand(MsgTypes.MSG_SYS_GOLDEN_STOP, null, StdDecoders.VOID, ctl);
    }

    /**
     * Boot given image.
     * 
     * @param imgNo Number of image to boot.
     * 
     * @return Void response.
     */
    public Response<Void> boot(int imgNo) {
        MessageWriter mw = new MessageWriter();
        mw.writeU8((short)imgNo);
        return msg.postCommand(MsgTypes.MSG_SYS_BOOT, mw, StdDecoders.VOID, ctl);
    }
    
    /**
     * Verify a chunk of a written image.
     * Command should be called multiple times. Each time a piece of data 
     * (chunk) is sent, the return value indicates success.
     * 
     * @param imgNo Image number to be verified.
     * @param chunkNo Number of the chunk to be verified.
     * @param chunk Chunk of data to compare with the image.
     * 
     * @return Response object containing the verification result.
     */
    public Response<Boolean> verify(int imgNo, int chunkNo, byte[] chunk) {
        MessageWriter mw = new MessageWriter();
        mw.writeU8((short)imgNo);
        mw.writeU16(chunkNo);
        mw.writeFixedArrayI8(chunk);
        return msg.postCommand(MsgTypes.MSG_SYS_VERIFY, mw, StdDecoders.BOOL, ctl);
    }

    /**
     * Result of log-get operation.
     */
    public static class LogData {

        /** Lines of log. */
        public final String[] lastLines;

        /** ID of last line of the log. */
        public final long lastId;

        private LogData(String[] lastLines, long lastId) {
            this.lastLines = lastLines;
            this.lastId = lastId;
        }
    }

    private final static MessageDecoder<LogData> LOG_DECODER = new MessageDecoder<LogData>() {
        @Override
        public LogData decodeMessage(MessageReader mr) {
            // Lines are terminated by an empty string, followed by the last line ID
            List<String> logArr = new ArrayList<>(4);
            // An empty string ends the line list, so an empty log line cannot be carried. The
            // 32-bit last-line ID follows the terminator.
            for (String l = mr.readString(); !l.isEmpty(); l = mr.readString()) {
                logArr.add(l);
            }
            long lastId = mr.readU32();
            return new LogData(logArr.toArray(new String[logArr.size()]), lastId);
        }
    };

    /**
     * Get (new) log data.
     * <p>
     * Pass 0 in the first time the function gets called, and ID of the last
     * known line in following steps.
     * </p>
     * 
     * @param lastId ID of the last known line or 0, if there is no line known.
     * 
     * @return New log data.
     */
    public Response<LogData> logGet(long lastId) {
        MessageWriter mw = new MessageWriter();
        mw.writeU32(lastId);
        return msg.postCommand(MsgTypes.MSG_SYS_LOG_GET, mw, LOG_DECODER, ctl);
    }

    private static final MessageDecoder<String[]> STRINGS_DECODER = new MessageDecoder<String[]>() {
        @Override
        public String[] decodeMessage(MessageReader mr) {
            List<String> logArr = new ArrayList<>(4);
            // Reads strings until the payload is exhausted and keeps empty ones.
            // PersistentLogLines relies on an empty string as its end marker.
            while (mr.available() > 0) {
                String l = mr.readString();
                logArr.add(l);
            }
            return logArr.toArray(new String[logArr.size()]);
        }
    };

    /**
     * Handler for incremental log-get responses.
     */
    public static abstract class PersistentLogLines implements ResponseHandler<String[]> {
        public abstract void newLine(String line);
        public abstract void finished(Exception exc);

        @Override
        public void responseValue(Response<String[]> r, String[] value) {
            // An empty array has neither lines nor the terminator, so it ends the transfer with an
            // error.
            if (value.length == 0) {
                finished(new CommandException("Invalid response"));
                return;
            }
            for (String v: value) {
                // The first empty string ends the transfer. Any strings after it in the same
                // response are dropped.
                if (v.isEmpty()) {
                    finished(null);
                    return;
                }
                newLine(v);
            }
            // Get next
            try {
                // The follow-up request carries no payload and reuses this handler, so requests
                // repeat until a terminator, an empty response or an exception. Failing to cast
                // r.user or to post is reported through finished.
                Control ctl = (Control)r.user;
                MessageProcessor msg = ctl.getProcessor();
                Response<String[]> resp = msg.postCommand(MsgTypes.MSG_SYS_P_LOG_GET, null, STRINGS_DECODER, ctl);
                resp.setHandler(this);
            } catch (Exception e) {
                finished(e);
            }
        }

        @Override
        public void responseException(Response<String[]> r, Exception e) {
            finished(e);
        }

    }

    /**
     * Get incremental log data.
     * <p>
     * The callback's {@code newLine} gets called for every available line.
     * When all lines are done, {@code finished} is called with {@code null},
     * or with the exception in case of an error.
     * </p>
     *
     * @param noOfLines Maximal number of lines to be sent back.
     * @param callback Callback handler to use.
     */
    public void logPersistentGet(int noOfLines, PersistentLogLines callback) {
        MessageWriter mw = new MessageWriter();
        // Only this first request carries noOfLines. Follow-up requests from the handler have no
        // payload.
        mw.writeI32(noOfLines);
        Response<String[]> resp = msg.postCommand(MsgTypes.MSG_SYS_P_LOG_GET, mw, STRINGS_DECODER, ctl);
        resp.setHandler(callback);
    }

    /**
     * Initialize console tunnel.
     * Configures the UDP destination for all information printed through
     * a PTP or SecLm console.
     * <p>
     * Use <tt>null</tt> reference to set the target to <tt>0.0.0.0:0</tt>.
     * </p>
     *
     * @param addr UDP destination address.
     *
     * @return Async response on accepting the new console tunnel configuration.
     */
    public Response<Void> consoleTunnelInit(InetSocketAddress addr) {
        MessageWriter mw = new MessageWriter();
        if (addr == null) {
            mw.writeU32(0);
            mw.writeU16(0);
        } else {
            byte[] ip = addr.getAddress().getAddress();
            if (ip.length != 4) {
                throw new IllegalArgumentException("Expected IPv4 address");
            }
            int ipInt = (ip[0] & 0xff) << 24 | (ip[1] & 0xff) << 16
                    | (ip[2] & 0xff) << 8 | (ip[3] & 0xff);
            mw.writeU32(ipInt);
            mw.writeU16(addr.getPort());
        }
        return msg.postCommand(MsgTypes.MSG_SYS_CONTUN_INIT, mw, null, ctl);
    }

    /**
     * Deinitialize console tunnel.
     * Sends the tunnel init command without payload.
     * Tunnel can be reinitialized through the usual init call.
     *
     * @return Async response on successful endpoint deinitialization.
     */
    public Response<Void> consoleTunnelDeinit() {
        // Deinit is MSG_SYS_CONTUN_INIT with no payload. consoleTunnelInit(null) instead sends a
        // zero address and port.
        return msg.postCommand(MsgTypes.MSG_SYS_CONTUN_INIT, null, null, ctl);
    }

    /**
     * Push console input(s) down the console tunnel.
     * These commands are injected (in this order) into PTP and SecLm consoles
     * respectively. Pass {@code null} or an empty string to skip respective
     * type of console.
     *
     * @param ptp Input to be injected into PTP.
     * @param secLm Input to be injected into SecLm.
     *
     * @return Async response on successful receiving the command.
     */
    public Response<Void> consoleTunnelSend(String ptp, String secLm) {
        MessageWriter mw = new MessageWriter();
        // Null becomes "" so both strings are always written and secLm keeps its position in the
        // payload.
        mw.writeString(ptp == null ? "" : ptp);
        mw.writeString(secLm == null ? "" : secLm);
        return msg.postCommand(MsgTypes.MSG_SYS_CONTUN_SEND, mw, null, ctl);
    }

    /**
     * Install console tunnel data receive callback.
     * Pass {@code null} to remove the callback.
     *
     * @param handler Callback handler.
     */
    public void consoleTunnelSetRecvHandler(MessageEventHandler<String[]> handler) {
        if (handler == null) {
            msg.removeEventListenr(MsgTypes.EVT_SYS_CONTUN_RECV);
        } else {
            msg.setEventListener(MsgTypes.EVT_SYS_CONTUN_RECV, STRINGS_DECODER, handler);
        }
    }
    
    /**
     * Image info for get-image-info call.
     */
    public static class ImageInfo {
        /**
         * No image.
         */
        public static final int IMGTYPE_NONE = -1;
        /**
         * Image type not known.
         */
        public static final int IMGTYPE_UNKNOWN = 0;
        /**
         * Golden image type.
         */
        public static final int IMGTYPE_GOLDEN = 1;
        /**
         * Runtime image type.
         */
        public static final int IMGTYPE_RUNTIME = 2;
        /**
         * Base image type.
         */
        public static final int IMGTYPE_BASE = 3;
        /**
         * Calibration image type.
         */
        public static final int IMGTYPE_CALIB = 4;

        /** Image number. */
        public final short idx;

        /** Type of image: Use one of the IMGTYPE constants here. */
        public final short type;
        
        /** Hardware revision. */
        public final int hwRev;
        
        /** Software revision. */
        public final int swRev;

        /**
         * The wire order is hwRev, swRev, then type as a signed byte, so IMGTYPE_NONE (-1) can be
         * represented. idx is not on the wire; it is the position in the list.
         */
        private ImageInfo(short idx, MessageReader mr) {
            this.idx = idx;
            hwRev = mr.readI32();
            swRev = mr.readI32();
            type = (short)mr.readI8();
        }
    }

    private final static MessageDecoder<ImageInfo[]> IMAGE_INFO_DECODER = new MessageDecoder<ImageInfo[]>() {
        @Override
        public ImageInfo[] decodeMessage(MessageReader mr) {
            // The image count is one unsigned byte, giving 0..255 entries.
            int noOfImg = mr.readU8();
            ImageInfo[] imgInfo = new ImageInfo[noOfImg];
            for (int i = 0; i < noOfImg; ++i) {
                imgInfo[i] = new ImageInfo((short)i, mr);
            }
            return imgInfo;
        }
    };

    /**
     * Get information about current images in CLB flash.
     * @return Array of ImageInfo.
     */
    public Response<ImageInfo[]> getImageInfo() {
        return msg.postCommand(MsgTypes.MSG_SYS_IMG_GET, null, IMAGE_INFO_DECODER, ctl);
    }

    /**
     * Runtime configuration.
     */
    public static class RtConfig {
        /** Runtime image index. */
        public short rtImage;
    }

    /**
     * Set runtime configuration.
     * Pass {@code null} to only query the current configuration.
     *
     * @param rtConfig Runtime configuration to be set, or {@code null}.
     *
     * @return Runtime configuration currently set.
     */
    public Response<RtConfig> setRtConfig(RtConfig rtConfig) {
        MessageWriter mw = null;
        if (rtConfig != null) {
            mw = new MessageWriter();
            // Configuration version
            mw.writeU8((short)1);
            mw.writeI8(rtConfig.rtImage);
        }
        return msg.postCommand(MsgTypes.MSG_SYS_RT_CONFIG, mw, new MessageDecoder<RtConfig>() {
            @Override
            public RtConfig decodeMessage(MessageReader mr) {
                // A response without payload decodes to null.
                if (mr.length == 0) {
                    return null;
                } else {
                    if (mr.readU8() != 1) {
                        throw new MessageException("Configuration version not supported");
                    }
                    RtConfig rtCfg = new RtConfig();
                    rtCfg.rtImage = (short)mr.readI8();
                    return rtCfg;
                }
            }
        }, ctl);
    }

    /**
     * Query setting of runtime configuration.
     *
     * @return Runtime configuration currently set.
     */
    public Response<RtConfig> getRtConfig() {
        // A null config sends no payload, so the command only returns the current setting.
        return setRtConfig(null);
    }
}
