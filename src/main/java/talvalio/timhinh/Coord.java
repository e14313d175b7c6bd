/*
 * A mutable integer pair with value equality, used as a cell or screen position and as a hash key.
 * Changing x or y after the pair is stored in a hash collection changes its hash.
 */
package talvalio.timhinh;

/**
 * A cell or screen position. Two coordinates are equal when both x and y are.
 */
public class Coord {
	public int x;
	public int y;

	public Coord(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Coord && ((Coord) other).x == x && ((Coord) other).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
