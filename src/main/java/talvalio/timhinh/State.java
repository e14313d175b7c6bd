/*
 * An abstract screen that PikachuApp drives. load and unload bracket the screen's resources,
 * update receives the elapsed time and render draws, and pause and resume follow the app. Every
 * subclass reaches the app through _parent.
 */
package talvalio.timhinh;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Base of every screen that PikachuApp switches by name. A screen is also its own input processor;
 * the events it does not override are ignored.
 */
public abstract class State extends InputAdapter {
	protected PikachuApp _parent;

	public State(PikachuApp parent) {
		_parent = parent;
	}

	public abstract void load();

	public abstract void unload();

	public void assignResources() {
	}

	public abstract void update(double deltaT);

	public abstract void render();

	public void pause() {
	}

	public abstract void resume();

	/**
	 * A region of a loaded texture, flipped so that it appears upright under the y-down camera.
	 */
	public static TextureRegion loadTexture(AssetManager assetManager, String fileName) {
		// AssetManager.get throws if the file has not finished loading, so call this only after
		// loading is done.
		TextureRegion region = new TextureRegion(assetManager.get(fileName, Texture.class));
		// flip changes only this region's texture coordinates. The texture shared through the
		// AssetManager stays as it was, and each call returns a separate region.
		region.flip(false, true);
		return region;
	}
}
