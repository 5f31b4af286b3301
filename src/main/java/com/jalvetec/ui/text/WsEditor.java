/*
 * Labelled form editor panel whose input part is a read-only label, a typed text field or a
 * drop-down, chosen once in the constructor. Each later method branches on readonly and isField to
 * reach that one component. Layout is manual: setBounds or setSize must be called to place the
 * label and the input side by side. A key press or a selection marks the editor modified and
 * colors it. After that, setValue ignores outside updates until reset clears the flag.
 */
package com.jalvetec.ui.text;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class WsEditor extends JPanel
{
	/**
	 * Type codes: ENUM selects the drop-down, STRICKED_NUMERIC selects the numeric field with
	 * minimum and maximum values, and any other code is passed to WsTextField4Editor as its type.
	 */
	public static final int	TEXT	  = 1;
	public static final int	NUMERIC	  = 2;
	public static final int IP        = 3;
	public static final int MASK_IP   = 4;
	public static final int PHONE     = 5;
	public static final int MAC       = 6;
	public static final int STRICKED_NUMERIC = 7;

	public static final int ENUM      = 10;

	protected JLabel	  label;
	protected WsTextField4Editor	field;
	protected JComboBox	  choice;
	protected JLabel				 errLabel;
	protected boolean				 readonly;
	protected int					 ref;				  // caller-supplied identifier, returned by getRef()
	protected String[]				 choiceOptions;
	protected boolean				 editable;
	protected Color					 foregroundColor;
	protected Color					 modifiedColor;
	protected String[]				 ineditableWhenEnabled;
	protected String[]				 editableWhenEnabled;
	protected boolean				 isField;
	protected boolean				 modified;

	/**
	 * Numeric shortcut with no options and a maxLength of -1, because the numeric field is built
	 * from the range and digit settings instead.
	 */
	public WsEditor(String name, String value, int minValue, int maxValue, boolean intOnly, int digits,
			boolean readonly, int ref)
	{
		this(name, STRICKED_NUMERIC, value, null, -1, readonly, minValue, maxValue, intOnly, digits, ref);
	}
	
	/**
	 * General shortcut with a range of -1 to -1, intOnly false and zero digits; only a
	 * STRICKED_NUMERIC type reads these values.
	 */
	public WsEditor(String name, int type, String value, String[] options,
			int maxLength, boolean readonly, int ref)
	{
		this(name, type, value, options, maxLength, readonly, -1, -1, false, 0, ref);
	}

	public WsEditor(String name, int type, String value, String[] options,
			int maxLength, boolean readonly, int minValue, int maxValue,
			boolean intOnly, int digits, int ref)
	{
		super();
		// With no layout manager, the child bounds are set only in setSize.
		setLayout(null);
		this.readonly = readonly;
		this.ref = ref;
		this.choiceOptions = options;

		label = new JLabel(name);
		add(label);

		// A read-only editor shows the value in a bordered label, whatever type was given.
		if (readonly)
		{
			errLabel = new JLabel();
			errLabel.setBorder(new CompoundBorder(new LineBorder(
					Color.lightGray), new EmptyBorder(1, 2, 1, 1)));
			add(errLabel);
			if (value != null)
			{
				errLabel.setText(value);
			}

		}
		else if (type != ENUM)
		{
			isField = true;
 
			if ( type != STRICKED_NUMERIC )
			{
			    field = new WsTextField4Editor(maxLength, type);
			}
			else
			{
				field = new WsTextField4Editor(minValue, maxValue, intOnly, digits);
			}
			add(field);
			if (value != null)
			{
				field.setText(value);
			}
			// Any key press, even one that changes nothing, marks the field modified and paints it
			// in modifiedColor.
			field.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					field.setForeground(modifiedColor);
					modified = true;
				}
			});
		}
		else
		{
			isField = false;
			if (options != null)
			{
				choice = new JComboBox(options);
			}
			else
			{
				choice = new JComboBox();
			}
			choice.setEditable(false);
			add(choice);
			if (value != null)
			{
				// The selection is made before the listener below is attached, so the initial
				// value does not mark the editor modified.
				choice.setSelectedItem(value);
			}

			choice.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					choice.setForeground(modifiedColor);
					modified = true;
				}
			});
		}
	}

	public void setBounds(int x, int y, int w, int h, int pc, Insets insets)
	{
		super.setBounds(x, y, w, h);
		setSize(w, h, pc, insets);
	}

	/**
	 * Insets enlarge the panel and shift the children inward. For example, w 200, pc 40 and a left
	 * inset of 5 put an 80-wide label at x 5 and a 120-wide input at x 85.
	 */
	public void setSize(int w, int h, int pc, Insets insets)
	{
		int xOff = 0;
		int yOff = 0;
		int nw = w;
		int nh = h;

		if (insets != null)
		{
			nw = w + insets.left + insets.right;
			nh = h + insets.top + insets.bottom;
			xOff = insets.left;
			yOff = insets.top;
		}

		super.setSize(nw, nh);
		super.setPreferredSize(new Dimension(nw, nh));

		// pc is the label's share of the width in percent
		int labelWidth = (w * pc) / 100;
		int editorWidth = w - labelWidth;

		label.setBounds(xOff, yOff, labelWidth, h);

		if (readonly)
		{
			errLabel.setBounds(xOff + labelWidth, yOff, editorWidth, h);
		}
		else if (isField)
		{
			field.setBounds(xOff + labelWidth, yOff, editorWidth, h);
		}
		else
		{
			choice.setBounds(xOff + labelWidth, yOff, editorWidth, h);
		}
		repaint();
	}

	/**
	 * lc colors the label and fc the input's normal text; mc is stored for the modified state, and
	 * setValue and reset go back to fc.
	 */
	public void setForeground(Color lc, Color fc, Color mc)
	{
		foregroundColor = fc;
		modifiedColor = mc;
		label.setForeground(lc);
		if (readonly)
		{
			errLabel.setForeground(fc);
		}
		else if (isField)
		{
			field.setForeground(fc);
		}
		else
		{
			choice.setForeground(fc);
		}
	}

	public void setFont(Font lfont, Font cfont)
	{
		label.setFont(lfont);
		if (readonly)
		{
			errLabel.setFont(cfont);
		}
		else if (isField)
		{
			field.setFont(cfont);
		}
		else
		{
			choice.setFont(cfont);
		}
	}

	/**
	 * Also records the state in editable, which setValue and setOptions check before changing
	 * colors or editability.
	 */
	public void setEnabled(boolean enable)
	{
		editable = enable;
		label.setEnabled(enable);
		if (readonly)
		{
			errLabel.setEnabled(enable);
		}
		else if (isField)
		{
			field.setEnabled(enable);
		}
		else
		{
			choice.setEnabled(enable);
		}
	}

	public void setEditable(boolean val)
	{
		editable = val;
		if (!readonly)
		{
			if (isField)
			{
				field.setEditable(val);
			}
			else
			{
				// The drop-down has no editable mode, so turning editing off disables it.
				choice.setEnabled(val);
			}
		}
	}

	/**
	 * Takes effect on the next setValue; either array may be null to skip that rule.
	 */
	public void setEditableUponValue(String[] ineditableValues, String[] editableValues)
	{
		ineditableWhenEnabled = ineditableValues;
		editableWhenEnabled = editableValues;
	}

	/**
	 * Needs the drop-down mode, since choice is never created in the other modes. Refilling the
	 * list can fire selection events that set modified, so the flag is cleared afterwards.
	 */
	public void setOptions(String[] options)
	{
		choiceOptions = options;
		choice.removeAllItems();
		for (int i = 0; i < options.length; i++)
		{
			choice.addItem(options[i]);
		}
		modified = false;

		if (editable)
		{
			choice.setForeground(foregroundColor);
		}
	}

	public String[] getOptions()
	{
		return choiceOptions;
	}

	/**
	 * Outside updates are dropped while the user has unsaved changes. The value also decides
	 * whether the input stays usable: a match in the ineditable list turns it off, an editable
	 * list allows only its own values, and the result is then combined with editable. For example,
	 * with an editable list of {"auto"}, the value "manual" disables the input.
	 */
	public void setValue(String val)
	{
		if (!modified)
		{
			boolean en = true;

			if (ineditableWhenEnabled != null)
			{
				en = true;
				for (int i = 0; i < ineditableWhenEnabled.length; i++)
				{
					if (val.equals(ineditableWhenEnabled[i]))
					{
						en = false;
					}
				}
			}
			if (editableWhenEnabled != null)
			{
				en = false;
				for (int i = 0; i < editableWhenEnabled.length; i++)
				{
					if (val.equals(editableWhenEnabled[i]))
					{
						en = true;
					}
				}
			}
			en &= editable;

			if (readonly)
			{
				if (val != null && !errLabel.getText().equals(val))
				{
					errLabel.setText(val);
					errLabel.setEnabled(en);
				}
			}
			else if (isField)
			{
				if (!field.getText().equals(val))
				{
					field.setText(val);
				}
				// Editability and color change only while the editor is enabled, so a disabled
				// editor keeps its current state.
				if (editable)
				{
					field.setEditable(en);
					field.setForeground(foregroundColor);
				}
			}
			else if (val != null)
			{
				// When the drop-down has no current selection, no selection is made.
				if (choice.getSelectedItem() != null && !((String) choice.getSelectedItem()).equals(val))
				{
					// setSelectedItem can fire the action listener and set modified; the
					// assignment after this block clears it again.
					choice.setSelectedItem(val);
				}
				if (editable)
				{
					choice.setEnabled(en);
					choice.setForeground(foregroundColor);
				}
			}
			modified = false;
		}
	}

	public JComboBox getComboBox()
	{
		return choice;
	}

	public JTextField getField()
	{
		return field;
	}

	public JLabel getLabel()
	{
		return label;
	}

	/**
	 * Returns what the visible component shows, so after the user types, this is the user's text
	 * rather than the last setValue.
	 */
	public String getValue()
	{
		if (readonly)
		{
			return errLabel.getText();
		}
		else if (isField)
		{
			return field.getText();
		}

		return (String) choice.getSelectedItem();
	}

	/**
	 * Clears the modified state and restores the normal color, so the next setValue is applied.
	 */
	public void reset()
	{
		modified = false;
		if (!readonly)
		{
			if (isField)
			{
				field.setForeground(foregroundColor);
			}
			else
			{
				choice.setForeground(foregroundColor);
			}
		}
	}

	public boolean isModified()
	{
		return modified;
	}

	public int getRef()
	{
		return ref;
	}
}
