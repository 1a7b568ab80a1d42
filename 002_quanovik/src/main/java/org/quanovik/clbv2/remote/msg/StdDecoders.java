/*
 * Shared MessageDecoder instances that turn a MessageReader's content into Java values: nothing, a
 * single I32, F32 or boolean, a U16-counted array of I32 words, or a map from process variable ID
 * to value. The variable list decoder passes the reader to the VarInfo found in ProcVar.VAR_INFO
 * for each ID, so that table decides how many bytes each value takes.
 */
package org.quanovik.clbv2.remote.msg;

import java.util.HashMap;
import java.util.Map;

import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.VarInfo;

public class StdDecoders {
    public static final MessageDecoder<Void> VOID = new MessageDecoder<Void>() {
        @Override
        public Void decodeMessage(MessageReader mr) {
            // Any content at all is an error rather than being ignored.
            if (mr.length != 0) throw new MessageException("Void response expects no content in message");
            return null;
        }
    };
    
    public static final MessageDecoder<Integer> I32 = new MessageDecoder<Integer>() {
        @Override
        public Integer decodeMessage(MessageReader mr) {
            return mr.readI32();
        }
    };
    
    public static final MessageDecoder<Float> F32 = new MessageDecoder<Float>() {
        @Override
        public Float decodeMessage(MessageReader mr) {
            return mr.readF32();
        }
    };
    
    public static final MessageDecoder<Boolean> BOOL = new MessageDecoder<Boolean>() {
        @Override
        public Boolean decodeMessage(MessageReader mr) {
            return mr.readBool();
        }
    };
    
    public static final MessageDecoder<int[]> VAR_INT_ARR = new MessageDecoder<int[]>() {
        @Override
        public int[] decodeMessage(MessageReader mr) {
            // Two bytes are needed for the U16 element count; e.g. a count of 3 is followed by
            // three I32 reads, giving a three-element array.
            if (mr.length < 2) throw new MessageException("Array response has no content");
            int len = mr.readU16();
            int[] words = new int[len];
            for (int i = 0; i < len; ++i) {
                words[i] = mr.readI32();
            }
            return words;
        }
    };
    
    private static class VarListMessageDecoder implements MessageDecoder<Map<Integer, Object>> {
        @Override
        public Map<Integer, Object> decodeMessage(MessageReader mr) {
            int count = mr.readU16();
            Map<Integer, Object> results = new HashMap<Integer, Object>();
            for (int i = 0; i < count; ++i) {
                int varId = mr.readI32();
                // An unknown ID ends the whole decode, since the size of its value, and so the
                // position of the next entry, cannot be known.
                if (!ProcVar.VAR_INFO.containsKey(varId)) throw new MessageException(String.format("Unknown variable ID: %08x", varId));
                
                VarInfo vi = ProcVar.VAR_INFO.get(varId);
                // A repeated ID keeps the last value read.
                results.put(varId, vi.read(mr));
            }
            return results;
        }
    }
    
    public static final MessageDecoder<Map<Integer, Object>> VAR_LIST_DECODER =
        new VarListMessageDecoder();
}
