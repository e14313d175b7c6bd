// Device stand-in: Robolectric has no GPU or EGL, so libGDX's graphics run without them. The GL
// thread of the real GLSurfaceView never gets a surface; Phone drives the renderer's callbacks.
package talvalio.timhinh.device;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {
	@RealObject
	private AndroidGraphics real;

	@Implementation
	protected boolean checkGL20() {
		// Always true here with no EGL query, where libGDX's AndroidGraphics asks EGL for an
		// OpenGL ES 2.0 config.
		return true;
	}

	@Implementation
	protected void logConfig(EGLConfig config) {
	}

	@Implementation
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		ReflectionHelpers.callInstanceMethod(AndroidGraphics.class, real, "setupGL",
				ReflectionHelpers.ClassParameter.from(GL10.class, gl));
	}

	/** What the GL thread's last frame would do; the real one waits for that thread forever. */
	@Implementation
	protected void destroy() {
		ReflectionHelpers.setField(AndroidGraphics.class, real, "running", false);
		ReflectionHelpers.setField(AndroidGraphics.class, real, "destroy", true);
		real.onDrawFrame(null);
	}
}
