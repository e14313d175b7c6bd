/*
 * Turns elapsed time into an eased value as a float. Both quad curves run from begin at t = 0 to
 * begin + change at t = duration. easeOutQuart takes no begin, so it always runs from 0 to change.
 * A duration of 0 divides by zero in double arithmetic.
 */
package talvalio.timhinh;

/**
 * Easing curves: t is the elapsed time, begin the start value, change the distance travelled by
 * the end, duration the length of the move.
 */
public class Animation {

	public static void init() {
		// The curves below are pure functions; there is nothing to prepare.
	}

	public static float easeOutQuad(double t, double begin, double change, double duration) {
		t /= duration;
		return (float) (-change * t * (t - 2) + begin);
	}

	public static float easeInQuad(double t, double begin, double change, double duration) {
		t /= duration;
		return (float) (change * t * t + begin);
	}

	public static float easeOutQuart(double t, double change, double duration) {
		// Shifting t to the range -1..0 makes the fourth power fall from 1 to 0. Halfway, t = -0.5
		// gives 0.0625, so the result is 0.9375 * change.
		t = t / duration - 1;
		return (float) (-change * (t * t * t * t - 1));
	}
}
