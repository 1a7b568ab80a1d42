package org.quanovik.clbv2.remote;

import org.quanovik.clbv2.remote.msg.MessageDecoder;
import org.quanovik.clbv2.remote.msg.MessageException;
import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.StdDecoders;

/**
 * Debug commands for raw bus, I2C, UART and flash access. Each is posted with this group's Control
 * as the last argument and returns a Response the caller waits on or attaches a handler to.
 */
public class CmdDebug extends Control.CommandGroup
{
	/* ******************************************************************************************
	 * Package related
	 ****************************************************************************************** */
	CmdDebug(Control ctl, MessageProcessor control)
	{
		super(ctl, control);
	}

	/* ******************************************************************************************
	 * Bus access
	 ****************************************************************************************** */
	/**
	 * Read from bus
	 * 
	 * @param address Address
	 * @param len Number of REGISTERS to read
	 */
	public Response<int[]> busRead(long address, int len)
	{
		MessageWriter mw = new MessageWriter();
		// The cast keeps only the low 32 bits. For example, 0x80000000L is written as the int
		// -2147483648, and any bits above bit 31 are dropped.
		mw.writeI32((int) address);
		// The register count goes out as a signed 16-bit value, so counts above 32767 wrap to
		// negative.
		mw.writeI16((short) len);

		return msg.postCommand(MsgTypes.MSG_DBG_BUS_READ, mw, StdDecoders.VAR_INT_ARR, ctl);
	}

	/**
	 * Write to bus
	 * 
	 * @param address Address to write to
	 * @param data Data to write
	 */
	public Response<Void> busWrite(long address, int[] data)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeI32((int) address);
		mw.writeIntArray(data, true);

		return msg.postCommand(MsgTypes.MSG_DBG_BUS_WRITE, mw, StdDecoders.VOID, ctl);
	}

	/**
	 * (Read) Modify write
	 * 
	 * @param address Address to modify
	 * @param data Data with in the fields as defined by the mask will overwrite data
	 * @param mask Fields as set to 1 will be affected by the modify
	 * @return The read value before change
	 */
	public Response<int[]> busRmw(int address, int[] data, int[] mask)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeI32(address);
		mw.writeIntArray(data, true);
		mw.writeIntArray(mask, true);

		return msg.postCommand(MsgTypes.MSG_DBG_BUS_RMW, mw, StdDecoders.VAR_INT_ARR, ctl);
	}

	/* ******************************************************************************************
	 * I2C
	 ****************************************************************************************** */
	public static final int I2C1 = 0;
	public static final int I2C2 = 1;
	public static final int I2C3 = 2;

	/**
	 * Read from I2C bus
	 * 
	 * @param ifc Interface number
	 * @param adr Slave address
	 * @param len Length to read (maximum of 32)
	 */
	public Response<byte[]> i2cRead(int ifc, int adr, int len)
	{
		// These asserts only run with -ea. Without it, out-of-range values reach the writer
		// unchecked.
		assert ifc >= 0 && ifc <= I2C3;
		// I2C slave addresses are 7-bit, so the valid range is 0 to 127.
		assert adr >= 0 && adr < 128;
		assert len >= 0 && len <= 32;

		MessageWriter mw = new MessageWriter();
		mw.writeU8((short) ifc);
		mw.writeU8((short) adr);
		mw.writeU16(0xffff); // Start address FW handles missing address
		mw.writeU16(len);

		return msg.postCommand(MsgTypes.MSG_DBG_I2C_READ, mw, StdDecoders.VAR_BYTE_ARR,
				ctl);
	}

	/**
	 * Write to I2C bus
	 * 
	 * @param ifc Interface number
	 * @param adr Slave address
	 * @param data Data to write
	 */
	public Response<Void> i2cWrite(int ifc, int adr, byte[] data)
	{
		assert ifc >= 0 && ifc <= I2C3;
		assert adr >= 0 && adr < 128;
		assert data.length >= 0 && data.length <= 32;

		MessageWriter mw = new MessageWriter();
		mw.writeU8((short) ifc);
		mw.writeU8((short) adr);
		mw.writeI16((short) 0x7fff); // Start address FW handles missing address
		mw.writeVarArrayI8(data);

		return msg.postCommand(MsgTypes.MSG_DBG_I2C_WRITE, mw, StdDecoders.VOID, ctl);
	}

	/* ******************************************************************************************
	 * UART
	 ****************************************************************************************** */
	public static final int UART_MAX = 4;
	/**
	 * UART numbers start at 1, unlike the zero-based I2C interface constants. The valid range is
	 * UART1 to UART_MAX, that is 1 to 4.
	 */
	public static final int UART1 = 1;
	public static final int UART2 = 2;
	public static final int UART3 = 3;
	public static final int UART4 = 4;

	public Response<String> uartRx(int uartNo)
	{
		assert uartNo >= UART1 && uartNo <= UART_MAX;
		MessageWriter mw = new MessageWriter();
		mw.writeU8((short) uartNo);

		return msg.postCommand(MsgTypes.MSG_DBG_UART_RX, mw, StdDecoders.STRING, ctl);
	}

	public Response<Void> uartTx(int uartNo, String message)
	{
		assert uartNo >= UART1 && uartNo <= UART_MAX;
		MessageWriter mw = new MessageWriter();
		mw.writeU8((short) uartNo);
		mw.writeString(message);

		return msg.postCommand(MsgTypes.MSG_DBG_UART_TX, mw, StdDecoders.VOID, ctl);
	}
	
	
	/* ******************************************************************************************
	 * Flash
	 ****************************************************************************************** */
	
	public static int FLASH_READ_SIZE = 256;

	/**
	 * Read 256 bytes from a specific address in flash
	 */
	public Response<byte[]> readFlash(int chip, long addr)
	{
		MessageWriter mw = new MessageWriter();
		mw.writeU8((short) chip);
		// The chip number is sent as one byte and the flash address as an unsigned 32-bit value.
		mw.writeU32(addr);

		return msg.postCommand(MsgTypes.MSG_DBG_FLASH_READ, mw, 
				new MessageDecoder<byte[]>()
				{
					@Override
					public byte[] decodeMessage(MessageReader mr)
					{
						// FLASH_READ_SIZE is read when the reply arrives, not when the command is
						// posted. Any payload that is not exactly that length fails the whole
						// response; partial data is never returned.
						if (mr.length != FLASH_READ_SIZE)
							throw new MessageException(String.format("Exceptect %d bytes", FLASH_READ_SIZE));
						
						byte[] b = new byte[FLASH_READ_SIZE]; 
						for (int i = 0; i < FLASH_READ_SIZE; i++)
							b[i] = mr.readI8();
						return b;
					}	
				}, 
				ctl);
	}
}
