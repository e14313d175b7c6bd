/*
 * Shows a rate-the-app prompt over a blurred full-screen backdrop and turns a tap on one of its
 * three buttons into a saved preference and a switch to the quit state. touchDown only records
 * which button was hit. draw, called each frame, renders the dialog and acts on that button once
 * its click animation reports finished. Rating stores AlreadyRate and calls gotoApp, declining
 * stores NoThanks, and closing stores nothing; each path then changes state to StateQuit.
 */
package talvalio.timhinh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class RateAppDlg {
    private TextureRegion _background, _blurBackground;
    private PikachuApp _game;
    private Button _btnRate,
            _btnNoThank,
            _btnClose,
            _clickButton;
    /**
     * Backed by the "Settings" preferences; each write is flushed before the state changes, so the
     * choice persists.
     */
    private Preferences _prefs;
    private Coord initPos;

    public RateAppDlg(PikachuApp game) {
        _game = game;
        AssetManager assetManager = _game.getAssetManager();
        _background = StateGame.loadTexture(assetManager, "data/rate_app_bg.png");
        _blurBackground = StateGame.loadTexture(assetManager, "data/blur_bg.png");
        TextureRegion _iconRate = StateGame.loadTexture(assetManager, "data/btnRate.png");
        TextureRegion _iconLater = StateGame.loadTexture(assetManager, "data/rate_again.png");
        TextureRegion _iconClose = StateGame.loadTexture(assetManager, "data/dialog_close.png");

        _clickButton = null;

        _btnRate = new Button(_game, 104, 433, 0);
        _btnNoThank = new Button(_game, 104, 512, 0);
        _btnClose = new Button(_game, 545, 135, 0);

        _btnRate.setBackground(_iconRate);
        _btnNoThank.setBackground(_iconLater);
        _btnClose.setBackground(_iconClose);

        _prefs = Gdx.app.getPreferences("Settings");

        // Centres the dialog horizontally using integer division: a 720-wide screen and a 600-wide
        // background would give x = 60.
        initPos = new Coord((PikachuApp.SCREEN_WIDTH - _background.getRegionWidth()) / 2, 100);
    }

    public void draw() {
        SpriteBatch batch = _game.getSpriteBatch();

        batch.draw(_blurBackground, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
        batch.draw(_background, initPos.x, initPos.y);
        _btnRate.render();
        _btnNoThank.render();
        _btnClose.render();

        // Act on the pressed button only once its click animation has finished
        if (_clickButton != null && _clickButton.isAnimFinish()) {
            if (_clickButton == _btnRate) {
                _prefs.putBoolean("AlreadyRate", true);
                _prefs.flush();
                _game.gotoApp();
                _game.changeState("StateQuit");
            } else if (_clickButton == _btnNoThank) {
                _prefs.putBoolean("NoThanks", true);
                _prefs.flush();
                _game.changeState("StateQuit");
            } else if (_clickButton == _btnClose) {
                _game.changeState("StateQuit");
            }
            // Clearing the choice keeps the action from running again on the next frame.
            _clickButton = null;
        }
    }

    /**
     * Checks run in order, so where buttons overlap the first match wins; a touch outside all
     * three leaves any pending choice unchanged.
     */
    public void touchDown(int x, int y) {
        if (_btnRate.isClicked(x, y)) {
            _clickButton = _btnRate;
        } else if (_btnNoThank.isClicked(x, y)) {
            _clickButton = _btnNoThank;
        } else if (_btnClose.isClicked(x, y)) {
            _clickButton = _btnClose;
        }
    }
}
