/*
 * Converts values between types by reflection, with makeIt picking one rule after another and
 * recursing into arrays one element at a time, while hexDump prints bytes as offset-labelled hex
 * rows and safeLookup gives a labelled placeholder for missing map keys. The number rules come
 * from a converter table that is filled once, when the class is first loaded.
 */
package org.quanovik.tools;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public abstract class Utils {
    private Utils() { }

    /**
     * Holds each numeric target under both its wrapper class and its primitive class, so
     * Integer.class and int.class share the same converter; BigInteger is not in the table and is
     * handled separately in makeIt.
     */
    private static Map<Class<?>,Converter<?,?>> _NUMBER_CONV = new HashMap<>();

    private static interface Converter<F,T> {
        public T convert(F input);
    }

    static {
        Converter<Number,Integer> numConvInt = new Converter<Number,Integer> () {
            @Override public Integer convert(Number input) { return  input.intValue();}
        };

        Converter<Number,Long> numConvLong = new Converter<Number,Long> () {
            @Override public Long convert(Number input) { return  input.longValue();}
        };

        Converter<Number, Short> numConvShort = new Converter<Number, Short> () {
            @Override public Short convert(Number input) { return  input.shortValue();}
        };

        Converter<Number, Byte> numConvByte = new Converter<Number, Byte> () {
            @Override public Byte convert(Number input) { return  input.byteValue();}
        };

        Converter<Number, Float> numConvFloat = new Converter<Number, Float> () {
            @Override public Float convert(Number input) { return  input.floatValue();}
        };

        Converter<Number, Double> numConvDouble = new Converter<Number, Double> () {
            @Override public Double convert(Number input) { return  input.doubleValue();}
        };

        _NUMBER_CONV.put(Integer.class, numConvInt);
        _NUMBER_CONV.put(Integer.TYPE,  numConvInt);
        _NUMBER_CONV.put(Long.class,    numConvLong);
        _NUMBER_CONV.put(Long.TYPE,     numConvLong);
        _NUMBER_CONV.put(Short.class,   numConvShort);
        _NUMBER_CONV.put(Short.TYPE,    numConvShort);
        _NUMBER_CONV.put(Byte.class,    numConvByte);
        _NUMBER_CONV.put(Byte.TYPE,     numConvByte);
        _NUMBER_CONV.put(Float.class,   numConvFloat);
        _NUMBER_CONV.put(Float.TYPE,    numConvFloat);
        _NUMBER_CONV.put(Double.class,  numConvDouble);
        _NUMBER_CONV.put(Double.TYPE,   numConvDouble);
    }


    /**
     * The checks run in order and the first match wins, so a value that already fits the target,
     * such as an Integer asked for as Number, comes back as the same object and is never
     * converted.
     */
    @SuppressWarnings("unchecked")
    public static <T> T makeIt(
        Object value,
        Class<T> toThis
    ) {
        if (value == null)
            return null;


        final Object output;

        if (toThis.isAssignableFrom(value.getClass())) {
            output = value;
        } else if (value instanceof Boolean && toThis == Boolean.TYPE) {
            output = Boolean.class.cast(value).booleanValue();
        } else if (Boolean.TYPE.isInstance(value) && toThis == Boolean.class) {
            output = Boolean.TYPE.cast(value).booleanValue();
        } else if (value instanceof Number && _NUMBER_CONV.containsKey(toThis)) {
            // Returns straight away and skips the final cast; the conversion narrows without range
            // checks, so 300 asked for as Byte gives 44, which is 300 minus 256.
            final Converter<Number,T> c = (Converter<Number,T>) Converter.class.cast(_NUMBER_CONV.get(toThis));
            return c.convert(Number.class.cast(value));
        } else if (value instanceof Number && BigInteger.class.isAssignableFrom(toThis)) {
            // Goes through longValue, so fractions are cut off: a Double of 2.9 becomes BigInteger
            // 2.
            output = BigInteger.valueOf(((Number)value).longValue());
        } else if (String.class.isAssignableFrom(toThis)) {
            // Any non-null value can become a String through toString, so this rule catches
            // whatever the number rules above did not.
            output = value.toString();
        } else if (value.getClass().isArray() && toThis.isArray()) {
            final Class<?> compType = toThis.getComponentType();
            final int len = Array.getLength(value);
            output = Array.newInstance(compType, len);
            for(int i = 0; i < len; i++)
                Array.set(output, i, makeIt(Array.get(value, i), compType));
        } else {
            throw new UnsupportedOperationException(String.format("Conversion from %s to %s", value.getClass(), toThis));
        }

        // Class.cast cannot be used for a primitive target, because a primitive class never counts
        // as an instance of itself, so an unchecked cast hands back the boxed value instead.
        if (toThis.isPrimitive())
            return (T) output;
        return toThis.cast(output);
    }

    public static final void hexDump(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < data.length; i++) {
            // Starts a new row every 16 bytes, headed by the offset in four hex digits, so index
            // 16 opens the row "0010:".
            if (i % 16 == 0)
                sb.append(String.format("\n%04x:", i));
            // Masking with 0xFF turns a negative byte such as -1 into ff instead of a
            // sign-extended value.
            sb.append(String.format(" %02x", 0xFF & data[i]));
            if (i == data.length - 1)
                sb.append('\n');
        }
        System.out.println(sb.toString());
    }

    public static final <T> String safeLookup(Map<T, String> map, T key) {
        // Uses containsKey so a key that is present but mapped to null returns null, and only a
        // missing key gets the "Unknown:" text, for example "Unknown:7" for key 7.
        if (map.containsKey(key))
            return map.get(key);
        return String.format("Unknown:%s", key);
    }
}
