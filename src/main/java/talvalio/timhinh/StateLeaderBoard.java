/*
 * Shows the online leaderboard. It loads its assets, then submits the player's total score and
 * asks the parent app for rankings. Replies come back through the "Score" preferences, which the
 * parent writes to: update polls flags such as L_Finish and L_FinishUpdateUser and copies the
 * values into _curUser and _listUser. render draws those rows and acts on button taps once their
 * animation ends. Only one request runs at a time, guarded by _isProcess, and each new request
 * clears the matching flag before it is issued.
 */
package talvalio.timhinh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

//Hiển thị bảng xếp hạng

public class StateLeaderBoard extends talvalio.timhinh.State implements Input.TextInputListener{

	private enum State{
		Loading,//Trạng thái loading
		Active//Trạng thái hoạt động
	}
	/**
	 * One leaderboard row, filled from the L_User, L_Point and L_Rank preference values.
	 */
	class UserScore{
		public String userName;
		public int point;
		public int rank;
	}
	/**
	 * Set to Loading by resume, and moved to Active by update once the asset manager reports
	 * everything loaded.
	 */
	private State _state;
	private BitmapFont _fontScore;
	// Reused by every text measurement in render, so drawing allocates nothing per frame.
	private final GlyphLayout _layout = new GlyphLayout();
	private BitmapFont _fontUser;
	private TextureRegion _imgBackground;
	/**
	 * Null means the player's own rank has not yet been received; update uses this to tell whether
	 * a finished reply is the player's row or a page of the list.
	 */
	private UserScore _curUser = null;
	private ArrayList<UserScore> _listUser = new ArrayList<UserScore>();
	private Vector3 _mousePos = new Vector3();
	private Button _buttonHome = null;
	private Button _buttonNext = null;
	private Button _buttonPre = null;
	private Button _buttonPos = null;
	private Button _buttonEdit = null;
	private Button _clickButton = null;
	private boolean bDisplayNext = false;
	private boolean bDisplayPrevious = false;
	/**
	 * First rank of the page to request; paging moves it by 11 and never lets it drop below 1.
	 */
	private int curRank = 1;
	/**
	 * True while a request is outstanding; it blocks new requests and the edit dialog, and
	 * switches render from the dotted line to the Loading text.
	 */
	private boolean _isProcess = false;
	private double _timer = 0;
	/**
	 * Points at "Settings" only while the total score is summed, then at "Score" for the rest of
	 * the exchange with the parent.
	 */
	private Preferences prefs;
	private TextureRegion _leaderPanel;
	private TextureRegion _leaderPanel1;
	private TextureRegion _currentPanel;
	private BitmapFont _fontLoading;

	private TextureRegion _rankText;
	private TextureRegion _scoreText;

	public StateLeaderBoard(PikachuApp parent) {
		super(parent);
	}

	@Override
	public void load() {
		AssetManager assetManager = _parent.getAssetManager();
		_imgBackground = loadTexture(assetManager,"data/leader_board_bg.jpg");
		BitmapFontLoader.BitmapFontParameter param = new BitmapFontLoader.BitmapFontParameter();
		// Flipped glyphs match the y-down drawing used here, where rows go further down the screen
		// as their y value grows.
		param.flip = true;
		param.minFilter = Texture.TextureFilter.Linear;
		param.magFilter = Texture.TextureFilter.Linear;
		assetManager.load("data/leaderScore.fnt",BitmapFont.class,param);
		assetManager.load("data/leaderName.fnt",BitmapFont.class,param);
		
		assetManager.load("data/curPos.png",Texture.class);
		assetManager.load("data/editProfile.png",Texture.class);
	}

	@Override
	public void unload() {
		_fontScore = null;
		_fontUser = null;
		_imgBackground = null;
		_scoreText = null;
		_rankText = null;
		_buttonHome = null;
		_buttonNext = null;
		_buttonPre = null;
		_clickButton = null;
		
		AssetManager assetManager = _parent.getAssetManager();
		assetManager.unload("data/leaderScore.fnt");
		assetManager.unload("data/leaderName.fnt");
		assetManager.unload("data/curPos.png");
		assetManager.unload("data/editProfile.png");
	}

	@Override
	public void assignResources() {
		AssetManager assetManager = _parent.getAssetManager();
		
		_fontUser = assetManager.get("data/leaderName.fnt",BitmapFont.class);
		_fontScore = assetManager.get("data/leaderScore.fnt",BitmapFont.class);
		_fontLoading = assetManager.get("data/highScore.fnt",BitmapFont.class);
		
		_leaderPanel = loadTexture(assetManager,"data/leaderPanel.png");
		_leaderPanel1 = loadTexture(assetManager,"data/leaderPanel1.png");
		_currentPanel = loadTexture(assetManager,"data/leaderCurPanel.png");

		TextureRegion _iconTemp = loadTexture(assetManager,"data/btnNextGame.png");
		_buttonNext = new Button(_parent,411,824,0);
		_buttonNext.setBackground(_iconTemp,72,66);
		_iconTemp = loadTexture(assetManager,"data/btnHome1.png");		
		_buttonHome = new Button(_parent,283,824,0);
		_buttonHome.setBackground(_iconTemp,72,66);

		_iconTemp = loadTexture(assetManager,"data/btnPreGame.png");
		_buttonPre = new Button(_parent,155,824,0);
		_buttonPre.setBackground(_iconTemp,72,66);
		
		_iconTemp = loadTexture(assetManager,"data/curPos.png");
		_buttonPos = new Button(_parent,95,168,0);
		_buttonPos.setBackground(_iconTemp,45,49);

		_iconTemp = loadTexture(assetManager,"data/editProfile.png");
		_buttonEdit = new Button(_parent,495,170,0);
		_buttonEdit.setBackground(_iconTemp,50,33);

		// The total is read from "Settings" before prefs is switched, so the order of these lines
		// decides which store the scores come from.
		prefs = Gdx.app.getPreferences("Settings");
		_listUser.clear();
		_curUser = null;
		//Gửi tổng điểm lên bảng xếp hạng
		int total = getTotalScore();
		// Marks the upload and the ranking fetch as in progress, so the buttons cannot start a
		// second request before the first reply arrives.
		_isProcess = true;
		_parent.submitScore(total);
		
		prefs = Gdx.app.getPreferences("Score");
		// L_Finish is cleared before getRanking, so a stale true flag cannot be taken as this
		// request's reply.
		prefs.putBoolean("L_Finish",false);
		prefs.flush();
		
		_parent.getRanking();
		
		Gdx.input.setInputProcessor(this);
	}
	
	/**
	 * Adds keys Score1 to Score48 from the current prefs, counting each missing key as 0.
	 */
	private int getTotalScore(){
		int total = 0;
		for(int i=1;i<=48;i++){
			total += prefs.getInteger("Score" + i,0);
		}
		return total;
	}
	/**
	 * Keeps _curUser, so the reply is read as a list page and not as the player's own row.
	 */
	private void loadRankForUser(){
		if(_isProcess) return;
		_isProcess = true;
		_listUser.clear();
		prefs.putBoolean("L_Finish",false);
		prefs.flush();
		_parent.getRankingForUser();
	}
	private void loadNextRange(){
		if(_isProcess) return;
		_isProcess = true;
		_listUser.clear();
		prefs.putBoolean("L_Finish",false);
		prefs.flush();
		// From curRank 1 the next page starts at 12; a second tap requests 23.
		curRank += 11;
		_parent.getGlobalHighscores(curRank);
	}
	private void loadPreviousRange(){
		if(_isProcess) return;
		_isProcess = true;
		_listUser.clear();
		prefs.putBoolean("L_Finish",false);
		prefs.flush();
		curRank -= 11;
		// From curRank 5, going back gives -6, which is clamped to 1.
		if(curRank < 1) curRank = 1;
		_parent.getGlobalHighscores(curRank);
	}
	
	@Override
	public void update(double deltaT) {
		if(_state == State.Loading){
			if(_parent.getAssetManager().update()){
				assignResources();
				_state = State.Active;
			}
		}else{
			_timer += deltaT;
			if(_isProcess){
				// A finished reply is used in two phases: first the player's own row, which then
				// triggers the request for the page at curRank, and after that the page rows along
				// with the next and previous flags.
				if(prefs.getBoolean("L_Finish",false)){
					if(_curUser != null){
						int number = prefs.getInteger("L_Number",0);
						for(int i=0;i < number;i++){
							UserScore temp = new UserScore();
							temp.userName = prefs.getString("L_User" + i);
							temp.point = prefs.getInteger("L_Point" + i);
							temp.rank = prefs.getInteger("L_Rank" + i);
							_listUser.add(temp);
						}
						bDisplayNext = prefs.getBoolean("L_HasNext",false);
						bDisplayPrevious = prefs.getBoolean("L_HasPrevious",false);
						prefs.putBoolean("L_Finish",false);
						prefs.flush();
						_isProcess = false;
						_timer = 0;
					}else{
						_curUser = new UserScore();
						_curUser.userName = prefs.getString("L_User");
						_curUser.point = prefs.getInteger("L_Point",0);
						_curUser.rank = prefs.getInteger("L_Rank",0);
						prefs.putBoolean("L_Finish",false);
						prefs.flush();
						_parent.getGlobalHighscores(curRank);
					}
				}else{
					// Only checked while no list reply is pending; it answers changeUserName.
					if(prefs.getBoolean("L_FinishUpdateUser",false)){
						prefs.putBoolean("L_FinishUpdateUser",false);
						prefs.flush();
						_isProcess = false;
						_timer = 0;
						int errorCode = prefs.getInteger("L_UserError",0);
						//Đổi tên thành công, tiếp tục lấy danh sách
						if(errorCode == 0){
							_curUser.userName = prefs.getString("L_User");
							_isProcess = true;
							_listUser.clear();
							prefs.putBoolean("L_Finish",false);
							prefs.flush();
							_parent.getGlobalHighscores(curRank);
						}else if(errorCode == 3){
							showErrorDialog(1);
						}else{
							showErrorDialog(0);
						}
					}
				}
			}
		}
	}
	private void showErrorDialog(int msgid){
		_parent.showOkDialog(new IConfirmHandler(){
			@Override
			public void yes() {
				// Confirming the dialog reopens the name prompt, filled with the current name.
				Gdx.input.getTextInput(StateLeaderBoard.this,"Tên đăng nhập",_curUser.userName,"");
			}
			@Override
			public void no() {
			}
		},msgid);
	}

	@Override
	public void render() {
		int initX,initY;
		SpriteBatch sp = _parent.getSpriteBatch();
		if(_state != State.Loading){
			sp.draw(_imgBackground,0,0,PikachuApp.SCREEN_WIDTH,PikachuApp.SCREEN_HEIGHT);
			//Hiển thị điểm của user
			if(_curUser != null){
				_fontScore.draw(sp,_curUser.rank + ".",150,175);
				_fontUser.draw(sp,_curUser.userName,215,175);
				_fontScore.draw(sp,"" + _curUser.point,435,175);
			}
			int total = _listUser.size();
			initX = 115;
			initY = 220;
			int i;
			for(i=0;i<total;i++){
				UserScore item = _listUser.get(i);
				// Rows are only added once _curUser is set, so this name match can always read the
				// player's name; the matching row gets the highlight panel.
				if(item.userName.equals(_curUser.userName)){
					sp.draw(_currentPanel,initX,i*60 + initY);
				}else{
					if((i%2) == 0){
						// Rows are 60 units apart, so row 2 is drawn at y 340 with 55-unit-high
						// panels and a 5-unit gap.
						sp.draw(_leaderPanel,initX,i*60 + initY,410f,55f);
					}else{
						sp.draw(_leaderPanel1,initX,i*60 + initY,410f,55f);
					}
				}
				_fontScore.draw(sp,item.rank + ".",150,i*60 + initY + 15);
				_fontUser.draw(sp,item.userName,215,i*60 + initY + 15);
				_fontScore.draw(sp,"" + item.point,435,i*60 + initY + 15);
			}
			if(_isProcess){
				String loading = "Loading";
				// Cycles from zero to three dots, based on the rounded timer: a timer of 2.6
				// rounds to 3 and shows "Loading...".
				int number = (int)Math.round(_timer)%4;
				for(i=0;i<number;i++){
					loading += ".";
				}				
				_fontLoading.draw(sp,loading,210,PikachuApp.SCREEN_HEIGHT/2 - 10);
			}else{
				String dots = "..................................";
				_layout.setText(_fontScore, dots);
				_fontScore.draw(sp,dots,(PikachuApp.SCREEN_WIDTH - _layout.width)/2,190);
			}
			//Vẽ next nếu có
			if(bDisplayNext){
				_buttonNext.render();
			}
			if(bDisplayPrevious){
				_buttonPre.render();
			}
			_buttonHome.render();
			_buttonPos.render();
			_buttonEdit.render();
			// Button actions run here rather than in touchDown, so the press animation can finish
			// before the screen changes or a request starts.
			if(_clickButton != null && _clickButton.isAnimFinish()){
				if(_clickButton == _buttonHome){
					_parent.changeState("StateMenu");
				}else if(_clickButton == _buttonNext){
					loadNextRange();
				}else if(_clickButton == _buttonPre){
					loadPreviousRange();
				}else if(_clickButton == _buttonPos){
					loadRankForUser();
				}else if(_clickButton == _buttonEdit){
					// Returning before _clickButton is cleared keeps the edit tap pending, so the
					// name prompt opens on the first frame after the request ends.
					if(_isProcess) return;
					Gdx.input.getTextInput(this,"Tên đăng nhập",_curUser.userName,"");
				}
				_clickButton = null;
			}
		}else{
			sp.draw(_imgBackground,0,0,PikachuApp.SCREEN_WIDTH,PikachuApp.SCREEN_HEIGHT);
		}
	}
	/**
	 * The flag is cleared before the call, so update only sees the result of this rename.
	 */
	private void changeUserName(String userName){
		prefs.putBoolean("L_FinishUpdateUser",false);
		prefs.flush();
		_isProcess = true;
		_parent.changeUserName(userName,"");
	}
	
	@Override
	//Kiểm tra vị trí click chuột
	public boolean touchDown(int x, int y, int pointer, int button) {
		_mousePos.x = x;
		_mousePos.y = y;
		_parent.unproject(_mousePos);
		// Next and previous can only be hit while they are shown; the first button that matches
		// wins, and false lets other processors see the touch.
		if(bDisplayNext && _buttonNext.isClicked((int)_mousePos.x,(int)_mousePos.y)){
			_clickButton = _buttonNext;
		}else if(bDisplayPrevious && _buttonPre.isClicked((int)_mousePos.x,(int)_mousePos.y)){
			_clickButton = _buttonPre;
		}else if(_buttonHome.isClicked((int)_mousePos.x,(int)_mousePos.y)){
			_clickButton = _buttonHome;
		}else if(_buttonPos.isClicked((int)_mousePos.x,(int)_mousePos.y)){
			_clickButton = _buttonPos;
		}else if(_buttonEdit.isClicked((int)_mousePos.x,(int)_mousePos.y)){
			_clickButton = _buttonEdit;
		}
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		//Khi bấm phím trở lại
		if (keycode == Input.Keys.BACK) {
			_parent.changeState("StateMenu");
		}
		return false;
	}

	@Override
	public void resume() {
		// Going back to Loading makes update reassign resources, which uploads the score again and
		// refetches the player's rank and page 1 of the list.
		_state = State.Loading;
	}
	@Override
	public void input(String text) {
		// An empty name shows message 0 and reopens the prompt on confirm; a name equal to the
		// current one sends no request.
		if(!text.equals("")){
			if(!text.equals(_curUser.userName)){
				changeUserName(text);
			}
		}else{
			showErrorDialog(0);
		}
	}
	@Override
	public void canceled() {
	}
}
