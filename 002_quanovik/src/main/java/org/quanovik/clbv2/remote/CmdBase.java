/*
 * Sends base-level remote commands. Each public method builds an optional payload with a
 * MessageWriter, then passes it, a message type and a reply decoder to the inherited
 * msg.postCommand, returning that call's Response.
 */
package org.quanovik.clbv2.remote;

import org.quanovik.clbv2.remote.msg.MessageDecoder;
import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.StdDecoders;

public class CmdBase extends Control.CommandGroup {

    CmdBase( Control ctl, MessageProcessor control ) {
        super( ctl, control );
    }

    public Response<Void> configure() {
        // No payload and no decoder are passed here, unlike the debug commands below.
        return msg.postCommand( MsgTypes.MSG_BSE_CONFIGURE, null, null, ctl );
    }

    public Response<Void> reset() {
        return msg.postCommand( MsgTypes.MSG_BSE_RESET, null, null, ctl );
    }

    public Response<Void> dbgEdfaCmd( String cmd ) {
        MessageWriter mw = new MessageWriter();
        mw.writeString( cmd );
        return msg.postCommand( MsgTypes.MSG_BSE_EDFA_DBG_CMD, mw, StdDecoders.VOID, ctl );
    }

    /**
     * Uses the same message type as dbgEdfaCmd; only the decoder differs, reading the reply as a
     * string instead of using StdDecoders.VOID.
     */
    public Response<String> dbgEdfaCmdReply( String cmd ) {
        MessageWriter mw = new MessageWriter();
        mw.writeString( cmd );
        return msg.postCommand( MsgTypes.MSG_BSE_EDFA_DBG_CMD, mw, StdDecoders.STRING, ctl );
    }

    private static final MessageDecoder<byte[]> BPS_DB_CMD_RPLY_DECODER =
        new MessageDecoder<byte[]>() {
            @Override
            public byte[] decodeMessage( MessageReader mr ) {
                // The reply starts with a count read by readU8, followed by that many bytes; a
                // count of 0 yields an empty array.
                final byte[] resp = new byte[mr.readU8()];
                for ( int i = 0; i < resp.length; i++ ) {
                    resp[i] = mr.readI8();
                }
                return resp;
            }
        };

    /**
     * Makes command/reply communication with BPS.
     *
     * Note, no sanity checking for 'data' vs 'expReply' are performed.
     *  
     * @param cmd Command to be executed
     * @param data Data to send to BPS
     * @param expReply Expected reply size
     * @return Response data
     */
    public Response<byte[]> dbgBpsCmdReply( int cmd, byte[] data, int expReply ) {
        // Payload layout: command byte, expected reply size byte, data length, then the data
        // bytes.
        MessageWriter mw = new MessageWriter();
        // The byte cast keeps only the low 8 bits, so a cmd of 300 is sent as 44.
        mw.writeU8( (byte) cmd );
        mw.writeU8( (byte) expReply );
        // Null and empty data are sent alike, as a zero length with no data bytes after it.
        if ( data == null || data.length == 0 ) {
            mw.writeU8( (byte) 0 );
        }
        else {
            mw.writeU8( (short) data.length );
            mw.writeFixedArrayI8( data );
        }
        return msg.postCommand( MsgTypes.MSG_BSE_BPS_DBG_CMDRPLY, mw, BPS_DB_CMD_RPLY_DECODER, ctl );
    }
}
