/*
 * Presents 31 optics channels as table rows, backed by five cached variables: channel enable,
 * channel status, high voltage, threshold and PMT id. Reading a cell converts the stored DAC bytes
 * into volts or millivolts. An edit clamps the input, converts it back and stages the whole
 * variable in the cache. Cache updates reload the affected fields and notify table listeners about
 * one column or the whole table. The constructor registers for the five variables and runs
 * variablesUpdated once, so every array is filled before the table reads it.
 */
package org.quanovik.clbv2.remote.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.ProcVarUtils;
import org.quanovik.clbv2.remote.pv.VarCache;
import org.quanovik.clbv2.remote.pv.VariableListener;
import org.quanovik.tools.Logger;
import org.quanovik.tools.Macro;

public class OpticsTableModel implements TableModel, VariableListener {

    private final static Logger LOG = Logger.get(OpticsTableModel.class);

    /**
     * Threshold bounds in mV, passed with DAC 0 and 255 as the limits to Macro.RESCALE. setValueAt
     * clamps to the same numbers as literals.
     */
    private final static int PRMS_THRS_MIN_MV = 800;
    private final static int PRMS_THRS_MAX_MV = 2400;
    /**
     * hvV2Dac and hvDac2V pass -700 alongside DAC 0 and -1500 alongside DAC 255. The numerically
     * smaller value is held in the MAX constant.
     */
    private final static int PRMS_HV_MIN_V = -700;
    private final static int PRMS_HV_MAX_V = -1500;

    /**
     * Package-visible converter from millivolts to a DAC byte. Its inverse, thrsDac2Mv, is
     * private.
     */
    static final int thrsMv2Dac(int mv) {
        return Macro.RESCALE(mv, PRMS_THRS_MIN_MV, PRMS_THRS_MAX_MV, 0, 255);
    }

    private static final int thrsDac2Mv(int byt) {
        return Macro.RESCALE(byt, 0, 255, PRMS_THRS_MIN_MV, PRMS_THRS_MAX_MV);
    }

    static final int hvV2Dac(int v) {
        return Macro.RESCALE(v, PRMS_HV_MIN_V, PRMS_HV_MAX_V, 0, 255);
    }

    private static final int hvDac2V(int byt) {
        return Macro.RESCALE(byt, 0, 255, PRMS_HV_MIN_V, PRMS_HV_MAX_V);
    }
    // status bits

    private final static int OPT_STS_ENABLED = Macro.BIT(7);
    /**
     * Each of these bits, when set in a channel's status, adds one word to the Status column.
     */
    private final static int OPT_STS_ERR_COMM = Macro.BIT(6);
    private final static int OPT_STS_ERR_OVERCUR = Macro.BIT(5);
    private final static int OPT_STS_WARN_HRVETO = Macro.BIT(4);

    /**
     * Duplicates are rejected in addTableModelListener, so each listener gets each event once.
     */
    private List<TableModelListener> _listeners = new ArrayList<>();
    /**
     * These three arrays are indexed by column number. Their order must match the cases in
     * getValueAt and setValueAt.
     */
    private String[] _columnNames = {"TDC", "Enable", "Octo Ch", "HighVolt. [V]", "Threshold [mV]", "ID", "Status"};
    private Class<?>[] _columnClasses = {Integer.class, Boolean.class, String.class, Integer.class, Integer.class, String.class, String.class};
    private boolean[] _editable = {false, true, false, true, true, false, false};
    private VarCache _varCache;

    /**
     * Bit n holds the enable state of row n. The 31 rows use bits 0 to 30, so the shift never
     * reaches the int's sign bit.
     */
    private int _chanEnabled;
    /**
     * These arrays are indexed by row. They are replaced from the cache on each update and copied
     * before any edit.
     */
    private short[] _chanStatus;
    private short[] _highVolt;
    private short[] _threshold;
    private long[] _pmtId;

    public OpticsTableModel(VarCache varCache) {
        _varCache = varCache;
        // threshold, high voltage, PMT id, channel status, channel enable
        List<Integer> vars = Arrays.asList(ProcVar.OPT_PMT_THRESHOLD, ProcVar.OPT_PMT_HIGHVOLT, ProcVar.OPT_PMT_ID, ProcVar.OPT_CHAN_STATUS, ProcVar.OPT_CHAN_ENABLE);
        // Registration happens before the initial fill, so no update can arrive with the fields
        // still unset.
        _varCache.addVarListener(vars, this);
        // call the event handler once to initialize the contents

        variablesUpdated(vars);
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        // Repeat registrations are ignored.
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
        // Fixed at 31, matching the 31-element defaults loaded in variablesUpdated.
        return 31;
    }

    private void emitEvent(TableModelEvent e) {
        for (TableModelListener l : _listeners)
            l.tableChanged(e);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0: // TDC
                return rowIndex;
            case 1: // ENABLED
                // With _chanEnabled 0b101, rows 0 and 2 show enabled.
                return (_chanEnabled & (1 << rowIndex)) != 0;
            case 2: // octo channel
                // Rows 0 to 11 are numbered as small channels, and later rows restart from zero:
                // row 13 shows "Large 1".
                if (rowIndex < 12)
                    return String.format("Small %d", rowIndex);
                return String.format("Large %d", rowIndex - 12);
            case 3: // Highvoltage
                return hvDac2V(_highVolt[rowIndex]);
            case 4: // threshold
                return thrsDac2Mv(_threshold[rowIndex]);
            case 5: // ID
                // Zero-padded to at least eight hex digits.
                return String.format("%08x", _pmtId[rowIndex]);
            case 6: {// status
                // Words appear in bit order. If none of the three bits is set, the cell is an
                // empty string.
                StringBuilder sb = new StringBuilder();
                if ((_chanStatus[rowIndex] & OpticsTableModel.OPT_STS_ERR_COMM) != 0)
                    sb.append("i2c ");
                if ((_chanStatus[rowIndex] & OpticsTableModel.OPT_STS_ERR_OVERCUR) != 0)
                    sb.append("overcur ");
                if ((_chanStatus[rowIndex] & OpticsTableModel.OPT_STS_WARN_HRVETO) != 0)
                    sb.append("hr. veto");
                return sb.toString();
            }
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return _editable[columnIndex];
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 1: // ENABLE
                // The cast succeeds because column 1 declares Boolean as its class.
                boolean b = Boolean.class.cast(aValue);
                if (b)
                    _chanEnabled |= (1 << rowIndex);
                else
                    _chanEnabled &= ~(1 << rowIndex);
                // The whole mask is staged, not just the single bit.
                _varCache.stage(ProcVar.OPT_CHAN_ENABLE, _chanEnabled);
                break;
            case 3: // HV
                int hv = Integer.class.cast(aValue);
                // Clamps to the -1500 to -700 V range before conversion: -2000 becomes -1500.
                if (hv < -1500)
                    hv = -1500;
                if (hv > -700)
                    hv = -700;
                // Editing a copy means the array returned by the cache is never written in place.
                _highVolt = Arrays.copyOf(_highVolt, _highVolt.length);
                _highVolt[rowIndex] = (short) hvV2Dac(hv);
                // Logs the DAC byte, not the volts.
                LOG.debug("Staging HV channel %d: %d", rowIndex, _highVolt[rowIndex]);
                _varCache.stage(ProcVar.OPT_PMT_HIGHVOLT, _highVolt);
                break;
            case 4: // threshold
                int thrs = Integer.class.cast(aValue);
                // Clamps to the 800 to 2400 mV range: 3000 becomes 2400.
                if (thrs < 800)
                    thrs = 800;
                if (thrs > 2400)
                    thrs = 2400;
                _threshold = Arrays.copyOf(_threshold, _threshold.length);
                _threshold[rowIndex] = (short) thrsMv2Dac(thrs);
                _varCache.stage(ProcVar.OPT_PMT_THRESHOLD, _threshold);
                break;
        }
    }

    /**
     * Sets a left-aligned renderer on column 2 and preferred widths on columns 0, 1, 2 and 5. The
     * table must already use this model so that those columns exist.
     */
    public void configure(JTable table) {
        // fix renderer
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.LEFT);
        table.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);
        table.getColumnModel().getColumn(0).setPreferredWidth(25);
        table.getColumnModel().getColumn(1).setPreferredWidth(35);
        table.getColumnModel().getColumn(2).setPreferredWidth(45);
        table.getColumnModel().getColumn(5).setPreferredWidth(50);

    }

    ///////////
    @Override
    public void variablesUpdated(Collection<Integer> varIds) {
        LOG.debug("Variables updated: %s", ProcVarUtils.idToNamed(varIds));
        // A field is reloaded only when its id is listed. Without a staged value, it falls back to
        // 0 or a zeroed 31-element array.
        if (varIds.contains(ProcVar.OPT_CHAN_ENABLE)) {
            _chanEnabled = _varCache.getStaged(ProcVar.OPT_CHAN_ENABLE, Integer.class, 0);
        }
        if (varIds.contains(ProcVar.OPT_CHAN_STATUS)) {
            _chanStatus = _varCache.getStaged(ProcVar.OPT_CHAN_STATUS, short[].class, new short[31]);
        }
        if (varIds.contains(ProcVar.OPT_PMT_HIGHVOLT)) {
            _highVolt = _varCache.getStaged(ProcVar.OPT_PMT_HIGHVOLT, short[].class, new short[31]);
        }
        if (varIds.contains(ProcVar.OPT_PMT_THRESHOLD)) {
            _threshold = _varCache.getStaged(ProcVar.OPT_PMT_THRESHOLD, short[].class, new short[31]);
        }
        if (varIds.contains(ProcVar.OPT_PMT_ID)) {
            _pmtId = _varCache.getStaged(ProcVar.OPT_PMT_ID, long[].class, new long[31]);
        }

        // A single-variable update repaints only its column. Any other case sends a whole-table
        // event.
        if (varIds.size() == 1) {
            int id = varIds.iterator().next();
            // Stays 0 for an id outside the switch.
            int col = 0;
            switch (id) {
                case ProcVar.OPT_CHAN_ENABLE: { // channel enable
                    col = 1;
                    break;
                }
                case ProcVar.OPT_PMT_HIGHVOLT: { // high voltage
                    col = 3;
                    break;
                }
                case ProcVar.OPT_PMT_THRESHOLD: { // threshold
                    col = 4;
                    break;
                }
                case ProcVar.OPT_PMT_ID: { // PMT id
                    col = 5;
                    break;
                }
                case ProcVar.OPT_CHAN_STATUS: { // channel status
                    col = 6;
                    break;
                }
            }
            emitEvent(new TableModelEvent(this, 0, 31, col));
        } else
            emitEvent(new TableModelEvent(this));
    }

    /**
     * Staging alone does not change the display; only updates do.
     */
    @Override
    public void variablesStaged(Collection<Integer> varIds) {
    }

}
