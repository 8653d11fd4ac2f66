/*
 * A Swing panel that stacks a message label above an image area, with methods to paint an image
 * and to change the message.
 */
package com.pritadex.desktop;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ScannerPanel extends JPanel {
	final JPanel panel;
	final JLabel label;

	public ScannerPanel() {
		BoxLayout bl = new BoxLayout(this, BoxLayout.Y_AXIS);
		this.setLayout(bl);
		
		panel = new JPanel();
		label = new JLabel();
		
		this.add(label);
		this.add(panel);
	}

	public void updateImage(BufferedImage img, int width, int height) {
		// getGraphics returns null until the panel is displayable, so the panel must be on screen
		// before this is called.
		Graphics g = panel.getGraphics();
		g.drawImage(img, 0, 0, width, height, null);
	}
	
	public void updateMessage(String msg) {
		label.setText(msg);
		label.validate();
	}
}
