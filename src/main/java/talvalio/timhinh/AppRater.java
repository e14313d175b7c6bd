/*
 * Counts app launches in the Settings preferences and offers a rate dialog on every third counted
 * launch. Rate and No thanks each write a flag that stops all further counting; the neutral button
 * writes nothing. The same dialog can also be opened directly through showRateDialog.
 */
package talvalio.timhinh;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the player to rate the app every few launches, until the player has rated or declined. It
 * shares the "Settings" preferences, and their AlreadyRate and NoThanks keys, with RateAppDlg.
 */
public class AppRater {
	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// Once either flag is set, the count is never updated again, so it keeps its last value.
		if (prefs.getBoolean("AlreadyRate", false) || prefs.getBoolean("NoThanks", false)) return;
		long launches = prefs.getLong("LaunchCount", 0) + 1;
		prefs.edit().putLong("LaunchCount", launches).commit();
		// With no stored count the dialog opens on launches 3, 6, 9 and so on. A stored count of 5
		// becomes 6 and prompts on this launch.
		if (launches % LAUNCHES_UNTIL_PROMPT == 0) showRateDialog(context);
	}

	public static void showRateDialog(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(R.string.rate_app_msg)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the flag is stored before the store
						// activity starts.
						prefs.edit().putBoolean("AlreadyRate", true).commit();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// When no store app takes the market link, the same intent is sent
							// again with the web page of the listing.
							intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
							context.startActivity(intent);
						}
					}
				})
				// Asking later leaves both keys unset, so the count goes on.
				.setNeutralButton(R.string.display_again, null)
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("NoThanks", true).commit();
					}
				})
				.show();
	}
}
