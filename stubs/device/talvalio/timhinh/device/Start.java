// The program's start on this machine: boots MainActivity on the Phone stand-in, waits for the
// menu, then plays the command file named by -Dtaps (see README) and prints what changes.
package talvalio.timhinh.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Phone phone = new Phone();
		phone.events.forEach(System.out::println);
		phone.echo = System.out::println;
		phone.realTime = true;
		phone.waitForScreen("StateMenu");
		String taps = System.getProperty("taps", "");
		if (taps.isEmpty()) return;
		for (String line : Files.readAllLines(Paths.get(taps))) {
			line = line.replaceFirst("#.*", "").trim();
			if (line.isEmpty()) continue;
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			float[] n = w[0].matches("tap|drag|wait") ? numbers(arg) : null;
			System.out.println("> " + line);
			switch (w[0]) {
				case "tap": phone.tap(n[0], n[1]); break;
				case "drag": phone.drag(n[0], n[1], n[2], n[3]); break;
				case "back": phone.back(); break;
				case "wait": phone.run(n[0]); break;
				case "answer": phone.answer(arg); break;
				case "press": phone.press(arg); break;
				default: throw new IllegalArgumentException("unknown command: " + line);
			}
		}
	}

	private static float[] numbers(String text) {
		String[] parts = text.split("\\s+");
		float[] values = new float[parts.length];
		for (int i = 0; i < parts.length; i++) values[i] = Float.parseFloat(parts[i]);
		return values;
	}
}
