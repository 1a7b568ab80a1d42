/*
 * Read-only table of process variables, sorted by VarInfo's natural order. It shows each
 * variable's id, name, type and latest value. Values are pushed in through setData, keyed by
 * VarInfo, and kept across calls. A per-row hex flag is stored here for PVTableCellRenderer to
 * read.
 */
package org.quanovik.clbv2.remote.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.quanovik.clbv2.remote.pv.VarInfo;

public class PVTableModel implements TableModel {

    private List<TableModelListener> _listeners = new ArrayList<>();
    private VarInfo[] _variables;
    private boolean[] _asHex;
    private Map<VarInfo, Object> _data = new HashMap<>();
    private String[] _columnNames = {"ID", "Name", "Type", "Value"};
    private Class<?>[] _columnClasses = {String.class, String.class, String.class, Object.class};

    public PVTableModel(List<VarInfo> variables) {
        _variables = new VarInfo[variables.size()];
	// Every row starts as hex. Flags are indexed by sorted row position.
	_asHex = new boolean[variables.size()];
	Arrays.fill(_asHex, true);
        variables.toArray(_variables);

        // Sorting happens after the copy. Row indices used in setAsHex and getValueAt refer to
        // this sorted order.
        Arrays.sort(_variables);
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        if (_listeners.contains(l))
            return;
        _listeners.add(l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        if (!_listeners.contains(l))
            return;
        _listeners.remove(l);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return _columnClasses[columnIndex];
    }

    @Override
    public int getColumnCount() {
        return _columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return _columnNames[columnIndex];
    }

    @Override
    public int getRowCount() {
        return _variables.length;
    }

    private void emitEvent(TableModelEvent e) {
        for (TableModelListener l : _listeners)
            l.tableChanged(e);
    }

    public void setData(Map<VarInfo, ?> update) {
        // Merges the update: keys not in it keep their old values. The event covers column 3 of
        // every row, and with no variables its last row is -1.
        _data.putAll(update);
        emitEvent(new TableModelEvent(this, 0, _variables.length - 1, 3));
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        VarInfo vi = _variables[rowIndex];
        switch (columnIndex) {
            case 0: // id
                // The id is shown as eight uppercase hex digits.
                return String.format("%08X", vi.id);
            case 1: // name
                return vi.name;
            case 2: // type
                return vi.typeString();
            case 3: // value
                // Null until data arrives; the renderer shows it as "<null>".
                return _data.containsKey(vi) ? _data.get(vi) : null;
        }
        return null;
    }

    public VarInfo[] varInfo() {
        // Returns the internal sorted array itself.
        return _variables;
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // No cell is editable, and setValueAt does nothing.
        return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }
    
    public boolean asHex(int row) {
	return _asHex[row];
    }
    
    public void setAsHex(int row, boolean asHex) {
	// No event is fired, so the new format appears only when the row is next rendered.
	_asHex[row] = asHex;
    }

}
