import static org.junit.jupiter.api.Assertions.fail;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.swing.JFrame;

/**
 * The program as Main starts it, in the working folder's info.txt, driven by the AWT events a user
 * makes. What the program shows nowhere else is read from MainPanel's fields.
 */
final class Game {

	static final String NEAR = "width=1000,height=500,bgm=1,sound=1,gravity=9.8,expratio=0.6,fixedpoint=1,left=300,top=150,";

	final JFrame frame;
	final MainPanel panel;

	private Game(JFrame frame) {
		this.frame = frame;
		this.panel = (MainPanel)frame.getContentPane().getComponent(0);
	}

	/** Writes info.txt (or removes it for null), runs Main and waits for the ball to rest. */
	static Game start(String info) throws Exception {
		File f = new File("info.txt");
		f.delete();
		if(info != null){
			FileWriter w = new FileWriter(f);
			w.write(info);
			w.close();
		}
		// a new start has the statics of a new program
		MainPanel.userPanelWIDTH = MainPanel.userPanelHEIGHT = 0;
		Main.main(new String[0]);
		JFrame found = null;
		for(Frame fr : Frame.getFrames())
			if(fr instanceof JFrame && fr.isDisplayable())
				found = (JFrame)fr;
		final Game g = new Game(found);
		g.waitFor("loaded", () -> g.panel.getReady() && g.b("isAppRunning"));
		g.waitFor("ball at rest", () -> !g.b("ballMoving"));
		return g;
	}

	void close() throws Exception {
		stopLoop();
		EventQueue.invokeAndWait(frame::dispose);
		MidiEngine.stop();
	}

	/** Ends the frame loop: it runs while the field thread refers to it. */
	void stopLoop() throws Exception {
		Thread t = (Thread)get("thread");
		set("thread", null);
		if(t != null)
			t.join(10000);
	}

	void waitFor(String what, BooleanSupplier done) throws Exception {
		waitFor(what, done, 15000);
	}

	void waitFor(String what, BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while(!done.getAsBoolean()){
			if(System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static void dispatch(final Component c, final AWTEvent e) throws Exception {
		EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
	}

	/** Moves the scrollbar's knob to value, as a user's drag does. */
	static void scroll(Scrollbar s, int value) throws Exception {
		s.setValue(value);
		dispatch(s, new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
	}

	void mouse(int id, int x, int y) throws Exception {
		int mods = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		dispatch(panel, new MouseEvent(panel, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** Presses at (x, y) in the panel, drags by (dx, dy) in three steps and releases. */
	void drag(int x, int y, int dx, int dy) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		for(int i = 1; i <= 3; i++)
			mouse(MouseEvent.MOUSE_DRAGGED, x + dx * i / 3, y + dy * i / 3);
		mouse(MouseEvent.MOUSE_RELEASED, x + dx, y + dy);
	}

	/** A shot from the ball's centre, so no spin is charged. */
	void shoot(int dx, int dy) throws Exception {
		drag(120 + (int)d("ballCX"), (int)d("ballCY"), dx, dy);
	}

	void key(int id, int code) throws Exception {
		dispatch(panel, new KeyEvent(panel, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	void type(int code) throws Exception {
		key(KeyEvent.KEY_PRESSED, code);
		key(KeyEvent.KEY_RELEASED, code);
	}

	static String info() throws Exception {
		return new String(Files.readAllBytes(new File("info.txt").toPath()), "UTF-8");
	}

	Object get(String name) {
		try {
			return field(MainPanel.class, name).get(panel);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	int i(String name) { return ((Number)get(name)).intValue(); }
	double d(String name) { return ((Number)get(name)).doubleValue(); }
	long l(String name) { return ((Number)get(name)).longValue(); }
	boolean b(String name) { return (Boolean)get(name); }

	void set(String name, Object value) throws Exception {
		field(MainPanel.class, name).set(panel, value);
	}

	Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = MainPanel.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(panel, args);
	}

	static Field field(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	static Sequencer sequencer() throws Exception {
		return (Sequencer)field(MidiEngine.class, "sequencer").get(null);
	}

	/** The index of the loaded sequence that plays, or -1 when the music is stopped. */
	static int track() throws Exception {
		Sequencer s = sequencer();
		if(!s.isRunning())
			return -1;
		return ((List<?>)field(MidiEngine.class, "sequences").get(null)).indexOf(s.getSequence());
	}

	/** The right track is playing, as seen on MidiEngine's sequencer. */
	void waitForTrack(final int index) throws Exception {
		waitFor("track " + index, () -> {
			try {
				return track() == index;
			} catch (Exception e) {
				return false;
			}
		}, 5000);
	}
}
