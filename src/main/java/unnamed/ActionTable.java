package unnamed;

/** The hero's action ids by state: codes[state][n] is an action of the hero's animation. */
public interface ActionTable {

	int[][] codes = {
			{ 0 },
			{ 1 },
			{ 2, 3 },
			{ 18, 19, 20, 38, 21, 22, 23, 39, 24, 25, 26, 40 },
			{ 4 },
			{ 5 },
			{ 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 },
			{ 0 },
			{ 0 },
			{ 16, 17, 27, 28, 29, 30 },
			{ 33 },
			{ 34, 35 },
			{ 36 },
			{ 37 } };
}
