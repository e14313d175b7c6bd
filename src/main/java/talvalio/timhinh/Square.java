package talvalio.timhinh;

public class Square{
	public enum Gift{
		None,
		Time,
		Refresh,
		Coin,
		Hint,
		Score
	}
	private String _type;
	public int origY; //Vị trí gốc
	public int destY; //Vị trí mới
	public int origX; //Vị trí gốc
	public int destX; //Vị trí mới
	public boolean isVisit; //Đanh dấu ô đã được duyệt chưa.
	public boolean mustFall; //Đánh dấu ô cần đc rơi
	public int score; //Lưu score của ô
	public Gift gift;//Lưu phần thưởng của ô, None là không có thưởng
	public double _animVisible = 0;
	public int _shakeIndex = 0;
	
	/**
	 * A new square is worth 5 points, has no gift, and is neither visited nor marked to fall.
	 */
	public Square(String type){
		_type = type;
		mustFall = false;
		isVisit = false;
		score = 5;
		gift = Gift.None;
		_animVisible = 0;
	}
	public Square(Square ref){
		_type = ref._type;		
		origY = ref.origY;
		destY = ref.destY;
		origX = ref.origX;
		destX = ref.destX;
		score = ref.score;
		gift = ref.gift;
		mustFall = ref.mustFall;
		isVisit = ref.isVisit;
		_animVisible = 0;
	}
	public String getType(){
		return _type;
	}
	public void setType(String type){
		_type = type;
	}
	
	public boolean equals(Square b){
		return java.util.Objects.equals(b._type, this._type);
	}
	public boolean equals(String type){
		return type.equals(_type);
	}
	/**
	 * Maps 1 to Score, 2 to Time and 3 to Hint. Any other number, including 0 and negatives, gives
	 * None, so Refresh and Coin are never returned here.
	 */
	public static Gift numToGift(int num){
		switch(num){
		case 1:
			return Gift.Score;
		case 2:
			return Gift.Time;
		case 3:
			return Gift.Hint;
		default:
			return Gift.None;
		}
	}
	/**
	 * A square whose type is null counts as empty.
	 */
	public boolean isEmpty(){
		return _type == null;
	}
}
