/*
 * Runs the main menu screen: while Loading it draws only the background and polls the asset
 * manager each update, then binds textures and sounds, reads the "Settings" preferences, registers
 * itself for input and becomes Active. A touch on a deferred-action button only records it in
 * _clickButton and plays the select sound; render acts on it once that button's click animation
 * has finished, by switching game state, opening the help overlay or opening the rate dialog. The
 * music and effect toggles act at once and write their choice to the preferences. In the RateGame
 * and Help states the matching dialog is drawn over the menu and receives the touches instead of
 * the buttons.
 */
package talvalio.timhinh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

public class StateMenu extends talvalio.timhinh.State{
	/**
	 * Loading lasts until assets are ready; TransitionIn counts down a short timer; RateGame and
	 * Help show an overlay that takes the touches.
	 */
	public enum State{
		Loading, TransitionIn, Active, RateGame, Help
	};
	private State _state = State.Loading;
	
	private TextureRegion _imgBackground;
	
	private Button _musicButton;
	private Button _effectButton;
	private Button _helpButton;
	private Button _quitButton;
	
	private Button _memoryButton;
	private Button _quickButton;
	private Button _leaderButton;
	private Button _moreAppButton;
	
	/**
	 * Button that has been pressed but not yet acted on; while it is non-null, touchDown ignores
	 * every touch, so only one click is pending at a time.
	 */
	private Button _clickButton;
	
	private Music _song;
	private Sound _selectSFX;
    /**
     * Mirrors the "Effect" preference and decides whether the select sound plays.
     */
    private boolean _playSoundEffect;	
	
    private Preferences prefs;
    
	private TextureRegion iconMusic;
	private TextureRegion iconMusicMute;
	private TextureRegion iconSound;
	private TextureRegion iconSoundMute;
	private TextureRegion iconHelp;
	private TextureRegion iconQuit;
		
	private TextureRegion iconMemory;
	private TextureRegion iconQuick;
	private TextureRegion iconLeader;
	private TextureRegion iconMoreApp;
	
	private RateAppDlg _rateDlg;
	
	/**
	 * In TransitionIn this accumulates deltaT; once it reaches _animTotalTime (0.5) the state
	 * turns Active and the value jumps to _animLogoTime (5.5).
	 */
	private double _animTime;
	private double _animTotalTime;
	private double _animLogoTime;
	
    /**
     * Full-screen help overlay: the blurred image is stretched over the whole screen, the help
     * image is centred horizontally at the top, and a close button is drawn on top.
     */
    public class HelpInfo{
    	private StateMenu _stateMenu;

        private PikachuApp _game;
    	private int x,y;
    	private TextureRegion _background;
    	private Button _closeButton;
    	
    	private TextureRegion _blurBg;
        
        public HelpInfo(PikachuApp game, StateMenu state){
        	_game = game;
        	_stateMenu = state;

        	// load resources
        	AssetManager assetManager = _game.getAssetManager();
        	_background = StateGame.loadTexture(assetManager, "data/help_bg.jpg");
        	_blurBg = StateGame.loadTexture(assetManager, "data/blur_bg.png");        	

        	TextureRegion _iconClose;        	
        	_iconClose = StateGame.loadTexture(assetManager, "data/home_close.png");
        	
        	// Integer division centres the image, e.g. a 500-wide image on a 640-wide screen gives
        	// x = (640 - 500) / 2 = 70.
        	x = (PikachuApp.SCREEN_WIDTH - _background.getRegionWidth())/2; 
        	y = 0;
        	
        	_closeButton = new Button(_game, 570, 0, 0);
        	_closeButton.setBackground(_iconClose, 75, 75);
        }
        
        public void draw(){
        	SpriteBatch batch = _game.getSpriteBatch();

        	batch.draw(_blurBg, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
        	batch.draw(_background, x, y);
        	_closeButton.render();
        }
        
        /**
         * The coordinates are ignored, so a touch anywhere closes the help, not only one on the
         * close button.
         */
        public void touchDown(int x, int y){
        	_stateMenu.closeHelp();
        }
    }
    private HelpInfo _helpDlg;
	
	private Vector3 _mousePos;
	
	/**
	 * Only positions are set here; the four mode buttons form a column at x 205 from y 387
	 * (offsets 127, 254, 378) and the four small buttons share the row at y 885. Textures are
	 * attached later in assignResources, once the asset manager has them.
	 */
	public StateMenu(PikachuApp pikaApp) {
		super(pikaApp);
		int menuX = 205;
		int startY = 387;
		
		_memoryButton = new Button(_parent, menuX, startY, 0); 
		_memoryButton.setZoom(true);
		
		_quickButton = new Button(_parent, menuX, startY + 127, 0); 
		_quickButton.setZoom(true);
		
		_leaderButton = new Button(_parent, menuX, startY + 254, 0); 
		_leaderButton.setZoom(true);
		
		_moreAppButton = new Button(_parent, menuX, startY + 378, 0);
		_moreAppButton.setZoom(true);
		
		_clickButton = null;
		_musicButton = new Button(_parent, 258, 885, 0);
		_effectButton = new Button(_parent, 328, 885, 0);
		_helpButton = new Button(_parent, 25, 885, 0);
		_quitButton = new Button(_parent, 558, 885, 0);
		
		_musicButton.setExtraHeight(10);
		_effectButton.setExtraHeight(10);
		_helpButton.setExtraHeight(10);
		_quitButton.setExtraHeight(10);
		
		_mousePos = new Vector3();

		_animTime = 0;
		_animTotalTime = 0.5;
		_animLogoTime = 5.5;
	}

	@Override
	public void load() {
		_imgBackground = loadTexture(_parent.getAssetManager(), "data/home_bg.jpg");
	}

	@Override
	public void unload() {
		_selectSFX = null;
		_song = null;
		
    	iconMusic = null;
    	iconMusicMute = null;
    	iconSound = null;
    	iconSoundMute = null;
    	iconHelp = null;
    	iconQuit = null;
    	
    	
    	iconMemory = null;
    	iconQuick = null;
    	iconLeader = null;
    	iconMoreApp = null;
    	
    	prefs = null;
    	
		_rateDlg = null;
		
		_helpButton.setBackground(null);
		_effectButton.setBackground(null);
		_musicButton.setBackground(null);
		_quitButton.setBackground(null);
		
		_memoryButton.setBackground(null);
		_quickButton.setBackground(null);
		_leaderButton.setBackground(null);
		_moreAppButton.setBackground(null);
	}

	@Override
	public void assignResources(){
		AssetManager assetManager = _parent.getAssetManager();
		
		_selectSFX = assetManager.get("data/select1.mp3", Sound.class);
		_song = assetManager.get("data/menu_bg.mp3", Music.class);
		
		// The same preferences store also receives "IsMemory" when a mode is chosen.
		prefs = Gdx.app.getPreferences("Settings");
    	
    	iconMusic = loadTexture(assetManager, "data/btnMusic.png");
    	iconSound = loadTexture(assetManager, "data/btnSound.png");
    	
    	iconMusicMute = loadTexture(assetManager, "data/btnMusic_mute.png");
    	iconSoundMute = loadTexture(assetManager, "data/btnSound_mute.png");
    	
    	iconHelp = loadTexture(assetManager, "data/iconHelp.png");
    	iconQuit = loadTexture(assetManager, "data/home_close.png");
    	
    	
    	iconMemory = loadTexture(assetManager, "data/menu1.png");
    	iconQuick = loadTexture(assetManager, "data/menu2.png");
    	iconLeader = loadTexture(assetManager, "data/menu3.png");
    	iconMoreApp = loadTexture(assetManager, "data/menu4.png");
    	
    	_helpButton.setBackground(iconHelp, 75, 75);
    	_quitButton.setBackground(iconQuit, 75, 75);
    	
    	_memoryButton.setBackground(iconMemory);
    	_quickButton.setBackground(iconQuick);
    	_leaderButton.setBackground(iconLeader);
    	_moreAppButton.setBackground(iconMoreApp);
    	
		// Music defaults to on when the key is absent; the song is started only if it is not
		// already playing, so a running track is not restarted.
		if (prefs.getBoolean("Music", true)){
			_musicButton.setBackground(iconMusic, 75, 75);
			if (!_song.isPlaying()) {
				_song.setLooping(true);
				_song.play();
			}			
		}else{
			_musicButton.setBackground(iconMusicMute, 75, 75);
			if (_song.isPlaying())
				_song.stop();
		}
		
		_playSoundEffect = prefs.getBoolean("Effect", true);
		if(_playSoundEffect){
			_effectButton.setBackground(iconSound, 75, 75);
		}else{
			_effectButton.setBackground(iconSoundMute, 75, 75);
		}		
		// Registering this object routes touchDown and keyDown here.
		Gdx.input.setInputProcessor(this);
		_parent.showAdv();
	}
	
	@Override
	public void update(double deltaT) {
		if (_state == State.Loading){
			AssetManager assetManager = _parent.getAssetManager();
        	// Each call loads a slice of the queue; assignResources runs once, on the first frame
        	// the queue reports done.
        	if (assetManager.update()) { // Load some, will return true if done loading
        		assignResources();
				_state = State.Active;
				_parent.showStartAppHome();
        	}
		}else if (_state == State.TransitionIn){
			_animTime += deltaT;
			if (_animTime >= _animTotalTime) {
				_state = State.Active;
				_animTime = _animLogoTime;
			}
		}
	}

	@Override
	public void render() {
		SpriteBatch batch = _parent.getSpriteBatch();
		Gdx.gl.glClearColor(0, 0, 0, 1);
		
		// Button textures are not bound yet in Loading, so only the background is drawn.
		if (_state == State.Loading){
			batch.draw(_imgBackground, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
		}else{
			// draw background
			batch.draw(_imgBackground, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
			_memoryButton.render();
			_quickButton.render();
			_leaderButton.render();
			_moreAppButton.render();
			_helpButton.render();
	    	_effectButton.render();
	    	_musicButton.render();
			_quitButton.render();
			
			// act on the clicked button once its click animation is done
			if (_clickButton != null && _clickButton.isAnimFinish()){
				if (_clickButton == _helpButton){
					if (_helpDlg == null){
						_helpDlg = new HelpInfo(_parent, this);
					}
					_parent.hideAdv();
					_state = State.Help;
				}
				else if (_clickButton == _quitButton){
					showRateDialog();
				}
				else if (_clickButton == _memoryButton){
					// The flag is flushed to storage before leaving, so the chosen mode is
					// persisted when StateLevel starts; the quick button writes false the same
					// way.
					prefs.putBoolean("IsMemory", true);
					prefs.flush();
					_parent.changeState("StateLevel");
				}
				else if (_clickButton == _quickButton){
					prefs.putBoolean("IsMemory", false);
					prefs.flush();
					_parent.changeState("StateLevel");					
				}
				else if (_clickButton == _leaderButton){
					_parent.changeState("StateLeaderBoard");
				}
				else if (_clickButton == _moreAppButton){
					_parent.moreApp();
				}
				// Clearing the pending click lets touchDown accept new touches again.
				_clickButton = null;
			}
			
	    	// Overlays are drawn last so they cover the menu buttons.
	    	if (_state == State.RateGame && _rateDlg != null) _rateDlg.draw();
	    	else if (_state == State.Help && _helpDlg != null) _helpDlg.draw();
		}
	}
	

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Only left-button touches count; unproject converts screen pixels into the coordinates
		// the buttons are placed in.
		if (button == Input.Buttons.LEFT) {
			_mousePos.x = screenX;
			_mousePos.y = screenY;
			_parent.unproject(_mousePos);
			
			if (_clickButton == null){
				if (_state == State.RateGame && _rateDlg != null){
					_rateDlg.touchDown((int)_mousePos.x, (int)_mousePos.y);
				}else if (_state == State.Help && _helpDlg != null){
					_helpDlg.touchDown((int)_mousePos.x, (int)_mousePos.y);
				}else{
					// The toggle follows whether the song is actually playing, not the stored
					// preference.
					if (_musicButton.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
						if (_song.isPlaying()) {
							prefs.putBoolean("Music", false);
							prefs.flush();
							_musicButton.setBackground(iconMusicMute, 75, 75);
							_song.stop();
						}else{
							prefs.putBoolean("Music", true);
							prefs.flush();						
							_musicButton.setBackground(iconMusic, 75, 75);
							_song.setLooping(true);
							_song.play();
						}
						
					} else if (_effectButton.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
						_playSoundEffect = !_playSoundEffect; 
						
						prefs.putBoolean("Effect", _playSoundEffect);
						prefs.flush();
						
						if (_playSoundEffect) {
							_effectButton.setBackground(iconSound, 75, 75);
						}else{
							_effectButton.setBackground(iconSoundMute, 75, 75);
						}
					}
					else if (_helpButton.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
						_clickButton = _helpButton;
					}
					else if (_quitButton.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
						_clickButton = _quitButton;
					}
					else if (_memoryButton.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
						_clickButton = _memoryButton;
					}
					else if (_quickButton.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
						_clickButton = _quickButton;
					}
					else if (_leaderButton.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
						_clickButton = _leaderButton;
					}
					else if (_moreAppButton.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
						_clickButton = _moreAppButton;
					}
					// Music and effect toggles never set _clickButton, so only deferred buttons
					// play the select sound, and only if effects are on.
					if (_clickButton != null){
						if (_playSoundEffect) _selectSFX.play();
					}
				}
			}
		}
		// Always reports the event as unhandled.
		return false;
	}
	
	/**
	 * A fresh dialog is built on each call.
	 */
	private boolean showRateDialog(){
		_rateDlg = new RateAppDlg(_parent);
		_state = State.RateGame;
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		// Back opens a new rate dialog from every state except Help, including while loading or
		// while a rate dialog is already open; in Help it closes the overlay.
		if (keycode == Input.Keys.BACK){
			if (_state != State.Help){
				showRateDialog();
			}
			else closeHelp();
		}
		return false;
	}

	/**
	 * Reverses the ad hiding done when the help was opened.
	 */
	public void closeHelp(){
		_state = StateMenu.State.Active;
		_parent.showAdv();
	}

	@Override
	public void resume() {
		_state = StateMenu.State.Loading;
	}

}
