// Stand-in for InstallAnywhere's class of the same name, with only the members this code calls.
package com.zerog.ia.api.pub.controls;

import java.awt.event.ItemListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * One radio button an item, all in one button group, so at most one is chosen. The three style
 * numbers are not used by this stand-in.
 */
public class IAChoiceGroup extends JPanel {
    private static final long serialVersionUID = 1L;
    private final ButtonGroup group = new ButtonGroup();
    private final Map<String, JRadioButton> items = new LinkedHashMap<>();

    public IAChoiceGroup(int type, int columns, int style) {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    }

    /** The value is not kept: callers find the chosen item by its label. */
    public void addItem(String label, boolean selected, Object value) {
        JRadioButton button = new JRadioButton(label, selected);
        group.add(button);
        items.put(label, button);
    }

    /** Lays the added items out, in the order they were added. */
    public void prepare() {
        removeAll();
        for (JRadioButton button : items.values()) {
            add(button);
        }
    }

    /** The listener gets the item events of every button added so far. */
    public void addItemListener(ItemListener listener) {
        for (JRadioButton button : items.values()) {
            button.addItemListener(listener);
        }
    }

    public boolean isItemSelected(String label) {
        JRadioButton button = items.get(label);
        return button != null && button.isSelected();
    }
}
