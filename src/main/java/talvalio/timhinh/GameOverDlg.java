/*
 * Shows the lose dialog over a blurred full-screen backdrop, with a retry button and a level-list
 * button. The constructor plays the game-over sound when the Music preference is on, which it is
 * by default, and needs that sound already loaded in the asset manager. A tap only records which
 * button was hit; draw carries out the action once that button's click animation is over, then
 * clears the choice, so one tap triggers one action.
 */
package talvalio.timhinh;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class GameOverDlg {

	private PikachuApp _game;
	private StateGame _stateGame;
	
	private TextureRegion _background;
	private TextureRegion _blurBackground;
	private TextureRegion _loseTitle;

    private Button _retryButton, _listButton, _clickButton;

    private Sound _gameOverSFX;

    /**
     * The dialog's corner: centered horizontally on the screen, with y fixed at 160.
     */
    private Coord initPos;
	
	public GameOverDlg (PikachuApp game, StateGame _gameState) {

		_game = game;
		_stateGame = _gameState;
		
		AssetManager assetManager = _game.getAssetManager();
		
		_background = StateGame.loadTexture(assetManager, "data/dialog_bg.png");
		_blurBackground = StateGame.loadTexture(assetManager, "data/blur_bg.png");
		_loseTitle = StateGame.loadTexture(assetManager, "data/loseTitle.png");
		
		TextureRegion _iconRetry = StateGame.loadTexture(assetManager, "data/btnRetry.png");
        TextureRegion _iconList = StateGame.loadTexture(assetManager, "data/btnListLevel.png");

        _gameOverSFX = assetManager.get("data/game_over.mp3", Sound.class);

        _clickButton = null;

        _listButton = new Button(_game, 230, 500, 0);
        _retryButton = new Button(_game, 335, 500, 0);
        _retryButton.setBackground(_iconRetry);
        _listButton.setBackground(_iconList);

        initPos = new Coord((PikachuApp.SCREEN_WIDTH - _background.getRegionWidth())/2, 160);

        if (_gameState.prefs.getBoolean("Music", true))
            _gameOverSFX.play();
	}
	
	public void draw() {
		SpriteBatch batch = _game.getSpriteBatch();

		batch.draw(_blurBackground, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
		batch.draw(_background, initPos.x, initPos.y);
		batch.draw(_loseTitle, initPos.x + 77, initPos.y + 71);
		
		_retryButton.render();
		_listButton.render();

        // Waiting for the animation lets the button's press effect show before the game resets or
        // the screen changes.
        if (_clickButton != null && _clickButton.isAnimFinish()) {
            if (_clickButton == _retryButton)
                _stateGame.resetGame();
            else if (_clickButton == _listButton)
                _game.changeState("StateLevel");
            _clickButton = null;
        }
	}
	
	public void touchDown(int x, int y) {
        // Retry is tested first, so if both areas contain the tap, retry wins.
        if (_retryButton.isClicked(x, y))
            _clickButton = _retryButton;
        else if (_listButton.isClicked(x, y))
            _clickButton = _listButton;
	}
}
