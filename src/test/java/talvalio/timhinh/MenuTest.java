/*
 * Robolectric tests of the menu and level-select screens, each starting from a freshly booted
 * Phone on the menu. They tap fixed points of the 640x960 layout and check the Settings keys the
 * screens write: Music, Effect, IsMemory, CurrentLevelQuick and LastPage. They also check the
 * menu's Help state.
 */
package talvalio.timhinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import talvalio.timhinh.device.Phone;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private Phone phone;
	private SharedPreferences settings;

	@Before
	public void openMenu() {
		phone = new Phone();
		settings = phone.activity.getSharedPreferences("Settings", 0);
		phone.waitForScreen("StateMenu");
	}

	private String menuState() {
		return ReflectionHelpers.getField(phone.state("StateMenu"), "_state").toString();
	}

	@Test
	public void musicAndEffectTogglesAreSaved() {
		// 295,920 toggles the music and 365,920 the effects. Tapping each twice turns both back
		// on.
		phone.tap(295, 920);
		assertFalse(settings.getBoolean("Music", true));
		phone.tap(365, 920);
		assertFalse(settings.getBoolean("Effect", true));
		phone.tap(295, 920);
		phone.tap(365, 920);
		assertTrue(settings.getBoolean("Music", false));
		assertTrue(settings.getBoolean("Effect", false));
	}

	@Test
	public void aLetterboxedScreenTakesTapsWhereTheButtonsAreDrawn() {
		// 1080x1920 draws the 640x960 screen 1.6875 times larger, 150 px below the top.
		phone.surface(1080, 1920);
		// 1080 / 640 = 1.6875 and (1920 - 960 * 1.6875) / 2 = 150. The music button lands at about
		// (497.8, 1702.5) device pixels.
		phone.tap(295 * 1.6875f, 150 + 920 * 1.6875f);
		assertFalse(settings.getBoolean("Music", true));
	}

	@Test
	public void helpOpensAndAnyTouchOrBackClosesIt() {
		// 60,920 opens the help. Any tap closes it, and so does Back, without leaving the menu.
		phone.tap(60, 920);
		assertEquals("Help", menuState());
		phone.tap(300, 300);
		assertEquals("Active", menuState());
		phone.tap(60, 920);
		phone.back();
		assertEquals("Active", menuState());
		assertEquals("StateMenu", phone.screen());
	}

	@Test
	public void memoryAndQuickOpenTheLevelSelectInTheirMode() {
		// Memory saves IsMemory as true and Quick saves it as false before the level select opens.
		phone.tap(320, 440);
		phone.waitForScreen("StateLevel");
		assertTrue(settings.getBoolean("IsMemory", false));
		phone.back();
		phone.waitForScreen("StateMenu");
		phone.tap(320, 567);
		phone.waitForScreen("StateLevel");
		assertFalse(settings.getBoolean("IsMemory", true));
	}

	@Test
	public void lockedLevelRefusesAndLevelOneOpensTheGame() {
		phone.tap(320, 567);
		phone.waitForScreen("StateLevel");
		// 251,393 is level 2, still locked in a fresh Quick mode. A second of running shows no
		// switch and no saved level.
		phone.tap(251, 393);
		phone.run(1);
		assertEquals("StateLevel", phone.screen());
		assertFalse(settings.contains("CurrentLevelQuick"));
		phone.tap(114, 393);
		phone.waitForScreen("StateGame");
		assertEquals(1, settings.getInt("CurrentLevelQuick", 0));
	}

	@Test
	public void dragTurnsThePageAndItIsRemembered() {
		phone.tap(320, 440);
		phone.waitForScreen("StateLevel");
		// A 400 px leftward drag turns one 640 px page. LastPage stores the offset, which stops at
		// 1280, the third page.
		phone.drag(500, 500, 100, 500);
		assertEquals(640, settings.getInt("LastPage", 0));
		phone.drag(500, 500, 100, 500);
		assertEquals(1280, settings.getInt("LastPage", 0));
		phone.drag(500, 500, 100, 500);
		assertEquals(1280, settings.getInt("LastPage", 0));
		// The page comes back when the level select opens again.
		phone.back();
		phone.waitForScreen("StateMenu");
		phone.tap(320, 440);
		phone.waitFor("page 3", () -> (int) ReflectionHelpers.getField(phone.state("StateLevel"), "_pageX") == 1280);
	}

	@Test
	public void homeAndBackReturnToTheMenu() {
		phone.tap(320, 440);
		phone.waitForScreen("StateLevel");
		// 320,270 is the home button.
		phone.tap(320, 270);
		phone.waitForScreen("StateMenu");
		phone.tap(320, 440);
		phone.waitForScreen("StateLevel");
		phone.back();
		phone.waitForScreen("StateMenu");
	}
}
