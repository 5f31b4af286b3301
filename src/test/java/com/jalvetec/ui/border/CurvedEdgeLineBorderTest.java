/*
 * Paints the border onto a 40×40 black image. Pixels at (10, 0), (30, 0) and (0, 30) must change,
 * the centre (20, 20) must stay black, and the top inset is expected to be 0.
 */
package com.jalvetec.ui.border;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

public class CurvedEdgeLineBorderTest {

	@Test
	void drawsArcsAtTheCornersOnly() {
		JPanel panel = new JPanel();
		panel.setSize(40, 40);
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		new CurvedEdgeLineBorder().paintBorder(panel, image.getGraphics(), 0, 0, 40, 40);
		assertNotEquals(Color.BLACK.getRGB(), image.getRGB(10, 0));
		assertNotEquals(Color.BLACK.getRGB(), image.getRGB(30, 0));
		assertNotEquals(Color.BLACK.getRGB(), image.getRGB(0, 30));
		assertEquals(Color.BLACK.getRGB(), image.getRGB(20, 20));
		assertEquals(0, new CurvedEdgeLineBorder().getBorderInsets(panel).top);
	}
}
