/*
 * Checks single rules by starting the game through Game, then setting MainPanel's fields and
 * calling its private chGoal and chFloor by reflection, or by driving settings, basket drags, a
 * size scrollbar and Enter. Tests that call those methods stop the frame loop first, so nothing
 * else changes the fields between a set and a check.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.awt.Scrollbar;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules play rests on: settings, goal, score, floor, basket, size cache and countdown. */
class RulesTest {

	private Game g;

	@AfterEach
	void close() throws Exception {
		if(g != null)
			g.close();
	}

	@Test
	void aGarbledSettingKeepsWhatWasReadAndDefaultsTheRest() throws Exception {
		g = Game.start("width=900,height=450,bgm=x,sound=0,gravity=12.5,");
		// width and height, read before the bad bgm value, are kept; every key after it falls back
		// to its default, including the valid sound and gravity values.
		assertEquals("width=900,height=450,bgm=1,sound=1,gravity=9.8,expratio=0.6,fixedpoint=1,left=600,top=50,", Game.info());
	}

	@Test
	void outOfRangeSettingsAreClamped() throws Exception {
		g = Game.start("width=100,height=5000,bgm=1,sound=1,gravity=30.0,expratio=2.0,fixedpoint=1,left=5000,top=-50,");
		int w = MainPanel.PanelWIDTH;
		// Out-of-range sizes become those written with no info.txt, while gravity 30.0 and ratio
		// 2.0 return to their defaults, not to a bound.
		assertTrue(Game.info().startsWith("width=" + w + ",height=" + MainPanel.PanelHEIGHT / 2
				+ ",bgm=1,sound=1,gravity=9.8,expratio=0.6,fixedpoint=1,"), Game.info());
		// left stops where the 126 px basket meets the right edge of the stage, which is the width
		// less 120.
		assertEquals(w - 120 - 126, g.i("basketLeft"));
		assertEquals(0, g.i("basketTop"));
	}

	private void moveBasket(int left, int top) throws Exception {
		g.drag(120 + g.i("basketLeft") + 119, g.i("basketTop") + 10, left - g.i("basketLeft"), top - g.i("basketTop"));
	}

	@Test
	void theBasketStaysOnTheStageAndNearTheWallTheBallCanWedge() throws Exception {
		g = Game.start(Game.NEAR);
		moveBasket(600, 150);
		assertFalse(g.b("bwSpan"));
		// within a ball diameter (60) of the wall: 880 - 126 - 60 = 694
		moveBasket(700, 150);
		assertEquals(700, g.i("basketLeft"));
		assertTrue(g.b("bwSpan"));
		// Far targets stop the basket 126 px short of the right and bottom edges of the 880×500
		// stage, and the left bound below is 60, not 0.
		moveBasket(2000, 900);
		assertEquals(880 - 126, g.i("basketLeft"));
		assertEquals(500 - 126, g.i("basketTop"));
		moveBasket(-300, -300);
		assertEquals(60, g.i("basketLeft"));
		assertEquals(0, g.i("basketTop"));
		assertFalse(g.b("bwSpan"));
		assertTrue(Game.info().endsWith(",left=60,top=0,"), Game.info());
	}

	private boolean goal(int preX, int preY, int curX, int curY) throws Exception {
		g.set("isGoal", false);
		g.call("chGoal", new Class<?>[] { int.class, int.class, int.class, int.class }, preX, preY, curX, curY);
		return g.b("isGoal");
	}

	@Test
	void aGoalIsACentreCrossingTheRimLineDownwardsInsideTheOpening() throws Exception {
		g = Game.start(Game.NEAR);
		g.stopLoop();
		// rim line y 237, rings at x 304 and 384, ball radius 30: the opening for the centre is 334..354
		g.set("numShoot", 1);
		assertFalse(goal(344, 240, 344, 230), "upwards");
		assertFalse(goal(344, 220, 344, 236), "above the line");
		assertFalse(goal(320, 230, 333, 240), "left of the opening");
		assertFalse(goal(355, 230, 370, 240), "right of the opening");
		assertEquals(0, g.i("numSuccess"));
		assertTrue(goal(330, 230, 340, 240), "into the opening");
		// A goal puts the centre at 344, the middle of the opening.
		assertEquals(344.0, g.d("ballCX"));
		assertEquals(1, g.i("numSuccess"));
		assertEquals(100, g.i("percentGot"));
		g.set("numShoot", 0);
		g.set("numSuccess", 0);
		assertTrue(goal(344, 230, 344, 240));
		assertEquals(0, g.i("numSuccess"), "no shot yet");
	}

	@Test
	void aGoalInAGameScoresRateTimesDistanceOverTheRootOfTheSeconds() throws Exception {
		g = Game.start(Game.NEAR);
		g.stopLoop();
		int distance = g.i("BBDistance");
		assertEquals(651, distance);
		g.set("isGameBegun", true);
		g.set("numShoot", 2);
		g.set("timePassed", 0L);
		assertTrue(goal(344, 230, 344, 240));
		// A rate of 50 from 1 goal in 2 shots gives 50 × 651 / 100 = 325 in integer steps,
		// undivided at timePassed 0.
		assertEquals(50 * distance / 100, g.i("scoreTotal"));
		g.set("timePassed", 4L);
		assertTrue(goal(344, 230, 344, 240));
		// Then 2 goals in 2 shots give 651, which over √4 = 2 gives 325, for 650 in total.
		assertEquals(50 * distance / 100 + 100 * distance / 100 / 2, g.i("scoreTotal"));
		g.set("isGameBegun", false);
		g.set("isGameOver", true);
		assertTrue(goal(344, 230, 344, 240));
		assertEquals(2, g.i("numSuccess"), "after game over");
	}

	private void fall(double speed) throws Exception {
		// Puts the centre 3 px below its rest height of 470 (500 − radius 30), falling at speed;
		// chFloor must report the hit and lift the centre back to 470.
		g.set("ballCY", 500 - 30 + 3.0);
		g.set("ballVX", 0.0);
		g.set("ballVY", speed);
		g.set("ballSV", 0.0);
		g.set("lastHit", 0);
		g.set("ballMoving", true);
		g.set("ballSetting", false);
		assertTrue((Boolean)g.call("chFloor", new Class<?>[0]));
		assertEquals(470.0, g.d("ballCY"));
	}

	@Test
	void aWeakBounceStartsTheRollBackOrStopsTheBall() throws Exception {
		g = Game.start(Game.NEAR);
		g.stopLoop();
		fall(20);
		// A fall at 20 rebounds at −16, 0.8 of the speed.
		assertEquals(-16.0, g.d("ballVY0"), 1e-9);
		assertFalse(g.b("ballSetting"), "a strong bounce flies on");
		fall(5);
		assertTrue(g.b("ballSetting"), "the roll back");
		// The roll back starts at −π/6 × 30 ≈ −15.71 with spin −3.
		assertEquals(-Math.PI / 6 * 30, g.d("ballVX"), 1e-9);
		assertEquals(-3.0, g.d("ballSpin"));
		((Checkbox)g.get("chkSetBall")).setState(false);
		fall(20);
		assertTrue(g.b("ballMoving"));
		fall(5);
		assertFalse(g.b("ballMoving"), "stops where it is");
		assertFalse(g.b("ballSetting"));
	}

	@Test
	void eachSizeStepKeepsItsOwnSprites() throws Exception {
		g = Game.start(Game.NEAR);
		Scrollbar s = (Scrollbar)g.get("sBar");
		Game.scroll(s, 57);
		Game.scroll(s, 56);
		// After passing 0.57, the basket sprite is the one for 0.56: 210 × 0.56 = 117.6 is
		// truncated to 117, so the last x is 116.
		int[] x = (int[])g.get("pixBasketX");
		assertEquals((int)(210 * 0.56) - 1, x[x.length - 1]);
	}

	@Test
	void enterStartsTheCountdown() throws Exception {
		g = Game.start(Game.NEAR);
		g.type(KeyEvent.VK_ENTER);
		assertTrue(g.b("isBeginning"));
		assertEquals(3, g.i("countDown"));
		assertEquals(-1, Game.track());
		g.waitFor("the game", () -> g.b("isGameBegun"), 5000);
	}
}
