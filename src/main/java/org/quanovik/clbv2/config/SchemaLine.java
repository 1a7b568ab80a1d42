package org.quanovik.clbv2.config;

import org.quanovik.clbv2.remote.pv.VarType;

/**
 * A line in a config schema describing a config variable
 */
public class SchemaLine implements Comparable<SchemaLine> {
    /** The ID of the given schema line */
    public final int id;
    /** The name of the given schema line */
    public final String name;
    /** The type of the given schema line */
    public final VarType type;
    /** The dimensions of said schema line */
    public final int[] dims;

    /**
     * Creates a new schema line from an ID, a name, a type and any number of dimensions
     * @param id
     * @param name
     * @param type
     * @param dims
     */
    public SchemaLine(int id, String name, VarType type, int[] dims) {
        this.id = id;
        this.name = name;
        this.type = type;
        // The array is stored as given, so later changes by the caller show up here.
        this.dims = dims;
    }

    /**
     * Creates a new schema line from an ID, a name and a type
     * @param id
     * @param name
     * @param type
     */
    public SchemaLine(int id, String name, VarType type) {
        // With no dimensions, dims is null rather than an empty array.
        this(id, name, type, null);
    }

    /**
     * Creates a new schema line from an ID, a name, a type and a dimension (0 or a value)
     * @param id
     * @param name
     * @param type
     * @param size
     */
    public SchemaLine(int id, String name, VarType type, int size) {
        this(id, name, type, new int[] { size });
    }

    /**
     * Equality, hash and ordering depend on the ID only, so two lines with the same ID are
     * interchangeable in sets even if name, type or dims differ.
     */
    @Override
    public boolean equals(Object obj) {
        if(!SchemaLine.class.isInstance(obj)) return false;
        return SchemaLine.class.cast(obj).id == id;
    }

    @Override
    public int hashCode() {
        return id * 104723;
    }

    @Override
    public int compareTo(SchemaLine o) {
        // An explicit comparison instead of subtraction avoids overflow for IDs far apart, such as
        // Integer.MIN_VALUE against 1.
        return id < o.id ? -1 : (id > o.id ? 1 : 0);
    }
}
