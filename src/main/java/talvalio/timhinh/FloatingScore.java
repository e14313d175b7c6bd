/*
 * Animates a short popup that lasts 0.9 seconds: either text that fades and drifts upward, or an
 * image that flies from a start point to a target while shrinking. Each draw call adds the frame's
 * delta time before drawing, so it must be called once per frame, and isFinished turns true once
 * that time reaches the duration.
 */
package talvalio.timhinh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class FloatingScore {

	private PikachuApp _game;
	private BitmapFont _font;
	private String _text;
	private Vector2 _pos;
    private float _time;
    private static final float duration = 0.9f;
    private boolean _isImage;
    TextureRegion _image;
    private Vector2 _desPos;
	
	public FloatingScore (PikachuApp game, BitmapFont font, String score, float x, float y) {
		_game = game;
		_font = font;
		_text = score;
		_pos = new Vector2(x, y);
        _time = 0.0f;
        _isImage = false;
	}

    public FloatingScore (PikachuApp game, TextureRegion image, float x, float y, float desX, float desY) {
        _game = game;
        _image = image;
        _pos = new Vector2(x, y);
        _time = 0.0f;
        _isImage = true;
        _desPos = new Vector2(desX, desY);
    }
	
	public void draw() {
		SpriteBatch batch = _game.getSpriteBatch();
		Vector2 currentPos;
        Color oldFontColor;
        float rate;
        _time += Gdx.graphics.getDeltaTime();
		if (_isImage) {
            // Rate goes from 0 to 1 over the duration; at 0.45 seconds the image is halfway to its
            // target.
            rate = _time / duration;
            currentPos = new Vector2(_pos.x + (_desPos.x - _pos.x) * rate, _pos.y + (_desPos.y - _pos.y) * rate);
            // The scale shrinks from 1.4 at the start to 0.4 at the end, so at halfway the image
            // is drawn at 0.9 of its size.
            rate = 1.4f - rate;
            batch.draw(_image, (int) currentPos.x, (int) currentPos.y, (int) (_image.getRegionWidth()*rate), (int)(_image.getRegionHeight()*rate));
        } else {
            // For the first 0.36 seconds p stays capped at 1, so the text is opaque and still; at
            // the end p is 0.4, making it 40 percent opaque and 42 pixels lower in y.
            float p = 1 - _time / duration + 0.4f;
            if (p > 1)
                p = 1;
            currentPos = new Vector2(_pos.x - 12, _pos.y - (1 - p)*70);
            // The font may be shared, so its color is saved and restored around the faded draw.
            oldFontColor = new Color(_font.getColor());
            _font.setColor(new Color(1, 1, 1, p));
            _font.draw(batch, _text, (int)currentPos.x, (int)currentPos.y);
            _font.setColor(oldFontColor);
        }
	}

    public boolean isFinished() {
        return _time >= duration;
    }
}
