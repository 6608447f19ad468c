/*
 * Stand-in for the Tetris game that the "Tetris" word of Scan Header starts: the game itself is
 * not served here, so this only opens a small window titled "Tetris" that says so.
 */
package net.percederberg.tetris;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class Main
{
	public static void main(String[] args)
	{
		JFrame frame = new JFrame("Tetris");
		frame.add(new JLabel("Stand-in for the Tetris game", SwingConstants.CENTER));
		frame.setSize(300, 100);
		frame.setVisible(true);
	}
}
