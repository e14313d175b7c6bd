/*
 * Core of the libGDX game: it owns the shared asset manager, sprite batch and y-down camera, and
 * switches between named screen states. changeState only records the next state; render draws the
 * current state, then unloads the previous state and swaps in the pending one, so each switch
 * happens between frames. resize fits a 640×960 virtual screen into the window with letterbox
 * bars, and unproject maps touches back through that same viewport. Platform requests such as ads,
 * scores and dialogs are forwarded to the IActivityRequestHandler passed to the constructor.
 */
package talvalio.timhinh;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;

public class PikachuApp implements ApplicationListener {

	/**
	 * Close to 640/960 ≈ 0.667; resize compares the window's width/height ratio with it to choose
	 * which sides get bars.
	 */
	private static final float ASPECT_RATIO = 0.67f;
	public static final int VIRTUAL_WIDTH = 640;
	public static final int VIRTUAL_HEIGHT = 960;
	public static Platform platform = Platform.Desktop;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static String PRE_EMAIL = "pikachu_";
	

	// --- VARIABLES -----------------------------------------------------------
	private HashMap<String, State> _states = null;
	private State _currentState = null;
	private State _nextState = null;
	/**
	 * The state that was replaced; its unload waits until the frame after the switch.
	 */
	private State _oldState = null;
	private AssetManager _assetManager = null;
	private SpriteBatch _batch = null;
	private OrthographicCamera _camera = null;
	private Rectangle _viewport = null;
	private TextureRegion _imgMouse = null;
	private Vector3 _mousePos = null;
	// -------------------------------------------------------------------------
	private IActivityRequestHandler myRequestHandler;	
	public static enum Platform
	{
		Desktop,
		Android,
		Web
	}
	public PikachuApp(IActivityRequestHandler handler) {
		myRequestHandler = handler;
	}
	// --- ApplicationListener METHODS -----------------------------------------
	@Override
	public void create()
	{
		SCREEN_WIDTH = VIRTUAL_WIDTH;
		SCREEN_HEIGHT = VIRTUAL_HEIGHT;
		
		_mousePos = new Vector3();
		_assetManager = new AssetManager();
		_states = new HashMap<String, State>();
		
		Animation.init();
		_assetManager.load("data/handCursor.png", Texture.class);
		_assetManager.finishLoading();
		
		_imgMouse = new TextureRegion(_assetManager.get("data/handCursor.png", Texture.class));	            
		// The texture is flipped because the camera below uses a y-down axis, which would
		// otherwise draw it upside down.
		_imgMouse.flip(false, true);

		_batch = new SpriteBatch();
		_camera = new OrthographicCamera(VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
		_camera.setToOrtho(true, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
		// Hides the system pointer; on non-Android platforms render draws the hand cursor in its
		// place.
		Gdx.input.setCursorCatched(true);
	
		_states.put("StateSplash", new StateSplash(this));
		_states.put("StateLevel", new StateLevel(this));
		_states.put("StateGame", new StateGame(this));
		_states.put("StateMenu", new StateMenu(this));
		_states.put("StateLeaderBoard", new StateLeaderBoard(this));
		
		changeState("StateSplash");	
		
	}

	@Override
	public void dispose()
	{
		_assetManager.dispose();
		_batch.dispose();
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void render()
	{
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		_camera.update();
		// _viewport is set only in resize, so resize must run before the first render.
		Gdx.gl.glViewport((int) _viewport.x, (int) _viewport.y, (int) _viewport.width, (int) _viewport.height);

		_batch.begin();
		_batch.setProjectionMatrix(_camera.combined);
		if (_currentState != null)
		{
			_currentState.update(Gdx.graphics.getDeltaTime());
			_currentState.render();
		}
		if(platform != Platform.Android){
			_mousePos.x = Gdx.input.getX();
			_mousePos.y = Gdx.input.getY();
			// Window coordinates are turned into virtual coordinates so the cursor lines up with
			// the letterboxed picture.
			unproject(_mousePos);
			_batch.draw(_imgMouse, _mousePos.x, _mousePos.y);
		}
		_batch.end();

		// Unloading runs before the switch, so a replaced state is unloaded on the next frame,
		// after the new state has drawn once. Switching to the state already shown never unloads
		// it.
		performPendingAssetsUnloading();
		performPendingStateChange();
	}

	@Override
	public void resize(int width, int height)
	{
		float aspectRatio = (float) width / (float) height;
		float scale = 1f;
		Vector2 crop = new Vector2(0f, 0f);

		// A 1200×1200 window (ratio 1) gives scale 1.25, width 800 and side bars of 200; a
		// 1080×1920 window (ratio 0.5625) gives scale 1.6875, height 1620 and bars of 150 at the
		// top and bottom.
		if (aspectRatio > ASPECT_RATIO)
		{
			scale = (float) height / (float) VIRTUAL_HEIGHT;
			crop.x = (width - VIRTUAL_WIDTH * scale) / 2f;
		} else if (aspectRatio < ASPECT_RATIO)
		{
			scale = (float) width / (float) VIRTUAL_WIDTH;
			crop.y = (height - VIRTUAL_HEIGHT * scale) / 2f;
		} else
		{
			scale = (float) width / (float) VIRTUAL_WIDTH;
		}

		float w = (float) VIRTUAL_WIDTH * scale;
		float h = (float) VIRTUAL_HEIGHT * scale;
		_viewport = new Rectangle(crop.x, crop.y, w, h);
	}

	@Override
	public void resume()
	{
	}

	// -------------------------------------------------------------------------
	// --- PUBLIC METHODS ------------------------------------------------------
	// -------------------------------------------------------------------------
	public boolean changeState(String stateName)
	{
		if (stateName.equals("StateQuit"))
		{
			// exit is only requested. "StateQuit" is not among the five names registered in
			// create, so the lookup below still runs and returns false.
			Gdx.app.exit();
		}

		// An unknown name stores null, which cancels any change requested earlier in the same
		// frame.
		_nextState = _states.get(stateName);
		return _nextState != null;
	}
	// -------------------------------------------------------------------------

	public AssetManager getAssetManager()
	{
		return _assetManager;
	}

	public SpriteBatch getSpriteBatch()
	{
		return _batch;
	}

	public OrthographicCamera getCamera()
	{
		return _camera;
	}

	/**
	 * Maps a window position to the virtual screen through the letterboxed viewport that render
	 * draws into.
	 */
	public Vector3 unproject(Vector3 pos)
	{
		return _camera.unproject(pos, _viewport.x, _viewport.y, _viewport.width, _viewport.height);
	}

	// -------------------------------------------------------------------------
	// --- PRIVATE METHODS -----------------------------------------------------
	// -------------------------------------------------------------------------
	private void performPendingStateChange()
	{
		if (_nextState != null)
		{
			if (_currentState != null)
			{
				// The old state is paused before the new one loads. Input is detached, so no
				// events reach any screen unless the new state's load or resume installs a
				// processor.
				_currentState.pause();
			}

			Gdx.input.setInputProcessor(null);

			_oldState = _currentState;
			_currentState = _nextState;
			_currentState.load();
			_nextState = null;

			_currentState.resume();

			// Keeps the Android back key from closing the app directly, so states can handle it
			// themselves.
			Gdx.input.setCatchBackKey(true);
		}
	}
	// -------------------------------------------------------------------------

	private void performPendingAssetsUnloading()
	{
		if (_oldState != null && _oldState != _currentState)
		{
			_oldState.unload();
			_oldState = null;
		}
	}
	
	/**
	 * This method and those below only forward to the platform handler given to the constructor.
	 */
	public  void showAdv(){
		myRequestHandler.showAds(true);
	}
	public  void hideAdv(){
		myRequestHandler.showAds(false);
	}
	
	public  void gotoApp(){
		myRequestHandler.gotoApp();
	}

	public void moreApp() {
		myRequestHandler.moreApp();			
	}	
	
	public void submitScore(int score) {
		myRequestHandler.submitScore(score);			
	}


	public void getGlobalHighscores(int rank) {
		myRequestHandler.getGlobalHighscores(rank);				
	}
	public void getRankingForUser() {
		myRequestHandler.getRankingForUser();				
	}
	public void getRanking() {
		myRequestHandler.getRanking();				
	}
	public void changeUserName(String userName, String email) {
		myRequestHandler.changeUserName(userName, email);				
	}	
	
	public void showOkDialog(IConfirmHandler handler, int msgid) {
		myRequestHandler.showOkDialog(handler, msgid);				
	}

	public void showRateDialog() {
		myRequestHandler.showRateDialog();
		
	}
	public void showStartApp(){
		myRequestHandler.showStartApp();		
	}
	public void showStartAppHome() {		
		myRequestHandler.showStartAppHome();		
	}	



}
