/*
 * Checks the activity's view tree. A RelativeLayout holds the libGDX view first and the ad banner
 * second. The banner must be pinned to the top, centred horizontally, visible and given a non-zero
 * minimum height.
 */
package talvalio.timhinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talvalio.timhinh.device.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void layoutHoldsGameViewWithBannerTopCentredAboveIt() {
		Phone phone = new Phone();
		ViewGroup content = phone.activity.findViewById(android.R.id.content);
		RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
		assertEquals(2, layout.getChildCount());
		assertSame(((com.badlogic.gdx.backends.android.AndroidGraphics) phone.activity.getGraphics()).getView(), layout.getChildAt(0));
		AdView banner = (AdView) layout.getChildAt(1);
		int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The minimum height comes from setAdSize, so 0 here means that no size was set.
		assertTrue(banner.getMinimumHeight() > 0);
	}
}
