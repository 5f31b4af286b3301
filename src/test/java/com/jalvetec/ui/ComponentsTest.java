/*
 * Checks several Swing helpers by reading layout constraints, looking up components and sampling
 * painted pixels. Covers the form panel, the lockable panel, the enum combo box and the
 * multiple-icon painter.
 */
package com.jalvetec.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Graphics;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

public class ComponentsTest {

	@Test
	void formPanelStretchesTheLastCellAndRefusesWideRows() {
		// With 3 columns, the label takes one cell and a single field stretches over the remaining
		// two. A plain add outside addRow throws IllegalStateException. A row of label plus 3
		// cells, 4 in all, is wider than 3 columns and throws IllegalArgumentException.
		FormPanel form = new FormPanel(3, GridBagConstraints.NONE);
		JTextField name = new JTextField();
		form.addRow("Name", name);
		form.pack();
		GridBagConstraints c = ((GridBagLayout) form.getLayout()).getConstraints(name);
		assertEquals(2, c.gridwidth);
		assertEquals(GridBagConstraints.NORTHWEST, c.anchor);
		assertThrows(IllegalStateException.class, () -> form.add(new JLabel()));
		assertThrows(IllegalArgumentException.class, () -> form.addRow("Wide", new JLabel(), new JLabel(), new JLabel()));
	}

	@Test
	void formPanelAddsTheNextRowAfterARefusedOne() {
		// Label plus 2 cells is 3, wider than 2 columns, so the row is refused. The next row still
		// goes in, giving 2 components: the label and the field.
		FormPanel form = new FormPanel(2, GridBagConstraints.NONE);
		assertThrows(IllegalArgumentException.class, () -> form.addRow("Wide", new JLabel(), new JLabel()));
		form.addRow("Name", new JTextField());
		form.pack();
		assertEquals(2, form.getComponentCount());
	}

	@Test
	void formPanelWeighsRowsAddedAfterARowWeight() {
		FormPanel form = new FormPanel(2, GridBagConstraints.NONE);
		JTextField first = new JTextField(), second = new JTextField();
		form.addRow("First", first);
		// Row 0 gets weight 0.5 after its field was added, and pack still gives that field weighty
		// 0.5. Row 1 keeps 0, and a weight set on row 1 later reads back through getRowWeight.
		form.setRowWeight(0, 0.5f);
		form.addRow("Second", second);
		form.pack();
		GridBagLayout layout = (GridBagLayout) form.getLayout();
		assertEquals(0.5, layout.getConstraints(first).weighty);
		assertEquals(0.0, layout.getConstraints(second).weighty);
		form.setRowWeight(1, 1f);
		assertEquals(1f, form.getRowWeight(1));
	}

	@Test
	void lockedPanelIsCoveredUntilUnlocked() {
		JPanel panel = new JPanel(null);
		JButton button = new JButton("b");
		button.setBounds(0, 0, 50, 20);
		panel.add(button);
		LockablePanel lockable = new LockablePanel(panel, "Locked");
		lockable.setSize(200, 100);
		// Resize events are normally queued, so the listeners are called directly to lay out the
		// wrapped panel before the lookups.
		for (ComponentListener l : lockable.getComponentListeners()) l.componentResized(null);
		// Point (10, 10) lies on the button. Unlocked, the lookup returns the wrapped panel, and
		// locked, another component covers it.
		assertSame(panel, lockable.getComponentAt(10, 10));
		lockable.lock();
		assertNotSame(panel, lockable.getComponentAt(10, 10));
		lockable.unlock();
		assertSame(panel, lockable.getComponentAt(10, 10));
	}

	@Test
	void enumComboBoxListsTheConstants() {
		// Items follow declaration order: NEW, RUNNABLE, BLOCKED, WAITING and so on. The first
		// item starts selected, and index 3 is WAITING.
		EnumComboBox<Thread.State> box = new EnumComboBox<Thread.State>(Thread.State.class);
		assertEquals(Thread.State.values().length, box.getItemCount());
		assertSame(Thread.State.NEW, box.getSelectedItem());
		assertSame(Thread.State.WAITING, box.getItemAt(3));
	}

	/**
	 * A solid image of one colour and the given size, to make painted pixels easy to tell apart.
	 */
	static ImageIcon icon(int w, int h, Color color) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return new ImageIcon(image);
	}

	@Test
	void multipleIconsPaintsSideBySideWithAGap() {
		ImageIcon red = icon(10, 5, Color.RED), blue = icon(20, 8, Color.BLUE);
		// Width is the sum of the icon widths plus the space after each icon, and height is the
		// tallest icon. Example: 10 + 20 + 2 × 2 = 34, height 8. Red covers x 0 to 9, the gap at x
		// 10 and 11 stays black, and blue starts at x 12.
		WsMultipleIcons icons = new WsMultipleIcons(red, blue);
		assertEquals(34, icons.getIconWidth());
		assertEquals(8, icons.getIconHeight());
		BufferedImage canvas = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
		icons.paintIcon(null, canvas.getGraphics(), 0, 0);
		assertEquals(Color.RED.getRGB(), canvas.getRGB(9, 0));
		assertEquals(Color.BLACK.getRGB(), canvas.getRGB(11, 0));
		assertEquals(Color.BLUE.getRGB(), canvas.getRGB(12, 0));
		// Red alone is 10 + 2 = 12 wide and 5 high. With space 5, both icons give 10 + 20 + 2 × 5
		// = 40, and red alone gives 15.
		icons.removeIcon(blue);
		assertEquals(12, icons.getIconWidth());
		assertEquals(5, icons.getIconHeight());
		icons.addIcon(blue);
		icons.setSpace(5);
		assertEquals(40, icons.getIconWidth());
		icons.removeIcon(blue);
		assertEquals(15, icons.getIconWidth());
	}
}
