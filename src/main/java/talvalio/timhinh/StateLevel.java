/*
 * Runs the level-select screen. A state machine advanced by update, drawn by render and steered by
 * the touch callbacks lays out 48 level icons, four by four on pages one screen wide, slides
 * between pages on a swipe, and animates a chosen level before switching to StateGame. Unlock
 * flags, stars, scores, the last page and the current level live in the Settings preferences,
 * under keys suffixed with a mode prefix. The Loading state polls the AssetManager on each update,
 * and resources are assigned only when it finishes.
 */
package talvalio.timhinh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

public class StateLevel extends talvalio.timhinh.State {
	private final int MAX_LEVEL = 48;
	private final int ICON_LEVEL_W = 122;
	private final int ICON_LEVEL_H = 123;
	/**
	 * Drag distance in pixels beyond which a release turns the page. touchUp and the
	 * TransitionLevel branch of update must use the same threshold and bounds, or the icons jump
	 * when the slide ends.
	 */
	private final int MAX_GAP = 45;
	// Data
	private String _prefix;
	/**
	 * Horizontal finger travel since touchDown (downX minus current x), positive when dragging
	 * left. It is subtracted from every icon's x so the grid follows the finger, and it is cleared
	 * when a transition ends.
	 */
	private int dragX = 0;
	private boolean _isClicked;
	private boolean _playSoundEffect;
	private float _downX;
	public enum State {
		Loading,
		Wait,
		TransitionLevel,
		AnimSelected,
		AnimFail,
		Enlarge
	}
	private State _state = State.Loading;
	private TextureRegion _imgBackground = null;
	private BitmapFont _fontLevel = null;
	private BitmapFont _fontScore;
	// Reused by every text measurement in render, so drawing allocates nothing per frame.
	private final GlyphLayout _layout = new GlyphLayout();
	private Sound _selectSFX;
	private Music _song;
	private Preferences prefs;
	private Button _homeButton = new Button(_parent, 272, 228, 0);
	private Vector3 _mousePos = new Vector3();

	private TextureRegion iconHome;
	
	private TextureRegion _iconStarActive;
	private TextureRegion _iconStar;
	
	private TextureRegion _levelActive;
	private TextureRegion _levelLock;
	private TextureRegion _iconPaging;
	private TextureRegion _iconPagingActive;
	private TextureRegion _blurBg;
	// Animation Time
	private double _animTime = 0;
	private double _animTotalTime = 1;
	private double _animSelectTime = 0.5;
	private double _animEnlarge = 0.7f;
	// Layout and paging
	private Coord initLevel = new Coord(53, 332);
	private Coord initPaging = new Coord((PikachuApp.SCREEN_WIDTH - 5 * 30) / 2, PikachuApp.SCREEN_HEIGHT - 60);
	/**
	 * Pixel offset of the visible page, kept a multiple of SCREEN_WIDTH. Dividing by it gives the
	 * page index used by the indicator and by getLevel.
	 */
	private int _pageX;
	/**
	 * Distance the icons still have to travel during TransitionLevel; drawLevel passes it negated
	 * to easeOutQuad.
	 */
	private int _gapX;
	/**
	 * Saved page offset in pixels, not an index. When positive, loading ends with a slide from
	 * page 0 to it.
	 */
	private int _lastPage = 0;
	public StateLevel (PikachuApp pikaApp) {
		super(pikaApp);
	}
	/**
	 * Load
	 */
	@Override
	public void load(){
		// Image
		AssetManager assets = _parent.getAssetManager();
		_imgBackground = loadTexture(assets,"data/level_bg.jpg");
		assets.load("data/level_active.png", Texture.class);
		assets.load("data/level_lock.png", Texture.class);
	}
	@Override
	public void unload() {
		// Drops the references; only the two textures queued in load are unloaded here.
		_fontLevel = null;
		_selectSFX = null;
		_song = null;		
		iconHome = null;
		prefs = null;
		_homeButton.setBackground(null);
		_levelActive = null;
		_levelLock = null;
		_iconStarActive = null;

		AssetManager assets = _parent.getAssetManager();
		assets.unload("data/level_active.png");
		assets.unload("data/level_lock.png");
	}
	@Override
	public void assignResources() {
		AssetManager assets = _parent.getAssetManager();
		_fontLevel = assets.get("data/winScore.fnt", BitmapFont.class);
		_fontScore = assets.get("data/currentScore.fnt", BitmapFont.class);	
		_selectSFX = assets.get("data/select1.mp3", Sound.class);	
		_song = assets.get("data/menu_bg.mp3", Music.class);
		prefs = Gdx.app.getPreferences("Settings");
		_pageX = 0;
		_downX = 0;
		boolean isMemory = prefs.getBoolean("IsMemory");
			// The prefix keeps the two modes' saved data apart, because every preference key read
			// or written by this screen is suffixed with it.
			if(!isMemory) {
				_prefix = "Quick";
			}
			else _prefix = "";
		if(prefs.getBoolean("Music", true)){
			if(!_song.isPlaying()){
				_song.setLooping(true);
			_song.play();
			}
		} else {
			if(_song.isPlaying()) _song.stop();
		}
		_playSoundEffect = prefs.getBoolean("Effect", true);
		_lastPage = prefs.getInteger("LastPage" + _prefix, 0);
		_levelActive = loadTexture(assets, "data/level_active.png");
		_levelLock = loadTexture(assets, "data/level_lock.png");
		_iconStarActive = loadTexture(assets, "data/starActive.png");
		_iconStar = loadTexture(assets, "data/star.png");
		_iconPaging = loadTexture(assets, "data/paging.png");
		_iconPagingActive = loadTexture(assets, "data/paging_active.png");
		_pointText = loadTexture(assets, "data/totalScoreText.png");
		iconHome = loadTexture(assets, "data/btnHome.png");
		_blurBg = loadTexture(assets, "data/blur_bg.png");
		_homeButton.setBackground(iconHome, 106, 83);
		_totalScore = getTotalScore();
		// Input is routed here only after resources are assigned, which the touch handlers depend
		// on.
		Gdx.input.setInputProcessor(this);	
		_parent.showAdv();
	}
	private TextureRegion _pointText;
	private int _totalScore; 
	/**
	 * Sums the saved score of levels 1 to MAX_LEVEL under the current prefix; a level with no
	 * stored score adds 0.
	 */
	private int getTotalScore() {
		int total = 0;
		for(int i = 1; i<= MAX_LEVEL; i++) {
			total += prefs.getInteger("Score" + _prefix + i, 0);
		}
		return total;
	}
	/**
	 * Update Logic
	 */
	@Override
	public void update(final double deltaT) {
		if(_state == State.Loading) {
			AssetManager assets = _parent.getAssetManager();
			if(assets.update()) {
				assignResources();
				// A saved page replays as a slide from page 0: _gapX takes the whole offset while
				// _pageX stays 0 until the transition ends.
				if(_lastPage > 0) {
					_gapX = _lastPage;
					_state = State.TransitionLevel;
				}
				else {
					_state = State.Wait;
				}
			}
		}
		else if (_state == State.Wait){
		}
		else if (_state == State.TransitionLevel){
			_animTime += deltaT;
			if (_animTime >= _animTotalTime) {
				_state = State.Wait;
				_animTime = 0;
				if(_lastPage > 0) {
					// After the restore slide the saved offset becomes the page; no drag was
					// involved, so nothing is written back.
					_pageX = _lastPage;
					_lastPage = 0;
				} else {
					// These repeat touchUp's tests so that _pageX moves by the distance the slide
					// covered. For example, dragX 100 gave _gapX SCREEN_WIDTH - 100; adding
					// SCREEN_WIDTH here and clearing dragX below leaves the icons where the easing
					// left them.
					if(dragX < -MAX_GAP) {
						if(_pageX > 0) {
							_pageX -= PikachuApp.SCREEN_WIDTH;
						}
					} else if (dragX > MAX_GAP) {
						if(_pageX < 1280) {
							_pageX += PikachuApp.SCREEN_WIDTH;
						}
					}
					prefs.putInteger("LastPage" + _prefix, _pageX);
					prefs.flush();
				}
				dragX = 0;
			}
		}
		else if (_state == State.AnimSelected){
			_animTime += deltaT;
			if (_animTime >= _animSelectTime) {
				_animTime = 0;
				_state = State.Enlarge;
			}
		}
		else if (_state == State.Enlarge){
			_animTime += deltaT;
			if (_animTime >= _animEnlarge) {
				// load StateGame
				if (_song.isPlaying() ) {
					_song.stop();
				}
				_parent.changeState("StateGame");
			}
		}
		else if (_state == State.AnimFail){
			_animTime += deltaT;
			// A refused locked level shrinks for _animEnlarge seconds, then the selection clears
			// and input is accepted again.
			if (_animTime >= _animEnlarge) {
				_selectedLevel = -1;
				_state = State.Wait;
			}
		}

	}

	/**
	 * Render
	 */
		private int _selectedLevel = -1;

	@Override
	public void render() {
		SpriteBatch batch = _parent.getSpriteBatch();		
		if(_state != State.Loading) {
			batch.draw(_imgBackground,0,0,PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
			batch.draw(_pointText, 460, 237);
			_layout.setText(_fontScore, "" + _totalScore);
			_fontScore.draw(batch, "" + _totalScore, (1074 / 2) - _layout.width / 2, 275);	
			for(int i=0; i<MAX_LEVEL; i++) {
				int curLevel = i + 1;
				// The selected level is skipped here and drawn last, so it and the blurred
				// backdrop drawLevel paints for it cover the other icons.
				if(curLevel != _selectedLevel) {
					drawLevel(curLevel, batch);
				}
			}
			if(_selectedLevel > 0) {
				drawLevel(_selectedLevel, batch);
			}
			// The page indicator highlights the dot whose index equals the page offset divided by
			// the screen width.
			int pageIndex = _pageX / PikachuApp.SCREEN_WIDTH;
			for(int i = 0; i<3; i++) {
				if(i == pageIndex) {				
					batch.draw(_iconPagingActive, initPaging.x + i * 50, initPaging.y);
				}else {
					batch.draw(_iconPaging, initPaging.x + i * 50, initPaging.y);
				}
			}
			_homeButton.render(); 
		} else {
			batch.draw(_imgBackground,0,0,PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);

		}
	}
	private void drawLevel(int curLevel, SpriteBatch batch) {
		int extra_w = 0;
		int i = curLevel - 1;
		// Column is i % 4, row is (i / 4) % 4 and page is i / 16. For example, level 21 (i = 20)
		// sits in column 0, row 1 of page 1, at y = 332 + 138 = 470.
		float draw_x = initLevel.x + (i % 4) * (ICON_LEVEL_W + 15) + (i / 16) * PikachuApp.SCREEN_WIDTH - dragX - _pageX ;
		float draw_y = initLevel.y + ((i / 4) % 4) * (ICON_LEVEL_H + 15);
		if(_state == State.TransitionLevel) {
			// All icons ease together from their resting position by -_gapX over _animTotalTime.
			draw_x = Animation.easeOutQuad(_animTime, draw_x, -_gapX, _animTotalTime);
		} else if(_state == State.AnimSelected && curLevel == _selectedLevel) {
			batch.draw(_blurBg, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
			// Linear move toward the screen centre: at _animTime 0.25 the icon has covered half
			// the way.
			draw_x += _animTime / _animSelectTime * ((PikachuApp.SCREEN_WIDTH - ICON_LEVEL_W) / 2 - draw_x);
			draw_y += _animTime / _animSelectTime * ((PikachuApp.SCREEN_HEIGHT - ICON_LEVEL_H) / 2 - draw_y);
		} else if(_state == State.Enlarge && curLevel == _selectedLevel) {
			batch.draw(_blurBg, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
			// Grows by up to 10 px over _animEnlarge, recentred by subtracting half the growth.
			extra_w = (int) (_animTime / _animEnlarge * 10);
			draw_x = (PikachuApp.SCREEN_WIDTH - ICON_LEVEL_W) / 2 - extra_w/2;
			draw_y = (PikachuApp.SCREEN_HEIGHT - ICON_LEVEL_H) / 2 - extra_w/2;
		} else if(_state == State.AnimFail&& curLevel == _selectedLevel) {
			// extra_w is negative here, so the icon shrinks by up to 20 px. Subtracting half of it
			// shifts the icon right and down to keep it centred.
			extra_w = -(int) (_animTime / _animEnlarge * 20);
			draw_x -= extra_w/2;
			draw_y -= extra_w/2;
		}
		// Level 1 is always playable, even with no stored flag.
		boolean isLevelActive = prefs.getBoolean("Active" + _prefix + curLevel, false) || curLevel == 1;
		
		if(isLevelActive){
			batch.draw(_levelActive, draw_x, draw_y, ICON_LEVEL_W + extra_w, ICON_LEVEL_H + extra_w);			
			_layout.setText(_fontLevel, "" + curLevel);
			_fontLevel.draw(batch, "" + curLevel, draw_x + (ICON_LEVEL_W - _layout.width) / 2, draw_y + (ICON_LEVEL_H - _layout.height) / 2 - 16);
		} else {
			batch.draw(_levelLock, draw_x, draw_y, ICON_LEVEL_W + extra_w, ICON_LEVEL_H + extra_w);
		}
		
		// Stars sit in a row 81 px above the icon's origin, 33 px apart.
		draw_y += 81;
		draw_x += 15;
		if(isLevelActive) {
			// A missing count shows three grey stars; a count above 3 shows three active ones.
			int numberStar = prefs.getInteger("Star" + _prefix + curLevel, 0);
			for(int j=1; j<=3; j++) {
				if(j<=numberStar) {
					batch.draw(_iconStarActive, draw_x + (j - 1) * 33, draw_y, 29, 29);
				}else {
					batch.draw(_iconStar, draw_x + (j - 1) * 33, draw_y, 29, 29);
				}
				
			}
		}
	}

	private void playSoundSelected() {
		if (_playSoundEffect) {
			_selectSFX.play();
		}
	}
	private boolean isInLevel(int mX, int mY) {
		// Bounding box of the 4 by 4 grid on the current page. The 15 px gaps inside it are not
		// excluded, so a tap there maps to the icon to its left or above.
		return mX > initLevel.x && mX < initLevel.x + 4 * (ICON_LEVEL_W + 15) - 15
				&& mY > initLevel.y && mY < initLevel.y + 4 * (ICON_LEVEL_H + 15) - 15;
	}
	private int getLevel(int mX, int mY) {
		// Inverse of drawLevel's layout. For example, a tap at (200, 475) on page 0 gives column
		// 147 / 137 = 1 and row 143 / 138 = 1, so level 1 + 1 + 4 = 6.
		int level = (_pageX / PikachuApp.SCREEN_WIDTH) * 16 + 1 + (mX - initLevel.x) / (ICON_LEVEL_W + 15) + (mY - initLevel.y) / (ICON_LEVEL_H + 15) * 4;
		return level;
	}
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		if (button == Buttons.LEFT) {		
			_isClicked = true;
			_mousePos.x = x;
			_mousePos.y = y;
			_parent.unproject(_mousePos);
			// Stored in world coordinates so touchDragged can measure the swipe against it.
			this._downX = _mousePos.x;
			if(_state == State.Wait) {
				if (_homeButton.isClicked((int)_mousePos.x, (int)_mousePos.y)) {
					playSoundSelected();
					// Clearing the flag stops the matching touchUp from also selecting a level.
					_isClicked = false;
					_parent.changeState("StateMenu");				
				} 
			}
		}
		return false;
	}
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		_mousePos.x = x;
		_mousePos.y = y;
		_parent.unproject(_mousePos);
		if(_state == State.Wait)
			this.dragX = (int) (_downX - _mousePos.x);
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		// Acts only on releases paired with a touchDown that did not hit the Home button.
		if (button == Buttons.LEFT && _isClicked) {
			_isClicked = false;
			_mousePos.x = x;
			_mousePos.y = y;
			_parent.unproject(_mousePos);
			if(_state == State.Wait) {
				// More than 20 px counts as a swipe. Between 20 and MAX_GAP the grid snaps back:
				// dragX 30 gives _gapX -30.
				if(Math.abs(dragX) > 20) {
					if(dragX > MAX_GAP && _pageX < 1280) {
						_gapX = PikachuApp.SCREEN_WIDTH - dragX;
					} else if(dragX < -MAX_GAP && _pageX > 0) {
						// For example, dragX -100 gives _gapX -(SCREEN_WIDTH - 100), the rest of
						// the way to the previous page.
						_gapX = -(dragX + PikachuApp.SCREEN_WIDTH);
					} else {
						_gapX = -dragX;
					}
					_animTime = 0;
					_state = State.TransitionLevel;
				} else if(isInLevel((int) _mousePos.x, (int) _mousePos.y)) {
					_selectedLevel = getLevel((int) _mousePos.x, (int) _mousePos.y);
					_animTime = 0;
					// A locked level plays AnimFail with no sound and saves nothing.
					if (!prefs.getBoolean("Active" + _prefix + _selectedLevel, false) && _selectedLevel != 1) {
						_state = State.AnimFail;
					} else {
						// The chosen level is persisted and flushed before the animation starts.
						prefs.putInteger("CurrentLevel" + _prefix, _selectedLevel);
						prefs.flush();
						_isClicked = true;
						playSoundSelected();
						_state = State.AnimSelected;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		// The back key leaves for the menu whatever the current animation state.
		if (keycode == Keys.BACK){
			_parent.changeState("StateMenu");				
		}
		return false;
	}
	@Override
	public void resume() {
		// Restarting Loading makes update reassign resources and replay the slide to the saved
		// page.
		_state = State.Loading;
	}

}
