package talvalio.timhinh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Clickable image with an optional "+number" label. It pulses briefly on click and can also zoom
 * in and out while idle.
 */
public class Button {

	private PikachuApp _game;
    private TextureRegion _background;
	private Vector2 _pos;
	private BitmapFont _font;
	private int _number;
	private int _width, _height;
    private double _animTime, _animTotalTime;
    private boolean _isAnim;
    private boolean _isIncrease, _isZoom;
    private int _extraHeight;
	
	/**
	 * Constructor
	 * @param game The game object
	 * @param x X coordinate of the top-left corner
	 * @param y Y coordinate of the top-left corner
     * @param number Number of items
	 * @param background TextureRegion of the background
	 * @param font The Font
	 */
	public Button (PikachuApp game, int x, int y, int number, TextureRegion background, BitmapFont font) {
		_game = game;
		setBackground(background);
		_font = font;
		_number = number;
		_pos = new Vector2(x, y);
        _width = 0;
        _height = 0;
        _animTime = 0.0;
        // The click pulse lasts 0.2 s.
        _animTotalTime = 0.2f;
        _isAnim = false;
	}	

	/**
	 * Constructor
	 * @param game The game object
	 * @param x X coordinate of the top-left corner
	 * @param y Y coordinate of the top-left corner
     * @param number Number of items
	 */
	public Button (PikachuApp game, int x, int y, int number) {
		_game = game;
		_number = number;
		_background = null;	
		_font = null;		
		_pos = new Vector2(x, y);
        // _width and _height stay 0 until setBackground is called. _animTime starts at 0.
        _animTotalTime = 0.3f;
        _isIncrease = true;
        _isZoom = false;
        _extraHeight = 0;
	}

	
	/**
	 * Render the button.
	 */
	public void render() {
		SpriteBatch batch = _game.getSpriteBatch();

		if (_background!=null) {
            if (_isAnim) {
                // Grows linearly from 0 to 10 px over the pulse. Offsetting by half keeps it
                // centred. For example, at 0.1 s of 0.2 s the growth is 5 px.
                int extra_w = (int)(_animTime * 10/_animTotalTime);
                batch.draw(_background, _pos.x - extra_w/2, _pos.y - extra_w/2, _width + extra_w, _height + extra_w);
            } else if (_isZoom) {
                // _animTime swings between 0 and 0.8 s while idle, so the zoom eases in and back
                // out.
                int extra_w = Math.round(Animation.easeOutQuart(_animTime, 10, 0.8f));
                batch.draw(_background, _pos.x - extra_w/2, _pos.y - extra_w/2, _width + extra_w, _height + extra_w);
            } else {
                batch.draw(_background, _pos.x, _pos.y, _width, _height);
            }
		}
		
		if (_font!=null)
			_font.draw(batch, "+" + _number, _pos.x + _width - 3, _pos.y + 25);

        // After a click pulse, time restarts at 0 and the idle swing resumes in the increasing
        // direction.
        if (_isAnim) {
            _animTime += Gdx.graphics.getDeltaTime();
            if (_animTime >= _animTotalTime) {
                _isAnim = false;
                _animTime = 0;
                _isIncrease = true;
            }
        } else if (_isIncrease) {
            _animTime += Gdx.graphics.getDeltaTime();
            if (_animTime >= 0.8f)
                _isIncrease = false;
        } else {
            _animTime -= Gdx.graphics.getDeltaTime();
            if (_animTime < 0)
                _isIncrease = true;
        }
	}
	
	public int getX() {
		return (int)_pos.x;
	}
	
	public int getY() {
		return (int)_pos.y;
	}

    public void setX(int x) {
        _pos.x = x;
    }

    public void setY(int y) {
        _pos.y = y;
    }

    public void setZoom(boolean isZoom) {
        _isZoom = isZoom;
    }

    public boolean getZoom() {
        return _isZoom;
    }
	
	public void setPosition(int x, int y) {
		_pos.x = x;
		_pos.y = y;
	}
	
	public int getNumber() {
		return _number;
	}

	public void setNumber(int number) {
		_number = number;
	}
	
	public void decreaseNumber() {
		_number--;
	}
	
	public void increaseNumber() {
		_number++;
	}
	
	public void setBackground(TextureRegion background) {
		_background = background;
        if (background != null) {
            _width = _background.getRegionWidth();
            // The region height is positive, flipped or not. The three-argument overload below
            // replaces both sizes as given.
            _height = _background.getRegionHeight();
        }
	}

    public void setBackground(TextureRegion background, int width, int height) {
        setBackground(background);
        _width = width;
        _height = height;
    }
		
	public void setFont(BitmapFont font) {
		_font = font;
	}

    public void setExtraHeight(int extraHeight) {
        _extraHeight = extraHeight;
    }

    /**
     * Check if a position is in the button.
     * @param mX X coordinate
     * @param mY Y coordinate
     * @return true if the coordinate is in the button, otherwise return false
     */
    public boolean isClicked(int mX, int mY) {
        // The bounds are strict. A hit restarts the pulse, so a caller can wait on isAnimFinish
        // before acting.
        if (mX > _pos.x && mX < _pos.x + _width && mY > _pos.y - _extraHeight && mY < _pos.y + _height + _extraHeight) {
            _animTime = 0;
            _isAnim = true;
            return true;
        }
        return false;
    }

    public boolean isAnimFinish() {
        return !_isAnim;
    }
}
