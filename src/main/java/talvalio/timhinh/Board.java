/*
 * Keeps a grid of Square cards indexed by column then row, fills it with random pairs of card
 * images and gifts, and answers which squares share a card's type. Construct it with dimensions,
 * then call generate before reading squares; until then the cells are null. Generate also sets
 * each card's starting height for a falling animation, and endAnimation later puts every card back
 * at rest. The totalCell counter is reset by generate and lowered by del, so it tracks the cards
 * left as long as del is called once per filled square.
 */
package talvalio.timhinh;

import com.badlogic.gdx.math.MathUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class Board {
    /**
     * Indexed as [x][y], so the first index runs over col and the second over row.
     */
    private Square[][] _squares;
    public int col = 10;
    public int row = 12;
    /**
     * Set to row times col of the level by generate, then decremented once per del call.
     */
    public int totalCell;
    /**
     * Number of distinct card types; generate sets it to half the cells, so each type fills
     * exactly two squares.
     */
    private int numberType = 15;

    ArrayDeque<Coord> openQueue = new ArrayDeque<Coord>();

    public Board() {
    }

    public Board(int _col, int _row) {
        col = _col;
        row = _row;
        _squares = new Square[col][row];
    }

    public Board(Board other){
        _squares = new Square[col][row];
        for (int i = 0; i < col; i++)
            for (int j = 0; j < row; j++)
                _squares[i][j] = new Square(other._squares[i][j]);
    }

    public Square getSquare(int x, int y) {
        // Coordinates outside the board yield null
        if (x < 0 || x >= col || y < 0 || y >= row)
            return null;
        return _squares[x][y];
    }

    public Square[][] getSquares() {
        return _squares;
    }

    /**
     * Exchanges the Square references themselves, so each square's fields move with it.
     */
    public void swap(int x1, int y1, int x2, int y2) {
        Square temp = _squares[x1][y1];
        _squares[x1][y1] = _squares[x2][y2];
        _squares[x2][y2] = temp;
    }

    /**
     * Does not check whether the square is already empty, so deleting the same square twice lowers
     * totalCell twice.
     */
    public void del(int x, int y) {
        _squares[x][y].setType(null);
        totalCell--;
    }

    /**
     * Types come from the level's cell count, but the loops walk this board's col and row, so the
     * level and the board must have the same size.
     */
    public void generate(LevelInfo _levelInfo) {
        int i, j;
        int randomGift = 0;
        int totalGift;
        int preType;
        int[] gifts = new int[4];
        gifts[1] = _levelInfo.bScore;
        gifts[2] = _levelInfo.bTime;
        gifts[3] = _levelInfo.bHint;
        // For example, a 10 by 12 level gives 120 cells and 60 types, each placed twice.
        totalCell = _levelInfo.row * _levelInfo.col;
        numberType = totalCell / 2;
        totalGift = gifts[1] + gifts[2] + gifts[3];
        if (totalGift > 0) {
            // Sets the odds of a gift per card to one in randomGift; 120 cells and 6 gifts give a
            // one in 20 chance for each card.
            randomGift = totalCell / totalGift;
        }
        // Levels 3 to 5 always use a one in three chance, whatever the gift counts.
        if (_levelInfo.level >= 3 && _levelInfo.level <= 5)
            randomGift = 3;
        int[] CardCount = new int[numberType + 1];
        for (i = 1; i <= numberType; i++)
            CardCount[i] = 2;
        boolean repeat;
        do {
            repeat = false;
            for (i = 0; i < col; i++)
                for (j = 0; j < row; j++) {
                    // Random card
                    do {
                        // Redraws until the type still has a copy left, so every type ends up used
                        // exactly twice.
                        preType = MathUtils.random(1, numberType);
                    } while (CardCount[preType] == 0);
                    CardCount[preType]--;
                    _squares[i][j] = new Square(_levelInfo.pack + "-" + preType + ".png");
                    _squares[i][j].mustFall = false;
                    // The card starts between row and 1 cells above the board, and destY is the
                    // distance it falls; for j 4 and origY -3, destY is 7.
                    _squares[i][j].origY = MathUtils.random(-row, -1);
                    _squares[i][j].destY = j - _squares[i][j].origY;
                    _squares[i][j].gift = Square.Gift.None;
                    if (totalGift > 0 && randomGift > 0) {
                        // Do we need to give the card a gift ?
                        if (MathUtils.random(1, randomGift) == 1) {
                            // We need to choose what gift should be given
                            int giftIndex = 0;
                            // Redraws until that gift kind has stock left; gifts[0] is never
                            // chosen. When totalGift reaches zero, no more gifts are handed out.
                            do {
                                giftIndex = MathUtils.random(1, 3);
                            } while (gifts[giftIndex] == 0);
                            gifts[giftIndex]--;
                            totalGift--;
                            _squares[i][j].gift = Square.numToGift(giftIndex);
                        }
                    }
                }
        } while (repeat);
    }

    /**
     * Puts every card at its own cell with no pending move, so later animations start from rest.
     */
    public void endAnimation() {
        int x, y;
        for (x = 0; x < col; x++)
            for (y = 0; y < row; y++) {
                _squares[x][y].mustFall = false;
                _squares[x][y].origY = y;
                _squares[x][y].destY = 0;
                _squares[x][y].origX = x;
                _squares[x][y].destX = 0;
            }
    }

    @Override
    public String toString() {
        String string = "";
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++)
                string += "(" + _squares[i][j].origY + ", " + _squares[i][j].destY + ")  ";
            string += "\n";
        }
        return string += "\n";
    }

    public boolean checkBoardEmpty() {
        for (int x = 0; x < col; x++)
            for (int y = 0; y < row; y++)
                if (!(_squares[x][y].isEmpty())) {
                    return false;
                }
        return true;
    }

    public ArrayList<Coord> solutions(Coord _firstCoord) {
        ArrayList<Coord> solutions = new ArrayList<Coord>();
        int x, y;
        // An x of -1 asks for a random filled square; the loop only ends if at least one square is
        // filled.
        if (_firstCoord.x == -1) {
            int total = row * col - 1;
            int index;
            do {
                index = MathUtils.random(0, total);
            } while (_squares[index % col][index / col].isEmpty());
            // Index runs from 0 to row times col minus 1, so with col 10, index 37 maps to x 7 and
            // y 3.
            x = index % col;
            y = index / col;
        } else {
            x = _firstCoord.x;
            y = _firstCoord.y;
        }
        // First coord
        solutions.add(new Coord(x, y));
        // Get type of firstCoord
        String type = _squares[x][y].getType();
        for (int i = 0; i < col; i++)
            for (int j = 0; j < row; j++)
                if (!(x == i && y == j) && _squares[i][j].equals(type))
                    solutions.add(new Coord(i, j));
        return solutions;
    }
}
