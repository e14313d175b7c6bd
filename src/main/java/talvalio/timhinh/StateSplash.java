/*
 * Shows a splash logo with a progress bar while queuing and loading every asset the later screens
 * use. The constructor loads its own three textures synchronously, load queues the rest, and
 * update polls the asset manager once per frame while advancing a clock. The bar's width follows
 * that clock rather than load progress, so the splash lasts at least four seconds; once loading is
 * done and the clock reaches the limit it switches to StateMenu. All input is ignored.
 */
package talvalio.timhinh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class StateSplash extends talvalio.timhinh.State {
	/**
	 * Loading covers the time the queue is still being loaded; Active waits out the remaining
	 * splash time.
	 */
	private enum State {
		Loading, Active
	};
	private State _state;
	
	private TextureRegion _imgBackground;
	private TextureRegion _loadingBg;
	private TextureRegion _loadingActive;
	private Vector2 _backgroundPos;
	private double _animTime;
	private double _animTotalTime;
	
	public StateSplash(PikachuApp mainApp) {
		super(mainApp);
		
		AssetManager assetManager = _parent.getAssetManager();
		assetManager.load("data/splash.png", Texture.class);
		assetManager.load("data/loading_bg.png", Texture.class);
		assetManager.load("data/loading_fg.png", Texture.class);
		// Blocks until these three textures are loaded, so they can be fetched immediately below.
		assetManager.finishLoading();
		_imgBackground = loadTexture(assetManager, "data/splash.png");
		_loadingBg = loadTexture(assetManager, "data/loading_bg.png");
		_loadingActive = loadTexture(assetManager, "data/loading_fg.png");		
		// Centred horizontally, 200 units from the top edge.
		_backgroundPos = new Vector2((PikachuApp.SCREEN_WIDTH-_imgBackground.getRegionWidth())/2 , 200);		
		
		_animTime = 0;
		// Minimum splash duration in seconds.
		_animTotalTime = 4;
		_state = State.Loading;
	}

	@Override
	public void load() {
		// Only queues assets; nothing is loaded until update calls assetManager.update.
		AssetManager assetManager = _parent.getAssetManager();		
		assetManager.load("data/home_bg.jpg", Texture.class);
		
		assetManager.load("data/level_bg.jpg", Texture.class);
		assetManager.load("data/selector.png", Texture.class);
		
		assetManager.load("data/menu1.png", Texture.class);
		assetManager.load("data/menu2.png", Texture.class);
		assetManager.load("data/menu3.png", Texture.class);
		assetManager.load("data/menu4.png", Texture.class);
		
		assetManager.load("data/btnMusic.png", Texture.class);
		assetManager.load("data/btnSound.png", Texture.class);
		
		assetManager.load("data/btnMusic_mute.png", Texture.class);
		assetManager.load("data/btnSound_mute.png", Texture.class);
		
		assetManager.load("data/btnSearch.png", Texture.class);
		assetManager.load("data/btnTime.png", Texture.class);
		assetManager.load("data/btnHome.png", Texture.class);
		
		assetManager.load("data/help_hint.jpg", Texture.class);
		assetManager.load("data/help_score.jpg", Texture.class);
		assetManager.load("data/help_time.jpg", Texture.class);
		
		assetManager.load("data/plusScore.png", Texture.class);
		assetManager.load("data/totalScoreText.png", Texture.class);
		
		assetManager.load("data/dialog_bg.png", Texture.class);
		assetManager.load("data/btnNextGame.png", Texture.class);
		assetManager.load("data/btnListLevel.png", Texture.class);
		assetManager.load("data/btnRetry.png", Texture.class);
		assetManager.load("data/new_high_score.png", Texture.class);
		
		assetManager.load("data/btnPause.png", Texture.class);
		assetManager.load("data/btnResume.png", Texture.class);
		
		assetManager.load("data/blur_bg.png", Texture.class);
		assetManager.load("data/btnPreGame.png", Texture.class);
		
		assetManager.load("data/btnHome1.png", Texture.class);
		assetManager.load("data/btnRetry1.png", Texture.class);
		
		assetManager.load("data/star.png", Texture.class);
		assetManager.load("data/starActive.png", Texture.class);
		
		assetManager.load("data/winall.png", Texture.class);
		
		assetManager.load("data/help_bg.jpg", Texture.class);
		assetManager.load("data/home_close.png", Texture.class);
		assetManager.load("data/iconHelp.png", Texture.class);
		
		assetManager.load("data/paging.png", Texture.class);
		assetManager.load("data/paging_active.png", Texture.class);
		
		assetManager.load("data/timer_active_bg.png", Texture.class);
		assetManager.load("data/top_timer_bg.png", Texture.class);
		
		// leader board
		assetManager.load("data/leaderPanel.png", Texture.class);
		assetManager.load("data/leaderCurPanel.png", Texture.class);
		assetManager.load("data/pauseTitle.png", Texture.class);
		assetManager.load("data/loseTitle.png", Texture.class);
		// rate dialog
		assetManager.load("data/rate_app_bg.png", Texture.class);
		assetManager.load("data/btnRate.png", Texture.class);
		assetManager.load("data/rate_again.png", Texture.class);
		assetManager.load("data/dialog_close.png", Texture.class);
		
		// font
		BitmapFontLoader.BitmapFontParameter fontParameters = new BitmapFontLoader.BitmapFontParameter();
		// Flipped glyphs suit a camera whose y axis points down; linear filtering smooths scaled
		// text.
		fontParameters.flip = true;
		fontParameters.minFilter = Texture.TextureFilter.Linear;
		fontParameters.magFilter = Texture.TextureFilter.Linear;
		
		assetManager.load("data/levelFont.fnt", BitmapFont.class, fontParameters);
		assetManager.load("data/plusFont.fnt", BitmapFont.class, fontParameters);
		assetManager.load("data/winScore.fnt", BitmapFont.class, fontParameters);
		
		assetManager.load("data/highScore.fnt", BitmapFont.class, fontParameters);
		assetManager.load("data/scoreFont.fnt", BitmapFont.class, fontParameters);
		
		assetManager.load("data/currentScore.fnt", BitmapFont.class, fontParameters);
		assetManager.load("data/quick.fnt", BitmapFont.class, fontParameters);
		assetManager.load("data/floatScore.fnt", BitmapFont.class, fontParameters);
		
		assetManager.load("data/win_bg.jpg", Texture.class);
		
		assetManager.load("data/leaderPanel1.png", Texture.class);
		assetManager.load("data/leader_board_bg.jpg", Texture.class);
		
		// sound
		assetManager.load("data/match.mp3", Sound.class);
		assetManager.load("data/victory.mp3", Sound.class);
		assetManager.load("data/victory1.mp3", Sound.class);
		assetManager.load("data/game_over.mp3", Sound.class);
		assetManager.load("data/select.mp3", Sound.class);
		assetManager.load("data/lowerTime.mp3", Sound.class);
		assetManager.load("data/extra.mp3", Sound.class);
		assetManager.load("data/background.mp3", Music.class);
		
		// sound menu
		assetManager.load("data/select1.mp3", Sound.class);
		assetManager.load("data/menu_bg.mp3", Music.class);
		assetManager.load("data/fail.mp3", Sound.class);
	}

	@Override
	public void unload() {
		
	}

	@Override
	public void assignResources(){
		// Input is registered, but every handler here returns false without acting.
		Gdx.input.setInputProcessor(this);
	}
	
	@Override
	public void update(double deltaT) {
		if (_state == State.Loading){
			// Clamped so the bar never exceeds its full width while loading continues.
			_animTime += deltaT;
			if (_animTime >= _animTotalTime) {
				_animTime = _animTotalTime;
			}
			AssetManager assetManager = _parent.getAssetManager();
        	// Returns true once the whole queue is loaded; if that takes longer than four seconds
        	// the bar stays full until then.
        	if (assetManager.update()) { // Load some, will return true if done loading
        		assignResources();
				_state = State.Active;
        	}
		}else if (_state == State.Active){
			// When loading ends before four seconds, the clock keeps running here until the limit
			// is reached.
			_animTime += deltaT;
			if (_animTime >= _animTotalTime) {				
				_parent.changeState("StateMenu");
			}
		}
	}

	@Override
	public void render() {
		SpriteBatch batch = _parent.getSpriteBatch();
		Gdx.gl.glClearColor(1, 1, 1, 1);
		if (_state == State.Loading){
			batch.draw(_imgBackground, _backgroundPos.x, _backgroundPos.y);
			
			// progress bar width follows the elapsed animation time
			double rate_w = _animTime/_animTotalTime;
			batch.draw(_loadingBg, 125, 600, 390, 26);
			_loadingActive.setRegion(0, 0, (int)(rate_w*390), 26);
			batch.draw(_loadingActive, 125, 600, (int)(rate_w*390), 26);
			
			
		}else{
			// Once loaded, only the logo is shown until the state changes.
			batch.draw(_imgBackground, _backgroundPos.x, _backgroundPos.y);
		}
			
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public void resume() {
		_state = State.Loading;
	}

}
