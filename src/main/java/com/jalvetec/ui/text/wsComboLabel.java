/*
 * Shows a selection as a plain bevelled label and swaps in a combo box only while the user is
 * choosing. Both children sit at the panel's origin under a null layout, and the size overrides
 * keep them the panel's size. A mouse press on the panel or label hides the label and focuses the
 * combo; a press on the label also opens the list. When the combo loses focus, the label shows the
 * chosen item (blank for the none object when hideNone is set) and a "selection" property change
 * fires. selectItem sets the choice from code, and setItems replaces the list while keeping the
 * remembered item.
 */
package com.jalvetec.ui.text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * A JCombo that hides its own editor cell (like a multilist) except if focused or selected.
 */
public class wsComboLabel extends JPanel 
{
    private JComboBox combo;
    private DefaultComboBoxModel comboModel;
    private JLabel label;

    private SymMouse aSymMouse = new SymMouse();
    private SymFocus aSymFocus = new SymFocus();

    private Color selectionForeground = Color.white;
    private Color selectionBackground = Color.blue;
    /**
     * When true, the none object is shown as an empty label.
     */
    private boolean hideNone;
    private Object noneObject;
    /**
     * Remembered choice, reapplied by setItems so a new list keeps the selection when it contains
     * the same item.
     */
    private int selectedIx = -1;
    private Object selectedItem;

    public wsComboLabel(boolean hideNone, Object noneObject) 
    {
        super();

        this.hideNone = hideNone;
        this.noneObject = noneObject;

        // Null layout: the children are placed by setLocation and sized by the overrides below.
        setLayout(null);
        setOpaque(true);
        setFocusable(true);
        addMouseListener(aSymMouse);

        label = new JLabel();
        label.setVisible(true);
        label.setLocation(0, 0);
        label.setBorder(new BevelBorder(BevelBorder.LOWERED));
        label.setOpaque(false);
        label.setFocusable(true);
        label.addMouseListener(aSymMouse);
        add(label);

        combo = new JComboBox<>();
        // The combo starts hidden; SymMouse shows it and SymFocus hides it again.
        combo.setVisible(false);
        combo.setLocation(0, 0);
        combo.addFocusListener(aSymFocus);
        combo.setRenderer(new ComboRenderer());
        add(combo);
    }

    /**
     * Builds a new model from the Vector. selectItem relies on this model, so before setItems its
     * exception is caught and only printed.
     */
    public void setItems(Vector<?> list) 
    {
        comboModel = new DefaultComboBoxModel<>(list);
        combo.setModel(comboModel);
        try {
            combo.setSelectedItem(selectedItem);
        } catch (Exception er) {
            er.printStackTrace();
        }
        combo.repaint();
    }

    /**
     * Selects by index in both the combo and the label and remembers the item. Items are cast to
     * String for the label text. An index outside the list, or a call before setItems, throws an
     * exception that is caught and only printed.
     */
    public void selectItem(int itemIx) 
    {
        try {
            selectedIx = itemIx;

            combo.setSelectedIndex(selectedIx);
            Object selItem = comboModel.getElementAt(selectedIx);
            selectedItem = selItem;
            if (hideNone && selItem.equals(noneObject)) {
                label.setText("");
            } else {
                label.setText((String) selItem);
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    public void selectItem(Object item) 
    {
        try {
            // getIndexOf gives -1 for an item not in the list.
            selectedIx = comboModel.getIndexOf(item);
            selectItem(selectedIx);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    @Override
    public void setBounds(int x, int y, int w, int h) 
    {
        super.setBounds(x, y, w, h);

        // The children are resized with the panel because the null layout does not size them.
        if (combo != null) combo.setSize(w, h);
        if (label != null) label.setSize(w, h);
    }

    @Override
    public void setBounds(Rectangle bounds) 
    {
        super.setBounds(bounds);

        if (combo != null) combo.setSize(bounds.width, bounds.height);
        if (label != null) label.setSize(bounds.width, bounds.height);
    }

    @Override
    public void setSize(int w, int h) 
    {
        super.setSize(w, h);

        if (combo != null) combo.setSize(w, h);
        if (label != null) label.setSize(w, h);
    }

    @Override
    public void setSize(Dimension d) 
    {
        super.setSize(d);

        if (combo != null) combo.setSize(d);
        if (label != null) label.setSize(d);
    }

    @Override
    public void setFont(Font f) 
    {
        // The font goes to the children only. The null checks cover calls made while the panel is
        // still being constructed, before combo and label exist.
        if (combo != null) combo.setFont(f);
        if (label != null) label.setFont(f);
    }

    @Override
    public void setForeground(Color c) 
    {
        if (combo != null) combo.setForeground(c);
        if (label != null) label.setForeground(c);
    }

    @Override
    public void setBackground(Color c) 
    {
        super.setBackground(c);

        if (combo != null) combo.setBackground(c);
        if (label != null) label.setBackground(c);
    }

    public void setSelectionForeground(Color color) 
    {
        selectionForeground = color;
    }

    public void setSelectionBackground(Color color) 
    {
        selectionBackground = color;
    }

    public int getSelectedIndex() 
    {
        return combo.getSelectedIndex();
    }

    public Object getSelectedItem() 
    {
        return combo.getSelectedItem();
    }
    
    class ComboRenderer extends BasicComboBoxRenderer 
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // Selected rows use the configurable selection colors; other rows copy the label's
            // colors so the list matches the label.
            Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (isSelected) {
                setBackground(selectionBackground);
                setForeground(selectionForeground);
            } else {
                setBackground(label.getBackground());
                setForeground(label.getForeground());
            }
            return comp;
        }
    }


    class SymFocus extends FocusAdapter 
    {
        @Override
        public void focusLost(FocusEvent event) 
        {
            Object object = event.getSource();

            if (object == combo) {
                // Label text and visibility are swapped back first; the branch below then sets the
                // final text.
                label.setText((String) combo.getSelectedItem());
                label.setVisible(true);
                combo.setVisible(false);
                Object newItem = combo.getSelectedItem();
                int newIx = combo.getSelectedIndex();
                if (newItem == null || (hideNone && newItem.equals(noneObject))) {
                    label.setText("");
                } else {
                    label.setText((String) newItem);
                }
                selectedItem = newItem;
                // The old value is always -1, so a new index of 2 fires (-1, 2). No selection (-1)
                // fires nothing because old and new are equal.
                firePropertyChange("selection", -1, newIx);
            }
        }
    }

    class SymMouse extends MouseAdapter 
    {
        @Override
        public void mousePressed(MouseEvent event) 
        {
            Object object = event.getSource();
            // A press on the panel shows the combo without opening its list; a press on the label
            // also opens the popup.
            if (object == wsComboLabel.this) {
                combo.setVisible(true);
                label.setVisible(false);
                // Focusing the combo is what later lets focusLost restore the label.
                combo.grabFocus();
            } else if (object == label) {
                combo.setVisible(true);
                label.setVisible(false);
                combo.setPopupVisible(true);
                combo.grabFocus();
            }
        }
    }
}
