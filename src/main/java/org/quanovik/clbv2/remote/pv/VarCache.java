/*
 * Keeps two maps of process variable values keyed by ID: live values from update and pending
 * values from stage, each notifying the listeners registered for the changed IDs plus those
 * registered with ANY. flushStaged hands the pending map over and remembers its IDs, so the
 * following update reports them even if their values did not change. Incoming values are first
 * converted to each variable's Java type, and only actual changes are stored or reported.
 */
package org.quanovik.clbv2.remote.pv;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quanovik.tools.DefaultMap;
import org.quanovik.tools.FilterMap;
import org.quanovik.tools.Utils;

public class VarCache {
    private Map<Integer, Object> _vars;
    private Map<Integer, Object> _staged;    
    private Map<Integer, Set<VariableListener>> _listeners;
    private Set<Integer> _updateStaged;
    
    private static final int ANY_ID = -1;
    /**
     * Listeners added for this list hear about every change, through the reserved key -1.
     */
    public static final List<Integer> ANY = Collections.singletonList(ANY_ID);
    
    public VarCache() {
        _vars = new HashMap<Integer, Object>();
        _staged = new HashMap<Integer, Object>();
        _listeners = new HashMap<Integer, Set<VariableListener>>();
        _updateStaged = new HashSet<Integer>();
        // The ANY set exists from the start, so findByVarID can add it without a null check.
        _listeners.put(ANY_ID, new HashSet<VariableListener>());
    }

    private Set<VariableListener> findByVarID(Collection<Integer> varIds) {
        Set<VariableListener> vls = new HashSet<VariableListener>();
        for (Integer k : varIds) {
            if (!_listeners.containsKey(k)) continue;
            // Merging into one set means a listener registered for several changed IDs is called
            // once, with all of them.
            vls.addAll(_listeners.get(k));
        }
        vls.addAll(_listeners.get(ANY_ID));
        return vls;
    }
    
    public void update(Map<Integer, Object> vars) {
        Set<Integer> varIds = putIfChanged(_vars, vars);
        // The IDs sent by the last flushStaged are reported once here and then forgotten.
        varIds.addAll(_updateStaged);
        _updateStaged.clear();
        if (varIds.size() == 0) return;
        
        Set<VariableListener> vls = findByVarID(varIds);
        
        for (VariableListener vl : vls) {
            vl.variablesUpdated(varIds);
        }
    }
    
    public void stage(Map<Integer, Object> vars) {
        Set<Integer> varIds = putIfChanged(_staged, vars);
        if (varIds.size() == 0) return;
        
        Set<VariableListener> vls = findByVarID(varIds);
        
        for (VariableListener vl : vls) {
            vl.variablesStaged(varIds);
        }
    }
    
    private boolean isEqual(Object a, Object b) {
        if ((a == null) &&
            (b == null)) return true;
        
        if ((a == null) &&
            (b != null)) return false;
        
        if ((a != null) &&
            (b == null)) return false;
        
        // Values of different classes are never equal, e.g. Integer 1 and Long 1; arrays are
        // compared element by element with equals on the boxed elements.
        if (!a.getClass().equals(b.getClass()))
            return false;
        
        if (a.getClass().isArray()) {
            if (Array.getLength(a) != Array.getLength(b)) return false;
            
            for (int i = 0; i < Array.getLength(a); ++i) {
                if (!Array.get(a, i).equals(Array.get(b, i)))
                    return false;
            }
            return true;
        } else {
            return a.equals(b);
        }
    }
    
    private Set<Integer> putIfChanged(Map<Integer, Object> toUpdate, Map<Integer, Object> toAddToUpdate) {
        Set<Integer> varIds = new HashSet<Integer>();
        for (Map.Entry<Integer, Object> entry : toAddToUpdate.entrySet()) {
            int varId = entry.getKey();
            Object val = entry.getValue();
            
            VarInfo info = ProcVar.VAR_INFO.get(varId);

            // Converted to the variable's Java type before comparing and storing, for example
            // int[] for a four-element I32 variable. An id missing from the table keeps its value.
            if (info != null) val = Utils.makeIt(val, info.javaType());
            
            // A value equal to the live one is skipped for either map, so staging the current live
            // value records nothing, even if a different value is already staged.
            if (_vars.containsKey(varId) && isEqual(_vars.get(varId), val)) continue;
            if (toUpdate.containsKey(varId) && isEqual(toUpdate.get(varId), val)) continue;
            varIds.add(entry.getKey());
            toUpdate.put(entry.getKey(), val);
        }
        return varIds;
    }

    public void stage(int id, Object val) {
        stage(Collections.singletonMap(id, val));
    }
    
    public Map<Integer, Object> get(List<Integer> vars) {
        return new FilterMap<Integer, Object>(_vars, vars);
    }
    
    public Map<Integer, Object> getStaged(List<Integer> vars) {
        return new FilterMap<Integer, Object>(new DefaultMap<Integer, Object>(_staged, _vars), vars);
    }
    
    public Map<Integer, Object> flushStaged() {
        // The old map is returned and a new one takes its place, so later stage calls do not
        // change what the caller holds.
        Map<Integer, Object> tmp = _staged;
        _updateStaged.addAll(tmp.keySet());
        _staged = new HashMap<Integer, Object>();
        
        return tmp;
    }
    
    public void addVarListener(List<Integer> vars, VariableListener varListener) {
        for (Integer varId : vars) {
            // Sets are created lazily per ID; adding the same listener twice to one ID keeps one
            // entry.
            if (!_listeners.containsKey(varId)) _listeners.put(varId, new HashSet<VariableListener>());
            _listeners.get(varId).add(varListener);
        }
    }
    
    public void removeVarListener(List<Integer> vars, VariableListener varListener) {
        for (Integer varId : vars) {
            if (_listeners.containsKey(varId)) _listeners.get(varId).remove(varListener);
        }
    }
    
    public void removeAllVarListener(VariableListener varListener) {
        for (Set<VariableListener> lst : _listeners.values()) {
            // This also removes the listener from the ANY set; emptied sets stay in the map.
            if (lst.contains(varListener)) lst.remove(varListener);
        }
    }

    public <V> V getStaged(int varId, Class<V> clazz, V dflt) {
        Integer k = varId;
        Object v;

        // A staged value wins over the live one; dflt is returned, unconverted, only when neither
        // map has the ID.
        if (_staged.containsKey(k)) {
            v = _staged.get(k);
        } else if (_vars.containsKey(k)) {
            v = _vars.get(k);
        } else {
            return dflt;
        }
        
        // The found value goes through Utils.makeIt and then clazz.cast, which throws
        // ClassCastException if the result is not an instance of clazz.
        return clazz.cast(Utils.makeIt(v, clazz));
    }
}
