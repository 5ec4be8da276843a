/*
 * Opens a window holding one MainPanel; minimising it stops the panel, restoring it replays the
 * MIDI, and closing it ends the program.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class Main {

	public static void main(String[] args) {
		JFrame frame = new JFrame();
		final MainPanel panel = new MainPanel();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(panel);
		frame.addWindowListener(new WindowAdapter(){
			public void windowIconified(WindowEvent e){
				panel.stop();
			}
			public void windowDeiconified(WindowEvent e){
				panel.replayMidi();
			}
		});
		frame.pack();
		frame.setVisible(true);
	}
}
