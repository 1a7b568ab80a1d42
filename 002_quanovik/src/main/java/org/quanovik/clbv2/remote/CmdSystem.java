package org.quanovik.clbv2.remote;

import java.net.InetSocketAddress;

import org.quanovik.clbv2.remote.msg.MessageDecoder;
import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.StdDecoders;

public class CmdSystem extends Control.CommandGroup {
    CmdSystem(Control ctl, MessageProcessor control) {
        super(ctl, control);
    }

    /**
     * Posts a ping command to the device. Will receive a response with no value
     * @return Asynchronous response
     */
    public Response<Void> ping() {
        return msg.postCommand(MsgTypes.MSG_SYS_PING, null, StdDecoders.VOID, ctl);
    }

    public static class DateRev {
        public long hwDateRev;
        public long swDateRev;

        public ImageType imgType;

        /**
         * Wire bytes index values() by ordinal, so reordering these constants changes how replies
         * decode; new ones belong at the end.
         */
        public enum ImageType {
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
    }

    /**
     * Posts a request to obtain the hardware and software date revisions
     * @return Asynchronous response
     */
    public Response<DateRev> dateRev() {
        return msg.postCommand(MsgTypes.MSG_SYS_DATEREV, null, new MessageDecoder<DateRev>() {
            @Override
            public DateRev decodeMessage(MessageReader mr) {
                DateRev dr = new DateRev();
                dr.hwDateRev = mr.readU32();
                dr.swDateRev = mr.readU32();

                // A reply may end after the two revisions. A missing or out-of-range image type
                // falls back to the first constant, Unknown.
                if(mr.available() < 1) dr.imgType = DateRev.ImageType.values()[0];
                else {
                    int imgType = mr.readU8();
                    if(imgType >= DateRev.ImageType.values().length) dr.imgType = DateRev.ImageType.values()[0];
                    else dr.imgType = DateRev.ImageType.values()[imgType];
                }

                return dr;
            }
        }, ctl);
    }

    /**
     * Posts a request to obtain the event target for this logic board
     * @return Asynchronous response
     */
    public Response<Void> eventTarget() {
        // Uses the same message type as setEventTarget but sends no payload.
        return msg.postCommand(MsgTypes.MSG_SYS_EVT_TARGET, null, StdDecoders.VOID, ctl);
    }

    /**
     * Posts a request to change the event target for this board
     * @param sAddr IPv4 address to redirect all events to. If null, a zero address and port are sent.
     * @return Asynchronous response
     */
    public Response<Void> setEventTarget(InetSocketAddress sAddr) {
        MessageWriter mw = new MessageWriter();
        // Null still sends six bytes, a zero address and a zero port, matching the layout of a
        // real target.
        if(sAddr == null) {
            mw.writeU32(0L);
            mw.writeU16(0);
        } else {
            byte[] addrB = sAddr.getAddress().getAddress();
            // Only IPv4 fits the 4-byte field; an IPv6 address yields 16 bytes and is rejected.
            if(addrB.length != 4) throw new IllegalArgumentException("sAddr: Supplied address must be IPv4 address");
            int addr = ((0xff & addrB[0]) << 24) | ((0xff & addrB[1]) << 16) | ((0xff & addrB[2]) << 8) | (0xff & addrB[3]);
            mw.writeU32(addr);
            mw.writeU16(sAddr.getPort());
        }
        return msg.postCommand(MsgTypes.MSG_SYS_EVT_TARGET, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Posts a request to start an update of a flash image
     * @param imgIdx Flash partition to update
     * @param chunkCnt Number of chunks to send in the update
     * @return Asynchronous response
     */
    public Response<Void> startUpdate(int imgIdx, int chunkCnt) {
        MessageWriter mw = new MessageWriter();
        // Image index and chunk count are both 16-bit on the wire.
        mw.writeU16(imgIdx);
        mw.writeU16(chunkCnt);
        return msg.postCommand(MsgTypes.MSG_SYS_UPDATE_START, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Will update a single chunk as part of the update
     * @param chunkNo Chunk to update
     * @param chunk Array of bytes that correspond to said chunk
     * @return An asynchronous response containing no value
     */
    public Response<Void> sendUpdate(int chunkNo, byte[] chunk) {
        MessageWriter mw = new MessageWriter();
        mw.writeU16(chunkNo);
        mw.writeFixedArrayI8(chunk);
        return msg.postCommand(MsgTypes.MSG_SYS_UPDATE, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Sends the update event (emulates board)
     * @param chunkNo Chunk to update
     * @param chunk Array of bytes that correspond to said chunk
     */
    public void emitUpdate(int chunkNo, byte[] chunk) {
        // Same payload as sendUpdate, but posted as an event the way a board would emit it.
        MessageWriter mw = new MessageWriter();
        mw.writeU16(chunkNo);
        mw.writeFixedArrayI8(chunk);
        msg.postEvent(MsgTypes.EVT_SYS_UPDATE, mw);
    }

    /**
     * Will end an update operation.
     */
    public Response<Void> endUpdate() {
        return msg.postCommand(MsgTypes.MSG_SYS_UPDATE_END, null, StdDecoders.VOID, ctl);
    }

    /**
     * Will unlock the Golden image so that it can be updated
     * @return Asynchronous response
     */
    public Response<Void> unlockGolden() {
        return msg.postCommand(MsgTypes.MSG_SYS_GOLDEN_UNLOCK, null, StdDecoders.VOID, ctl);
    }

    /**
     * Will stop the Golden image so that a new one can be loaded. Do this at your own risk!
     * @return Asynchronous response
     */
    public Response<Void> stopGolden() {
        return msg.postCommand(MsgTypes.MSG_SYS_GOLDEN_STOP, null, StdDecoders.VOID, ctl);
    }

    /**
     * Will attempt to boot on another logic image
     * @param imgNo Logic image number to boot to
     * @return Asynchronous response
     */
    public Response<Void> boot(int imgNo) {
        MessageWriter mw = new MessageWriter();
        // The image number goes out as one unsigned byte.
        mw.writeU8((short)imgNo);
        return msg.postCommand(MsgTypes.MSG_SYS_BOOT, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Will verify one chunk of an image
     * @param imgNo Image to verify
     * @param chunkNo Chunk to verify
     * @param chunk Array of bytes to compare against
     * @return Asynchronous response
     */
    public Response<Boolean> verify(int imgNo, int chunkNo, byte[] chunk) {
        MessageWriter mw = new MessageWriter();
        mw.writeU8((short)imgNo);
        // Image number, then chunk number, then the chunk bytes, in that order.
        mw.writeU16(chunkNo);
        mw.writeFixedArrayI8(chunk);
        return msg.postCommand(MsgTypes.MSG_SYS_VERIFY, mw, StdDecoders.BOOL, ctl);
    }
}
