/*
 * Plays the game as a user would, through Game. Each test starts Main with a chosen info.txt or
 * none, waits for the ball to rest, then sends AWT events to the panel or its controls. Results
 * come from MainPanel's fields, the rewritten info.txt, the playing track and, in one test, screen
 * pixels.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What a player does, one test each, in the window Main opens. */
class GameplayTest {

	private Game g;

	/**
	 * Disposes the window after each test, so the next Game.start, which takes a displayable
	 * JFrame, finds only its own.
	 */
	@AfterEach
	void close() throws Exception {
		if(g != null)
			g.close();
	}

	/**
	 * Gives the first child of the type whose Button or Checkbox label matches, or the first of
	 * the type when label is null.
	 */
	private Component find(Class<?> type, String label) {
		for(Component c : g.panel.getComponents())
			if(type.isInstance(c) && (label == null || label.equals(c instanceof Button ? ((Button)c).getLabel() : ((Checkbox)c).getLabel())))
				return c;
		throw new AssertionError("no " + label);
	}

	private void check(String label, boolean on) throws Exception {
		Checkbox c = (Checkbox)find(Checkbox.class, label);
		c.setState(on);
		Game.dispatch(c, new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c, on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	/**
	 * Counts only scrollbars, in the panel's child order; index 0 sets gravity and index 1 the
	 * image ratio, as gravityScrollbar and imageSize show.
	 */
	private Scrollbar scrollbar(int index) {
		int i = 0;
		for(Component c : g.panel.getComponents())
			if(c instanceof Scrollbar && i++ == index)
				return (Scrollbar)c;
		throw new AssertionError("no scrollbar " + index);
	}

	@Test
	void startShowsTheStageAndPlaysTrack0() throws Exception {
		g = Game.start(null);
		// With no info.txt the program writes its defaults, width and height being PanelWIDTH and
		// half of PanelHEIGHT.
		assertEquals("width=" + MainPanel.PanelWIDTH + ",height=" + MainPanel.PanelHEIGHT / 2
				+ ",bgm=1,sound=1,gravity=9.8,expratio=0.6,fixedpoint=1,left=600,top=50,", Game.info());
		find(Button.class, "Reset");
		find(Checkbox.class, "fixed point");
		find(Checkbox.class, "BGM");
		find(Checkbox.class, "Sound");
		scrollbar(1);
		g.waitForTrack(0);
		Point at = g.panel.getLocationOnScreen();
		BufferedImage shot = new Robot().createScreenCapture(new Rectangle(at.x, at.y, g.panel.getWidth(), g.panel.getHeight()));
		int stageH = g.i("stageH");
		// Stage positions are shifted 120 px right, past the control column probed at x 60; the
		// capture needs the window visible on screen.
		assertEquals(0xff8000, shot.getRGB(120 + g.i("ballR"), stageH - g.i("ballR")) & 0xffffff, "ball");
		assertEquals(0xffffff, shot.getRGB(120 + g.i("basketLeft") + 110, g.i("basketTop") + 10) & 0xffffff, "basket");
		assertEquals(0xffff00, shot.getRGB(120 + g.i("giCX"), g.i("startTop") + 11) & 0xffffff, "start image");
		assertEquals(0xaaee00, shot.getRGB(60, stageH - 5) & 0xffffff, "control column");
	}

	@Test
	void dragFromTheBallShoots() throws Exception {
		g = Game.start(Game.NEAR);
		// With NEAR the ball of radius 30 rests at stage (30, 470), so panel point (150, 470) is
		// its centre; dragging to (165, 395) gives deltaX 15 and deltaY −75.
		g.mouse(MouseEvent.MOUSE_PRESSED, 150, 470);
		g.mouse(MouseEvent.MOUSE_DRAGGED, 165, 395);
		assertTrue(g.b("DragStart"));
		assertEquals(15, g.i("deltaX"));
		assertEquals(-75, g.i("deltaY"));
		g.mouse(MouseEvent.MOUSE_RELEASED, 165, 395);
		assertEquals(1, g.i("numShoot"));
		assertEquals(15.0, g.d("ballVX"));
		g.waitFor("the ball flies up", () -> g.d("ballCY") < 400);
	}

	@Test
	void aShotThroughTheRimScores() throws Exception {
		g = Game.start(Game.NEAR);
		g.shoot(15, -75);
		g.waitFor("a goal", () -> g.i("numSuccess") == 1);
		assertEquals(100, g.i("percentGot"));
		assertTrue(g.b("isOctopus"));
		g.waitFor("the net swings", () -> g.i("netTurn") != 0);
		g.waitFor("the bounce off the floor and the roll back", () -> !g.b("ballMoving"));
		// Fixed point is on in NEAR, so the ball ends back at the left edge, its centre one radius
		// from it.
		assertEquals(g.i("ballR"), g.d("ballCX"));
	}

	@Test
	void draggingTheBoardMovesTheBasket() throws Exception {
		g = Game.start(Game.NEAR);
		// Grabs the board 119 px right of the basket's left edge and 10 px below its top; the
		// basket moves by the full drag, from 300, 150 to 200, 190.
		g.drag(120 + 300 + 119, 160, -100, 40);
		assertEquals(200, g.i("basketLeft"));
		assertEquals(190, g.i("basketTop"));
		assertTrue(g.b("isStageArrange"));
		assertTrue(Game.info().endsWith("left=200,top=190,"), Game.info());
	}

	@Test
	void timedGame() throws Exception {
		// the basket near the ball, so the game is short
		g = Game.start(Game.NEAR.replace("left=300,top=150", "left=0,top=500"));
		assertEquals(3, g.l("timeAllowed"));
		Polygon start = (Polygon)g.get("polyBtnStart");
		Rectangle r = start.getBounds();
		// A click at the middle of the start button's bounding box starts the countdown, during
		// which no music plays.
		g.mouse(MouseEvent.MOUSE_CLICKED, r.x + r.width / 2, r.y + r.height / 2);
		assertTrue(g.b("isBeginning"));
		assertEquals(-1, Game.track());
		g.waitFor("countdown 2", () -> g.i("countDown") == 2, 3000);
		g.waitFor("the game", () -> g.b("isGameBegun"), 5000);
		g.waitForTrack(1);
		g.waitFor("game over", () -> g.b("isGameOver"), 6000);
		assertEquals(-1, Game.track());
		g.waitFor("the game-over image at mid-stage", () -> g.b("isRegist"));
		// Game over clears itself about 10 s later, so the wait allows 13 s; track 0 then plays
		// again.
		g.waitFor("the reset 10 s later", () -> !g.b("isGameOver"), 13000);
		g.waitForTrack(0);
	}

	@Test
	void resetClearsTheCounts() throws Exception {
		g = Game.start(Game.NEAR);
		g.shoot(10, -10);
		assertEquals(1, g.i("numShoot"));
		Button reset = (Button)find(Button.class, "Reset");
		Game.dispatch(reset, new ActionEvent(reset, ActionEvent.ACTION_PERFORMED, "Reset"));
		g.waitFor("reset", () -> g.i("numShoot") == 0);
		// shoot aims at the ball's current centre, so the ball must come to rest after the reset
		// first.
		g.waitFor("ball at rest", () -> !g.b("ballMoving"));
		g.shoot(10, -10);
		g.type(KeyEvent.VK_R);
		g.waitFor("reset by R", () -> g.i("numShoot") == 0);
	}

	@Test
	void gravityScrollbar() throws Exception {
		g = Game.start(Game.NEAR);
		// Scrollbar 0 holds gravity in tenths: 150 gives 15.0, and 9.8 shows as 98 in defaults.
		Game.scroll(scrollbar(0), 150);
		assertEquals(15.0, g.d("gravity"));
		assertTrue(Game.info().contains(",gravity=15.0,"), Game.info());
	}

	@Test
	void imageSize() throws Exception {
		g = Game.start(Game.NEAR);
		Game.scroll(scrollbar(1), 100);
		// At ratio 1.0 the radius is 50, and the end x values of the sprite's first row lie 99
		// apart, a diameter of 100.
		assertEquals(50, g.i("ballR"));
		int[][] ballX = (int[][])g.get("pixBallX");
		assertEquals(99, ballX[0][ballX[0].length - 1] - ballX[0][0]);
		assertTrue(Game.info().contains(",expratio=1.0,"), Game.info());
		// Left with Shift held keeps shrinking the ratio while the keys are down, so the test
		// waits for it to drop below 0.95 before releasing.
		g.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT);
		g.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
		g.waitFor("smaller", () -> g.d("expRatio") < 0.95);
		g.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT);
		g.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT);
		final double ratio = g.d("expRatio");
		assertTrue(ratio >= 0.5, "ratio " + ratio);
		// The radius is 50 × ratio truncated; the 0.75 in settingsAreReadAtStart gives 37.
		assertEquals((int)(50 * ratio), g.i("ballR"));
		g.waitFor("the scrollbar follows", () -> Math.abs(scrollbar(1).getValue() - ratio * 100) <= 1);
		g.waitFor("saved", () -> {
			try {
				return Game.info().contains(",expratio=" + ratio + ",");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void fixedPoint() throws Exception {
		g = Game.start(Game.NEAR.replace("fixedpoint=1", "fixedpoint=0"));
		g.shoot(12, -20);
		g.waitFor("ball stops", () -> !g.b("ballMoving"));
		double x = g.d("ballCX");
		assertTrue(x > 100, "ball at " + x);
		Thread.sleep(200);
		assertEquals(x, g.d("ballCX"));
		check("fixed point", true);
		assertTrue(Game.info().contains(",fixedpoint=1,"), Game.info());
		// Turning fixed point on while the ball lies out on the stage rolls it back to the left
		// edge.
		g.waitFor("the roll back to the left edge", () -> !g.b("ballMoving"));
		assertEquals(g.i("ballR"), g.d("ballCX"));
		check("fixed point", false);
		assertTrue(Game.info().contains(",fixedpoint=0,"), Game.info());
	}

	@Test
	void bgm() throws Exception {
		g = Game.start(Game.NEAR);
		g.waitForTrack(0);
		check("BGM", false);
		assertEquals(-1, Game.track());
		assertTrue(Game.info().contains(",bgm=0,"), Game.info());
		// M toggles the music like the checkbox, and also sets the checkbox and info.txt to match.
		g.type(KeyEvent.VK_M);
		g.waitForTrack(0);
		assertTrue(((Checkbox)find(Checkbox.class, "BGM")).getState());
		assertTrue(Game.info().contains(",bgm=1,"), Game.info());
		g.type(KeyEvent.VK_M);
		assertEquals(-1, Game.track());
		check("BGM", true);
		g.waitForTrack(0);
	}

	@Test
	void sound() throws Exception {
		g = Game.start(Game.NEAR);
		check("Sound", false);
		assertFalse(g.b("isSound"));
		assertTrue(Game.info().contains(",sound=0,"), Game.info());
		g.type(KeyEvent.VK_S);
		assertTrue(g.b("isSound"));
		assertTrue(((Checkbox)find(Checkbox.class, "Sound")).getState());
		assertTrue(Game.info().contains(",sound=1,"), Game.info());
	}

	@Test
	void defaults() throws Exception {
		g = Game.start("width=1000,height=500,bgm=1,sound=1,gravity=15.0,expratio=0.8,fixedpoint=1,left=100,top=200,");
		// Ctrl is left held down while R is typed; Ctrl+R restores the default gravity, image
		// ratio and basket position, moves both scrollbars to match and saves it all.
		g.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL);
		g.type(KeyEvent.VK_R);
		assertEquals(9.8, g.d("gravity"));
		assertEquals(0.6, g.d("expRatio"));
		assertEquals(98, scrollbar(0).getValue());
		assertEquals(60, scrollbar(1).getValue());
		assertEquals("width=1000,height=500,bgm=1,sound=1,gravity=9.8,expratio=0.6,fixedpoint=1,left=680,top=50,", Game.info());
	}

	@Test
	void settingsAreReadAtStart() throws Exception {
		String info = "width=900,height=450,bgm=0,sound=0,gravity=12.5,expratio=0.75,fixedpoint=0,left=250,top=120,";
		g = Game.start(info);
		assertEquals(info, Game.info());
		assertEquals(900, g.panel.getWidth());
		assertEquals(450, g.panel.getHeight());
		assertEquals(12.5, g.d("gravity"));
		assertEquals(37, g.i("ballR"));
		assertFalse(((Checkbox)find(Checkbox.class, "BGM")).getState());
		assertEquals(-1, Game.track());
	}

	@Test
	void resizeRebuildsTheStage() throws Exception {
		g = Game.start(Game.NEAR);
		EventQueue.invokeAndWait(() -> g.frame.setSize(900, 600));
		// The stage takes the width beside the 120 px control column, 900 − 120 = 780, and the
		// full height; isSizeChange must be clear before the rebuild counts as done.
		g.waitFor("the new stage", () -> g.i("stageW") == 780 && g.i("stageH") == 600 && !g.b("isSizeChange"));
		EventQueue.invokeAndWait(() -> {}); // the resize handler saves info.txt after clearing isSizeChange
		assertEquals(780 * 600, ((int[])g.get("pixAll")).length);
		assertEquals(600 - g.i("ballR"), g.d("ballCY"));
		assertEquals(600 - 46 - 2 * g.i("ballR"), g.i("startTop"));
		assertTrue(Game.info().startsWith("width=900,height=600,"), Game.info());
		EventQueue.invokeAndWait(() -> g.frame.setSize(300, 200));
		// A 300×200 request is raised to the smallest size, 500×400, which leaves a 380×400 stage.
		g.waitFor("the smallest stage", () -> g.i("stageW") == 380 && g.i("stageH") == 400 && !g.b("isSizeChange"));
		EventQueue.invokeAndWait(() -> {});
		assertTrue(Game.info().startsWith("width=500,height=400,"), Game.info());
	}

	@Test
	void minimiseStopsTheMusicAndRestoreResumesIt() throws Exception {
		g = Game.start(Game.NEAR);
		g.waitForTrack(0);
		// Dispatching the events runs the listener Main installs without minimising the real
		// window; iconifying stops the track at once.
		Game.dispatch(g.frame, new WindowEvent(g.frame, WindowEvent.WINDOW_ICONIFIED));
		assertEquals(-1, Game.track());
		Game.dispatch(g.frame, new WindowEvent(g.frame, WindowEvent.WINDOW_DEICONIFIED));
		g.waitForTrack(0);
	}
}
