/*
 * Wraps a JPanel in a two-layer JLayeredPane together with a transparent overlay. Locking raises
 * the overlay to layer 1 above the panel, where it draws a lock image and a message and takes
 * mouse events; unlocking swaps the two layers back. A resize listener keeps both children the
 * size of the pane, and main builds a demo frame.
 */
package com.jalvetec.ui;

/**
 * <pre>
 * 
 * This class impl a new JPanel which support lockabled us like exhwat.
 * 
 **/
public class LockablePanel extends javax.swing.JLayeredPane {

	/**
	 * Loaded once from the Lock.png resource and shared by every overlay; paint reads its size
	 * with a null observer.
	 */
	private static java.awt.Image LOCK = new javax.swing.ImageIcon(LockingPanel.class.getResource( "Lock.png")).getImage();
	private LockingPanel lockPane = null;
	private javax.swing.JPanel panel = null;
	public LockablePanel( javax.swing.JPanel panel) {
		this(panel, "");
	}

	/**
	 * Relocks with whatever message the overlay already holds.
	 */
	public void lock() {
		lock(lockPane.getLockingMessage());
	}

	public void lock( String lockingMessage) {
		lockPane.setLockingMessage(lockingMessage);
		// Higher layer numbers paint on top, so the overlay at 1 covers the panel at 0.
		setLayer(panel, 0);
		setLayer(lockPane, 1);
	}

	public void unlock() {
		setLayer(panel, 1);
		setLayer(lockPane, 0);
	}

	/**
	 * The panel starts on layer 1 and the overlay on layer 0, so a new instance is unlocked. The
	 * resize listener sizes both children because the layered pane places nothing itself.
	 */
	public LockablePanel( javax.swing.JPanel panel, String lockingMessage) {
		addComponentListener(new ResizeHandler());
		this.panel = panel;
		add(panel, new Integer(1));
		lockPane = new LockingPanel(lockingMessage);
		add(lockPane, new Integer(0));
	}

	private class LockingPanel extends javax.swing.JPanel {

		private String lockingMessage;
		public LockingPanel( String lockingMessage) {
			this.lockingMessage = lockingMessage;
			setOpaque(false);
			// Registering a mouse listener makes this pane a target for mouse events over its
			// area, so while it is on top, clicks stop here.
			addMouseListener(new java.awt.event.MouseAdapter() {

			});
		}

		public String getLockingMessage() {
			return lockingMessage;
		}

		public void setLockingMessage( String lockingMessage) {
			this.lockingMessage = lockingMessage;
		}

		public void paint( java.awt.Graphics g) {
			 java.awt.Font f = new java.awt.Font("Dialog", java.awt.Font.BOLD, 14);
			g.setFont(f);
			 int imageWidth = LOCK.getWidth(null);
			 int imageHeight = LOCK.getHeight(null);
			  // The image sits at the top right and the text is centred under it. For a 500 pixel
			  // wide pane and a 60 pixel message, textX is 250 - 30 = 220, with the baseline 15
			  // pixels below the image.
			  int imageX = getWidth() - imageWidth;
			  int imageY = 0;
			  int textWidth = javax.swing.SwingUtilities.computeStringWidth( g.getFontMetrics(), lockingMessage);
			  int textX = (getWidth() / 2) - (textWidth / 2);
			  int textY = (imageY + imageHeight) + 15;
			// Drawing only on layer 1 keeps the overlay blank while unlocked.
			if ( javax.swing.JLayeredPane.getLayer(this) == 1) {
				g.drawImage(LOCK, imageX, imageY, imageWidth, imageHeight, null);
				g.drawString(lockingMessage, textX, textY);
			}
			super .paint(g);
		}

	}

	private class ResizeHandler implements java.awt.event.ComponentListener {

		public void componentHidden( java.awt.event.ComponentEvent event) {}

		public void componentMoved( java.awt.event.ComponentEvent event) {}

		public void componentResized( java.awt.event.ComponentEvent event) {
			lockPane.setSize(LockablePanel.this.getSize());
			panel.setSize(LockablePanel.this.getSize());
		}

		public void componentShown( java.awt.event.ComponentEvent event) {}

	}

	/**
	 * Demo: the top half of a two-row grid is lockable, and the menu item toggles the lock and
	 * renames itself to match.
	 */
	public static void main( String[] args) {
		 javax.swing.JFrame f = new javax.swing.JFrame();
		f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		f.setSize(500, 500);
		 javax.swing.JPanel topPanel = new javax.swing.JPanel();
		topPanel.add(new javax.swing.JButton("label1"));
		topPanel.add(new javax.swing.JButton("label2"));
		 javax.swing.JPanel bottomPanel = new javax.swing.JPanel();
		bottomPanel.add(new javax.swing.JButton("label1"));
		bottomPanel.add(new javax.swing.JButton("label2"));
		 LockablePanel lockablePanel = new LockablePanel(topPanel, "Locked");
		 javax.swing.JMenu menu = new javax.swing.JMenu("Try");
		 javax.swing.JMenuItem lockItem = new javax.swing.JMenuItem("Lock");
		lockItem.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed( java.awt.event.ActionEvent e) {
				 javax.swing.JMenuItem item = (javax.swing.JMenuItem) e.getSource();
				if ( item.getText().equals("Lock")) {
					lockablePanel.lock();
				} else {
					lockablePanel.unlock();
				}
				item.setText(item.getText().equals("Lock") ? "Unlock" : "Lock");
			}

		});
		menu.add(lockItem);
		 javax.swing.JMenuBar menuBar = new javax.swing.JMenuBar();
		menuBar.add(menu);
		f.setJMenuBar(menuBar);
		 javax.swing.JPanel contentPanel = new javax.swing.JPanel(new java.awt.GridLayout(2, 1));
		contentPanel.add(lockablePanel);
		contentPanel.add(bottomPanel);
		f.getContentPane().add(contentPanel);
		f.setVisible(true);
	}

}
