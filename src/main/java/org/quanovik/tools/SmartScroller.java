package org.quanovik.tools;

import java.awt.Component;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
 * Keeps a scroll pane at the end of its content while content is added, unless the user has
 * scrolled away from the end. Scrolling back to the end makes it follow again.
 */
public class SmartScroller implements ChangeListener {

    private final JScrollBar _bar;
    private boolean _atEnd = true;
    private int _lastMax;

    public SmartScroller(JScrollPane scrollPane) {
        // A text view would move its caret, and so the view, on its own; scrolling is left to
        // this class.
        Component view = scrollPane.getViewport().getView();
        if (view instanceof JTextComponent) {
            Caret caret = ((JTextComponent) view).getCaret();
            if (caret instanceof DefaultCaret) {
                ((DefaultCaret) caret).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            }
        }
        _bar = scrollPane.getVerticalScrollBar();
        _lastMax = _bar.getMaximum();
        _bar.getModel().addChangeListener(this);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        BoundedRangeModel m = _bar.getModel();
        if (m.getMaximum() != _lastMax) {
            // The content changed size: follow it only if the view was at the end before.
            _lastMax = m.getMaximum();
            if (_atEnd) {
                m.setValue(m.getMaximum() - m.getExtent());
            }
        } else {
            _atEnd = m.getValue() + m.getExtent() >= m.getMaximum();
        }
    }
}
