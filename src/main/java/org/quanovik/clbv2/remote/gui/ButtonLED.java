/*
 * Swing panel that paints a filled circle, red at first and switched between red and green by
 * changeRed and changeGreen, each of which repaints it.
 */
package org.quanovik.clbv2.remote.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

public class ButtonLED extends JPanel{

	private Color circle; //the color of the circle

	public ButtonLED() {
		setLayout(new BorderLayout());
		circle=Color.RED;
		repaint();
	}
	public void changeRed(){
		circle=Color.RED;
		repaint();
	}
	public void changeGreen(){
		circle=Color.GREEN;
		repaint();
	}
	public void paintComponent(Graphics graphics) {

		super.paintComponent(graphics);
		graphics.setColor(circle);
		// Fixed 100-pixel circle at offset 100,100, so only a panel at least 200 pixels square
		// shows it whole.
		graphics.fillOval(100,100, 100, 100);
	}
}
