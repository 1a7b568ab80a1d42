/*
 * Builds a message body in memory by appending big-endian fields, the counterpart of
 * MessageReader. toBytes() returns everything written so far and can be called again. Each write
 * wraps an IOException in a MessageException. Fixed array helpers write only the elements, var
 * helpers put a 16-bit count before them, and the decimal helpers scale a double by a power of ten
 * and truncate it into an integer field.
 */
package org.quanovik.clbv2.remote.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class MessageWriter {
    /**
     * Powers of ten from 10^0 to 10^18, indexed by the number of decimal places. 10^18 is the
     * largest that fits in a long, and decimals outside 0..18 throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final long[] DECIMALS = {1,                  10,                  100,                 1000,                 10000,                 100000,                 1000000,
                                            10000000,           100000000,           1000000000,          10000000000l,         100000000000l,         1000000000000l,
                                            10000000000000l,    100000000000000l,    1000000000000000l,   10000000000000000l,   100000000000000000l,   1000000000000000000l
    };
    private ByteArrayOutputStream   _baos = new ByteArrayOutputStream();
    private DataOutputStream        _dos  = new DataOutputStream(_baos);
    
    public void writeI8(int b) {
        try {
            // Only the low 8 bits are written: 300 writes 0x2c.
            _dos.write(b);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeU8(short b) {
        try {
            // Masked to one byte, so 255 writes 0xff and 256 writes 0x00.
            _dos.write(0xff & b);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeI16(short b) {
        try {
            _dos.writeShort(b);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeU16(int b) {
        try {
            // Only the low 16 bits go out: 65535 writes ff ff and 65536 writes 00 00.
            _dos.writeShort(0xffff & b);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeI32(int b) {
        try {
            _dos.writeInt(b);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeU32(long b) {
        try {
            // Writes the low 32 bits of b; 4294967295L goes out as ff ff ff ff, and readU32 reads
            // that back as the same value.
            _dos.writeInt(0xffffffff&(int)b);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeI64(long b) {
        try {
            _dos.writeLong(b);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeU64(BigInteger bi) {
        try {
            // longValue() keeps the low 64 bits, so values up to 2^64-1 come back unchanged
            // through readU64, while larger values lose their high bits.
            _dos.writeLong(bi.longValue());
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeF32(float value) {
        try {
            _dos.writeFloat(value);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeF64(double value) {
        try {
            _dos.writeDouble(value);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
        
    }
    
    public void writeBoolean(boolean b) {
        try {
            // One byte, 1 or 0; readBool takes any nonzero byte as true.
            _dos.writeBoolean(b);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeString(String string) {
        try {
            // A two-byte length plus modified UTF-8; a string whose encoded form is longer than
            // 65535 bytes fails with MessageException.
            _dos.writeUTF(string);
        } catch (IOException e) {
            throw new MessageException("Encoding failed", e);
        }
    }
    
    public void writeFixedArrayI8(byte[] arr) {
        for ( byte b : arr ) writeI8(b);
    }
    
    public void writeFixedArrayU8(short[] arr) {
        for ( short b : arr ) writeU8(b);
    }
    
    public void writeFixedArrayI16(short[] arr) {
        for ( short b : arr ) writeI16(b);
    }
    
    public void writeFixedArrayU16(int[] arr) {
        for ( int b : arr ) writeU16(b);
    }
    
    public void writeFixedArrayI32(int[] arr) {
        for ( int b : arr ) writeI32(b);
    }
    
    public void writeFixedArrayU32(long[] arr) {
        for ( long b : arr ) writeU32(b);
    }
    
    public void writeFixedArrayI64(long[] arr) {
        for ( long b : arr ) writeI64(b);
    }
    
    public void writeVarArrayI8(byte[] arr) {
        // The count keeps only its low 16 bits, so an array of 70000 elements is announced as 4464
        // while all 70000 elements are still written.
        writeI16((short)arr.length);
        writeFixedArrayI8(arr);
    }
    
    public void writeVarArrayU8(short[] arr) {
        writeI16((short)arr.length);
        writeFixedArrayU8(arr);
    }
    
    public void writeVarArrayI16(short[] arr) {
        writeI16((short)arr.length);
        writeFixedArrayI16(arr);
    }
    
    public void writeVarArrayU16(int[] arr) {
        writeI16((short)arr.length);
        writeFixedArrayU16(arr);
    }
    
    public void writeVarArrayI32(int[] arr) {
        writeI16((short)arr.length);
        writeFixedArrayI32(arr);
    }
    
    public void writeVarArrayU32(long[] arr) {
        writeI16((short)arr.length);
        writeFixedArrayU32(arr);
    }
    
    public void writeVarArrayI64(long[] arr) {
        writeI16((short)arr.length);
        writeFixedArrayI64(arr);
    }
    
    /**
     * Convert a double value into a signed long using a decimal scale factor,
     * e.g. writeDecimalAsLong(3.141592653589, 5) will encode the value 314159 as
     * value. 
     * @param value the original value in double format
     * @param decimals the number of decimal places to keep
     */
    public void writeDecimalAsLong(double value, int decimals) {
        // The product is truncated toward zero, not rounded: 2.999 with 2 decimals writes 299, and
        // -1.239 writes -123.
        writeI64((long)(value*DECIMALS[decimals]));
    }
    
    /**
     * Convert a double value into a signed int using a decimal scale factor,
     * e.g. writeDecimalAsInt(3.141592653589, 5) will encode the value 314159 as
     * value. 
     * @param value the original value in double format 
     * @param decimals the number of decimal places to keep
     */
    public void writeDecimalAsInt(double value, int decimals) {
        // A product outside the int range is clamped to Integer.MAX_VALUE or Integer.MIN_VALUE
        // rather than wrapped.
        writeI32((int)(value*DECIMALS[decimals]));
    }
    
    /**
     * Convert a double value into a signed short using a decimal scale factor,
     * e.g. writeDecimalAsShort(3.141592653589, 3) will encode the value 3141 as
     * value. 
     * @param value the original value in double format 
     * @param decimals the number of decimal places to keep
     */
    public void writeDecimalAsShort(double value, int decimals)  {
        // The double is converted to int first and then narrowed to short, so large results wrap:
        // 40.0 with 3 decimals gives 40000, written as bytes 9c 40.
        writeI16((short)(value*DECIMALS[decimals]));
    }

    public byte[] toBytes() { return _baos.toByteArray(); }

    public void writeIntArray(int[] arr, boolean varLength) {
        // With varLength the count goes first as an unsigned 16-bit prefix; without it the reader
        // must already know the element count.
        if ( varLength )
            writeU16(arr.length);
        
        for ( int i = 0; i < arr.length; i++ ) {
            writeI32(arr[i]);
        }
    }

    public void writeI32Arr(int[] varIds) {
        // Produces the same bytes as writeIntArray(arr, true).
        writeU16(varIds.length);
        
        for ( int varId : varIds ) {
            writeI32(varId);
        }
    }
}
