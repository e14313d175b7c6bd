/*
 * Shows the level-complete screen. The constructor works out the score, time bonus and star count.
 * It unlocks the next level, keeps the best score and star count in the preferences, plays a
 * victory sound and flushes everything once. Each frame, draw renders the background, the score
 * panel or a cup image, and three buttons. touchDown only records which button was hit; draw acts
 * on that choice once the button's animation finishes, then clears it. On the last level,
 * isDrawCup carries state between two presses of Next.
 */
package talvalio.timhinh;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class WinGameDlg {

	private PikachuApp _game;
	private int _points,_timeBonus,_totalScore,_highScore,_numberStar;
	private int _highTime;
	private boolean _isHighTime,_isHighScore;
	
	private LevelInfo _lvInfo;
	private StateGame _stateGame;
	private Preferences prefs;
	
	private Coord initPos;
	private BitmapFont _fontNormal,_fontHighScore,_fontCurrentScore;
	// Reused by every text measurement in render, so drawing allocates nothing per frame.
	private final GlyphLayout _layout = new GlyphLayout();
	private TextureRegion _blurBackground,_iconStar,_iconStarActive,_background,_iconHighScore,_winAll;
	private Sound _victorySFX, _victory1SFX;
	
	private Button _clickButton,_nextButton,_retryButton,_homeButton;
	
	private State _state;
	private double animTime;
	private double animTotalTime;

	public WinGameDlg(PikachuApp game, int points, LevelInfo lvInfo, StateGame _gameState) {

		_state = State.Transition;
		animTime = 0;
		animTotalTime = 0.5;
		
		_game = game;
		_points = points;
		_lvInfo = lvInfo;
		_stateGame = _gameState;
		
		// The three stars are drawn 90 pixels apart, so this starts a 270-wide row centred across
		// the screen at y 145.
		initPos = new Coord((PikachuApp.SCREEN_WIDTH - 270) / 2, 145);

		AssetManager assetManager = _game.getAssetManager();
		_fontNormal   = assetManager.get("data/winScore.fnt", BitmapFont.class);
		_fontHighScore = assetManager.get("data/highScore.fnt", BitmapFont.class);
		_fontCurrentScore = assetManager.get("data/currentScore.fnt", BitmapFont.class);
		_iconStar  = StateGame.loadTexture(assetManager,"data/star.png");
		_iconStarActive  = StateGame.loadTexture(assetManager,"data/starActive.png");
		_background = StateGame.loadTexture(assetManager,"data/win_bg.jpg");
		_iconHighScore = StateGame.loadTexture(assetManager,"data/new_high_score.png");
		
		_victorySFX = assetManager.get("data/victory.mp3", Sound.class);
		_victory1SFX = assetManager.get("data/victory1.mp3", Sound.class);
		
		TextureRegion _iconNext   = StateGame.loadTexture(assetManager,"data/btnNextGame.png");
		// MAX_LEVEL is declared further down, but instance field initialisers run before the
		// constructor body, so it already holds 48 here. The cup image is loaded only for that
		// level, the only one where draw can show it.
		if (lvInfo.level == MAX_LEVEL) {
			_winAll	   = StateGame.loadTexture(assetManager,"data/winall.png");
		}
		TextureRegion _iconRetry  = StateGame.loadTexture(assetManager,"data/btnRetry1.png");
		TextureRegion _iconHome   = StateGame.loadTexture(assetManager,"data/btnHome1.png");
		
		_clickButton = null;
		
		//init button
		_nextButton  = new Button(game, 376, 810, 0);
		_retryButton = new Button(game, 271, 810, 0);
		_homeButton  = new Button(game, 168, 810, 0);
		_nextButton.setBackground(_iconNext);
		_retryButton.setBackground(_iconRetry);
		_homeButton.setBackground(_iconHome);
		
		prefs = _gameState.prefs;
		if(_lvInfo.level < MAX_LEVEL) {
			// Unlocks the following level under a key built from the mode prefix and that level's
			// number. The last level has nothing to unlock.
			prefs.putBoolean("Active"+_gameState._prefix+(_lvInfo.level+ 1), true);
		}

		// calculate time bonus
		_timeBonus = (int) (_lvInfo.time * lvInfo.bonus);

		//calculate score
		_totalScore = _timeBonus + points;
		
		// The total already includes the truncated time bonus, e.g. time 30 × bonus 2.5 gives 75,
		// plus 400 points for 475. It is compared with this level's stored best, which defaults to
		// 0. Only a strictly greater total replaces the best and raises the new-high-score flag.
		_highScore = prefs.getInteger("Score"+_gameState._prefix+_lvInfo.level, 0);
		_isHighScore = false;
		if (_totalScore > _highScore) {
			_isHighScore = true;
			_highScore = _totalScore;
			prefs.putInteger("Score"+_gameState._prefix+_lvInfo.level, _totalScore);
		}
		
		// Every win earns at least one star. With star2 500 and star3 800, totals of 475, 650 and
		// 800 give 1, 2 and 3 stars.
		_numberStar = 1;
		if (_totalScore >= _lvInfo.star3) {
			_numberStar = 3;
		}
		else if (_totalScore >= _lvInfo.star2) {
			_numberStar = 2;
		}
		// Asks for 3, 5 or 7 effects for 1, 2 or 3 stars.
		_gameState.createWinEffect(_numberStar*2+1);
		
		//play victory sound
		if (prefs.getBoolean("Music", true)) {
			// A one-star win plays a different sound from a two- or three-star win.
			if (_numberStar == 1) {
				_victory1SFX.play();
			} else {
				_victorySFX.play();
			}
		}
		
		//save stars
		if (prefs.getInteger("Star"+_gameState._prefix+_lvInfo.level, 0) < _numberStar) {
			prefs.putInteger("Star"+_gameState._prefix+_lvInfo.level, _numberStar);
		}
				
		// The puts above are only written out by this one flush.
		prefs.flush();
	}

	public void draw() {
		
		SpriteBatch batch = _game.getSpriteBatch();
		
		batch.draw(this._background, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
		
		// After Next on the last level, the cup replaces the whole score panel.
		if (isDrawCup) {
			batch.draw(_winAll, 294-160, 145);
		} else {
			
			_layout.setText(_fontCurrentScore, "" + _points);
			// Subtracting the measured width right-aligns each number at x 445.
			_fontCurrentScore.draw(batch, "" + _points, 445 - _layout.width, 334);

			_layout.setText(_fontHighScore, "" + _highScore);
			_fontHighScore.draw(batch, "" + _highScore, 445 - _layout.width, 710);
			
			drawNormal(batch);
			
			//display win icon
			for(int i = 1; i <= 3; i++) {
				// Stars up to _numberStar use the active icon; the rest use the plain one.
				if (_numberStar >= i) {
					batch.draw(_iconStarActive, initPos.x + (i-1) * 90, initPos.y);
				}
				else {
					batch.draw(_iconStar, initPos.x + (i-1) * 90, initPos.y);
				}
			}

		}
		
		//draw button
		_nextButton.render();
		_retryButton.render();
		_homeButton.render();
		
		// The action waits until the pressed button's animation ends. Clearing _clickButton
		// afterwards makes it run only once.
		if(_clickButton != null && _clickButton.isAnimFinish()) {
			if (_clickButton == _nextButton) {
				_game.showStartApp();
				
				// On the last level, the first Next shows the cup and a second Next returns to the
				// menu.
				if (_lvInfo.level == MAX_LEVEL) {
					if (isDrawCup == false) {
						//draw Cup
						isDrawCup = true;
					}
					else {
						_game.changeState("StateMenu");
					}
				}
				else {
					// Saves the next level as current before resetting, so the reset game starts
					// on it.
					prefs.putInteger("CurrentLevel"+_stateGame._prefix, _lvInfo.level+1);
					prefs.flush();
					
					_stateGame.resetGame();
				}
			}else if (_clickButton == _retryButton) {
				_game.showStartApp();
				_stateGame.resetGame();
			} else if (_clickButton== _homeButton) {
				_game.changeState("StateMenu");
			}
			
			_clickButton = null;
		}
	}

	private void drawNormal(SpriteBatch batch) {
		
		//draw time bonus
		_layout.setText(this._fontNormal, ""+this._timeBonus);
		_fontNormal.draw(batch, ""+this._timeBonus, 
							445 - _layout.width, 
							457);
		
		//draw score
		_layout.setText(this._fontNormal, ""+this._totalScore);
		_fontNormal.draw(batch, ""+this._totalScore, 
							445 - _layout.width, 
							583);
		if (_isHighScore) {
			batch.draw(_iconHighScore, 475, 572);
		}
	}

	public void touchDown(int x, int y) {
		
		// Buttons are tested in the order next, retry, home. A touch that hits none keeps any
		// earlier choice.
		if (_nextButton.isClicked(x, y)) {
			_clickButton = _nextButton;
		} else if (_retryButton.isClicked(x, y)) {
			_clickButton = _retryButton;
		} else if (_homeButton.isClicked(x, y)) {
			_clickButton = _homeButton;
		}
		
	}
	
	private final int MAX_LEVEL = 48;
	
	private boolean isDrawCup = false;

	public enum State{
		Transition,
		ShowScores,

	}
}
