/*
 * Pause overlay drawn over the game: a blurred full-screen backdrop, a panel with a title, and
 * resume, retry and level-list buttons. touchDown only records which button was hit; draw runs
 * that button's action later, once its press animation finishes, so the button's animation is seen
 * before the state changes.
 */
package talvalio.timhinh;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class PauseGameDlg {
	private StateGame	_stateGame;
	private PikachuApp	 _game;
	
	// --------------------------------------------------------------------------
	// Background image
	// --------------------------------------------------------------------------
	private TextureRegion	_background;
	private TextureRegion	_blurBackground;
	private TextureRegion	_pauseTitle;

	private Button 			_resumeButton;
	private Button 			_listButton;
	private Button 			_retryButton;
	/**
	 * The button pressed but not yet acted on, or null; draw clears it after it acts.
	 */
	private Button			_clickButton;	
	
	// initial position of background
	private Coord	initPos;

	public PauseGameDlg(PikachuApp game, StateGame _gameState)
	{
		_game = game;
		_stateGame = _gameState;

		AssetManager assetManager = _game.getAssetManager();
		_background = StateGame.loadTexture(assetManager, "data/dialog_bg.png");			
		_blurBackground = StateGame.loadTexture(assetManager, "data/blur_bg.png");
		_pauseTitle = StateGame.loadTexture(assetManager, "data/pauseTitle.png");
		

		TextureRegion _iconResume = StateGame.loadTexture(assetManager, "data/btnResume.png");
		TextureRegion _iconRetry = StateGame.loadTexture(assetManager, "data/btnRetry.png");
		TextureRegion _iconList = StateGame.loadTexture(assetManager, "data/btnListLevel.png");
		
		_clickButton = null;
		_listButton = new Button(_game, 180, 500, 0);
		_resumeButton = new Button(_game, 290, 500, 0);
		_retryButton = new Button(_game, 385, 500, 0);
		
		_resumeButton.setBackground(_iconResume);
		_retryButton.setBackground(_iconRetry);
		_listButton.setBackground(_iconList);
		
		// Centres the panel horizontally at y 160; a panel 480 pixels wide, for example, starts at
		// x (640 − 480) / 2 = 80.
		initPos = new Coord((PikachuApp.SCREEN_WIDTH - _background.getRegionWidth()) / 2, 160);
	}

	public void draw()
	{
		SpriteBatch batch = _game.getSpriteBatch();
		batch.draw(_blurBackground, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
		batch.draw(_background, initPos.x, initPos.y);
		batch.draw(_pauseTitle, initPos.x + 77, initPos.y + 71);
		
		_resumeButton.render();
		_retryButton.render();
		_listButton.render();
		
		if(_clickButton != null && _clickButton.isAnimFinish()){
			if(_clickButton == _resumeButton)
				_stateGame.resumeGame();
			else if (_clickButton == _retryButton){
				// Retry may show an interstitial, on the one-in-three roll in MainActivity, before
				// the level restarts.
				_game.showStartApp();
				_stateGame.resetGame();
			}
			else if (_clickButton == _listButton){
				_game.changeState("StateLevel");					
			}				
			_clickButton = null;
		}
	}

	public void touchDown(int x, int y)
	{		
		// Buttons are checked in this order and only the first hit counts; a touch that hits none
		// leaves any earlier pending press in place.
		if(_resumeButton.isClicked(x,y))
			_clickButton = _resumeButton;
		else if (_retryButton.isClicked(x, y))
			_clickButton = _retryButton;
		else if (_listButton.isClicked(x, y))
			_clickButton = _listButton;	
	}

}
