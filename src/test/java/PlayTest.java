/*
 * Drives the game through Phone and checks the canvas's fields and screen pixels. The screens
 * asserted are 0 title, 1 level select, 2 play, 4 game over and 8 stage cleared. The last two
 * tests stop the game thread and call playGame, spawnPiece and collides themselves, so each frame
 * runs only when the test asks for it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Level select, play, lines, stage clear and game over. Play sits behind the
 * registration check, so each test sets the canvas's registrationState itself.
 */
public class PlayTest {
	Phone phone;

	@Before
	public void start() {
		phone = new Phone();
		canvas().registrationState = 1;
	}

	@After
	public void stop() {
		phone.stop();
	}

	static BlockGameCanvas canvas() {
		return Phone.canvas();
	}

	// New Game on the Easy level
	static void play() {
		// From the title FIRE opens level select with index 2 chosen, UP moves to 1 and FIRE
		// starts play.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(2, canvas().screen);
	}

	// filled cells of the board rows from, to
	static int filledCells(int from, int to) {
		int count = 0;
		// Cells are stored in row order, with (row, col) at row * boardCols + col; from is
		// included and to is not, so filledCells(18, 19) counts row 18 alone.
		for (int i = from * canvas().boardCols; i < to * canvas().boardCols; i++)
			if (canvas().board[i] != 0)
				count++;
		return count;
	}

	// drop the piece and wait for the next one
	static void drop() {
		Phone.press(Phone.FIRE);
		Phone.eventually(() -> !canvas().pieceLocked);
	}

	@Test
	public void levelSelectStartsStageOneAtChosenSpeed() {
		Phone.press(Phone.FIRE);
		assertEquals(1, canvas().screen);
		assertEquals(2, canvas().levelIndex);
		Phone.press(Phone.POUND);
		assertEquals(0, canvas().screen);

		int[] lines = {4, 8, 16};
		int[] delay = {32, 26, 20};
		// Two UPs always reach 1, since UP stops there, and each DOWN adds one; level 3, for
		// example, gives 16 extra lines and a frame delay of 20.
		for (int level = 1; level <= 3; level++) {
			Phone.press(Phone.FIRE);
			Phone.press(Phone.UP);
			Phone.press(Phone.UP);
			assertEquals(1, canvas().levelIndex);
			for (int i = 1; i < level; i++)
				Phone.press(Phone.DOWN);
			assertEquals(level, canvas().levelIndex);
			Phone.press(Phone.FIRE);

			assertEquals(2, canvas().screen);
			assertEquals(1, canvas().stage);
			assertEquals(lines[level - 1], canvas().extraLines);
			assertEquals(delay[level - 1], canvas().frameDelay);
			Phone.press(Phone.POUND);
			assertEquals(0, canvas().screen);
		}
	}

	@Test
	public void pieceFallsTurnsMovesToWallsAndLands() {
		play();
		int y = canvas().pieceY;
		assertTrue(Phone.eventually(() -> canvas().pieceY > y));

		// UP turns one step forward and DOWN one step back, wrapping between 3 and 0.
		for (int r = 1; r <= 4; r++) {
			Phone.press(Phone.UP);
			assertEquals(r % 4, canvas().rotation);
		}
		for (int r = 3; r >= 0; r--) {
			Phone.press(Phone.DOWN);
			assertEquals(r, canvas().rotation);
		}

		int[] next = canvas().nextCells;
		drop();
		assertSame(next, canvas().curShape);
		assertEquals(4, filledCells(0, 19));
		assertTrue(filledCells(18, 19) > 0);

		// Six presses push the piece against the wall: its leftmost column, tryX plus the left
		// offset, reaches 0, and on the right tryX plus maxCol reaches boardCols.
		for (int i = 0; i < 6; i++)
			Phone.press(Phone.LEFT);
		assertEquals(0, canvas().tryX + canvas().leftOffsets[canvas().pieceType][canvas().rotation]);
		drop();
		for (int i = 0; i < 6; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(canvas().boardCols, canvas().tryX + canvas().maxCol);
		drop();
		assertEquals(12, filledCells(0, 19));

		Phone.press(Phone.POUND);
		assertEquals(0, canvas().screen);
	}

	@Test
	public void fullRowDisappearsAndGridSlidesDownOneStep() {
		play();
		int cols = canvas().boardCols;
		assertTrue(Phone.eventually(() -> Phone.pixel(0, 0) == 0));

		// A lone block over a full row 18 ends up one row lower, scrollY is 1, and the top band
		// turns white while pixel row stepHeight stays black, so the picture moved down by one
		// step.
		canvas().board[17 * cols] = 5;
		for (int j = 0; j < cols; j++)
			canvas().board[18 * cols + j] = 1;

		assertTrue(Phone.eventually(() -> Phone.pixel(0, 0) == 0xFFFFFF));
		assertEquals(1, canvas().scrollY);
		assertEquals(5, canvas().board[18 * cols]);
		assertEquals(1, filledCells(17, 19));
		assertEquals(0, Phone.pixel(0, canvas().stepHeight));
	}

	@Test
	public void stagesClearUntilCongratulations() {
		play();
		for (int stage = 1; stage <= 4; stage++) {
			int step = canvas().stepHeight;
			while (canvas().screen == 2) {
				// Rows 6 and below are refilled every 60 ms until the stage ends, while the top
				// rows, including row 2 that ends the game, stay empty.
				for (int i = 6 * canvas().boardCols; i < canvas().board.length; i++)
					canvas().board[i] = 1;
				Phone.sleep(60);
			}
			assertEquals(8, canvas().screen);
			assertEquals(stage + 1, canvas().stage);
			if (stage == 4)
				break;

			Phone.press(Phone.FIRE);
			assertEquals(2, canvas().screen);
			assertTrue(canvas().stepHeight < step);
		}
		// After stage 4 the congratulations screen shows red in the top 30 pixel rows.
		assertTrue(Phone.eventually(() -> Phone.shows(0xFF0000, 0, 30)));
		Phone.press(Phone.FIRE);
		assertEquals(0, canvas().screen);
	}

	@Test
	public void blocksOnThirdRowEndTheGame() {
		play();
		canvas().board[2 * canvas().boardCols] = 3;
		assertTrue(Phone.eventually(() -> canvas().screen == 4));
		Phone.press(Phone.FIRE);
		assertEquals(0, canvas().screen);
	}

	// the game thread stopped, so that the test runs the frames itself
	static BlockGameCanvas stoppedGame() throws InterruptedException {
		play();
		// join waits for the thread to end, so no frame runs between the test's own calls.
		canvas().stopGame();
		canvas().thread.join();
		return canvas();
	}

	// make the piece of the given type current, turned into the given rotation
	static void hold(BlockGameCanvas c, int type, int rotation) {
		int[][] shapes = {c.shapeOne, c.shapeTwo, c.shapeThree, c.shapeFour, c.shapeFive, c.shapeSix, c.shapeSeven};
		c.nextPieceType = type;
		c.nextCells = shapes[type];
		// rotation is set after spawnPiece, and one playGame frame then fills pieceCells from
		// curShape in that rotation.
		c.spawnPiece();
		c.rotation = rotation;
		c.playGame();
	}

	@Test
	public void everyRotationOfEveryPieceIsCopiedAndDrawn() throws InterruptedException {
		BlockGameCanvas c = stoppedGame();
		for (int type = 0; type < 7; type++) {
			for (int rotation = 0; rotation < 4; rotation++) {
				hold(c, type, rotation);
				int[] cells = new int[16];
				// Each shape holds four 4x4 rotations one after another, with rotation r at offset
				// 16 * r; rotation 2, for example, is at cells 32 to 47.
				System.arraycopy(c.curShape, 16 * rotation, cells, 0, 16);
				assertArrayEquals(cells, c.pieceCells);
			}
		}
	}

	@Test
	public void collidesAtTheFloorAndOnBlocks() throws InterruptedException {
		BlockGameCanvas c = stoppedGame();
		int cols = c.boardCols;
		// the flat long piece fills row 2 of its 4x4 cells, columns 0 to 3
		hold(c, 2, 0);
		// At x 3 the row covers columns 3 to 6; y 16 puts it on row 18, the bottom one, and y 17
		// would put it below the board.
		assertFalse(c.collides(3, 16));
		assertTrue(c.collides(3, 17));

		// on the floor it can't turn upright, below the board, and lands there
		c.pieceY = c.tryY = 16;
		c.dropTimer = 0;
		c.keyPressed(Phone.UP);
		c.playGame();
		// UP leaves rotation at 0; after dropInterval frames of DOWN, pieceY is back at 0 and row
		// 18 holds the four cells.
		assertEquals(0, c.rotation);
		c.keyPressed(Phone.DOWN);
		for (int i = 0; i < c.dropInterval; i++)
			c.playGame();
		assertEquals(0, c.pieceY);
		assertEquals(4, filledCells(18, 19));
		c.board = new int[c.board.length];
		hold(c, 2, 0);

		// Column 7 lies right of the piece, so only the block at column 6 collides, and one row
		// higher the piece passes over it.
		c.board[18 * cols + 7] = 1;
		assertFalse(c.collides(3, 16));
		c.board[18 * cols + 6] = 1;
		assertTrue(c.collides(3, 16));
		assertFalse(c.collides(3, 15));
	}
}
