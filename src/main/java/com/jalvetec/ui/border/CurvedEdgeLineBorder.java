/*
 * Strokes four antialiased quarter arcs in the default panel background color, two stacked on the
 * left edge of the border area and two on the right.
 */
package com.jalvetec.ui.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;

public class CurvedEdgeLineBorder
  extends AbstractBorder
{
  /**
   * Read once from a fresh JPanel when the border is created, so later look-and-feel changes are
   * not picked up.
   */
  private Color bgColor = new JPanel().getBackground();

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Graphics2D g2d = (Graphics2D)g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setColor(this.bgColor);

    // Each arc box is height/2 tall and y+height/2 wide; 90 to 180 degrees is the upper-left
    // quarter and 180 to 270 the lower-left, the second box starting halfway down.
    g2d.drawArc(x, y, y + height / 2, height / 2, 90, 90);
    g2d.drawArc(x, y + height / 2, y + height / 2, height / 2, 180, 90);

    // With x=0, y=0, width=100 and height=40, each box is 20 by 20 at x=80, giving the upper-right
    // (0 to 90) and lower-right (270 to 360) quarters.
    g2d.drawArc(x + width - (y + height / 2), y, y + height / 2, height / 2, 0, 90);
    g2d.drawArc(x + width - (y + height / 2), y + height / 2, y + height / 2, height / 2, 270, 90);
  }
}
