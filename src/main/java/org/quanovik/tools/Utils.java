/*
 * Static helpers grouped in a class that cannot be instantiated: a reflective value converter
 * backed by a table of numeric converters built once at class load, plus a hex dumper to standard
 * output, a map lookup with a text fallback, a dotted four-part IP check, stack-trace capture and
 * a bit-mask builder. Only the converter uses shared state, and that table is filled before any
 * method can run.
 */
package org.quanovik.tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class Utils {

    private Utils() {
    }

    /**
     * Keyed by both the wrapper and the primitive class, so a target of Integer.class or int.class
     * finds the same converter.
     */
    private static Map<Class<?>, Converter<?, ?>> _NUMBER_CONV;

    static {
        _NUMBER_CONV = new HashMap<>();
        Converter<Number, Integer> numConvInt = new Converter<Number, Integer>() {
            public Integer convert(Number i) {
                return i.intValue();
            }
        };
        Converter<Number, Long> numConvLong = new Converter<Number, Long>() {
            public Long convert(Number i) {
                return i.longValue();
            }
        };
        Converter<Number, Short> numConvShort = new Converter<Number, Short>() {
            public Short convert(Number i) {
                return i.shortValue();
            }
        };
        Converter<Number, Byte> numConvByte = new Converter<Number, Byte>() {
            public Byte convert(Number i) {
                return i.byteValue();
            }
        };
        Converter<Number, Float> numConvFloat = new Converter<Number, Float>() {
            public Float convert(Number i) {
                return i.floatValue();
            }
        };
        Converter<Number, Double> numConvDouble = new Converter<Number, Double>() {
            public Double convert(Number i) {
                return i.doubleValue();
            }
        };
        _NUMBER_CONV.put(Integer.class, numConvInt);
        _NUMBER_CONV.put(int.class, numConvInt);
        _NUMBER_CONV.put(Long.class, numConvLong);
        _NUMBER_CONV.put(long.class, numConvLong);
        _NUMBER_CONV.put(Short.class, numConvShort);
        _NUMBER_CONV.put(short.class, numConvShort);
        _NUMBER_CONV.put(Byte.class, numConvByte);
        _NUMBER_CONV.put(byte.class, numConvByte);
        _NUMBER_CONV.put(Float.class, numConvFloat);
        _NUMBER_CONV.put(float.class, numConvFloat);
        _NUMBER_CONV.put(Double.class, numConvDouble);
        _NUMBER_CONV.put(double.class, numConvDouble);
    }

    // Converts a value to the requested type: numbers between numeric types,
    // anything to String, and arrays or collections element by element
    public static <T> T makeIt(Object value, Class<T> toThis) {
        if (value == null) {
            return null;
        }

        Object output;

        // Order matters: a value already of the target type is returned unchanged before any
        // conversion is tried, and the String branch comes before the array branches, so an array
        // asked for as String yields its toString text.
        if (toThis.isAssignableFrom(value.getClass())) {
            output = value;
        } else if (value instanceof Boolean && toThis == boolean.class) {
            output = Boolean.class.cast(value).booleanValue();

        } else if (boolean.class.isInstance(value) && toThis == Boolean.class) {
            output = (boolean.class.cast(value)).booleanValue();

        } else if (value instanceof Number && _NUMBER_CONV.containsKey(toThis)) {
            // Narrowing follows Number semantics, so 300 asked for as byte becomes 44 and 2.7
            // asked for as int becomes 2; this branch returns at once and skips the final cast.
            Converter<Number, T> c = Converter.class.cast(_NUMBER_CONV.get(toThis));
            return c.convert(Number.class.cast(value));
        } else if ((value instanceof Number) && BigInteger.class.isAssignableFrom(toThis)) {
            // Goes through longValue, so fractions are dropped: 2.7 becomes 2.
            output = BigInteger.valueOf(((Number) value).longValue());

        } else if (String.class.isAssignableFrom(toThis)) {
            output = value.toString();
        } else if (value.getClass().isArray() && toThis.isArray()) {

            Class<?> compType = toThis.getComponentType();
            int len = Array.getLength(value);
            output = Array.newInstance(compType, len);
            for (int i = 0; i < len; i++) {
                // Each element is converted recursively to the component type, so nested arrays
                // are converted level by level.
                Object targetVal = makeIt(Array.get(value, i), compType);
                Array.set(output, i, targetVal);
            }
        } else if ((value instanceof Collection) && toThis.isArray()) {
            Class<?> compType = toThis.getComponentType();
            int len = Collection.class.cast(value).size();
            output = Array.newInstance(compType, len);
            int i = 0;
            for (Object o : Collection.class.cast(value)) {
                Array.set(output, i, makeIt(o, compType));
                i++;
            }
        } else {
            throw new UnsupportedOperationException(
                    String.format("Conversion from %s to %s", value.getClass(), toThis));
        }
        // Class.cast rejects every value when the target is a primitive class, so boxed results
        // for primitive targets are returned through an unchecked cast instead.
        if (toThis.isPrimitive()) {
            return (T) output;
        }
        return toThis.cast(output);
    }

    /**
     * Single-method conversion used by the numeric table; each instance unboxes a Number to one
     * wrapper type.
     */
    private interface Converter<F, T> {

        T convert(F input);
    }

    public static final void hexDump(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Starts a new row every 16 bytes, labelled with its four-digit hex offset; for 20
            // bytes the rows begin at 0000 and 0010.
            if (i % 16 == 0) {
                sb.append(String.format("\n%04x:", i));
            }
            // Masking with 0xff turns the byte into a non-negative int, so each byte prints as two
            // digits from 00 to ff.
            sb.append(String.format(" %02x", data[i] & 0xff));
            if (i == data.length - 1) {
                sb.append('\n');
            }
        }
        System.out.println(sb.toString());
    }

    public static final<T> String safeLookup(Map<T,String> map, T key) {
        // containsKey is checked rather than testing get for null, so a key explicitly mapped to
        // null returns null, while a missing key 7 gives "Unknown:7".
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return String.format("Unknown:%s", key);
        }
    }

    public static boolean validIP(String ip) {
        try {
            if (ip == null || ip.isEmpty()) {
                return false;
            }

            // split drops trailing empty strings, so "1.2.3.4." still gives four parts; the
            // endsWith check below rejects it.
            String[] parts = ip.split("\\.");
            if (parts.length != 4) {
                return false;
            }

            for (String s : parts) {
                // An empty part, as in "1..2.3", makes parseInt throw, which the catch turns into
                // false.
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            }
            if (ip.endsWith(".")) {
                return false;
            }

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static String getStackTraceAsString(final Throwable t) {
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    // Mask of cnt + 1 set bits, starting at bit off
    public static int bitMask(int off, int cnt) {
        // Built in a long so the shift does not wrap at 32 bits before truncation; off 4 and cnt 2
        // give ((1 << 3) - 1) << 4 = 0x70.
        return (int) ((((1L << (cnt + 1)) - 1) << off));
    }
}
