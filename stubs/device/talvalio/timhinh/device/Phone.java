// Device stand-in: a phone for MainActivity under Robolectric. It gives the game a 640x960
// surface, runs its frames on Robolectric's clock, feeds it touches and keys, and writes down what
// a person would see change: screens, dialogs, text prompts, intents, toasts, the banner and the
// preferences the game saves.
package talvalio.timhinh.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.khronos.opengles.GL10;

import talvalio.timhinh.Board;
import talvalio.timhinh.Coord;
import talvalio.timhinh.MainActivity;
import talvalio.timhinh.Square;

public class Phone {
	private static final float FRAME_SECONDS = 0.016f;
	public final MainActivity activity;
	public final List<String> events = new ArrayList<>();
	public Consumer<String> echo = e -> { };
	/** Keeps frames to the clock on the wall, as a person sees them; tests run as fast as they can. */
	public boolean realTime;
	private long lastFrame;
	private final AndroidGraphics graphics;
	private final GL10 gl;
	private final List<SharedPreferences.OnSharedPreferenceChangeListener> prefListeners = new ArrayList<>();
	private String screen;
	private Dialog dialog;
	private int toasts;
	private int banner = -1;
	private String cards = "";

	public Phone() {
		// Every media source gets a 600,000 ms duration and no preparation delay, whatever the
		// file holds, where a real MediaPlayer reads these from the media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String name : new String[] {"Settings", "Score"}) {
			SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) ->
					event("pref " + name + " " + key + "=" + prefs.getAll().get(key));
			prefListeners.add(listener);
			activity.getSharedPreferences(name, 0).registerOnSharedPreferenceChangeListener(listener);
		}
		graphics = (AndroidGraphics) activity.getGraphics();
		// Only glGetString answers, with OpenGL ES 2.0 for GL_VERSION and an empty string
		// otherwise; other GL10 calls reach no driver, unlike a real GL surface.
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> method.getName().equals("glGetString")
						? ((Integer) args[0] == GL10.GL_VERSION ? "OpenGL ES 2.0" : "") : null);
		graphics.onSurfaceCreated(gl, null);
		// The surface is 640x960 from the start, not the size of a display; surface() is the only
		// way to change it.
		graphics.onSurfaceChanged(gl, 640, 960);
		observe();
	}

	private void event(String text) {
		events.add(text);
		echo.accept(text);
	}

	/** Gives the game a screen of another size, as another phone has. */
	public void surface(int width, int height) {
		graphics.onSurfaceChanged(gl, width, height);
	}

	public void frame() {
		if (realTime) {
			long wait = lastFrame + 16_000_000L - System.nanoTime();
			if (wait > 0) LockSupport.parkNanos(wait);
			lastFrame = System.nanoTime();
		}
		// Robolectric's clock moves a fixed 16 ms per frame however long the frame took, so timed
		// Android callbacks follow the frame count, not the wall clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		if (!activity.isFinishing()) graphics.onDrawFrame(gl);
		observe();
	}

	public void run(double seconds) {
		for (int i = 0; i < seconds / FRAME_SECONDS; i++) frame();
	}

	/**
	 * Runs frames until the condition holds. Assets load on a background thread, in real time, so
	 * the cap is real seconds, not frames.
	 */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + 60_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what + "; saw " + events);
			frame();
		}
	}

	/** Waits until the named screen is shown and takes input. */
	public void waitForScreen(String name) {
		waitFor(name, () -> name.equals(screen()) && activity.getInput().getInputProcessor() == state(name));
	}

	public String screen() {
		Object state = ReflectionHelpers.getField(activity.getApplicationListener(), "_currentState");
		return state == null ? null : state.getClass().getSimpleName();
	}

	@SuppressWarnings("unchecked")
	public <T> T state(String name) {
		return (T) ((java.util.Map<String, Object>) ReflectionHelpers.getField(activity.getApplicationListener(), "_states")).get(name);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		graphics.getView().dispatchTouchEvent(event);
		event.recycle();
		frame();
	}

	/** A person waits for the screen to show before touching it. */
	private void ready() {
		waitFor("a screen that takes input", () -> activity.getInput().getInputProcessor() != null);
	}

	public void tap(float x, float y) {
		ready();
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		run(0.5);
	}

	public void drag(float x1, float y1, float x2, float y2) {
		ready();
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		touch(MotionEvent.ACTION_UP, x2, y2);
		run(1.5);
	}

	public void back() {
		ready();
		View view = graphics.getView();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(0.5);
	}

	/** The Android dialog on screen, or null. */
	public AlertDialog dialog() {
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
	}

	public void answer(String text) {
		AlertDialog prompt = dialog();
		if (prompt == null) throw new AssertionError("no text prompt is open");
		((EditText) shadowOf(prompt).getView()).setText(text);
		press("positive");
	}

	public void press(String button) {
		AlertDialog open = dialog();
		if (open == null) throw new AssertionError("no dialog is open");
		int which = button.equals("positive") ? AlertDialog.BUTTON_POSITIVE
				: button.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		open.getButton(which).performClick();
		run(0.5);
	}

	/** The faces a person sees on the cards just turned up. */
	private void showCards(Object game) {
		String seen = "";
		Board board = ReflectionHelpers.getField(game, "_board");
		for (String field : new String[] {"_selectedSquareFirst", "_selectedSquareSecond"}) {
			Coord c = ReflectionHelpers.getField(game, field);
			Square square = board == null ? null : board.getSquare(c.x, c.y);
			if (square != null && !square.isEmpty()) seen += " " + c.x + "," + c.y + "=" + square.getType();
		}
		if (!seen.isEmpty() && !seen.equals(cards)) event("cards" + seen);
		cards = seen;
	}

	private void observe() {
		String name = screen();
		if (name != null && !name.equals(screen)) event("screen " + name);
		screen = name;
		if ("StateGame".equals(name)) showCards(state(name));
		AlertDialog open = dialog();
		if (open != null && open != dialog) {
			if (shadowOf(open).getView() instanceof EditText) event("prompt " + shadowOf(open).getTitle());
			else event("dialog " + shadowOf(open).getTitle() + ": " + shadowOf(open).getMessage());
		}
		dialog = open;
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
			event("intent " + intent.getAction() + " " + intent.getData());
		if (ShadowToast.shownToastCount() > toasts) event("toast " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		View ad = ReflectionHelpers.getField(activity, "adView");
		if (ad.getVisibility() != banner) event(ad.getVisibility() == View.VISIBLE ? "banner shown" : "banner hidden");
		banner = ad.getVisibility();
		if (activity.isFinishing() && !events.contains("finished")) event("finished");
	}
}
