/*
 * Declares named options and positional arguments, then parses a command line into a tag-to-value
 * map that typed accessors read. addArgument and addPositionalArgument must run before parse.
 * parse turns each token into a value with parseValue and stores it through updateValue, which
 * keeps a list for repeatable arguments and rejects a second value otherwise. Accessors either
 * fall back to a default or throw when a tag is absent, and printHelp prints what was declared.
 */
package org.quanovik.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleArgumentParser {
    public static enum ArgType {
        STRING,
        INT,
        FLAG
    }

    /**
     * Describes one argument; multiple means repeated occurrences are collected into a list
     * instead of being rejected.
     */
    public static class ArgDesc {
        ArgType type;
        String tag;
        boolean multiple;
        String descr;
    }

    public Map<String, ArgDesc> _kArgs;
    public List<ArgDesc> _vArgs;
    /**
     * Parsed values by tag: a single value, or an ArrayList for multiple arguments. Flags store
     * null, so only their presence counts.
     */
    public Map<String, Object> _values;
    private String _name;

    public SimpleArgumentParser(String name) {
        _kArgs = new HashMap<String, ArgDesc>();
        _vArgs = new ArrayList<ArgDesc>();
        _values = new HashMap<String, Object>();
        _name = name;
    }

    public void addArgument(String tag, ArgType type, String descr, boolean multiple) {
        ArgDesc argDesc = new ArgDesc();
        argDesc.type = type;
        argDesc.descr = descr;
        argDesc.multiple = multiple;
        argDesc.tag  = tag;
        _kArgs.put(tag, argDesc);
    }

    public void addPositionalArgument(String tag, ArgType type, String descr, boolean multiple) {
        // The assert is checked only when the JVM runs with -ea; otherwise a FLAG positional is
        // accepted and its values parse to null.
        assert(type != ArgType.FLAG);
        ArgDesc argDesc = new ArgDesc();
        argDesc.type = type;
        argDesc.tag = tag;
        argDesc.multiple = multiple;
        argDesc.descr = descr;
        _vArgs.add(argDesc);
    }

    /**
     * Tokens are read left to right, and only the prefix "--" marks an option, so "-x" or "-5"
     * counts as positional. Call parse once per instance: values are never cleared, so a second
     * call fails on any single-value tag seen again.
     */
    public void parse(String[] args) {
        int i = 0;
        int p = 0;
        while (i < args.length) {
            String v = args[i];
            i++;
            if (v.startsWith("--")) {
                String tag = v.substring(2);
                if (!_kArgs.containsKey(tag))
                    throw new RuntimeException(String.format("Tag %s does not exist", tag));
                ArgDesc ad = _kArgs.get(tag);
                if (ad.type == ArgType.FLAG) {
                    updateValue(ad, null);
                    continue;
                }                
               // i already points past the tag, so i == args.length means the tag was the last
               // token; otherwise the next token is taken as its value even if it starts with
               // "--".
               if (i == args.length) {
                    throw new RuntimeException(String.format("Tag %s expects value", tag));        
                }
                updateValue(ad, parseValue(ad.type, args[i]));
                i++;
            } else {
                if (p >= _vArgs.size()) {
                    throw new RuntimeException("Unexpcected positional argument");
                }
                ArgDesc ad = _vArgs.get(p);
                updateValue(ad, parseValue(ad.type, v));
                // p stays on a multiple positional, so that positional absorbs every later
                // positional token. For example, with one multiple positional ip and an INT option
                // n, the tokens a --n 3 b give ip = [a, b].
                if (!ad.multiple) 
                    p++;
            }
        }
    }

    public boolean hasTag(String tag) {
        return _values.containsKey(tag);
    }

    /**
     * Returns the default only when the tag was never given.
     */
    public int intValue(String tag, int val) {
        if (!_values.containsKey(tag)) return val;
        return Integer.class.cast(_values.get(tag));
    }

    public int intValue(String tag) {
        if (!_values.containsKey(tag)) { throw new RuntimeException(String.format("Value %s is required", tag)); }
        return Integer.class.cast(_values.get(tag));
    }

    public List<Integer> intValues(String tag) {
        if (!_values.containsKey(tag)) return Collections.emptyList();
        // Unchecked cast: the list holds whatever parseValue produced for that tag.
        return (List<Integer>) _values.get(tag);
    }

    public String textValue(String tag, String val) {
        if (!_values.containsKey(tag)) return val;
        return String.class.cast(_values.get(tag));
    }

    public String textValue(String tag) {
        if (!_values.containsKey(tag)) { throw new RuntimeException(String.format("Value %s is required", tag)); }
        return String.class.cast(_values.get(tag));
    }

    public List<String> textValues(String tag) {
        if (!_values.containsKey(tag)) return Collections.emptyList();
        return (List<String>) _values.get(tag);
    }

    private void updateValue(ArgDesc ad, Object object) {
        boolean contains = _values.containsKey(ad.tag);
        if (ad.multiple) {
            // The list is created on the first occurrence and appended to on each later one.
            if (!contains) _values.put(ad.tag, new ArrayList<Object>());
            ((ArrayList<Object>) _values.get(ad.tag)).add(object);
        } else {
            if (contains) 
                throw new RuntimeException(String.format("Value %s can only occur once", ad.tag));
            _values.put(ad.tag, object);
        }
        
    }

    private Object parseValue(ArgType type, String text) {
        switch (type) {
            case INT: 
            // Hex is parsed unsigned, so 0xFFFFFFFF yields -1. Decimal text goes through parseInt,
            // and malformed text throws NumberFormatException out of parse.
            if (text.startsWith("0x"))  return Integer.parseUnsignedInt(text.substring(2), 16);
            else return Integer.parseInt(text);

            case STRING: return text;
            default : 
                return null;
        }

    }

    /**
     * Options print in HashMap order, not the order they were added. The "--" plus a width of 10
     * matches the 12-column positional names, so the descriptions line up.
     */
    public void printHelp() {
        System.out.printf("\nUsage: %s [options]", _name);
        for (ArgDesc ad : _vArgs) {
            System.out.printf(" %s", ad.tag);
            if (ad.multiple) System.out.print("...");
        }
        System.out.println();
        System.out.println();
        for (ArgDesc ad : _vArgs) {
            System.out.printf(" %-12s %s\n", ad.tag, ad.descr);
        }
        System.out.println("\nOptions:");
        for (ArgDesc ad : _kArgs.values()) {
            System.out.printf(" --%-10s %s\n", ad.tag, ad.descr);
        }

        
    }
}
