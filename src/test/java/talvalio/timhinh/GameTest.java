/*
 * End-to-end tests of the card-matching round in StateGame. They are driven by taps at screen
 * coordinates on a simulated Phone and read back through reflection on private fields. play boots
 * the app, opens level 1 from the menu, then commits the wanted level and any preset counts and
 * calls resetGame. Tests then flip cards with pick and check points, states and the Settings
 * preferences.
 */
package talvalio.timhinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import talvalio.timhinh.device.Phone;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private Phone phone;
	private SharedPreferences settings;
	private StateGame game;

	/** Opens level 1 from the menu, then the given level as Retry and Next do. */
	private void play(int level, boolean memory, String... presets) {
		phone = new Phone();
		settings = phone.activity.getSharedPreferences("Settings", 0);
		phone.waitForScreen("StateMenu");
		// 320,440 is the Memory button and 320,567 is the Quick button. 114,393 then opens level
		// 1.
		phone.tap(320, memory ? 440 : 567);
		phone.tap(114, 393);
		phone.waitForScreen("StateGame");
		game = phone.state("StateGame");
		// The key carries the mode's prefix, so Quick mode writes its own entry, which MenuTest
		// shows as CurrentLevelQuick.
		SharedPreferences.Editor edit = settings.edit().putInt("CurrentLevel" + game._prefix, level);
		// presets alternate keys and values: "Hint", "1" stores Hint = 1. An odd count reads past
		// the end of the array.
		for (int i = 0; i < presets.length; i += 2) edit.putInt(presets[i], Integer.parseInt(presets[i + 1]));
		edit.commit();
		// resetGame rereads the level from the preferences, so the committed values take effect
		// only here.
		game.resetGame();
		waitState("Wait");
	}

	private <T> T get(Object owner, String field) {
		return ReflectionHelpers.getField(owner, field);
	}

	private String state() {
		return get(game, "_state").toString();
	}

	private void waitState(String name) {
		phone.waitFor(name, () -> name.equals(state()));
	}

	private Board board() {
		return get(game, "_board");
	}

	private void tapCell(Coord c) {
		// The tap goes to the centre of the cell. For cell (2,1), with w = 100 and origin
		// (20,150), it lands at (270,300).
		int w = get(game, "CELL_W");
		Vector2 origin = ReflectionHelpers.getStaticField(StateGame.class, "gemsInitial");
		phone.tap(origin.x + w * c.x + w / 2, origin.y + w * c.y + w / 2);
	}

	/** Two cards with the same face when same is true, else two with different faces. */
	private Coord[] cards(boolean same) {
		Board b = board();
		// Scans every unordered pair of cells. Index i is column i % col and row i / col. The
		// first fitting pair is returned, or null when there is none, which ends the clearing loop
		// in the memory test.
		for (int i = 0; i < b.col * b.row; i++)
			for (int j = i + 1; j < b.col * b.row; j++) {
				Square s = b.getSquare(i % b.col, i / b.col), t = b.getSquare(j % b.col, j / b.col);
				if (!s.isEmpty() && !t.isEmpty() && s.equals(t.getType()) == same)
					return new Coord[] {new Coord(i % b.col, i / b.col), new Coord(j % b.col, j / b.col)};
			}
		return null;
	}

	/** Flips two cards and waits until the board takes taps again; returns the states passed. */
	private String pick(Coord[] two) {
		StringBuilder seen = new StringBuilder();
		tapCell(two[0]);
		tapCell(two[1]);
		phone.waitFor("the board", () -> {
			// Logs each state seen while polling. ChangingGems is followed by "2" when _swapTwo.x
			// is set, so "ChangingGems " (one card swapped) and "ChangingGems2" (two cards
			// swapped) can be told apart.
			seen.append(state()).append(state().equals("ChangingGems") && ((Coord) get(game, "_swapTwo")).x != -1 ? "2 " : " ");
			// FinishGame also ends the wait, because the last pair leaves no Wait state.
			return state().equals("Wait") || state().equals("FinishGame");
		});
		return seen.toString();
	}

	/** Removes every card but one pair, through the board's own del. */
	private Coord[] leaveOnePair() {
		Coord[] last = cards(true);
		Board b = board();
		for (int x = 0; x < b.col; x++)
			for (int y = 0; y < b.row; y++)
				if (!new Coord(x, y).equals(last[0]) && !new Coord(x, y).equals(last[1])) b.del(x, y);
		return last;
	}

	private int points() {
		return get(game, "_points");
	}

	@Test
	public void memoryRoundScoresStreaksAndWinsTheLevel() {
		play(1, true);
		assertTrue(game._isMemory);
		Coord[] pair = cards(true);
		pick(pair);
		assertTrue(board().getSquare(pair[0].x, pair[0].y).isEmpty() && board().getSquare(pair[1].x, pair[1].y).isEmpty());
		// A first match scores 10.
		assertEquals(10, points());
		// After a second of running, the floating-score font is expected back at full alpha.
		phone.run(1);
		assertEquals(1f, ((BitmapFont) get(game, "_fontFloatScore")).getColor().a, 0);
		pick(cards(true));
		// A match right after a match scores 20, so the total is 10 + 20 = 30.
		assertEquals(30, points());
		pick(cards(false));
		// A miss clears the first selection (x = -1) and resets the streak. The next match adds
		// only 10, giving 40.
		assertEquals(-1, ((Coord) get(game, "_selectedSquareFirst")).x);
		pick(cards(true));
		assertEquals(40, points());
		while (cards(true) != null) pick(cards(true));
		assertEquals("FinishGame", state());
		WinGameDlg win = get(game, "_winGameDlg");
		assertNotNull(win);
		int total = get(win, "_totalScore");
		// The expected total is points + (int)(time * 2), using the level's full time; 200 points
		// and a time of 60.0 give 320.
		assertEquals(points() + (int) (game._levelInfo.time * 2), total);
		assertEquals(total, settings.getInt("Score1", 0));
		assertEquals(3, settings.getInt("Star1", 0));
		// Winning level 1 unlocks level 2 through Active2.
		assertTrue(settings.getBoolean("Active2", false));
		// 421,855 is the win dialog's Next button. It loads level 2 and saves it as CurrentLevel.
		phone.tap(421, 855);
		phone.waitFor("level 2", () -> game._levelInfo.level == 2);
		assertEquals(2, settings.getInt("CurrentLevel", 0));
	}

	@Test
	public void missesSwapCardsOnceThenTwiceByTheLevelsRule() {
		// Level 25 is expected to swap cards after misses: no swap on misses one and two, one card
		// on the third, and two cards on the sixth.
		play(25, true);
		assertFalse(pick(cards(false)).contains("ChangingGems"));
		assertFalse(pick(cards(false)).contains("ChangingGems"));
		String third = pick(cards(false));
		assertTrue(third.contains("ChangingGems ") && !third.contains("ChangingGems2"));
		pick(cards(false));
		pick(cards(false));
		assertTrue(pick(cards(false)).contains("ChangingGems2"));
	}

	@Test
	public void hintAndTimeButtonsSpendStoredHelp() {
		// Presets one stored Hint and one stored Time.
		play(1, true, "Hint", "1", "Time", "1");
		// 282,922 is the hint button. It spends the stored hint and marks two distinct cells with
		// the same face in _coordHint and _coordHintEnd.
		phone.tap(282, 922);
		assertEquals(0, settings.getInt("Hint", -1));
		Coord hint = get(game, "_coordHint"), end = get(game, "_coordHintEnd");
		assertTrue(board().getSquare(hint.x, hint.y).equals(board().getSquare(end.x, end.y).getType()));
		assertNotEquals(hint, end);
		double before = get(game, "_remainingTime");
		// 394,922 is the time button. With one stored Time it adds nearly 10 seconds, more than 9
		// once a frame's tick is subtracted.
		phone.tap(394, 922);
		assertEquals(0, settings.getInt("Time", -1));
		assertTrue((double) get(game, "_remainingTime") > before + 9);
		// With no Time left, the second tap adds nothing, so the gain stays under 10.
		phone.tap(394, 922);
		assertTrue((double) get(game, "_remainingTime") < before + 10);
	}

	@Test
	public void giftCardsGiveHintTimeAndPoints() {
		play(1, true);
		Coord[] pair = cards(true);
		// Gifts are set by hand on a known pair so that the outcome is certain.
		board().getSquare(pair[0].x, pair[0].y).gift = Square.Gift.Hint;
		board().getSquare(pair[1].x, pair[1].y).gift = Square.Gift.Time;
		pick(pair);
		assertEquals(1, settings.getInt("Hint", 0));
		assertEquals(1, settings.getInt("Time", 0));
		pair = cards(true);
		board().getSquare(pair[0].x, pair[0].y).gift = Square.Gift.Score;
		pick(pair);
		// A Score gift adds 20 on top of the streak match: 10 + 20 + 20 = 50.
		assertEquals(10 + 20 + 20, points());
	}

	@Test
	public void levelsThreeToFiveShowTheirGiftsHelpWithTheClockStopped() {
		play(3, true);
		// Level 3 shows the score help, level 4 the hint help and level 5 the time help, at index
		// level - 3.
		String[] help = {"_helpScore", "_helpHint", "_helpTime"};
		for (int level = 3; level <= 5; level++) {
			if (level > 3) {
				settings.edit().putInt("CurrentLevel", level).commit();
				game.resetGame();
				waitState("Wait");
			}
			assertSame(get(game, help[level - 3]), get(game, "_helpSelected"));
			double time = get(game, "_remainingTime");
			// The clock must stand still while the help is shown, and run again once it closes.
			phone.run(3);
			assertEquals(time, (double) get(game, "_remainingTime"), 0);
			phone.waitFor("help to close", () -> !(boolean) get(game, "_isDisplayHelp"));
			phone.run(1);
			assertTrue((double) get(game, "_remainingTime") < time);
		}
	}

	@Test
	public void quickRoundShowsFacesWithShorterClockAndNoHintOrSwaps() {
		// Quick mode at level 7, with one stored TimeQuick.
		play(7, false, "TimeQuick", "1");
		assertFalse(game._isMemory);
		// In Quick mode the level's time is replaced by the shorter time2.
		assertEquals(game._levelInfo.time2, game._levelInfo.time, 0);
		assertEquals(0, game._levelInfo.swap);
		// The hint button is parked off-screen at x = -100.
		assertEquals(-100, ((Button) get(game, "_hintButton")).getX());
		Board b = board();
		// Gifts are cleared so that matches score plainly.
		for (int i = 0; i < b.col * b.row; i++) b.getSquare(i % b.col, i / b.col).gift = Square.Gift.None;
		// With swap at 0, even five misses in a row cause no swap.
		for (int i = 0; i < 5; i++) assertFalse(pick(cards(false)).contains("ChangingGems"));
		pick(cards(true));
		pick(cards(true));
		// Two matches in a row score 20, not the memory round's 30, so Quick mode gives no streak
		// bonus.
		assertEquals(20, points());
		double before = get(game, "_remainingTime");
		phone.tap(394, 922);
		double after = get(game, "_remainingTime");
		// Here the time button adds between 4 and 5 seconds and spends TimeQuick instead of Time.
		assertTrue(after > before + 4 && after < before + 5);
		assertEquals(0, settings.getInt("TimeQuick", -1));
	}

	@Test
	public void clockWarnsThenRunsOutIntoGameOverWithRetryAndLevelList() {
		play(1, true);
		// With 11 s left, running 1.5 s leaves 9.5 s, where the low-time warning is expected.
		ReflectionHelpers.setField(game, "_remainingTime", 11.0);
		phone.run(1.5);
		assertTrue((boolean) get(game, "_isPlayLowerTime"));
		phone.waitFor("game over", () -> get(game, "_gameOverDlg") != null);
		assertEquals("GameOver", state());
		// 380,545 is Retry on the game-over dialog. It restarts the level with its full time, to
		// within 1 s.
		phone.tap(380, 545);
		waitState("Wait");
		assertEquals(game._levelInfo.time, (double) get(game, "_remainingTime"), 1);
		// Keeps the first dialog so that the wait below can tell a new dialog from it.
		Object first = get(game, "_gameOverDlg");
		ReflectionHelpers.setField(game, "_remainingTime", 1.0);
		phone.waitFor("game over", () -> get(game, "_gameOverDlg") != first);
		// 275,545 is the level-list button.
		phone.tap(275, 545);
		phone.waitForScreen("StateLevel");
	}

	@Test
	public void pauseButtonOrBackPausesTheSongAndTheDialogResumesRetriesOrLists() {
		play(1, true);
		Music song = get(game, "_song");
		// 590,924 is the pause button. It stops the song.
		phone.tap(590, 924);
		assertEquals("PauseGame", state());
		assertFalse(song.isPlaying());
		phone.back();
		// In the pause dialog, 335,545 resumes, 430,545 retries with points back to 0, and 225,545
		// opens the level list.
		phone.tap(335, 545);
		assertEquals("Wait", state());
		assertTrue(song.isPlaying());
		pick(cards(true));
		// Back pauses the game just as the pause button does.
		phone.back();
		assertEquals("PauseGame", state());
		phone.tap(430, 545);
		waitState("Wait");
		assertEquals(0, points());
		phone.back();
		phone.tap(225, 545);
		phone.waitForScreen("StateLevel");
	}

	@Test
	public void winKeepsTheBestScoreRaisesStarsAndRetriesOrGoesHome() {
		// A stored best of 100000 with one star: the win must keep that score but raise the stars
		// to 3.
		play(1, true, "Score1", "100000", "Star1", "1");
		pick(leaveOnePair());
		assertEquals("FinishGame", state());
		assertEquals(100000, settings.getInt("Score1", 0));
		assertEquals(3, settings.getInt("Star1", 0));
		assertFalse((boolean) get(get(game, "_winGameDlg"), "_isHighScore"));
		// 318,857 is the win dialog's Retry button.
		phone.tap(318, 857);
		waitState("Wait");
		assertEquals(0, points());
		// The best score is reset to 0 and the stars to 3, and only 5 s are left. The new score is
		// then a fresh best below star2, so one star is shown while the stored 3 stays.
		settings.edit().putInt("Star1", 3).putInt("Score1", 0).commit();
		ReflectionHelpers.setField(game, "_remainingTime", 5.0);
		pick(leaveOnePair());
		assertEquals(1, (int) get(get(game, "_winGameDlg"), "_numberStar"));
		assertEquals(3, settings.getInt("Star1", 0));
		assertTrue(settings.getInt("Score1", 0) > 0 && settings.getInt("Score1", 0) < game._levelInfo.star2);
		// 215,857 is Home.
		phone.tap(215, 857);
		phone.waitForScreen("StateMenu");
	}

	@Test
	public void lastLevelsNextShowsTheCupThenTheMenu() {
		play(48, true);
		pick(leaveOnePair());
		assertEquals("FinishGame", state());
		// On level 48, Next first shows the cup, and a second tap returns to the menu.
		phone.tap(421, 855);
		phone.run(1);
		assertTrue((boolean) get(get(game, "_winGameDlg"), "isDrawCup"));
		phone.tap(421, 855);
		phone.waitForScreen("StateMenu");
	}

	@Test
	public void musicAndEffectButtonsToggleAndSave() {
		play(1, true);
		// 74,922 toggles the music and 142,922 the effects. Each state is saved as a boolean, and
		// turning the music back on restarts the song.
		phone.tap(74, 922);
		assertFalse(settings.getBoolean("Music", true));
		assertFalse(((Music) get(game, "_song")).isPlaying());
		phone.tap(142, 922);
		assertFalse(settings.getBoolean("Effect", true));
		phone.tap(74, 922);
		assertTrue(((Music) get(game, "_song")).isPlaying());
	}
}
