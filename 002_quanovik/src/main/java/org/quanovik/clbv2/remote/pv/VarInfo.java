/*
 * Describes one process variable whose 32-bit ID packs its metadata: subsystem in bits 28-30,
 * variable index in bits 20-27, a 4-bit scalar type code in bits 16-19, virtual, readable and
 * writable flags in bits 15-13, and the array length minus one in bits 0-11. The constructor
 * decodes the type and length once, while the other accessors mask the ID on each call. read and
 * write move values between messages and Java objects one scalar at a time using that type, and
 * equality, hashing and ordering depend on the ID alone.
 */
package org.quanovik.clbv2.remote.pv;

import java.lang.reflect.Array;
import java.math.BigInteger;

import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.tools.Utils;

public class VarInfo implements Comparable<VarInfo> {
    // Bit fields of the process variable ID
    public static final int SUBSYS_MASK    = 0x70000000;
    public static final int SUBSYS_SHIFT   = 28;
    public static final int VARIDX_MASK    = 0x0ff00000;
    public static final int VARIDX_SHIFT   = 20;
    public static final int BASETYP_MASK   = 0x000c0000;
    public static final int BASETYP_SHIFT  = 18;
    public static final int SCLSIZE_MASK   = 0x00030000;
    public static final int SCLSIZE_SHIFT  = 16;
    /**
     * This mask spans both the base-type and size fields, so the type code is their 4-bit union;
     * e.g. bits 16-19 of 0110 give 6, which is I32.
     */
    public static final int SCLTYP_MASK    = 0x000f0000;
    public static final int SCLTYP_SHIFT   = 16;    

    /**
     * The low two bits of each code are log2 of the byte size, which VarType relies on; a code not
     * listed here makes VarType.byID throw in the constructor.
     */
    public static final int SCLTYP_U8   =  0;
    public static final int SCLTYP_U16  =  1;
    public static final int SCLTYP_U32  =  2;
    public static final int SCLTYP_U64  =  3;
    public static final int SCLTYP_I8   =  4;
    public static final int SCLTYP_I16  =  5;
    public static final int SCLTYP_I32  =  6;
    public static final int SCLTYP_I64  =  7;
    public static final int SCLTYP_BOOL =  8;
    public static final int SCLTYP_F32  = 10;
    public static final int SCLTYP_F64  = 11;
    
    private static final int BIT(int i) {
        return 1 << i;
    }
    
    public static final int VIRTUAL  = BIT(15);
    public static final int READABLE = BIT(14);
    public static final int WRITABLE = BIT(13);
    
    /**
     * The field holds the element count minus one, so 0 means a scalar and 0xfff means 4096
     * elements.
     */
    public static final int ARRSIZE_MASK   = 0x00000fff;
    public static final int ARRSIZE_SHIFT  = 0;
    
    public final int id;
    public final String name;
    public final String desc;
    public final VarType scalarType;
    public final int arraySize;
    
    public VarInfo(int id, String name, String desc) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.scalarType = VarType.byID((id & SCLTYP_MASK) >> SCLTYP_SHIFT);
        // E.g. low bits 0x003 give arraySize 4, so the value is read and written as four
        // consecutive scalars.
        this.arraySize = ((id & ARRSIZE_MASK) >> ARRSIZE_SHIFT) + 1;
    }
    
    public boolean isArray() {
        return arraySize != 1;
    }
    
    public String typeString() {
        if (arraySize == 1) return scalarType.name;
        else return scalarType.name + "[" + arraySize + "]";
    }
    
    /**
     * Byte count of the whole value; e.g. an I32 array of 4 gives 4 * 4 = 16.
     */
    public int varSize() {
        return scalarType.size * arraySize;
    }
    
    public int subsys() {
        // The mask excludes the sign bit, so the result is 0-7 even for negative IDs.
        return (id & SUBSYS_MASK) >> SUBSYS_SHIFT;
    }
    
    public int index() {
        return (id & VARIDX_MASK) >> VARIDX_SHIFT;
    }
    
    public boolean isReadable() {
        return (id & READABLE) != 0;
    }
    
    public boolean isWritable() {
        return (id & WRITABLE) != 0;
    }
    
    public boolean isVirtual() {
        return (id & VIRTUAL)  != 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        VarInfo other = (VarInfo) obj;
        // name and desc are ignored, so two VarInfo objects built from the same ID are equal.
        if (id != other.id) return false;
        return true;
    }
    
    private Object readScalar(MessageReader mr) {
        switch (this.scalarType) {
        case I8 : return mr.readI8();
        case I16 : return mr.readI16();
        case I32 : return mr.readI32();
        case I64 : return mr.readI64();
        case U8 : return mr.readU8();
        case U16 : return mr.readU16();
        case U32 : return mr.readU32();
        case U64 : return mr.readU64();
        case BOOL : return mr.readBool();
        case F32 : return mr.readF32();
        case F64 : return mr.readF64();
        default :
            assert(false) : "Scalar type unknown";
            return null;
        }
    }

    public Object read(MessageReader mr) {
        if (isArray()) {
             // Array.newInstance with a primitive class such as int.class yields an int[], and
             // Array.set unboxes each scalar read into it.
             Object arr = Array.newInstance(this.scalarType.javaType, this.arraySize);
             for (int i = 0; i < this.arraySize; ++i) {
                 Array.set(arr, i, readScalar(mr));
             }
             return arr;
        } else {
            return readScalar(mr);
        }
    }

    @Override
    public int compareTo(VarInfo o) {
        // Orders by descending ID: a smaller id here makes the result positive.
        return o.id - id;
    }

    public void write(MessageWriter mw, Object value) {
        if (isArray()) {
            // For an array variable, value must be an array with at least arraySize elements, or
            // Array.get throws.
            for (int i = 0; i < this.arraySize; ++i) {
                writeScalar(mw, Array.get(value, i));
            }
        } else {
            writeScalar(mw, value);
        }
    }

    private void writeScalar(MessageWriter mw, Object val) {
        switch (this.scalarType) {
        // Each case passes Utils.makeIt the same Java class that VarType pairs with this scalar
        // type, then casts to the writer's parameter type.
        case I8 : mw.writeI8((byte)Utils.makeIt(val, byte.class)); break;
        case I16 : mw.writeI16((short)Utils.makeIt(val, short.class)); break;
        case I32 : mw.writeI32((int)Utils.makeIt(val, int.class)); break;
        case I64 : mw.writeI64((long)Utils.makeIt(val, long.class)); break;
        case U8 : mw.writeU8((short)Utils.makeIt(val, short.class)); break;
        case U16 : mw.writeU16((int)Utils.makeIt(val, int.class)); break;
        case U32 : mw.writeU32((long)Utils.makeIt(val, long.class)); break;
        case U64 : mw.writeU64(Utils.makeIt(val, BigInteger.class)); break;
        case BOOL : mw.writeBoolean((boolean)Utils.makeIt(val, boolean.class)); break;
        case F32 : throw new UnsupportedOperationException("write F32"); 
        case F64 : throw new UnsupportedOperationException("write F64"); 
        default :
            assert(false) : "Unknown type"; break;
        }
    }

    public Class<?> javaType() {
        Class<?> clazz = scalarType.javaType;
                        
        if (isArray()) {
            // A zero-filled throwaway array supplies the array class, e.g. int[].class for an I32
            // array.
            Object o = Array.newInstance(clazz, arraySize);
            clazz = o.getClass();
        }
        
        return clazz;
    }
}
