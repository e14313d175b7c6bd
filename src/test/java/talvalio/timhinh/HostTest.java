/*
 * Robolectric tests of the Android host around the game. They cover the rate dialog shown on
 * quitting from the menu, AppRater's launch-count prompt, the ad banner's visibility, store links
 * and their fallbacks, and the OK dialog that forwards to an IConfirmHandler. The simulated Phone
 * records host actions as text events that the tests search.
 */
package talvalio.timhinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talvalio.timhinh.device.Phone;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
	/**
	 * The application context gives the same Settings file that the activity writes.
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);

	private Phone quitFromMenu(boolean byBack) {
		Phone phone = new Phone();
		phone.waitForScreen("StateMenu");
		// Back and the quit button at 595,922 both move the menu into its RateGame state.
		if (byBack) phone.back();
		else phone.tap(595, 922);
		assertEquals("RateGame", org.robolectric.util.ReflectionHelpers.getField(phone.state("StateMenu"), "_state").toString());
		return phone;
	}

	@Test
	public void quitShowsTheRateDialogAndEachChoiceSavesItsKeyAndEnds() {
		Phone phone = quitFromMenu(false);
		// 320,468 is Rate. It sets AlreadyRate, sends the market intent and finishes the activity.
		phone.tap(320, 468);
		assertTrue(settings.getBoolean("AlreadyRate", false));
		assertTrue(phone.events.contains("intent android.intent.action.VIEW market://details?id=talvalio.timhinh"));
		assertTrue(phone.activity.isFinishing());
		phone = quitFromMenu(true);
		// 320,547 is No thanks. It sets NoThanks and also ends the app.
		phone.tap(320, 547);
		assertTrue(settings.getBoolean("NoThanks", false));
		assertTrue(phone.activity.isFinishing());
		// Clears all keys so that the close-button run starts with neither flag.
		settings.edit().clear().commit();
		phone = quitFromMenu(false);
		// 565,155 closes the dialog. The app still ends, but no key is written and no intent is
		// sent.
		phone.tap(565, 155);
		assertTrue(phone.activity.isFinishing());
		assertFalse(settings.contains("AlreadyRate") || settings.contains("NoThanks"));
		assertFalse(phone.events.toString().contains("intent"));
	}

	@Test
	public void launchPromptShowsEveryThirdLaunchUntilDeclined() {
		// A stored count of 1 becomes 2 on this launch, so no dialog. The next launch counts 3,
		// and 3 % 3 == 0 prompts.
		settings.edit().putLong("LaunchCount", 1).commit();
		assertFalse(new Phone().events.toString().contains("dialog"));
		Phone phone = new Phone();
		String title = phone.activity.getString(R.string.app_name), message = phone.activity.getString(R.string.rate_app_msg);
		assertTrue(phone.events.contains("dialog " + title + ": " + message));
		// Neutral writes no key, so prompting continues.
		phone.press("neutral");
		assertFalse(settings.contains("NoThanks"));
		// 5 becomes 6, a multiple of 3, so this launch prompts; the negative button then sets
		// NoThanks.
		settings.edit().putLong("LaunchCount", 5).commit();
		phone = new Phone();
		phone.press("negative");
		assertTrue(settings.getBoolean("NoThanks", false));
		// 8 would become 9 and prompt, but NoThanks makes app_launched return before counting.
		settings.edit().putLong("LaunchCount", 8).commit();
		assertFalse(new Phone().events.toString().contains("dialog"));
	}

	@Test
	public void bannerHidesInTheGameAndShowsWhenPaused() {
		Phone phone = new Phone();
		phone.waitForScreen("StateMenu");
		phone.tap(320, 440);
		phone.tap(114, 393);
		phone.waitForScreen("StateGame");
		// After the game screen has run briefly, the last event must be the banner hiding. Pausing
		// with Back must show it again.
		phone.run(0.5);
		assertEquals("banner hidden", phone.events.get(phone.events.size() - 1));
		phone.back();
		assertEquals("banner shown", phone.events.get(phone.events.size() - 1));
	}

	@Test
	public void storeLinksFallBackToTheWebPageAndToastWhenNeitherOpens() {
		Phone phone = new Phone();
		// checkActivities(true) makes startActivity throw when no activity matches. moreApp's link
		// then finds nothing, and a toast follows.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		phone.activity.moreApp();
		phone.frame();
		assertTrue(phone.events.get(phone.events.size() - 1).startsWith("toast Could not open"));
		// Registers a browser for the web listing only. gotoApp's market link fails and the web
		// page opens instead.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		String page = "https://play.google.com/store/apps/details?id=talvalio.timhinh";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		phone.activity.gotoApp();
		phone.frame();
		assertTrue(phone.events.contains("intent android.intent.action.VIEW " + page));
		assertTrue(phone.activity.isFinishing());
	}

	@Test
	public void okDialogShowsItsTextsAndOkRunsTheCallersYes() {
		Phone phone = new Phone();
		boolean[] yes = {false};
		IConfirmHandler handler = new IConfirmHandler() {
			public void yes() {
				yes[0] = true;
			}

			public void no() {
			}
		};
		String title = phone.activity.getString(R.string.alertTitle);
		// Code 1 shows the taken_userName message and code 0 the invalid_username message.
		phone.activity.showOkDialog(handler, 1);
		phone.frame();
		assertTrue(phone.events.contains("dialog " + title + ": " + phone.activity.getString(R.string.taken_userName)));
		phone.press("positive");
		assertTrue(yes[0]);
		phone.activity.showOkDialog(handler, 0);
		phone.frame();
		assertTrue(phone.events.contains("dialog " + title + ": " + phone.activity.getString(R.string.invalid_username)));
	}
}
