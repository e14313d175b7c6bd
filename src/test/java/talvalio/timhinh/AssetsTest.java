/*
 * Robolectric tests that boot the game on a simulated Phone. One test checks that the splash
 * screen empties the asset queue before the menu appears. The other forces each of the 48 memory
 * levels in turn and checks the size of its board and that every card has a face.
 */
package talvalio.timhinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import talvalio.timhinh.device.Phone;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

	@Test
	public void splashLoadsEveryQueuedAssetAndOpensTheMenu() {
		Phone phone = new Phone();
		phone.waitForScreen("StateMenu");
		AssetManager assets = ((PikachuApp) phone.activity.getApplicationListener()).getAssetManager();
		// No queued assets means the splash screen waited for all loading to finish before
		// switching to the menu.
		assertEquals(0, assets.getQueuedAssets());
		assertTrue(assets.isLoaded("data/menu_bg.mp3") && assets.isLoaded("data/quick.fnt") && assets.isLoaded("data/fail.mp3"));
	}

	@Test
	public void everyLevelOpensAnEvenBoardOfItsPacksCards() {
		Phone phone = new Phone();
		SharedPreferences settings = phone.activity.getSharedPreferences("Settings", 0);
		phone.waitForScreen("StateMenu");
		// 320,440 is the Memory button and 114,393 is the first level cell.
		phone.tap(320, 440);
		phone.tap(114, 393);
		phone.waitForScreen("StateGame");
		StateGame game = phone.state("StateGame");
		// Each level is forced by committing CurrentLevel and calling resetGame directly, without
		// going back through the level select.
		for (int level = 1; level <= 48; level++) {
			settings.edit().putInt("CurrentLevel", level).commit();
			game.resetGame();
			LevelInfo info = game._levelInfo;
			assertEquals(level, info.level);
			// Cards come in pairs, so row * col must be even; a 5 x 7 board would fail here.
			assertEquals(0, info.row * info.col % 2);
			// The two-star score must be below the three-star score, and the shorter time time2
			// must be below time.
			assertTrue(info.star2 < info.star3 && info.time2 < info.time);
			Board board = ReflectionHelpers.getField(game, "_board");
			Map<String, TextureRegion> faces = ReflectionHelpers.getField(game, "_imgHash");
			assertEquals(info.row * info.col, board.totalCell);
			// Every card's type must map to a face texture in _imgHash.
			for (int x = 0; x < board.col; x++)
				for (int y = 0; y < board.row; y++)
					assertNotNull(faces.get(board.getSquare(x, y).getType()));
		}
	}
}
