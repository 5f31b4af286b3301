/*
 * Paints an image behind the panel's children. Each setter stores its value and repaints.
 * paintComponent stretches the image to the panel's size when the style is SCALED, and otherwise
 * draws it at its natural size.
 */
package com.jalvetec.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Panel that paints an image under its children (null layout, the children keep their bounds)
 */
public class wsImagePanel extends JPanel {

	public static final int SCALED = 3;

	private Image image;
	private int style;

	public wsImagePanel() {
		super(null);
		setOpaque(false);
	}

	public void setImageURL(URL url) throws IOException {
		image = ImageIO.read(url);
		repaint();
	}

	public void setStyle(int style) {
		this.style = style;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Nothing is drawn before an image is set, or when ImageIO.read returned null because no
		// reader fits the data.
		if (image == null) {
			return;
		}
		if (style == SCALED) {
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
		} else {
			g.drawImage(image, 0, 0, this);
		}
	}
}
