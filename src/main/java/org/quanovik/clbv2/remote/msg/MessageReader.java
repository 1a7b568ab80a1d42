/*
 * Reads big-endian fields in order from one message body held in memory. Any read failure,
 * including reading past the end, becomes a MessageException. Signed reads return Java types of
 * the same width, while unsigned reads widen to the next larger type.
 */
package org.quanovik.clbv2.remote.msg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class MessageReader {
    private final ByteArrayInputStream  _bais;
    private final DataInputStream       _dis;
    private static final BigInteger     U64_MASK = new BigInteger("FFFFFFFFFFFFFFFF", 16);
    public final int                    length;
    
    public MessageReader(byte[] data) {
        
        length = data.length;
        
        _bais = new ByteArrayInputStream(data);
        _dis = new DataInputStream(_bais);
        assert _dis.markSupported();
        // Marks the start with the whole body as the limit, so rewind() can return to offset 0
        // after any number of reads.
        _dis.mark(data.length);
    }
    
    /**
     * Remaining unread bytes, or -1 if the stream reports an IOException.
     */
    public int available() {
        try {
            return _dis.available();
        } catch (IOException e) {
            return -1;
        }
    }
    
    public void rewind() {
        try {
            _dis.reset();
            assert _dis.available() == length;
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    /**
     * On this in-memory stream a skip past the end stops at the end instead of failing, and the
     * count actually skipped is not returned.
     */
    public void skip(int bytes) {
        try {
            _dis.skip(bytes);
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public byte readI8() {
        try {
            return _dis.readByte();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public short readU8() {
        
        try {
            return (short) _dis.readUnsignedByte();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public short readI16() {
        
        try {
            return _dis.readShort();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public int readU16() {
        
        try {
            return _dis.readUnsignedShort();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public int readI32() {
        
        try {
            return _dis.readInt();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public long readU32() {
        try {
            // The mask keeps the low 32 bits as a positive long: bytes ff ff ff ff read as -1 and
            // are returned as 4294967295.
            return 0x00000000ffffffffL & _dis.readInt();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    

    
    public long readI64() {
        try {
            return _dis.readLong();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public BigInteger readU64() {
        try {
            // The mask turns a negative long into its unsigned value: -1 becomes
            // 18446744073709551615.
            return BigInteger.valueOf(_dis.readLong()).and(U64_MASK);
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public String readString() {
        
        try {
            // Reads a two-byte length followed by that many bytes of modified UTF-8, the format
            // MessageWriter.writeString produces.
            return _dis.readUTF();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public boolean readBool() {
        // Any nonzero byte reads as true.
        return readI8() != 0;
    }
    
    public float readF32() {
        
        try {
            return _dis.readFloat();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
    
    public double readF64() {
        
        try {
            return _dis.readDouble();
        } catch (IOException e) {
            throw new MessageException("Decoding failed", e);
        }
    }
}
