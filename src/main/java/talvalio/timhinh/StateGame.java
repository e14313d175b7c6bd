/*
 * Runs one level of a pair-matching tile game on a libGDX screen. The player taps two cells, and
 * equal pictures are removed for points until the board is empty or the clock runs out. A single
 * State field drives everything. update advances timed phases by adding frame time to _animTime,
 * render reads the same state and timers to draw eased positions, and gem taps act only in Wait or
 * SelectedCell. In memory mode cells show a shared back image until flipped, consecutive matches
 * raise a score multiplier and repeated misses trigger random swaps; quick mode has none of these.
 * Mode, level, hint and time stocks and sound switches live in the Settings preferences, and
 * resetGame depends on the sounds and icons that assignResources fetches just before calling it.
 */
package talvalio.timhinh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Within this class the bare name State means the nested enum below, so the screen base class is
 * always written with its package.
 */
public class StateGame extends talvalio.timhinh.State
{

	public static final String FONT_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789][_!$%#@|\\/?-+=()*&.;,{}\"\u00ef\u00bf\u00bd`'<>";
	/**
	 * Origin corner of the board in world units. It is static and reassigned by resetGame to
	 * centre the board horizontally, with y fixed at 215.
	 */
	private static Vector2 gemsInitial = new Vector2(0, 215);
	/**
	 * Vertical jiggle for gift cells. It is indexed by the clock in thirds of a second, so the
	 * four steps repeat about every 1.33 s.
	 */
	private static final int[] shakeOffsets = {0, 2, 0, -2};
	/**
	 * When set, the clock counts up instead of down, the timer bar is not drawn and hint use is
	 * not saved.
	 */
	public boolean _isFreeStyle;
    private double _animHelpTime;

    private TextureRegion _helpSelected;

    private TextureRegion _helpHint;
    private TextureRegion _helpTime;
    private TextureRegion _helpScore;

    private boolean _isDisappearHelp;
    private boolean _isDisplayHelp;
    private double _displayHelpTime;
    /**
     * Cell side in pixels. It is 77 only until resetGame fits it to the level's row and column
     * counts.
     */
    private int CELL_W = 77;
    private AssetManager assetManager;
	private TextureRegion _loadingBg;
	// Load image
	private TextureRegion _imgSelector;

	private TextureRegion iconMusic;
	private TextureRegion iconSound;
	private TextureRegion iconPause;
	private TextureRegion iconMusicMute;
	private TextureRegion iconSoundMute;
	private TextureRegion iconHelp;
	private TextureRegion iconTime;
	private TextureRegion _loadingActive;
	private TextureRegion _levelText;
	private TextureRegion _giftScore;
	private TextureRegion _blurBg;
	private TextureRegion _imgDisplay;
	private TextureRegion _imgBackground;
	private Board _board;
	private BitmapFont _fontScore;
	// Reused by every text measurement, so drawing allocates nothing per frame.
	private final GlyphLayout _layout = new GlyphLayout();
	private BitmapFont _fontPlus;
	/**
	 * Bonus chain for consecutive memory-mode matches: each match adds _multiplier * 10 and then
	 * increments it, and a miss sets it back to 0.
	 */
	private int _multiplier = 1;
	private BitmapFont _fontLevel;
	private GameOverDlg _gameOverDlg;
	private PauseGameDlg _pauseGameDlg;
	private boolean _isPlayingSong;
	/**
	 * Read from the IsMemory preference in resetGame. When set, cells show the back image until
	 * flipped.
	 */
	public boolean _isMemory;
	private double _totalTime;
	public Preferences prefs;
	private WinGameDlg _winGameDlg;
	// SFX
	private boolean _playSoundEffect;
	private Music _song;
	private Sound _selectSFX;
	private Sound _match1SFX;
	private Sound _lowerTimeSFX;
	private Sound _extraSFX;
	private Sound _failSFX;

	/**
	 * Face images keyed by file name, pack-N.png. render looks them up with a square's getType(),
	 * so a type that matches no key leaves that cell undrawn.
	 */
	Hashtable<String, TextureRegion> _imgHash = new Hashtable<String, TextureRegion>();
	private double _animHintTotalTime;
	private double _animShortTime;
	private double _animSwapTime;
	private double _animTime;
	private double _animTotalInitTime;
	private double _animTotalTime;
	private Coord _coordHint;
	private Coord _coordHintEnd;
	public LevelInfo _levelInfo;
	/**
	 * Pack of the previous level, captured in resetGame so its textures can be unloaded before the
	 * new ones load.
	 */
	private String _oldPack = "";
	/**
	 * Seconds left below which the looping low-time warning starts.
	 */
	private final int LOWER_TIME = 10;
	private int _points;
	private Vector3 _mousePos = null;
	/**
	 * A Coord of -1,-1 means no pick. Both picks are cleared together after each match, swap or
	 * plain miss.
	 */
	private Coord _selectedSquareFirst;
	private Coord _selectedSquareSecond;

	// Animation
	private State _state;
	/**
	 * Phase to return to from PauseGame. pauseGame saves it and resumeGame restores it.
	 */
	private State _oldState;

	/**
	 * Seconds left. It changes only in Wait and SelectedCell, and it can dip below zero by one
	 * frame before TimeFinished is entered.
	 */
	private double _remainingTime;
	/**
	 * Seconds the hint stays visible. At or below zero, update clears both hint coordinates every
	 * frame.
	 */
	private double _showingHint;
	/**
	 * Each end dialog is created once per level; resetGame clears these flags.
	 */
	private boolean _isShowWinDialog;
	private boolean _isShowGameOverDialog;
	/**
	 * True while the warning loop plays, so decreaseTime starts it only once and resumeGame can
	 * restart it after a pause.
	 */
	private boolean _isPlayLowerTime;

	private Button _hintButton;
	private Button _musicButton;
	private Button _effectButton;
	private Button _timeButton;
	private boolean _lastSuccess = false;
	/**
	 * Target cells of a penalty swap. _swapTwo.x of -1 marks a single swap.
	 */
	private Coord _swapOne;
	private Coord _swapTwo;
	private Button _pauseButton;

	/**
	 * Most timed phases end when _animTime passes a fixed duration, and set _animTime back to 0 on
	 * the way out.
	 */
	public enum State
	{
		Loading, InitialGame, Wait, SelectedCell, ChangingGems, DisappearingCell, FallingCell, TimeFinished, FinishGame, PauseGame, GameOver, FailMath, FlipUp1, FlipUp2, MatchUp, FinishChange
	}

	/**
	 * Score texts and gift icons that drift across the screen, pruned each update once finished.
	 */
	private ArrayList<FloatingScore> _floatingScores;
	/**
	 * Templates loaded once. Each match or win copies them, so several bursts can run at the same
	 * time.
	 */
	private ParticleEffect _effect;
	private ParticleEffect _winEffect;
	private ArrayList<ParticleEffect> _effects;
	private ArrayList<ParticleEffect> _winEffects;

	private BitmapFont _fontFloatScore;
	private BitmapFont _fontQuick;

	public String _prefix;

	/**
	 * Buttons are created first because unload, assignResources and resetGame all use them. The
	 * level itself is built only after assets finish loading.
	 */
	public StateGame(final PikachuApp mainApp)
	{
		super(mainApp);
		_state = State.Loading;
		initButton();
		_selectedSquareFirst = new Coord(-1, -1);
		_selectedSquareSecond = new Coord(-1, -1);
		_floatingScores = new ArrayList<FloatingScore>();
		_mousePos = new Vector3();

		// Particle
		_effect = new ParticleEffect();
		_effect.load(Gdx.files.internal("data/particleStars"), Gdx.files.internal("data"));

		_winEffect = new ParticleEffect();
		_winEffect.load(Gdx.files.internal("data/particleWinRed"), Gdx.files.internal("data"));

		_effects = new ArrayList<ParticleEffect>();
		_winEffects = new ArrayList<ParticleEffect>();
		_playSoundEffect = true;

		_levelInfo = new LevelInfo();

		_isPlayLowerTime = false;

		// initGame sets only durations and counters; the board comes later from resetGame.
		initGame();
	}

	@Override
	public void load()
	{
		// Only the splash texture is queued here. While the state is Loading, update polls the
		// manager each frame and calls assignResources once everything queued is ready.
		assetManager = _parent.getAssetManager();
		assetManager.load("data/splash.png", Texture.class);
	}

	@Override
	public void unload()
	{
		// References are dropped so the assets can be released. The buttons are kept with cleared
		// backgrounds, and assignResources and resetGame set them again.
		prefs = null;
		_fontScore = null;
		_imgSelector = null;
		_giftScore = null;
		iconPause = null;
		_winGameDlg = null;
		_gameOverDlg = null;
		_pauseGameDlg = null;
		_match1SFX = null;
		_selectSFX = null;
		_lowerTimeSFX = null;
		_song = null;
		_blurBg = null;

		_extraSFX = null;
		_failSFX = null;
		_hintButton.setBackground(null);
		_effectButton.setBackground(null);
		_musicButton.setBackground(null);
		_timeButton.setBackground(null);
		_pauseButton.setBackground(null);

		_helpHint = null;
		_helpScore = null;
		_helpTime = null;
	}

	@Override
	public void assignResources()
	{
		super.assignResources();
		AssetManager assetManager = _parent.getAssetManager();

		// get requires each asset to be fully loaded, which is why this runs only after the
		// manager reports completion.
		_fontLevel = assetManager.get("data/levelFont.fnt", BitmapFont.class);
		_fontScore = assetManager.get("data/scoreFont.fnt", BitmapFont.class);
		_fontPlus = assetManager.get("data/plusFont.fnt", BitmapFont.class);
		_fontQuick = assetManager.get("data/quick.fnt", BitmapFont.class);
		_fontFloatScore = assetManager.get("data/floatScore.fnt", BitmapFont.class);

		_imgSelector = loadTexture(assetManager, "data/selector.png");

		_loadingBg = loadTexture(assetManager, "data/top_timer_bg.png");

		_loadingActive = loadTexture(assetManager, "data/timer_active_bg.png");

		iconMusic = loadTexture(assetManager, "data/btnMusic.png");
		iconSound = loadTexture(assetManager, "data/btnSound.png");
		iconMusicMute = loadTexture(assetManager, "data/btnMusic_mute.png");
		iconSoundMute = loadTexture(assetManager, "data/btnSound_mute.png");

		iconPause = loadTexture(assetManager, "data/btnPause.png");
		iconHelp = loadTexture(assetManager, "data/btnSearch.png");
		iconTime = loadTexture(assetManager, "data/btnTime.png");
		_giftScore = loadTexture(assetManager, "data/plusScore.png");

		_helpHint = loadTexture(assetManager, "data/help_hint.jpg");
		_helpScore = loadTexture(assetManager, "data/help_score.jpg");
		_helpTime = loadTexture(assetManager, "data/help_time.jpg");
		_blurBg = loadTexture(assetManager, "data/blur_bg.png");

		_hintButton.setBackground(iconHelp, 54, 75);
		_timeButton.setBackground(iconTime, 69, 75);
		_pauseButton.setBackground(iconPause, 80, 72);
		_hintButton.setFont(_fontPlus);
		_timeButton.setFont(_fontPlus);

		// SFX
		_match1SFX = assetManager.get("data/match.mp3", Sound.class);
		_selectSFX = assetManager.get("data/select.mp3", Sound.class);
		_lowerTimeSFX = assetManager.get("data/lowerTime.mp3", Sound.class);
		// Music
		_song = assetManager.get("data/background.mp3", Music.class);
		_extraSFX = assetManager.get("data/extra.mp3", Sound.class);
		_failSFX = assetManager.get("data/fail.mp3", Sound.class);

		// resetGame needs the sounds fetched just above, since it starts or stops _song and stops
		// _lowerTimeSFX.
		resetGame();
		// Touches reach this screen only once resources and the board exist.
		Gdx.input.setInputProcessor(this);
	}

	@Override
	public void update(final double deltaT)
	{

		// The pointer is unprojected every frame, even without a touch, so _mousePos always holds
		// world coordinates.
		_mousePos.x = Gdx.input.getX();
		_mousePos.y = Gdx.input.getY();
		_parent.unproject(_mousePos);

		if (_state != State.Loading)
		{
			// Star bursts always update. Win bursts update only once every star burst has ended,
			// which matches render, where the win dialog and its bursts appear only then.
			int numParticles = _effects.size();
			for (int i = 0; i < numParticles; i++)
			{
				_effects.get(i).update(Gdx.graphics.getDeltaTime());
			}
			if (numParticles == 0)
			{
				numParticles = _winEffects.size();
				for (int i = 0; i < numParticles; i++)
				{
					_winEffects.get(i).update(Gdx.graphics.getDeltaTime());
				}
			}
			
			// The clock runs first, then pruning, then the phase checks. A TimeFinished set by
			// decreaseTime is therefore already advanced later in the same frame.
			decreaseTime(deltaT);
			removeEndedFloatingScores();
			removeEndedParticles();
			// Cells ease into place over _animTotalInitTime (1 s), after which board.endAnimation
			// completes the move.
			if (_state == State.InitialGame)
			{
				_animTime += deltaT;
				if (_animTime >= _animTotalInitTime)
				{
					_state = State.Wait;
					_board.endAnimation();
					_animTime = 0;

				}
			}

			// Add help update
			if (_isDisplayHelp)
			{
				// Help stays up for _displayHelpTime (6 s), then slides away over _animTotalTime
				// (0.3 s). Meanwhile the clock is stopped and taps are ignored.
				if (!_isDisappearHelp)
				{
					_animHelpTime += deltaT;
					if (_animHelpTime >= _displayHelpTime)
					{
						_animHelpTime = 0;
						_isDisappearHelp = true;
					}
				}
				else
				{
					_animHelpTime += deltaT;
					if (_animHelpTime >= _animTotalTime)
					{
						_animHelpTime = 0;
						_isDisappearHelp = false;
						_isDisplayHelp = false;
					}
				}
			}

			// Both faces stay up for 0.1 s. Sound, scores and gifts are produced before del, since
			// processGift reads each cell's gift through the picked coordinates.
			if (_state == State.DisappearingCell)
			{
				_animTime += deltaT;
				if (_animTime >= 0.1)
				{
					playMatchSound();
					createFloatingScores();
					_board.del(_selectedSquareFirst.x, _selectedSquareFirst.y);
					_board.del(_selectedSquareSecond.x, _selectedSquareSecond.y);
					_selectedSquareFirst.x = -1;
					_selectedSquareFirst.y = -1;
					_selectedSquareSecond.x = -1;
					_selectedSquareSecond.y = -1;
					// With the board empty, the FinishGame branch further down opens the win
					// dialog in this same update.
					if (_board.checkBoardEmpty())
					{
						_state = State.FinishGame;
					}
					else
					{
						_animTime = 0;
						_state = State.Wait;
					}
						
				}
			}

			if (_state == State.FallingCell)
			{

				_animTime += deltaT;
				if (_animTime >= _animTotalTime)
				{
					_animTime = 0;
					_board.endAnimation();
					_state = State.Wait;
				}
			}
			else if (_state == State.TimeFinished)
			{
				_animTime += deltaT;
				if (_animTime >= _animTotalInitTime)
				{
					// The time left, zero or below here, is stored in LevelInfo before GameOver.
					_levelInfo.time = _remainingTime;
					_state = State.GameOver;
					_animTime = 0;
				}
			}
			else if (_state == State.GameOver && !_isShowGameOverDialog)
			{
				_isShowGameOverDialog = true;
				_isPlayLowerTime = false;
				_lowerTimeSFX.stop();
				if (_song.isPlaying())
					_song.stop();
				_parent.showAdv();
				_gameOverDlg = new GameOverDlg(_parent, this);
			}
			else if (_state == State.FinishGame && !_isShowWinDialog)
			{
				_isShowWinDialog = true;
				_isPlayLowerTime = false;
				_lowerTimeSFX.stop();
				if (_song.isPlaying())
					_song.stop();
				_parent.showAdv();
				

				// Time left reaches the win dialog through _levelInfo.
				_levelInfo.time = _remainingTime;

				_winGameDlg = new WinGameDlg(_parent, _points, _levelInfo, this);

			}
			else if (_state == State.FailMath)
			{
				// After a 0.2 s look at the two faces, the miss is counted and the penalty is
				// chosen.
				_animTime += deltaT;
				if (_animTime >= 0.2)
				{
					_animTime = 0;
					_showingHint = 0;
					_coordHint.x = _coordHint.y = _coordHintEnd.x = _coordHintEnd.y = -1;
					// _failCount counts misses since the last swap, and _swapCount counts penalty
					// misses since the last double swap.
					_failCount++;
					if (_levelInfo.swap > 0 && _levelInfo.swap <= _failCount)
					{
						_swapCount++;
					}
					// && binds tighter than ||. Example with swap 3 and swap2 2: misses 1 and 2
					// only deselect. Miss 3 makes _swapCount 1 and calls SwapOne, which resets
					// _failCount. Three misses later _swapCount reaches 2 and SwapDouble runs.
					// Quick mode sets swap 0 and swap2 -1, so it always deselects. With swap and
					// swap2 both 0, every miss triggers a double swap.
					if (_levelInfo.swap2 == 0 && _levelInfo.swap <= _failCount || _levelInfo.swap2 > 0
							&& _levelInfo.swap2 <= _swapCount)
					{
						SwapDouble();
						_swapCount = 0;
					}
					else if (_levelInfo.swap > 0 && _levelInfo.swap <= _failCount)
					{
						SwapOne();
					}
					else 
					{
						_selectedSquareFirst.x = -1;
						_selectedSquareFirst.y = -1;
						_selectedSquareSecond.x = -1;
						_selectedSquareSecond.y = -1;
						_state = State.Wait;
					}

				}
			}
			else if (_state == State.ChangingGems)
			{
				// After _animSwapTime (1 s) the exchanges land on the board: the first pick with
				// _swapOne, and the second pick with _swapTwo only in a double swap. The picks are
				// cleared afterwards.
				_animTime += deltaT;
				if (_animTime >= _animSwapTime)
				{
					_animTime = 0;
					if (_swapOne.x != -1)
					{
						_board.swap(_selectedSquareFirst.x, _selectedSquareFirst.y, _swapOne.x, _swapOne.y);
					}
					if (_swapTwo.x != -1)
					{
						_board.swap(_selectedSquareSecond.x, _selectedSquareSecond.y, _swapTwo.x, _swapTwo.y);
					}
					_selectedSquareFirst.x = -1;
					_selectedSquareFirst.y = -1;
					_selectedSquareSecond.x = -1;
					_selectedSquareSecond.y = -1;
					_state = State.FinishChange;
				}

			}

			else if (_state == State.FinishChange)
			{
				// A 0.3 s hold before input resumes.
				_animTime += deltaT;
				if (_animTime >= _animTotalTime)
				{
					_animTime = 0;
					_state = State.Wait;
				}
			}
			else if (_state == State.FlipUp1)
			{
				// FlipUp1 ends in SelectedCell without resetting _animTime; checkClickedSquare
				// resets it before FlipUp2.
				_animTime += deltaT;
				if (_animTime >= _animTotalTime)
				{
					_state = State.SelectedCell;
				}
			}
			else if (_state == State.FlipUp2)
			{
				_animTime += deltaT;
				if (_animTime >= _animTotalTime)
				{
					// checkClickedSquare never enters FlipUp2 with the same cell twice. A miss
					// plays the fail sound, breaks the bonus chain and waits in FailMath, while a
					// match clears any hint and goes to MatchUp.
					if (_selectedSquareFirst.x != _selectedSquareSecond.x
							|| _selectedSquareFirst.y != _selectedSquareSecond.y)
					{
						// Not the same square
						if (_board.getSquare(_selectedSquareFirst.x, _selectedSquareFirst.y).equals(
								_board.getSquare(_selectedSquareSecond.x, _selectedSquareSecond.y).getType()) == false)
						{

							_failSFX.play();
							_multiplier = 0;
							_animTime = 0;
							_state = State.FailMath;
						}
						else
						{
							_animTime = 0;
							_state = State.MatchUp;
							_showingHint = 0;
							_coordHint.x = _coordHint.y = _coordHintEnd.x = _coordHintEnd.y = -1;
						}
					}
				}
			}
			else if (_state == State.MatchUp)
			{
				// Keeps both matched faces visible for 0.2 s before they disappear.
				_animTime += deltaT;
				if (_animTime >= 0.2)
				{
					_animTime = 0;
					_state = State.DisappearingCell;
				}
			}

			// Decrease hint
			if (_showingHint > 0)
			{
				// Hint time runs on the frame delta in every state, PauseGame included, unlike the
				// game clock.
				_showingHint -= Gdx.graphics.getDeltaTime();
			}
			else
			{
				_coordHint.x = _coordHint.y = _coordHintEnd.x = _coordHintEnd.y = -1;
			}

		}
		else
		{
			// While Loading, update only drives the asset manager. When the manager reports that
			// everything is loaded, resources are assigned and the intro starts.
			if (_parent.getAssetManager().update())
			{
				assignResources();
				_state = State.InitialGame;

			}

		}
	}

	/**
	 * Removal is done in place. Stepping i back and shrinking the bound keeps the element that
	 * slides into slot i from being skipped.
	 */
	private void removeEndedParticles()
	{
		int numParticles = _effects.size();
		for (int i = 0; i < numParticles; i++)
		{
			if (_effects.get(i).isComplete())
			{
				_effects.remove(i);
				i--;
				numParticles--;
			}
		}
		
		numParticles = _winEffects.size();
		for (int i = 0; i < numParticles; i++)
		{
			if (_winEffects.get(i).isComplete())
			{
				_winEffects.remove(i);
				i--;
				numParticles--;
			}
		}
	}

	/**
	 * Same in-place removal with index step-back as removeEndedParticles.
	 */
	private void removeEndedFloatingScores()
	{
		int numScores = _floatingScores.size();
		for (int i = 0; i < numScores; i++)
		{
			if (_floatingScores.get(i).isFinished())
			{
				_floatingScores.remove(i);
				i--;
				numScores--;
			}
		}

	}

	@Override
	public void render()
	{

		// Draw order sets the layering. Background, buttons, timer bar and score come first, then
		// cells, flips, swaps, selectors, hints and gifts, then particles, dialogs, the help
		// overlay and floating scores on top.
		SpriteBatch batch = _parent.getSpriteBatch();
		if (_state != State.Loading)
		{
			batch.draw(_imgBackground, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
			
			// Draw menu
			
			_hintButton.render();
			_effectButton.render();
			_musicButton.render();
			_timeButton.render();
			_pauseButton.render();

			drawProgressbar(batch);

			// Draw score
			_layout.setText(_fontScore, "" + _points);
			// The score is centred in a 110-wide box starting at x 515; a 40-wide text starts at
			// 515 + 35 = 550.
			_fontScore.draw(batch, "" + _points, 515 + (110 - _layout.width) / 2, 109);

			// Once the level is won or lost, cells are no longer drawn, leaving the dialog scene.
			if (_state != State.FinishGame && _state != State.GameOver)
			{
				// Draw Cell
				for (int i = 0; i < _board.col; i++)
				{
					for (int j = 0; j < _board.row; j++)
					{
						// Empty cells and the two hint cells are skipped here. The hint block
						// below draws hint cells with a pulsing back image.
						if (_board.getSquare(i, j).isEmpty() == false && (i != _coordHint.x || j != _coordHint.y)
								&& (i != _coordHintEnd.x || j != _coordHintEnd.y))
						{
							TextureRegion img;
							// A face is shown when memory mode is off, or for a pick whose flip
							// has finished. During FlipUp1 or FlipUp2 the flipping cell shows its
							// back here, and the growing face is drawn over it below.
							if ((i == _selectedSquareFirst.x && j == _selectedSquareFirst.y && _state != State.FlipUp1)
									|| (i == _selectedSquareSecond.x && j == _selectedSquareSecond.y && _state != State.FlipUp2)
									|| _isMemory == false)
							{
								img = _imgHash.get(_board.getSquare(i, j).getType());
							}
							else
							{
								img = _imgDisplay;
							}
							if (img != null)
							{
								float img_x = gemsInitial.x + CELL_W * i;
								float img_y = gemsInitial.y + CELL_W * j;
								Color imgColor = new Color(1, 1, 1, 1);

								int extra_y = 0;
								// The intro and the timeout fall replace y with an eased value
								// that starts from the cell's origY row. For the fall,
								// gemsOutScreen sets destY to 10 through 16.
								if (_state == State.InitialGame)
								{
									img_y = Animation.easeOutQuad(_animTime, gemsInitial.y + _board.getSquares()[i][j].origY * CELL_W, _board.getSquares()[i][j].destY * CELL_W, _animTotalInitTime);
								}
								else if (_state == State.TimeFinished)
								{
									img_y = Animation.easeInQuad(_animTime, gemsInitial.y + _board.getSquares()[i][j].origY * CELL_W, _board.getSquares()[i][j].destY * CELL_W, _animTotalInitTime);
								}
								else if (_state == State.ChangingGems)
								{
									if (i == _selectedSquareFirst.x && j == _selectedSquareFirst.y)
									{
										continue;
									}
									if (i == _selectedSquareSecond.x && j == _selectedSquareSecond.y && _swapTwo.x != -1)
									{
										continue;
									}
									if (i == _swapOne.x && j == _swapOne.y)
									{
										continue;
									}
									if (i == _swapTwo.x && j == _swapTwo.y)
									{
										continue;
									}
								}
								else if (_state == State.DisappearingCell)
								{
								}

								batch.setColor(imgColor);
								// Cells with a gift shake while time is running
								if (_board.getSquares()[i][j].gift != Square.Gift.None && img != _imgDisplay && _remainingTime > 0)
									extra_y = shakeOffsets[(int) Math.round(_remainingTime * 3) % 4];
								// With 10.5 s left, round(31.5) is 32, and 32 % 4 is 0, giving
								// offset 0; the offset steps through 0, 2, 0, -2. A cell showing
								// its back never shakes.
								batch.draw(img, img_x, img_y + extra_y, CELL_W, CELL_W);
								batch.setColor(new Color(1, 1, 1, 1));
							}
						}
					}
				}
				if (_state == State.FlipUp1)
				{
					// extraY eases from 0 to 128 units of region height, scaled to the cell: with
					// CELL_W 80 and extraY 64, unit is 40 px. The image is anchored at the cell's
					// far y edge and grows toward its origin. The height is set back to 128
					// afterwards, because the same region from _imgHash draws this type in every
					// other cell.
					int extraY = Math.round(Animation.easeOutQuart(_animTime, 128, _animTotalTime));
					int unit = CELL_W * extraY / 128;
					float imgX = gemsInitial.x + _selectedSquareFirst.x * CELL_W;
					float imgY = gemsInitial.y + (_selectedSquareFirst.y + 1) * CELL_W - unit;

					TextureRegion img = _imgHash.get(_board.getSquare(_selectedSquareFirst.x, _selectedSquareFirst.y).getType());
					img.setRegionHeight(extraY);
					batch.draw(img, imgX, imgY, CELL_W, unit);
					img.setRegionHeight(128);
				}
				else if (_state == State.FlipUp2)
				{
					int extraY = Math.round(Animation.easeOutQuart(_animTime, 128, _animTotalTime));
					int unit = CELL_W * extraY / 128;
					float imgX = gemsInitial.x + _selectedSquareSecond.x * CELL_W;
					float imgY = gemsInitial.y + (_selectedSquareSecond.y + 1) * CELL_W - unit;

					TextureRegion img = _imgHash.get(_board.getSquare(_selectedSquareSecond.x, _selectedSquareSecond.y).getType());
					img.setRegionHeight(extraY);
					batch.draw(img, imgX, imgY, CELL_W, unit);
					img.setRegionHeight(128);
				}
				// Each moving pair crosses over _animSwapTime. The picked face slides to its
				// target, while the target, drawn as a back image, slides the other way. The
				// second pair is drawn only in a double swap.
				if (_state == State.ChangingGems)
				{
					TextureRegion img = _imgHash.get(_board.getSquare(_selectedSquareFirst.x, _selectedSquareFirst.y).getType());
					float imgX = Animation.easeOutQuad(_animTime, gemsInitial.x + _selectedSquareFirst.x * CELL_W, (_swapOne.x - _selectedSquareFirst.x) * CELL_W, _animSwapTime);
					float imgY = Animation.easeOutQuad(_animTime, gemsInitial.y + _selectedSquareFirst.y * CELL_W, (_swapOne.y - _selectedSquareFirst.y) * CELL_W, _animSwapTime);
					batch.draw(img, imgX, imgY, CELL_W, CELL_W);

					if (_swapTwo.x != -1)
					{
						img = _imgHash.get(_board.getSquare(_selectedSquareSecond.x, _selectedSquareSecond.y).getType());
						imgX = Animation.easeOutQuad(_animTime, gemsInitial.x + _selectedSquareSecond.x * CELL_W, (_swapTwo.x - _selectedSquareSecond.x) * CELL_W, _animSwapTime);
						imgY = Animation.easeOutQuad(_animTime, gemsInitial.y + _selectedSquareSecond.y * CELL_W, (_swapTwo.y - _selectedSquareSecond.y) * CELL_W, _animSwapTime);
						batch.draw(img, imgX, imgY, CELL_W, CELL_W);
						img = _imgDisplay;
						imgX = Animation.easeOutQuad(_animTime, gemsInitial.x + _swapTwo.x * CELL_W, (_selectedSquareSecond.x - _swapTwo.x) * CELL_W, _animSwapTime);
						imgY = Animation.easeOutQuad(_animTime, gemsInitial.y + _swapTwo.y * CELL_W, (_selectedSquareSecond.y - _swapTwo.y) * CELL_W, _animSwapTime);
						batch.draw(img, imgX, imgY, CELL_W, CELL_W);
					}
					img = _imgDisplay;
					imgX = Animation.easeOutQuad(_animTime, gemsInitial.x + _swapOne.x * CELL_W, (_selectedSquareFirst.x - _swapOne.x) * CELL_W, _animSwapTime);
					imgY = Animation.easeOutQuad(_animTime, gemsInitial.y + _swapOne.y * CELL_W, (_selectedSquareFirst.y - _swapOne.y) * CELL_W, _animSwapTime);
					batch.draw(img, imgX, imgY, CELL_W, CELL_W);
				}

				// Draw selector
				if (_state == State.SelectedCell)
				{
					// The selector overhangs the cell by 1 px on each side.
					batch.draw(_imgSelector, (int) gemsInitial.x + _selectedSquareFirst.x * CELL_W - 1,
							(int) gemsInitial.y + _selectedSquareFirst.y * CELL_W - 1, CELL_W + 2, CELL_W + 2);
				}
				else
				{
					// Outside SelectedCell, both picks are marked while a second pick is set, for
					// example during FlipUp2, MatchUp and FailMath.
					if (_selectedSquareSecond.x >= 0)
					{
						batch.draw(_imgSelector, (int) gemsInitial.x + _selectedSquareFirst.x * CELL_W - 1,
								(int) gemsInitial.y + _selectedSquareFirst.y * CELL_W - 1, CELL_W + 2, CELL_W + 2);

						batch.draw(_imgSelector, (int) gemsInitial.x + _selectedSquareSecond.x * CELL_W - 1,
								(int) gemsInitial.y + _selectedSquareSecond.y * CELL_W - 1, CELL_W + 2, CELL_W + 2);
					}
				}

				if (_showingHint > 0)
				{
					// (int)(t * 3) % 3 gives 0, 1 or 2, so init is -8, 0 or 8. The back image is
					// drawn 8 px larger, at actual size or 8 px smaller, kept centred by the init
					// / 2 shift. The pulse freezes whenever the clock does.
					int init = ((int) (_remainingTime * 3) % 3 - 1) * 8;
					if (_coordHint.x != -1)
					{
						float x = gemsInitial.x + _coordHint.x * CELL_W;
						float y = gemsInitial.y + _coordHint.y * CELL_W;

						batch.draw(_imgDisplay, x + init / 2, y + init / 2, CELL_W - init, CELL_W - init);
						batch.draw(_imgSelector, x, y, CELL_W, CELL_W);
					}

					if (_coordHintEnd.x != -1)
					{
						float x = gemsInitial.x + _coordHintEnd.x * CELL_W;
						float y = gemsInitial.y + _coordHintEnd.y * CELL_W;
						batch.draw(_imgDisplay, x + init / 2, y + init / 2, CELL_W - init, CELL_W - init);
						batch.draw(_imgSelector, x, y, CELL_W, CELL_W);
					}
				}

				// Draw gift
				int gift_h = CELL_W / 2;
				// Each badge sits in the cell's far corner, half a cell high, with a width that
				// keeps the icon's aspect ratio. For CELL_W 80, a Time badge is 40 high and 40 *
				// 67 / 62 = 43 wide. Badges are drawn on face-down cells too.
				for (int i = 0; i < _board.col; i++)
				{
					for (int j = 0; j < _board.row; j++)
					{
						if (_board.getSquare(i, j).isEmpty() == false && _board.getSquares()[i][j].gift != Square.Gift.None)
						{
							float imgX = gemsInitial.x + CELL_W * i;
							float imgY = gemsInitial.y + CELL_W * j;
							int gift_w = 0;
							TextureRegion giftImage = null;
							switch (_board.getSquares()[i][j].gift)
							{
							case None:
								continue;
							case Time:
								giftImage = iconTime;
								gift_w = gift_h * 67 / 62;
								break;
							case Hint:
								giftImage = iconHelp;
								gift_w = gift_h * 58 / 80;
								break;
							case Score:
								giftImage = _giftScore;
								gift_w = gift_h;
								break;
							}
							batch.draw(giftImage, CELL_W + imgX - gift_w, CELL_W + imgY - gift_h, gift_w, gift_h);
						}

					}
				}
				
			}

			// Star bursts are drawn over the board. The win dialog and win bursts wait until the
			// last star burst has finished.
			int numParticles = _effects.size();

			batch.setColor(new Color(1, 1, 1, 1));

			for (int i = 0; i < numParticles; i++)
			{
				_effects.get(i).draw(batch);
			}
			if (_state == State.FinishGame && _winGameDlg != null)
			{
				if (numParticles == 0)
				{
					_winGameDlg.draw();
					
					numParticles = _winEffects.size();
					for (int i = 0; i < numParticles; i++)
					{
						_winEffects.get(i).draw(batch);
					}
				}
					
			}
			else if (_state == State.GameOver && _gameOverDlg != null)
			{
				_gameOverDlg.draw();
			}
			else if (_state == State.PauseGame && _pauseGameDlg != null)
			{
				_pauseGameDlg.draw();
			}

			// The blur image dims everything below. While leaving, the card eases from y 403 over
			// _animTotalTime.
			if (_isDisplayHelp)
			{
				batch.draw(_blurBg, 0, 0, PikachuApp.SCREEN_WIDTH, PikachuApp.SCREEN_HEIGHT);
				int y = 403;
				if (_isDisappearHelp)
				{
					y = (int) Animation.easeOutQuad(_animHelpTime, y, PikachuApp.SCREEN_HEIGHT - _helpSelected.getRegionHeight(), _animTotalTime);
				}
				batch.draw(_helpSelected, 0, y);
			}

			int numScores = _floatingScores.size();

			for (int i = 0; i < numScores; i++)
			{
				_floatingScores.get(i).draw();
			}
		}
	}

	/**
	 * UI clicks and matches go through the _playSoundEffect switch. The fail, gift and low-time
	 * sounds play without checking it.
	 */
	private void playSelectedSound()
	{
		if (_playSoundEffect == true)
			_selectSFX.play();
	}

	@Override
	public boolean keyDown(final int keycode)
	{
		// BACK opens the pause dialog. Returning false leaves the key unconsumed for other input
		// processors.
		if (keycode == Keys.BACK)
		{
			pauseGame();
		}
		return false;
	}

	@Override
	public boolean keyUp(final int keycode)
	{
		return false;
	}

	@Override
	public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button)
	{
		// Only the left button counts, and the position is unprojected to world units before any
		// hit test.
		if (button == Buttons.LEFT)
		{
			_mousePos.x = screenX;
			_mousePos.y = screenY;
			_parent.unproject(_mousePos);

			// Nothing reacts while help is shown. Dialogs take the touch first in their states;
			// otherwise buttons are tested in order, and the board only when no button was hit.
			if (!_isDisplayHelp)
			{
				if (_state == State.FinishGame && _winGameDlg != null)
					_winGameDlg.touchDown((int) _mousePos.x, (int) _mousePos.y);
				else if (_state == State.GameOver && _gameOverDlg != null)
					_gameOverDlg.touchDown((int) _mousePos.x, (int) _mousePos.y);
				else if (_state == State.PauseGame && _pauseGameDlg != null)
					_pauseGameDlg.touchDown((int) _mousePos.x, (int) _mousePos.y);
				else if (_hintButton.isClicked((int) _mousePos.x, (int) _mousePos.y) && _hintButton.getNumber() > 0)
				{
					// The hint stock is saved per mode through _prefix, except in freestyle.
					_hintButton.decreaseNumber();
					if (!_isFreeStyle)
					{
						prefs.putInteger("Hint" + _prefix, _hintButton.getNumber());
						prefs.flush();
					}
					showHint();
					playSelectedSound();
				}
				else if (_timeButton.isClicked((int) _mousePos.x, (int) _mousePos.y) && _timeButton.getNumber() > 0)
				{
					_timeButton.decreaseNumber();
					// The time bonus is +10 s in memory mode and +5 s in quick mode, and it is
					// always saved. The warning loop stops, but decreaseTime restarts it on the
					// next tick if still under 10 s; for example, 3 s plus 5 is 8 s.
					prefs.putInteger("Time" + _prefix, _timeButton.getNumber());
					prefs.flush();
					if (_isMemory)
						_remainingTime += 10.0;
					else 
						_remainingTime += 5.0;
					_lowerTimeSFX.stop();
					_isPlayLowerTime = false;
					playSelectedSound();
				}
				else if (_musicButton.isClicked((int) _mousePos.x, (int) _mousePos.y))
				{
					// The Music key saved here is the one resetGame reads to decide whether the
					// next level starts with music.
					if (_song.isPlaying())
					{
						prefs.putBoolean("Music", false);
						prefs.flush();
						_musicButton.setBackground(iconMusicMute, 75, 75);
						_song.stop();
					}
					else
					{
						
						prefs.putBoolean("Music", true);
						prefs.flush();
						_musicButton.setBackground(iconMusic, 75, 75);
						_song.setLooping(true);
						_song.play();
					}
					playSelectedSound();
				}
				else if (_effectButton.isClicked((int) _mousePos.x, (int) _mousePos.y))
				{
					// The switch is flipped first, so the click below sounds only when effects
					// were just turned on.
					_playSoundEffect = !_playSoundEffect;
					prefs.putBoolean("Effect", _playSoundEffect);
					prefs.flush();
					if (_playSoundEffect)
						_effectButton.setBackground(iconSound, 75, 75);
					else
						_effectButton.setBackground(iconSoundMute, 75, 75);
					playSelectedSound();
				}
				else if (_pauseButton.isClicked((int) _mousePos.x, (int) _mousePos.y))
				{
					pauseGame();
					playSelectedSound();
				}

				else if (overGem((int) _mousePos.x, (int) _mousePos.y))
				{
					// A pick starts only from Wait, and a tap on an empty cell only clicks. A hint
					// coordinate equal to the pick is cleared, because hint cells are skipped by
					// the normal cell drawing.
					if (_state == State.Wait)
					{
						Coord coord = getCoord((int) _mousePos.x, (int) _mousePos.y);

						if (_board.getSquare(coord.x, coord.y).isEmpty() == false)
						{
							_selectedSquareFirst.x = coord.x;
							_selectedSquareFirst.y = coord.y;
							if (_selectedSquareFirst.equals(_coordHint))
							{
								_coordHint.x = _coordHint.y = -1;
							}

							if (_selectedSquareFirst.equals(_coordHintEnd))
							{
								_coordHintEnd.x = _coordHintEnd.y = -1;
							}
							
							// Quick mode has no flip: _animTime starts at full duration, so the
							// next update goes straight to SelectedCell. In memory mode the flip
							// starts from 0, since the phases that lead to Wait reset _animTime.
							if (!_isMemory) _animTime = _animTotalTime;
							_state = State.FlipUp1;
						}
						playSelectedSound();
					}
					else if (_state == State.SelectedCell)
					{
						checkClickedSquare((int) _mousePos.x, (int) _mousePos.y);
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button)
	{
		// Only records the release point; picking happens on touch down.
		if (button == Buttons.LEFT)
		{

			_mousePos.x = screenX;
			_mousePos.y = screenY;
			_parent.unproject(_mousePos);
		}
		return false;
	}

	/**
	 * Sets up the timeout fall. Every cell, empty or not, gets a random destY of 10 through 16
	 * (MathUtils.random is inclusive), so cells fall out unevenly.
	 */
	private void gemsOutScreen()
	{
		for (int x = 0; x < _board.col; x++)
		{
			for (int y = 0; y < _board.row; y++)
			{

				_board.getSquare(x, y).mustFall = true;
				_board.getSquare(x, y).origY = y;
				_board.getSquare(x, y).destY = MathUtils.random(1, 7) + 9;

			}
		}
	}

	/**
	 * Durations are in seconds: 0.3 for flips and short holds, 1 for the intro and timeout fall, 5
	 * for a hint, and 6 for a help card.
	 */
	public void initGame()
	{
		_animTime = 0;
		_animTotalTime = 0.3;
		_animShortTime = 0.6;
		_animTotalInitTime = 1.0;
		_animHintTotalTime = 5;
		_displayHelpTime = 6;
		// -1 means no hint is visible.
		_showingHint = -1;
		_multiplier = 0;
	}

	/**
	 * Bounds are strict, so a point exactly on the board edge is outside and getCoord never yields
	 * an index equal to col or row.
	 */
	private boolean overGem(final int x_pos, final int y_pos)
	{
		if (x_pos > gemsInitial.x && x_pos < gemsInitial.x + CELL_W * _board.col && y_pos > gemsInitial.y
				&& y_pos < gemsInitial.y + CELL_W * _board.row) return true;
		else return false;
	}

	/**
	 * Uses integer division: with origin x 10 and CELL_W 77, x 170 gives (170 - 10) / 77 = 2.
	 * Check overGem first.
	 */
	private Coord getCoord(final int x_pos, final int y_pos)
	{
		return new Coord((x_pos - (int) gemsInitial.x) / CELL_W, (y_pos - (int) gemsInitial.y) / CELL_W);
	}

	/**
	 * Time and Hint gifts add one to the matching button stock and save it, while Score adds 20
	 * points. Each gift sends an icon flying from the cell to its button, or to the score area at
	 * 533,109.
	 */
	private void processGift(int x, int y)
	{
		switch (_board.getSquare(x, y).gift)
		{
		case None:
			return;
		case Time:
			_timeButton.increaseNumber();
			prefs.putInteger("Time" + _prefix, _timeButton.getNumber());
			prefs.flush();
			_extraSFX.play();
			_floatingScores.add(new FloatingScore(_parent, iconTime, gemsInitial.x + CELL_W * x, gemsInitial.y + CELL_W * y, _timeButton.getX(), _timeButton.getY()));
			break;
		case Hint:
			_hintButton.increaseNumber();
			prefs.putInteger("Hint" + _prefix, _hintButton.getNumber());
			prefs.flush();
			_extraSFX.play();
			_floatingScores.add(new FloatingScore(_parent, iconHelp, gemsInitial.x + CELL_W * x, gemsInitial.y + CELL_W * y, _hintButton.getX(), _hintButton.getY()));
			break;
		case Score:
			_extraSFX.play();
			_points += 20;
			_floatingScores.add(new FloatingScore(_parent, _giftScore, gemsInitial.x + CELL_W * x, gemsInitial.y + CELL_W * y, 533, 109));
		}

	}

	/**
	 * Each cell is worth 5, and in memory mode the chain adds _multiplier * 10. On a third match
	 * in a row, multiplier 2 shows +20 and adds 5 + 5 + 20 = 30 points, then becomes 3. Gifts are
	 * paid first.
	 */
	private void createFloatingScores()
	{
		int firstScore = 5;
		int secondScore = 5;

		processGift(_selectedSquareFirst.x, _selectedSquareFirst.y);
		processGift(_selectedSquareSecond.x, _selectedSquareSecond.y);

		if (_multiplier > 0)
		{
			String specialText = "Tuy\u1ec7t v\u1eddi +" + _multiplier * 10;
			_layout.setText(_fontQuick, specialText);
			_floatingScores.add(new FloatingScore(_parent, _fontQuick, specialText, (PikachuApp.SCREEN_WIDTH - _layout.width) / 2, PikachuApp.SCREEN_HEIGHT / 2));
		}

		_floatingScores.add(new FloatingScore(_parent, _fontFloatScore, "" + firstScore, gemsInitial.x + (_selectedSquareFirst.x + 1) * CELL_W - 5,
				gemsInitial.y + _selectedSquareFirst.y * CELL_W + 5));
		_floatingScores.add(new FloatingScore(_parent, _fontFloatScore, "" + secondScore, gemsInitial.x + (_selectedSquareSecond.x + 1) * CELL_W - 5,
				gemsInitial.y + _selectedSquareSecond.y * CELL_W + 5));

		// Particle
		ParticleEffect newEffect = new ParticleEffect(_effect);
		// Bursts start a fixed 38 px into the cell and do not scale with CELL_W.
		newEffect.setPosition(gemsInitial.x + _selectedSquareFirst.x * CELL_W + 38, gemsInitial.y + _selectedSquareFirst.y * CELL_W + 38);
		newEffect.start();
		_effects.add(newEffect);

		newEffect = new ParticleEffect(_effect);
		newEffect.setPosition(gemsInitial.x + _selectedSquareSecond.x * CELL_W + 38, gemsInitial.y + _selectedSquareSecond.y * CELL_W + 38);
		newEffect.start();
		_effects.add(newEffect);
		// In quick mode _multiplier stays 0, so each match adds exactly 10.
		_points += firstScore + secondScore + _multiplier * 10;
		if (_isMemory) ++_multiplier;
	}

	/**
	 * Handles the second pick, with overGem as a precondition. An empty cell or the first cell
	 * again is dropped and SelectedCell stays. Otherwise hint overlaps are cleared and FlipUp2
	 * starts, instantly in quick mode. getCoord returns a new Coord, so _selectedSquareSecond is
	 * replaced. The method always returns false.
	 */
	private boolean checkClickedSquare(final int x, final int y)
	{
		_selectedSquareSecond = getCoord(x, y);

		if (_board.getSquare(_selectedSquareSecond.x, _selectedSquareSecond.y).isEmpty())
		{
			_selectedSquareSecond.x = _selectedSquareSecond.y = -1;
		}
		else if (_selectedSquareSecond.equals(_selectedSquareFirst))
		{
			_selectedSquareSecond.x = _selectedSquareSecond.y = -1;
		}
		else
		{
			if (_selectedSquareSecond.equals(_coordHint))
			{
				_coordHint.x = _coordHint.y = -1;
			}

			if (_selectedSquareSecond.equals(_coordHintEnd))
			{
				_coordHintEnd.x = _coordHintEnd.y = -1;
			}

			_animTime = 0;
			if (!_isMemory) _animTime = _animTotalTime;
			_state = State.FlipUp2;

		}
		return false;
	}

	/**
	 * Takes the first and last coordinates from Board.solutions for the current first pick. When a
	 * cell is already picked, only the end is shown. get(0) requires the list to be non-empty.
	 */
	private void showHint()
	{
		ArrayList<Coord> solutions = _board.solutions(_selectedSquareFirst);
		_coordHint = solutions.get(0);
		_coordHintEnd = solutions.get(solutions.size() - 1);
		if (_selectedSquareFirst.x != -1)
			_coordHint.x = _coordHint.y = -1;
		// update counts this down by frame time.
		_showingHint = _animHintTotalTime;
	}

	private void playMatchSound()
	{
		if (_playSoundEffect == true)
			_match1SFX.play();
	}

	/**
	 * Reverses pauseGame. The song resumes only if it was playing when paused, and the warning
	 * loop restarts if it was on. The saved phase returns, and hideAdv is skipped for level 0.
	 */
	public void resumeGame()
	{
		if (_isPlayingSong)
			_song.play();
		if (_isPlayLowerTime)
		{
			_lowerTimeSFX.loop();
			_lowerTimeSFX.play();
		}

		_state = _oldState;
		if (_levelInfo.level > 0) _parent.hideAdv();
	}

	private void pauseGame()
	{
		// Pausing again, by BACK while the dialog is open or by leaving the screen, keeps the
		// state and song saved by the first pause.
		if (_state == State.PauseGame)
			return;
		// The dialog is built on the first pause and reused afterwards.
		if (_pauseGameDlg == null)
			_pauseGameDlg = new PauseGameDlg(_parent, this);

		// _song may be null when a pause arrives before resources are assigned.
		_isPlayingSong = _song != null && _song.isPlaying();
		if (_isPlayingSong)
			_song.pause();
		if (_isPlayLowerTime)
			_lowerTimeSFX.stop();

		// No PauseGame branch advances _animTime, so the restored phase resumes with its timers
		// where they stopped.
		_oldState = _state;
		_state = State.PauseGame;
		_parent.showAdv();
	}

	public void resetGame()
	{
		// Mode, level and button stocks are keyed with _prefix (Quick in quick mode), so the two
		// modes keep separate progress.
		prefs = Gdx.app.getPreferences("Settings");
		_isMemory = prefs.getBoolean("IsMemory");
		if (!_isMemory)	
		_prefix = "Quick";
		else _prefix = "";
		_coordHint = new Coord(-1, -1);
		_coordHintEnd = new Coord(-1, -1);
		
		_isFreeStyle = false;
		int level = prefs.getInteger("CurrentLevel" + _prefix, 1);
		_timeButton.setBackground(iconTime, 69, 75);
		_timeButton.setNumber(prefs.getInteger("Time" + _prefix, 0));
		_hintButton.setNumber(prefs.getInteger("Hint" + _prefix, 0));
		_hintButton.setZoom(false);
		_timeButton.setZoom(false);
		_oldPack = _levelInfo.pack;
		_levelInfo.Load(level);
		// Quick mode turns off penalty swaps and hints, parks the hint button off screen and uses
		// the level's time2.
		if (!_isMemory)
		{
			_levelInfo.swap = 0;
			_levelInfo.swap2 = -1;
			_levelInfo.bHint = 0;
			_hintButton.setPosition(-100, -100);
			_levelInfo.time = _levelInfo.time2;
 		}
		else 
			_hintButton.setPosition(255, 885);
		_board = new Board(_levelInfo.col, _levelInfo.row);
		// One face image per pair of cells: a 6 by 8 board loads pack-1.png to pack-24.png.
		int totalCell = _levelInfo.row * _levelInfo.col / 2;

		// CELL_W is the smaller of (SCREEN_WIDTH - 20) / row and 640 / col; with col 8, the cap is
		// 80. The board is then centred horizontally across col cells.
		CELL_W = (PikachuApp.SCREEN_WIDTH - 20) / _levelInfo.row;
		final int board_height = 640;
		if (board_height / _levelInfo.col < CELL_W)
		{
			CELL_W = board_height / _levelInfo.col;
		}
		

		
		gemsInitial = new Vector2((PikachuApp.SCREEN_WIDTH - CELL_W * _levelInfo.col) / 2, 215);

		if (_oldPack != "")
		{
			_imgDisplay = null;
			_imgBackground = null;

			// The count is read before clear, so every pack-N.png of the old pack is released,
			// along with its back and background images.
			int totalImage = _imgHash.size();
			_imgHash.clear();
			assetManager.unload("data/" + _oldPack + "-" + "0.png");
			assetManager.unload("data/" + _oldPack + "-" + "BG.jpg");
			for (int i = 1; i <= totalImage; i++)
				assetManager.unload("data/" + _oldPack + "-" + i + ".png");
		}
		for (int i = 1; i <= totalCell; i++)
		{
			assetManager.load("data/" + _levelInfo.pack + "-" + i + ".png", Texture.class);
		}
		assetManager.load("data/" + _levelInfo.pack + "-" + "0.png", Texture.class);
		// finishLoading, called next, blocks until these are in memory, because loadTexture reads
		// them right away.
		assetManager.load("data/" + _levelInfo.pack + "-" + "BG.jpg", Texture.class);

		// Load image
		assetManager.finishLoading();
		TextureRegion texture;
		for (int i = 1; i <= totalCell; i++)
		{
			texture = loadTexture(assetManager, "data/" + _levelInfo.pack + "-" + i + ".png");
			_imgHash.put(_levelInfo.pack + "-" + i + ".png", texture);
		}
		_imgDisplay = loadTexture(assetManager, "data/" + _levelInfo.pack + "-" + "0.png");
		_imgBackground = loadTexture(assetManager, "data/" + _levelInfo.pack + "-" + "BG.jpg");

		_isPlayLowerTime = false;
		_points = 0;
		_multiplier = 0;
		_animHelpTime = 0;
		_animSwapTime = 1.0;
		// generate receives the LevelInfo as adjusted by the quick-mode overrides above.
		_board.generate(_levelInfo);
		
		// Level 0 starts with no time. decreaseTime keeps such a level going only in freestyle,
		// where the clock counts up.
		if (level == 0)
		{
			_levelInfo.time = 0;
			_parent.showAdv();
		}
		else _parent.hideAdv();
		// _totalTime is kept as the denominator for the timer bar.
		_totalTime = _remainingTime = _levelInfo.time;
		// During Loading, update switches to InitialGame itself after assignResources returns.
		if (_state != State.Loading)
			_state = State.InitialGame;
		initHelp();

		_isShowWinDialog = false;
		_isShowGameOverDialog = false;

		// Music defaults to on when the preference is missing, and _song must already be assigned.
		if (prefs.getBoolean("Music", true))
		{
			_musicButton.setBackground(iconMusic, 75, 75);
			if (!_song.isPlaying())
			{
				_song.setLooping(true);
				_song.play();
			}
		}
		else 
		{
			_musicButton.setBackground(iconMusicMute, 75, 75);
			if (_song.isPlaying()) 
			{
				_song.stop();
			}
		}
		_isPlayLowerTime = false;
		_lowerTimeSFX.stop();
		_playSoundEffect = prefs.getBoolean("Effect", true);
		_lastSuccess = false;
		if (_playSoundEffect)
			_effectButton.setBackground(iconSound, 75, 75);
		else
			_effectButton.setBackground(iconSoundMute, 75, 75);
	}

	/**
	 * Levels 3, 4 (memory mode only) and 5 show a help card that update hides after its timer.
	 * Otherwise _helpSelected stays null, and render uses it only while _isDisplayHelp is set.
	 */
	private void initHelp()
	{
		_helpSelected = null;
		_isDisplayHelp = false;
		_isDisappearHelp = false;
		if (_levelInfo.level == 3)
		{
			_isDisplayHelp = true;
			_helpSelected = _helpScore;
		}
		else if (_levelInfo.level == 4 && _isMemory)
		{
			_isDisplayHelp = true;
			_helpSelected = _helpHint;
		}
		else if (_levelInfo.level == 5)
		{
			_isDisplayHelp = true;
			_helpSelected = _helpTime;
		}
	}

	/**
	 * The clock moves only in Wait and SelectedCell with no help shown, so animations, dialogs and
	 * pause cost no time.
	 */
	private void decreaseTime(double deltaT)
	{
		if ((_state == State.Wait || _state == State.SelectedCell) && !_isDisplayHelp)
		{
			if (!_isFreeStyle)
			{
			_remainingTime -= deltaT;
				if (_remainingTime > 0 && _remainingTime < LOWER_TIME && !_isPlayLowerTime)
				{
					_isPlayLowerTime = true;
					_lowerTimeSFX.loop();
					_lowerTimeSFX.play();
				}
				// Under 20 s, buttons that still have stock start zooming; resetGame turns zoom
				// off again.
				if (_remainingTime < 20)
				{
					if (_hintButton.getNumber() > 0 && !_hintButton.getZoom()) _hintButton.setZoom(true);
					if (_timeButton.getNumber() > 0 && !_timeButton.getZoom()) _timeButton.setZoom(true);
				}
					
				// Reaching zero or below starts the timeout fall.
				if (_remainingTime <= 0 && _state != State.TimeFinished)
				{
					_state = State.TimeFinished;
					gemsOutScreen();
				}
			}
			else _remainingTime += deltaT;
		}

	}

	/**
	 * Draws nothing in freestyle.
	 */
	private void drawProgressbar(final SpriteBatch batch)
	{
		if (!_isFreeStyle)
		{
	
		
		batch.draw(_loadingBg, 26, 60);
		// The bar is remaining/total of 306 px; 30 s left of 120 gives 76 px. The region is
		// cropped to that width rather than stretched.
		double rate_w = _remainingTime / _totalTime;
		_loadingActive.setRegion(0, 0, (int)(rate_w * 306), 34);
		batch.draw(_loadingActive, 115, 115, (int)(rate_w * 306), 34);
		_fontLevel.draw(batch, "Level", 250, 79);

		_fontLevel.draw(batch, "" + _levelInfo.level, 330, 79);
		}
	}

	/**
	 * Fixed positions for all five buttons. resetGame moves the hint button off screen in quick
	 * mode and back to 255,885 in memory mode.
	 */
	private void initButton()
	{
		_musicButton = new Button(_parent, 37, 885, 0);
		_effectButton = new Button(_parent, 105, 885, 0);
		_hintButton = new Button(_parent, 255, 885, 0);
		_timeButton = new Button(_parent, 360, 885, 0);
		_pauseButton = new Button(_parent, 550, 888, 0);
		
		_musicButton.setExtraHeight(10);
		_effectButton.setExtraHeight(10);
		_timeButton.setExtraHeight(10);
		_pauseButton.setExtraHeight(10);

	}

	/**
	 * Spawns number win bursts at random points within x 80 to 600 and y 100 to 850. update and
	 * render handle them once all star bursts are done.
	 */
	public void createWinEffect(int number)
	{
		for (int i = 1; i <= number; i++)
		{
			ParticleEffect newEffect = new ParticleEffect(_winEffect);
			newEffect.setPosition(MathUtils.random(80, 600), MathUtils.random(100, 850));
			newEffect.start();
			_winEffects.add(newEffect);
		}
	}

	/**
	 * With _board.totalCell at least 4, the first pick is paired with a random cell, ChangingGems
	 * animates the exchange, and _failCount restarts. With fewer, the picks are cleared and play
	 * returns to Wait without resetting _failCount.
	 */
	private void SwapOne()
	{
		_swapOne = new Coord(-1, -1);
		_swapTwo = new Coord(-1, -1);
		boolean result = false;
		if (_board.totalCell < 4)
		{
		}
		else
		{
			_swapOne = findRandomItem();
			_failCount = 0;
			result = true;
			_state = State.ChangingGems;

		}
		if (result == false)
		{
			_selectedSquareFirst.x = -1;
			_selectedSquareFirst.y = -1;
			_selectedSquareSecond.x = -1;
			_selectedSquareSecond.y = -1;
			_state = State.Wait;
		}
	}
	
	/**
	 * Samples all row * col indexes, inclusive; with col 8, index 19 is x 3, y 2. It loops until
	 * it finds a non-empty cell other than the two picks, so at least one such cell must exist.
	 */
	private Coord findRandomItem()
	{
		int total = _levelInfo.row * _levelInfo.col - 1;
		
		// Pick a random non-empty cell that is not currently selected
		int x, y, result;
		while (true)
		{
			result = MathUtils.random(0, total);
			x = result % _levelInfo.col;
			y = result / _levelInfo.col;
			if (_board.getSquare(x, y).isEmpty()) continue;
			if ((x == _selectedSquareFirst.x && y == _selectedSquareFirst.y) || (x == _selectedSquareSecond.x && y == _selectedSquareSecond.y)) continue;
			break;
		}
		return new Coord(x, y);
	}
	
	/**
	 * Works like SwapOne, but the second pick also moves, to another random cell that is redrawn
	 * until it differs from _swapOne.
	 */
	private void SwapDouble()
	{
		_swapOne = new Coord(-1, -1);
		_swapTwo = new Coord(-1, -1);
		boolean result = false;
		if (_board.totalCell == 4)
		{
		}
		if (_board.totalCell < 4)
		{
		}
		else
		{
			_swapOne = findRandomItem();
			_swapTwo = findRandomItem();
			while (_swapTwo.equals(_swapOne))
			{
				_swapTwo = findRandomItem();
			}
			_failCount = 0;
			result = true;
			_state = State.ChangingGems;
		}
		if (result == false)
		{
			_selectedSquareFirst.x = -1;
			_selectedSquareFirst.y = -1;
			_selectedSquareSecond.x = -1;
			_selectedSquareSecond.y = -1;
			_state = State.Wait;
		}
	}

	/**
	 * Returning to the app goes back through Loading. The next completed asset update calls
	 * assignResources and resetGame, which builds the level anew, and the phase saved by pause is
	 * not restored.
	 */
	@Override
    public void resume() 
	{
		_state = State.Loading;
	}
	
	/**
	 * An app pause opens the in-game pause dialog unless the game is already paused.
	 */
	@Override
	public void pause()
	{
		pauseGame();
	}
	
	/**
	 * Penalty misses since the last double swap, reset to 0 when SwapDouble runs.
	 */
	private int _swapCount;
	/**
	 * Misses since the last successful swap.
	 */
	private int _failCount;
	
}
