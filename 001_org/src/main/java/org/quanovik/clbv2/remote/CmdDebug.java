/*
 * Builds debug commands for a remote target: raw bus read, write and read-modify-write, I2C
 * transfers and UART text I/O. Each method packs its arguments into a fresh MessageWriter in a
 * fixed order. It then posts the writer, with a MsgTypes type and a reply decoder, through the
 * inherited message processor and returns that processor's Response.
 */
package org.quanovik.clbv2.remote;

import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.StdDecoders;

public class CmdDebug extends Control.CommandGroup {
    
    /**
     * I2C interfaces are numbered from 0, while the UART numbers below start at 1.
     */
    public static final int I2C1 = 0;
    public static final int I2C2 = 1;
    public static final int I2C3 = 2;
    
    public static final int UART1 = 1;
    public static final int UART2 = 2;
    public static final int UART3 = 3;
    public static final int UART4 = 4;
    
    public static final int UART_MAX = UART4;
    
    CmdDebug(final Control ctl, final MessageProcessor control) {
        super(ctl, control);
    }
    
    /**
     * Only the low 32 bits of address and the low 16 bits of len are sent, so len must fit in a
     * signed short.
     */
    public Response<int[]> busRead(long address, int len) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32((int)address);
        mw.writeI16((short)len);
        return msg.postCommand(MsgTypes.MSG_DBG_BUS_READ, mw, StdDecoders.VAR_INT_ARR, ctl);
    }
    
    public Response<Void> busWrite(int address, int[] data) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32(address);
        mw.writeIntArray(data, true);
        return msg.postCommand(MsgTypes.MSG_DBG_BUS_WRITE, mw, StdDecoders.VOID, ctl);
    }
    
    public Response<int[]> busRmw(int address, int[] data, int[] mask) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32(address);
        mw.writeIntArray(data, true);
        mw.writeIntArray(mask, true);
        return msg.postCommand(MsgTypes.MSG_DBG_BUS_RMW, mw, StdDecoders.VAR_INT_ARR, ctl);
    }
    
    /**
     * Assertions, active only when Java assertions are enabled, bound the interface to 0–2, the
     * address to 7 bits and len to 32. The constant 0xffff is sent between the address and the
     * length.
     */
    public Response<byte[]> i2cRead(int ifc, int adr, int len) {
        assert (ifc >= 0 && ifc <= I2C3);
        assert (adr >= 0 && adr < 128);
        assert (len >= 0 && len <= 32);
        MessageWriter mw = new MessageWriter();
        mw.writeU8((short)ifc);
        mw.writeU8((short)adr);
        mw.writeU16(0xffff);
        mw.writeU16(len);
        return msg.postCommand(MsgTypes.MSG_DBG_I2C_READ, mw, StdDecoders.VAR_BYTE_ARR, ctl);
    }
    
    /**
     * The payload matches i2cRead's up to the third field, which is the signed 16-bit 0x7FFF here.
     * Data of at most 32 bytes follows as a variable-length byte array.
     */
    public Response<Void> i2cWrite(int ifc, int adr, byte[] data) {
        assert (ifc >= 0 && ifc <= I2C3);
        assert (adr >= 0 && adr < 128);
        assert (data.length >= 0 && data.length <= 32);
        MessageWriter mw = new MessageWriter();
        mw.writeU8((short)ifc);
        mw.writeU8((short)adr);
        mw.writeI16((short)0x7FFF);
        mw.writeVarArrayI8(data);
        return msg.postCommand(MsgTypes.MSG_DBG_I2C_WRITE, mw, StdDecoders.VOID, ctl);
    }
    
    public Response<String> uartRx(int uartNo) {
        assert (uartNo >= UART1 && uartNo <= UART4);
        MessageWriter mw = new MessageWriter();
        mw.writeU8((short)uartNo);
        return msg.postCommand(MsgTypes.MSG_DBG_UART_RX, mw, StdDecoders.STRING, ctl);
    }
    
    public Response<Void> uartTx(int uartNo, String message) {
        assert (uartNo >= UART1 && uartNo <= UART4);
        MessageWriter mw = new MessageWriter();
        mw.writeU8((short)uartNo);
        mw.writeString(message);
        return msg.postCommand(MsgTypes.MSG_DBG_UART_TX, mw, StdDecoders.VOID, ctl);
    }
    
    
}
