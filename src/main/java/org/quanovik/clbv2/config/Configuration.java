package org.quanovik.clbv2.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quanovik.clbv2.remote.msg.MessageWriter;

/**
 * A set of configuration values
 */
public class Configuration {
    /** The default schema to which this class adheres */
    public static final Schema DEFAULT_SCHEMA = new Schema();

    private String _name;
    private int _parentChecksum = 0;
    private String _parentName;
    /**
     * Values are keyed by variable ID, so setting an ID again replaces its earlier value.
     */
    private Map<Integer,Object> _values = new HashMap<>();
    public Configuration(String name, String parentConfigName, int parentConfigChecksum) {
        _name = name;
        _parentName = parentConfigName;
        _parentChecksum = parentConfigChecksum;
    }

    /**
     * A null parent gives no parent name and a parent checksum of 0, so hasParent() then returns
     * false.
     */
    public Configuration(String name, Configuration parent) {
        this(name, parent != null ? parent._name : null, parent != null ? parent.checksum() : 0);
    }

    public Configuration(String name) {
        this(name, null, 0);
    }

    /**
     * Checks if the value can be set
     * @param id ID of the variable
     * @param value Value to be set
     */
    private void checkValue(int id, Object value) {
        // TODO Check value
    }

    /**
     * Set some value
     * @param id ID of the variable
     * @param value Value to set
     */
    public void set(int id, Object value) {
        checkValue(id, value);
        _values.put(id, value);
    }

    /**
     * Retrieve some value in this config
     * @param id ID of the requested variable
     * @return VAlue of the requested variable
     */
    public Object get(int id) {
        // Returns null both for an ID that was never set and for one set to null.
        return _values.get(id);
    }

    public String name() {
        return _name;
    }

    /**
     * Only the parent name decides this; the parent checksum is not consulted.
     */
    public boolean hasParent() {
        return _parentName != null;
    }

    public String parentName() {
        return _parentName;
    }

    public List<MessageWriter> serialize(int maxSize) {
        for(Map.Entry<Integer, Object> pair : _values.entrySet()) {

        }
        return null;
    }

    public int checksum() {
        for(Map.Entry<Integer, Object> pair : _values.entrySet()) {

        }
        return 0;
    }
}
