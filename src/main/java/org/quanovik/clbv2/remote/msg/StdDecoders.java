package org.quanovik.clbv2.remote.msg;

import java.util.HashMap;
import java.util.Map;

import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.VarInfo;

/**
 * Ready-made decoders for the fixed response layouts; each reads its value from the MessageReader
 * it is given.
 */
public class StdDecoders {
	public static final MessageDecoder<Void> VOID = new MessageDecoder<Void>() {
		@Override
		@SuppressWarnings("boxing")
		public Void decodeMessage(MessageReader mr) {
			// A void response must carry no bytes at all; any content is an error rather than
			// being ignored.
			if (mr.length != 0)
				throw new MessageException(
						"Void response expects no content in message");
			return null;
		}
	};
	/** decodes 32bit signed ints */
	public static final MessageDecoder<Integer> I32 = new MessageDecoder<Integer>() {
		@Override
		@SuppressWarnings("boxing")
		public Integer decodeMessage(MessageReader mr) {
			return mr.readI32();
		}
	};
	/** decodes 16bit signed ints */
	public static final MessageDecoder<Short> I16 = new MessageDecoder<Short>() {
		@Override
		@SuppressWarnings("boxing")
		public Short decodeMessage(MessageReader mr) {
			return mr.readI16();
		}
	};
	/** decodes 8bit signed ints */
	public static final MessageDecoder<Byte> I8 = new MessageDecoder<Byte>() {
		@Override
		@SuppressWarnings("boxing")
		public Byte decodeMessage(MessageReader mr) {
			return mr.readI8();
		}
	};

	/** decodes a 32bit floating point number */
	public static final MessageDecoder<Float> F32 = new MessageDecoder<Float>() {
		@Override
		@SuppressWarnings("boxing")
		public Float decodeMessage(MessageReader mr) {
			return mr.readF32();
		}
	};

	/**
	 * Design: - input= message with single string - output= String
	 */
	public static final MessageDecoder<String> STRING = new MessageDecoder<String>() {
		@Override
		public String decodeMessage(MessageReader mr) {
			return mr.readString();
		}
	};

	/** like STRING, but returns null for an empty message */
	public static final MessageDecoder<String> STRING_LINIENT = new MessageDecoder<String>() {
		@Override
		public String decodeMessage(MessageReader mr) {
			// Checks the bytes left to read, so a response with nothing left after earlier reads
			// also yields null.
			if (mr.available() == 0)
				return null;
			else
				return mr.readString();
		}
	};

	/** decodes a boolean value */
	public static final MessageDecoder<Boolean> BOOL = new MessageDecoder<Boolean>() {
		@Override
		@SuppressWarnings("boxing")
		public Boolean decodeMessage(MessageReader mr) {
			return mr.readBool();
		}
	};

	/**
	 * Decodes a list of 32bit integers. The list is prefixed with the total
	 * number of words (U16).
	 */
	public static final MessageDecoder<int[]> VAR_INT_ARR = new MessageDecoder<int[]>() {
		@Override
		public int[] decodeMessage(MessageReader mr) {
			// At least the two bytes of the U16 count must be present; only the count is checked,
			// not the elements after it.
			if (mr.length < 2)
				throw new MessageException("Array response has no content");
			int len = mr.readU16();
			// The count is unsigned 16-bit, so at most 65535 elements; a count of 0 gives an empty
			// array.
			int[] words = new int[len];
			for (int i = 0; i < len; i++)
				words[i] = mr.readI32();
			return words;
		}
	};

	/**
	 * Decodes a list of byte integers. The list is prefixed with the total
	 * number of bytes (U16).
	 */
	public static final MessageDecoder<byte[]> VAR_BYTE_ARR = new MessageDecoder<byte[]>() {
		@Override
		public byte[] decodeMessage(MessageReader mr) {
			if (mr.length < 2)
				throw new MessageException("Array response has no content");
			int len = mr.readU16();
			byte[] words = new byte[len];
			for (int i = 0; i < len; i++)
				words[i] = mr.readI8();
			return words;
		}
	};

	/*
	 * decodes a list of var/value pairs, returning a map of varId to values.
	 * The list is prefixed with the total number of pairs (stored in 16 bits).
	 * Types of 'value' depend on the actual variable type.
	 */
	public static final MessageDecoder<Map<Integer, Object>> VAR_LIST_DECODER = new VarListMessageDecoder();

	private static class VarListMessageDecoder implements
			MessageDecoder<Map<Integer, Object>> {
		@Override
		public Map<Integer, Object> decodeMessage(MessageReader mr) {
			// The count is an upper bound only: the loop also stops once the reader has no bytes
			// left, so the map may hold fewer entries.
			int count = mr.readU16();
			Map<Integer, Object> results = new HashMap<>();

			for (int i = 0; i < count && mr.available() != 0; i++) {
				int varId = mr.readI32();

				// An unknown ID aborts the whole decode, because without its VarInfo the size of
				// its value is unknown and later pairs cannot be found.
				if (!ProcVar.VAR_INFO.containsKey(varId))
					throw new MessageException(String.format(
							"Unknown variable ID: %08x", varId));

				VarInfo vi = ProcVar.VAR_INFO.get(varId);
				// The value's size and Java type come from the ID itself; a repeated ID overwrites
				// the earlier value.
				results.put(varId, vi.read(mr));
			}

			return results;
		}
	}
}
