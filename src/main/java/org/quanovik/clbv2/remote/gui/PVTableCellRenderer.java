/*
 * Turns raw variable values into display text for PVTableModel rows. render handles null, arrays
 * and numbers, and for numbers it uses the variable's scalar type and the row's hex flag.
 * getTableCellRendererComponent looks up that type and flag by row before passing the text to the
 * default renderer.
 */
package org.quanovik.clbv2.remote.gui;

import java.awt.Component;
import java.lang.reflect.Array;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.quanovik.clbv2.remote.pv.VarInfo;

public class PVTableCellRenderer extends DefaultTableCellRenderer {

    private PVTableModel _model;

    public PVTableCellRenderer(PVTableModel model) {
        _model = model;
    }

    public static String render(Object data, VarInfo vi, boolean asHex) {

        if (data == null)
            return "<null>";

        // Each element is rendered recursively and the array becomes one string, so the Number
        // branch below is skipped. For example, a U8 array {1,2} in hex becomes "0:x01 \n1:x02
        // \n".
        if (data.getClass().isArray()) {
            int len = Array.getLength(data);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++)
                sb.append(i + ":" + render(Array.get(data, i), vi, asHex) + " \n");
            data = sb.toString();
        }

        if (data instanceof Number) {
            Number value = Number.class.cast(data);
            // The hex width depends on the scalar type. A type not listed leaves the mask null and
            // falls through to decimal.
            if (asHex) {
                String mask = null;
                switch (vi.scalarType) {
                    case I8:
                    case U8:
                        mask = "x%02x";
                        break;
                    case I16:
                    case U16:
                        mask = "x%04x";
                        break;
                    case I32:
                    case U32:
                        mask = "x%08x";
                        break;
                    case I64:
                    case U64:
                        mask = "x%016x";
                        break;
                }
                if (mask != null)
                    return String.format(mask, value);
            }
            // Floating values print with %f, which gives six decimals; every other Number uses %d.
            if (value instanceof Float || value instanceof Double)
                return String.format("%f", value);
            else
                return String.format("%d", value);
        }
        return data.toString();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // The row index selects both the VarInfo and the hex flag from the model.
        VarInfo vi = _model.varInfo()[row];
        value = render(value, vi, _model.asHex(row));
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
