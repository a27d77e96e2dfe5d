/*
 * Plays hole one through the running game, then checks loading, club carries, water, sand, the
 * stroke limit, putts and angles on separate GolfCourseScreen scenes. startGame answers the sound
 * prompt with F2 once for the whole class. The scene tests set prevState and pendingState by hand,
 * place ballPos and advance the scene with update, so the running game's own screen is left alone.
 * Clearing hasSavedRound after each test puts the static flag back to false before the next one.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class HolePlayTest extends GameDriver {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		press(F2);
	}

	@After
	public void forgetTheHolesTheRulesSaved() {
		MainCanvas.hasSavedRound = false;
	}

	@Test
	public void quickRoundPlaysHoleOneFromTeeToCup() throws Exception {
		// stats[0] counts holes played; reading it first lets the test check that finishing the
		// hole added exactly one.
		int holesPlayed = MainCanvas.stats[0];
		// Main menu row 1 starts the quick round.
		selectMainRow(1);
		waitFor(5000, () -> game.screenState == 9 && game.gameScreen != null);
		assertEquals(1, game.holeNumber);
		playHole();
		int strokes = game.currentEntry.strokes[0];
		// Twelve is the ceiling because the twelfth stroke ends a hole, as
		// theTwelfthStrokeEndsTheHole shows.
		assertTrue(strokes > 0 && strokes <= 12);
		assertEquals(holesPlayed + 1, MainCanvas.stats[0]);
		// the score card shows the hole's strokes and par, and F1 goes on to hole 2
		assertEquals(menu("scoreCard"), page());
		assertEquals(4, game.pars[0]);
		press(F1);
		waitFor(5000, () -> game.screenState == 9 && game.gameScreen != null && game.holeNumber == 2);
		assertEquals(2, field(game.gameScreen, "holeNumber"));
	}

	/**
	 * A hole of the course in a scene of its own, beside the running game.
	 */
	private static GolfCourseScreen hole(int number) throws Exception {
		// pars is indexed from 0, so hole n takes pars[n - 1].
		GolfCourseScreen hole = new GolfCourseScreen(game);
		hole.loadHole(0, number, game.pars[number - 1]);
		return hole;
	}

	private static int terrainAt(GolfCourseScreen hole, Ball p) throws Exception {
		return (Integer) call(hole, "terrainAt", mapPixel(p.x), mapPixel(p.y));
	}

	/**
	 * A world coordinate times 180/65536 gives map pixels, about 364 world units a pixel.
	 */
	private static int mapPixel(int world) {
		return (world * 180 >> 8) >> 8;
	}

	/**
	 * Inverse of mapPixel: map pixel 10 gives 655360 / 180 = 3640 world units.
	 */
	private static int world(int mapPixel) {
		return (mapPixel << 16) / 180;
	}

	private static void tick(GolfCourseScreen hole, int ticks) {
		for (int i = 0; i < ticks; i++) {
			// Ticks fall at 1, 51, 101 ... ms of game time, so 400 ticks cover about 20 seconds.
			hole.update(i * 50L + 1);
		}
	}

	@Test
	public void everyHoleLoadsWithItsMapSpritesAndAParMatchingItsLength() throws Exception {
		MainCanvas.difficulty = 2;
		// Rows are indexed by par: {low, high} yards allowed for par 3, 4 and 5; difficulty 2 is
		// set for loading and put back to 0 afterwards.
		int[][] yards = { {}, {}, {}, { 140, 210 }, { 330, 440 }, { 460, 560 } };
		for (int number = 1; number <= 18; number++) {
			GolfCourseScreen hole = hole(number);
			assertNotNull(hole.buffer);
			assertNotNull(field(hole, "minimap"));
			// the aiming view's minimap, a pixel a cell, ends above its lower bar
			int minimapBottom = 8 + ((Sprite) field(hole, "windSprite")).height + (Integer) field(hole, "mapRows");
			assertTrue(number + ": " + minimapBottom, minimapBottom < (Integer) field(hole, "viewHeight") - (Integer) field(hole, "fontHeight"));
			assertNotNull(field(hole, "cursorSprite"));
			assertNotNull(field(hole, "caddie"));
			Ball cup = (Ball) field(hole, "holePoint");
			assertEquals(1, terrainAt(hole, cup));
			assertTrue(terrainAt(hole, hole.teePoint) < 4);
			int par = game.pars[number - 1];
			// 256 world units a foot and 3 feet a yard make 768 units a yard.
			long length = (Long) call(hole, "distance", hole.teePoint, cup) / 768;
			assertTrue(number + ": " + length, length >= yards[par][0] && length <= yards[par][1]);
		}
		MainCanvas.difficulty = 0;
	}

	@Test
	public void clubCarriesRiseWithClubPowerAndWithTheSwing() throws Exception {
		HoleInfo[] clubs = (HoleInfo[]) field(new GolfCourseScreen(game), "clubs");
		// Dividing by 3 and then shifting by 8 is dividing by 768, so maxDistance becomes yards.
		int driverYards = clubs[0].maxDistance / 3 >> 8;
		assertTrue(driverYards >= 240 && driverYards <= 260);
		int wedgeYards = clubs[12].maxDistance / 3 >> 8;
		assertTrue(wedgeYards >= 90 && wedgeYards <= 110);
		for (int c = 0; c < 13; c++) {
			if (c < 12) {
				assertTrue(clubs[c].maxDistance > clubs[c + 1].maxDistance);
			}
			for (int p = 1; p < 10; p++) {
				assertTrue(clubs[c].distances[p] > clubs[c].distances[p - 1]);
			}
			// For distances[4], percentFor stops at i = 4 with the full step from distances[3]
			// left, giving 40 + 10 = 50.
			assertEquals(50, clubs[c].percentFor(clubs[c].distances[4]));
		}
	}

	/**
	 * A map pixel of that terrain, the first found row by row.
	 */
	private static Ball first(GolfCourseScreen hole, int terrain) throws Exception {
		int width = (Integer) field(hole, "mapCols") * (Integer) field(hole, "cellSize");
		// The scan samples every fourth pixel, row by row.
		for (int y = 0; true; y += 4) {
			for (int x = 0; x < width; x += 4) {
				Ball p = new Ball(world(x), world(y));
				if (terrainAt(hole, p) == terrain) {
					return p;
				}
			}
		}
	}

	@Test
	public void aBallInWaterComesBackToTheShotsSpotWithAPenalty() throws Exception {
		GolfCourseScreen hole = hole(2);
		Ball water = first(hole, 4);
		hole.prevState = 11;
		hole.pendingState = -1;
		hole.ballPos = water;
		tick(hole, 2);
		// The water shot counts as one stroke and the penalty as another, so strokes is 2 and the
		// ball goes back to the tee it was played from.
		assertEquals(2, hole.strokes);
		assertEquals(hole.teePoint.x, hole.ballPos.x);
		assertEquals(hole.teePoint.y, hole.ballPos.y);
		assertEquals(12, hole.prevState);
		assertEquals(MainCanvas.fillPlaceholder(MainCanvas.strings[101], "3").replace('|', ' '),
				((String) field(hole, "popupText")).replace('|', ' '));
		// the next shot is played from the spot, with the lie from before the water
		hole.onKey(53, 0);
		// The first 5 closes the water popup; the second starts the next shot.
		hole.onKey(53, 0);
		assertEquals(2, hole.pendingState);
		assertEquals(-1, hole.lastSurface);
	}

	@Test
	public void aBallStoppingInSandIsCaughtInItsCellsMiddle() throws Exception {
		GolfCourseScreen hole = hole(1);
		Ball sand = first(hole, 2);
		int cell = (Integer) field(hole, "cellSize");
		int cellLeft = mapPixel(sand.x) / cell * cell;
		hole.prevState = 11;
		hole.pendingState = -1;
		// right of the middle, where the glide to the middle once stalled
		hole.ballPos = new Ball(world(cellLeft + cell - 3), sand.y);
		tick(hole, 400);
		assertEquals(12, hole.prevState);
		assertEquals(2, hole.lastSurface);
		assertEquals(world(cellLeft + cell / 2), hole.ballPos.x, 1);
	}

	@Test
	public void theTwelfthStrokeEndsTheHole() throws Exception {
		GolfCourseScreen hole = hole(1);
		hole.prevState = 11;
		hole.pendingState = -1;
		hole.strokes = 11;
		// Forty map pixels above the tee, on the course but not in the cup.
		hole.ballPos = new Ball(hole.teePoint.x, hole.teePoint.y - world(40));
		tick(hole, 2);
		assertEquals(12, hole.strokes);
		assertEquals(13, hole.prevState);
		assertTrue(((String) field(hole, "popupText")).replace('|', ' ').contains(MainCanvas.strings[104]));
	}

	/**
	 * A putt struck along the line to the cup, 30000 putt-frame units away, with the glide aimed
	 * length units past the ball.
	 */
	private static GolfCourseScreen putt(int length) throws Exception {
		GolfCourseScreen hole = hole(1);
		Caddie golfer = (Caddie) field(hole, "caddie");
		golfer.setState(2, 1);
		golfer.frame = 3;
		hole.prevState = 6;
		hole.pendingState = -1;
		hole.aimTarget = new Ball(0, 30000);
		hole.ballPos = new Ball(0, 0);
		hole.ballPos.glideTo(0, length, 25);
		hole.ballPos.moving = hole.ballPos.visible = true;
		Ball slope = (Ball) field(hole, "windVector");
		// Zeroing the slope keeps the putt on a straight line to the cup.
		slope.vx = slope.vy = 0;
		for (int i = 0; i < 2000 && hole.prevState == 6; i++) {
			hole.update(i * 50L + 1);
		}
		return hole;
	}

	@Test
	public void aSlowPuttAtTheCupDropsAndAFastOneLipsOut() throws Exception {
		GolfCourseScreen slow = putt(30000);
		assertEquals(8, slow.prevState);
		assertEquals(1, slow.strokes);
		GolfCourseScreen fast = putt(90000);
		assertEquals(7, fast.prevState);
		assertEquals(1, fast.strokes);
		// The fast putt lips out and runs on more than 1500 units past the cup.
		assertTrue(fast.ballPos.y > 30000 + 1500);
	}

	@Test
	public void angleBetweenAgreesWithTheTables() throws Exception {
		GolfCourseScreen hole = new GolfCourseScreen(game);
		Ball origin = new Ball(0, 0);
		for (int angle = 0; angle < 256; angle++) {
			// 64 steps is a quarter of a 256-step turn, so sineTable[(64 - angle) & 0xff] is the
			// cosine and (x, y) lies at that angle.
			int x = GolfCourseScreen.sineTable[(64 - angle) & 0xff] * 400;
			int y = GolfCourseScreen.sineTable[angle] * 400;
			int found = (Integer) call(hole, "angleBetween", origin, new Ball(x, y));
			// The difference wraps into -128..127, so found 255 against angle 0 gives (383 & 0xff)
			// - 128 = -1, one step off.
			int off = Math.abs(((found - angle + 128) & 0xff) - 128);
			assertTrue(angle + " gave " + found, off <= 1);
		}
	}
}
