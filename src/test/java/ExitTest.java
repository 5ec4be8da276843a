/*
 * Runs Main as a separate Java process in a new temporary folder whose info.txt holds Game.NEAR,
 * sends Esc to its window with a Robot, and expects exit code 0 and only the version line on
 * stdout.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Esc ends the program, run as a user runs it in a process of its own. */
class ExitTest {

	@Test
	void escEndsTheProgram() throws Exception {
		File dir = Files.createTempDirectory("exit").toFile();
		Files.write(new File(dir, "info.txt").toPath(), Game.NEAR.getBytes("UTF-8"));
		// The child's class path joins the location of the main classes with that of
		// SilentMixerProvider.
		String cp = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ new File(SilentMixerProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "Main")
				.directory(dir).redirectError(new File(dir, "err.txt")).redirectOutput(new File(dir, "out.txt")).start();
		try {
			Robot robot = new Robot();
			long end = System.currentTimeMillis() + 30000;
			// keys count once the game has loaded: wait for the stage, click on it for the focus, then Esc
			while(p.isAlive() && System.currentTimeMillis() < end){
				robot.mouseMove(700, 450);
				// Until the point under the mouse shows red at most 100 and blue at least 150,
				// poll again every 100 ms.
				if(robot.getPixelColor(700, 450).getRed() > 100 || robot.getPixelColor(700, 450).getBlue() < 150){
					Thread.sleep(100);
					continue;
				}
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				robot.keyPress(KeyEvent.VK_ESCAPE);
				robot.keyRelease(KeyEvent.VK_ESCAPE);
				// Gives the process half a second to end before the loop clicks and presses Esc
				// again.
				p.waitFor(500, TimeUnit.MILLISECONDS);
			}
			assertTrue(p.waitFor(1, TimeUnit.SECONDS), "still running");
			assertEquals(0, p.exitValue());
			assertEquals("ver 2.04", new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), "UTF-8").trim());
		} finally {
			p.destroyForcibly();
		}
	}
}
