/*
 * Abstract cell editor base that decides, from the mouse click count, when editing starts;
 * subclasses supply the editor component and its value.
 */
package com.jalvetec.ui.table;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.table.TableCellEditor;

public abstract class WsTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
	public int clickCount = 1;
	
	public WsTableCellEditor()
	{
		super();
	}
	
	public WsTableCellEditor(int clickCount)
	{
		super();
		this.clickCount = clickCount;
	}
	
	/**
	 * A mouse event needs at least clickCount clicks, e.g. 2 means a double click; keyboard
	 * events, other events and null always start editing.
	 */
	public boolean isCellEditable(EventObject evt)
	{
		if (evt instanceof MouseEvent)
		{
			if (((MouseEvent)evt).getClickCount() >= clickCount)
			{
  	  			return true;
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
	
	public int getClickCount()
	{
		return clickCount;
	}
	
	public void setClickCount(int clickCount)
	{
		this.clickCount = clickCount;
	}
}
