/*
 * Lists the scalar types a process variable can have, pairing each 4-bit type code from VarInfo
 * with a display name and the Java class used for its values; unsigned types use the next wider
 * signed type, and U64 uses BigInteger.
 */
package org.quanovik.clbv2.remote.pv;

import static org.quanovik.clbv2.remote.pv.VarInfo.*;

import java.math.BigInteger;

public enum VarType {
    U8(SCLTYP_U8, "U8", short.class),
    U16(SCLTYP_U16, "U16", int.class),
    U32(SCLTYP_U32, "U32", long.class),
    U64(SCLTYP_U64, "U64", BigInteger.class),
    I8(SCLTYP_I8, "I8", byte.class),
    I16(SCLTYP_I16, "I16", short.class),
    I32(SCLTYP_I32, "I32", int.class),
    I64(SCLTYP_I64, "I64", long.class),
    BOOL(SCLTYP_BOOL, "BOOL", boolean.class),
    F32(SCLTYP_F32, "F32", float.class),
    F64(SCLTYP_F64, "F64", double.class);
    
    
    public int id, size;
    public String name;
    public Class<?> javaType;
    
    VarType(int id, String name, Class<?> javaType) {
        this.id = id;
        this.name = name;
        // Byte size comes from the code's low two bits: e.g. U32 (2) gives 4, I16 (5) gives 5 & 3
        // = 1 and so 2, and BOOL (8) gives 1.
        this.size = 1 << (id & 3);
        this.javaType = javaType;
    }
    
    public static VarType byID(int id) {
        for (VarType varType : VarType.values()) {
            if (varType.id == id) return varType;
        }
        throw new IllegalArgumentException("No type with that ID: " + id);
    }
    
    public static VarType byName(String name) {
        for (VarType varType : VarType.values()) {
            if (varType.name.equals(name)) return varType;
        }
        throw new IllegalArgumentException("No type with name: " + name);
    }
}
