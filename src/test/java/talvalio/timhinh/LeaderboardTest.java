/*
 * Tests StateLeaderBoard against a local ScoreServer, started on port 8765 before each test and
 * stopped after it. open seeds the Settings scores, opens the leaderboard from the menu and waits
 * for the reply. The tests then check ranks, paging and renaming through the board's private
 * fields.
 */
package talvalio.timhinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import scoreserver.ScoreServer;
import talvalio.timhinh.device.Phone;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	private ScoreServer server;
	private Phone phone;
	private StateLeaderBoard board;

	@Before
	public void startServer() throws Exception {
		server = new ScoreServer().start(8765);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void open(int myTotal) {
		// For open(300), Score1 250 plus Score2 50 gives the memory total 300. ScoreQuick1 999
		// must stay out of the submitted total.
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
				.putInt("Score1", myTotal - 50).putInt("Score2", 50).putInt("ScoreQuick1", 999).commit();
		phone = new Phone();
		phone.waitForScreen("StateMenu");
		// 320,694 is the leaderboard button.
		phone.tap(320, 694);
		phone.waitForScreen("StateLeaderBoard");
		board = phone.state("StateLeaderBoard");
		settle();
	}

	private void settle() {
		// _isProcess stays true while a request is out, so every tap that queries the server is
		// followed by settle.
		phone.waitFor("the server's reply", () -> !(boolean) ReflectionHelpers.getField(board, "_isProcess"));
	}

	private Object me() {
		return ReflectionHelpers.getField(board, "_curUser");
	}

	private List<?> rows() {
		return ReflectionHelpers.getField(board, "_listUser");
	}

	private Object field(Object row, String name) {
		return ReflectionHelpers.getField(row, name);
	}

	@Test
	public void playersTotalsComeBackRankedWithTheMemoryTotalSubmitted() {
		// Against rival 500 and novice 100, the player's 300 ranks second of three.
		server.submit("rival", 500);
		server.submit("novice", 100);
		open(300);
		assertEquals(2, field(me(), "rank"));
		assertEquals(300, field(me(), "point"));
		assertEquals(3, rows().size());
		assertEquals("rival", field(rows().get(0), "userName"));
		assertEquals(field(me(), "userName"), field(rows().get(1), "userName"));
		assertEquals(3, field(rows().get(2), "rank"));
	}

	@Test
	public void aPageWithMoreAfterItOffersNextAndPreviousReturns() {
		// Fifteen players scoring 1000 to 1014 push a total of 10 to rank 16. The first page holds
		// ranks 1 to 11 and the next page ranks 12 to 16.
		for (int i = 0; i < 15; i++) server.submit("player" + i, 1000 + i);
		open(10);
		assertEquals(11, rows().size());
		assertTrue((boolean) ReflectionHelpers.getField(board, "bDisplayNext"));
		assertFalse((boolean) ReflectionHelpers.getField(board, "bDisplayPrevious"));
		// 447,857 is Next and 191,857 is Previous.
		phone.tap(447, 857);
		settle();
		assertEquals(5, rows().size());
		assertEquals(12, field(rows().get(0), "rank"));
		assertTrue((boolean) ReflectionHelpers.getField(board, "bDisplayPrevious"));
		phone.tap(191, 857);
		settle();
		assertEquals(1, field(rows().get(0), "rank"));
		// 118,192 jumps to the page that ends with the player's own row, here ranks 11 to 16.
		phone.tap(118, 192);
		settle();
		assertEquals(field(me(), "userName"), field(rows().get(rows().size() - 1), "userName"));
		assertEquals(11, field(rows().get(0), "rank"));
		phone.back();
		phone.waitForScreen("StateMenu");
	}

	@Test
	public void renameSucceedsAndTakenOrEmptyNamesShowTheirDialogs() {
		server.submit("rival", 500);
		// The server-side rename makes Bob a taken name for the later attempt.
		server.rename("rival", "Bob");
		open(300);
		// 520,186 opens the rename prompt, and answer types the reply into it.
		phone.tap(520, 186);
		phone.answer("Ace");
		settle();
		assertEquals("Ace", field(me(), "userName"));
		assertEquals("Ace", field(rows().get(1), "userName"));
		String title = phone.activity.getString(R.string.alertTitle);
		phone.tap(520, 186);
		phone.answer("Bob");
		phone.waitFor("the taken-name dialog", () -> phone.events.contains("dialog " + title + ": " + phone.activity.getString(R.string.taken_userName)));
		// Confirming the taken-name alert opens the prompt again, which the last event shows.
		phone.press("positive");
		phone.run(0.5);
		assertTrue(phone.events.get(phone.events.size() - 1).startsWith("prompt "));
		// An empty name brings the invalid_username alert, and the name stays Ace.
		phone.answer("");
		phone.run(0.5);
		assertTrue(phone.events.contains("dialog " + title + ": " + phone.activity.getString(R.string.invalid_username)));
		assertEquals("Ace", field(me(), "userName"));
	}
}
