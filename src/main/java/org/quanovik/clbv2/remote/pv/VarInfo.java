/*
 * Describes one process variable whose 32-bit id packs its whole layout: subsystem, index, scalar
 * type, access flags and array length are bit fields that the accessors mask out. The constructor
 * decodes the type and array size once. read and write then walk arraySize scalars through
 * MessageReader or MessageWriter in index order, with the scalar type choosing each wire call, and
 * format renders the decoded values. Equality, hashing and ordering depend on id alone, so two
 * infos with the same id but different names are equal.
 */
package org.quanovik.clbv2.remote.pv;

import java.lang.reflect.Array;
import java.math.BigInteger;

import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.tools.Utils;

public class VarInfo implements Comparable<VarInfo> {

	/** subsystem index mask */
	public static final int SUBSYS_MASK = 7 << 28; // 0x70000000

	/** subsystem shift; determines subsystem number */
	public static final int SUBSYS_SHIFT = 28;

	/** array index mask */
	public static final int VARIDX_MASK = 0xff << 20; // 0x0ff00000

	/** array index shift; */
	public static final int VARIDX_SHIFT = 20;

	/** base type mask */
	public static final int BASETYP_MASK = 3 << 18; // 0x000c0000

	/** base type shift; */
	public static final int BASETYP_SHIFT = 18;

	/** scalar size mask */
	public static final int SCLSIZE_MASK = 3 << 16; // 0x00030000

	/** scalar size shift */
	public static final int SCLSIZE_SHIFT = 16;

	/** complete scalar type (bits 16..19) */
	public static final int SCLTYP_MASK = 0xf << SCLSIZE_SHIFT; // 0x000f0000

	/** scalar type shift */
	public static final int SCLTYP_SHIFT = 16;

	/** scalar type U8 */
	public static final int SCLTYP_U8 = 0;
	/** scalar type U16 */
	public static final int SCLTYP_U16 = 1;
	/** scalar type U32 */
	public static final int SCLTYP_U32 = 2;
	/** scalar type U64 */
	public static final int SCLTYP_U64 = 3;
	/** scalar type I8 */
	public static final int SCLTYP_I8 = 4;
	/** scalar type I16 */
	public static final int SCLTYP_I16 = 5;
	/** scalar type I32 */
	public static final int SCLTYP_I32 = 6;
	/** scalar type I64 */
	public static final int SCLTYP_I64 = 7;
	/** scalar type boolean */
	public static final int SCLTYP_BOOL = 8;

	// 9 is unused
	/** scalar type F(loat) 32. */
	public static final int SCLTYP_F32 = 10;
	/** scalar type D(ouble) */
	public static final int SCLTYP_F64 = 11;

	private static final int BIT(int i) {
		return 1 << i;
	}

	/** bit set if variable is virtual */
	public static final int VIRTUAL = BIT(15); // 0x00008000

	/** variable is readable bit */
	public static final int READABLE = BIT(14); // 0x00004000

	/** variable may be written */
	public static final int WRITABLE = BIT(13); // 0x00002000

	/**
	 * The low 12 bits hold the array length minus one, so 0 means a scalar and 0xfff means 4096
	 * elements.
	 */
	public static final int ARRSIZE_MASK = 0xfff << 0;

	public static final int ARRSIZE_SHIFT = 0;

	public final int id;

	public final String name;

	public final String desc;

	public final VarType scalarType;

	public final int arraySize;

	/**
	 * create a new VarInfo
	 */
	public VarInfo(int id, String name, String desc) {
		super();
		this.id = id;
		this.name = name;
		this.desc = desc;
		// Bits 16..19, the same field as SCLTYP_MASK, select the scalar type; for id 0x10264003
		// this yields 6, the SCLTYP_I32 code.
		this.scalarType = VarType.byID((id & 0xf << 16) >> 16);
		// Adds one to the stored length field: id 0x10264003 has field 3 and gets four elements,
		// while field 0 gives a scalar.
		this.arraySize = ((id & 0xfff) >> ARRSIZE_SHIFT) + 1;
	}

	public boolean isArray() {
		return arraySize != 1;
	}

	public String typeString() {
		if (arraySize == 1)
			return scalarType.name();
		return scalarType.name() + "[" + arraySize + "]";
	}

	public int varSize() {
		return scalarType.size * arraySize;
	}

	/**
	 * Bit 31 lies outside SUBSYS_MASK, so the signed shift cannot pull in a sign; id 0x10264003
	 * gives subsystem 1.
	 */
	public int subsys() {
		return (id & SUBSYS_MASK) >> SUBSYS_SHIFT;
	}

	/**
	 * Bits 20..27; for id 0x10264003 the index is 2.
	 */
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
		return (id & VIRTUAL) != 0;
	}

	/**
	 * Derived from id only, matching equals, which ignores name and desc.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	/** ignores name and description */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VarInfo other = (VarInfo) obj;
		if (id != other.id)
			return false;
		return true;
	}

	/**
	 * Picks the MessageReader call that matches the scalar type and returns its boxed result,
	 * which read either returns directly or stores into the array.
	 */
	private Object readScalar(MessageReader mr) {
		switch (scalarType) {
		case I8:
			return mr.readI8();
		case I16:
			return mr.readI16();
		case I32:
			return mr.readI32();
		case I64:
			return mr.readI64();
		case U8:
			return mr.readU8();
		case U16:
			return mr.readU16();
		case U32:
			return mr.readU32();
		case U64:
			return mr.readU64();
		case BOOL:
			return mr.readBool();
		case F32:
			return mr.readF32();
		case F64:
			return mr.readF64();
		}
		assert false : "Scalar type unknown";
		return null;
	}

	public Object read(MessageReader mr) {
		if (isArray()) {
			// Builds an array of the VarType element class; Array.set unboxes each value as
			// needed, and elements are taken from the reader in index order, arraySize scalars in
			// all.
			Object arr = Array.newInstance(scalarType.javaType, arraySize);
			for (int i = 0; i < arraySize; i++) {
				Array.set(arr, i, readScalar(mr));
			}
			return arr;
		}
		{
			return readScalar(mr);
		}
	}

	/** sort in DEscending order */
	@Override
	public int compareTo(VarInfo o) {
		// Positive when o has the larger id, so a sorted collection puts higher ids first.
		return o.id - this.id;
	}

	/**
	 * When isArray is true, value must be an array with at least arraySize elements; they are
	 * written in index order, mirroring read.
	 */
	public void write(MessageWriter mw, Object value) {
		if (isArray()) {
			for (int i = 0; i < arraySize; i++) {
				writeScalar(mw, Array.get(value, i));
			}
		} else
			writeScalar(mw, value);
	}

	/**
	 * Each case converts through Utils.makeIt to the type the writer call takes; unsigned types
	 * use the next wider Java type (U8 as short, U16 as int, U32 as long, U64 as BigInteger). F32
	 * and F64 throw, so float variables can be read but not written here.
	 */
	private void writeScalar(MessageWriter mw, Object object) {
		switch (scalarType) {
		case I8:
			mw.writeI8(Utils.makeIt(object, Byte.TYPE));
			break;
		case I16:
			mw.writeI16(Utils.makeIt(object, Short.TYPE));
			break;
		case I32:
			mw.writeI32(Utils.makeIt(object, Integer.TYPE));
			break;
		case I64:
			mw.writeI64(Utils.makeIt(object, Long.TYPE));
			break;
		case U8:
			mw.writeU8(Utils.makeIt(object, Short.TYPE));
			break;
		case U16:
			mw.writeU16(Utils.makeIt(object, Integer.TYPE));
			break;
		case U32:
			mw.writeU32(Utils.makeIt(object, Long.TYPE));
			break;
		case U64:
			mw.writeU64(Utils.makeIt(object, BigInteger.class));
			break;
		case BOOL:
			mw.writeBoolean(Utils.makeIt(object, Boolean.TYPE));
			break;
		default:
			assert false : "Unknown type";
			break;
		case F32:
			throw new UnsupportedOperationException("write F32");
		case F64:
			throw new UnsupportedOperationException("write F64");
		}
	}

	public Class<?> javaType() {
		Class<?> clazz;
		clazz = scalarType.javaType;
		if (isArray()) {
			// Creates an array only to obtain its class, e.g. int[].class for an int element type.
			Object o = Array.newInstance(clazz, arraySize);
			clazz = o.getClass();
		}
		return clazz;
	}

	public String format(Object data, boolean asHex) {
		if (data == null)
			return "<null>";
		// Arrays are formatted element by element, recursing with the same asHex flag, which gives
		// output such as [1,2,3].
		if (data.getClass().isArray()) {
			int len = Array.getLength(data);
			StringBuilder sb;
			sb = new StringBuilder("[");
			sb.append(format(Array.get(data, 0), asHex));
			for (int i = 1; i < len; i++)
				sb.append("," + format(Array.get(data, i), asHex));
			sb.append(']');
			return sb.toString();
		} else if (data instanceof Number) {
			Number value = Number.class.cast(data);
			if (asHex) {
				String mask = null;
				// The hex width follows the variable's scalar type, not the runtime class of
				// value; BOOL, F32 and F64 leave mask null and fall through to decimal formatting.
				switch (scalarType) {
				case I8:
				case U8:
					mask = "x%02x";
					break;
				case I16:
				case U16:
					mask = "x%04x";
					break;
				case I32:
				case U32:
					mask = "x%08x";
					break;
				case I64:
				case U64:
					mask = "x%016x";
					break;
				default:
					break;
				}
				if (mask != null)
					return String.format(mask, value);
			}
			if (value instanceof Float || value instanceof Double) {
				return String.format("%f", value);
			} else {
				return String.format("%d", value);
			}
		} else {
			return data.toString();
		}
	}

}
