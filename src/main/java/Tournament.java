import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Tournament state: hole loading, camera handling, scores and saved data
public final class Tournament
{
	// Camera mode (0: visiting marked cells, 1: following the ball,
	//  2: hole finished, 3: scrolling to a target, 4: map view)
	public static int cameraMode;
	// Loading step of the current hole
	public static int loadStep;
	// Index of the hole being loaded
	public static int levelIndex;
	// Character of the current player
	public static int character;
	// Strokes in the current hole
	public static int strokes;
	// Size of the drawable map area
	public static int viewWidth;
	public static int viewHeight;
	// Position of the drawable map area on screen
	public static int viewOffsetX;
	public static int viewOffsetY;

	// Bounds of the map view
	public static int wx = 30;
	public static int wy = 10;
	public static int ww = 300;
	public static int wh = 160;
	// Where the drifting sprite starts again: right edge and bottom of the view bounds
	public static int driftStartX = wx + ww;
	public static int driftMaxY = wy + wh;
	// View position at the start of a transition
	public static int fromX, fromY;
	// View position at the end of a transition
	public static int toX, toY;
	// Time elapsed in the current transition
	public static int transitionTimer;
	// Index of the marked cell being visited
	public static int transitionStep;
	// Cell coordinates the camera scrolls to
	public static int targetCellX, targetCellY;
	// Vertical offset applied when centering the view on a cell
	public static int offsetY = 25;
	// Flag indicating that the map buffer has to be
	//  redrawn at next repaint
	private static boolean needsRedraw;
	// Back buffer for the map
	public static Image mapBuffer;
	public static boolean holeLoaded = false;
	// Number of selectable characters
	public static byte characterCount = 3;
	// Number of holes per course (read from the course data)
	public static byte holesPerCourse = 0;
	// Number of human players
	public static byte players;
	// Current player
	public static byte player;
	// Player names
	public static String[] playerNames;
	// Character of each player
	public static byte[] characters;
	public static byte[] standings;
	// Player scores per hole, total at the end
	public static byte[][] scores;
	// High scores, 5 per course
	public static int[] highScores;
	// Whether a player has a new high score
	public static boolean newHighScore;
	// Names for the high scores
	public static String[] highScoreNames;
	// Display string for the par of the current hole
	public static String parText;
	// Display string for the strokes of the current player
	public static String strokesText;
	// Current course
	public static byte course;
	// Current hole
	public static byte hole;
	// Menu mode the round was started from
	public static byte menuMode;
	// Resuming a saved tournament?
	public static boolean resuming;
	
	// Locked courses: course i is locked while courseLocked[i] is true
	public static boolean[] courseLocked =
		{ false, true, true, true };
	
	// Whether a tournament save exists
	public static boolean tournamentSave;
	// Par strokes per hole on each course, total at the end
	public static byte[][] pars;
	// Saved ball position
	public static int savedTileX;
	public static int savedTileY;
	// Screen the saved tour was left on
	public static int savedScreen;
	// Cosine and sine of the shot angle
	public static int angleCos;
	public static int angleSin;
	// Last resting position and height of the ball
	public static int restX;
	public static int restY;
	public static int restZ;
	// Shot angle (0..255)
	public static int shotAngle;
	// Idle timer while waiting for a shot
	public static int idleTimer;
	// Whether a push is being charged
	public static boolean charging;
	
	// Disposes of the map buffer and loaded map data to free memory
	private static void freeHole()
	{
		mapBuffer = null;
		LevelMap.unload();
		SledPhysics.clearWalls();
		// Suggests garbage collection
		// (Necessary to free up memory in some phones)
		System.gc();
	}
	
	// Prepares loading of a selected hole
	//  course, hole: indices of course and hole
	//  width, height: size of the drawable map area
	public static void loadHole(int course, int hole,
		int width, int height)
	{
		// Calculates index of hole-th hole of course
		int index = course * holesPerCourse + hole;
		freeHole();
		viewWidth = width;
		viewHeight = height;
		viewOffsetX = 0;
		viewOffsetY = 0;
		// Leaves room for a status bar on tall screens
		if (viewHeight > 120)
		{
			// The 17 pixels taken from the height are added as a top offset, leaving the bar above
			// the map.
			viewHeight -= 17;
			viewOffsetY = 17;
		}
		for (int k = 0; k < LevelMap.markerCells.length; k++)
		{
			// Initializes with an invalid cell
			LevelMap.markerCells[k] = -1;
		}
		levelIndex = index;
		loadStep = 0;
	}
	
	// Loads course par information, options and high scores
	public static void loadCourse()
	{
		DataInputStream dataStream;
		
		try
		{
			// Reads course data to extract par information
			dataStream = new DataInputStream(
				LevelMap.dataPath.getClass().getResourceAsStream(
				LevelMap.dataPath));
			dataStream.readUnsignedByte();
			// Total number of holes
			int totalHoles = dataStream.readUnsignedByte();
			// Calculates number of holes per course
			holesPerCourse = (byte)(totalHoles / 3);
			// 3 courses, holesPerCourse holes + 1 total each
			pars = new byte[3][];
			for (int k = 0; k < 3; k++)
			{
				pars[k] = new byte[holesPerCourse + 1];
				for (int j = 0; j < holesPerCourse; j++)
				{
					// Reads par information
					pars[k][j] = (byte)
						(dataStream.readUnsignedByte());
					// Adds to total
					pars[k][holesPerCourse] += pars[k][j];
					// Skips second byte of each hole
					dataStream.readUnsignedByte();
				}
			}
			dataStream.close();
			// Suggests garbage collection to free up read memory
			System.gc();
		}
		catch (Exception ex) { }
		playerNames = new String[3];
		characters = new byte[3];
		scores = new byte[3][];
		standings = new byte[3];
		highScores = new int[15];
		highScoreNames = new String[15];
		for (int k = 0; k < 3; k++)
		{
			playerNames[k] = "PLAYER " + (k + 1);
			scores[k] = new byte[holesPerCourse + 1];
		}
		
		// No saved options? Uses defaults and saves them
		if (!loadOptions())
		{
			BaseCanvas.volume   = 0;
			SoundSettings.vibrationEnabled = true;
			SoundSettings.sfxEnabled  = true;
			saveOptions();
		}
		BaseCanvas.setVolume(BaseCanvas.volume);
		
		// Initializes high scores
		initHighScores();
		if (!loadHighScores())
		{
			saveHighScores();
		}
		
		// Looks for tournament save
		tournamentSave = hasTour();
		resuming = false;
		LevelMap.loadAnimations("/anims.dat");
	}

	// Performs the next loading step of the hole; returns true when done
	public static boolean loadNextStep()
	{
		// Each call does at most one step, spreading the hole load over 50 calls; steps without a
		// branch only advance the counter.
		if (loadStep == 5)
		{
			LevelMap.loadStage(levelIndex);
		}
		else if (loadStep >= 15 && loadStep < 42)
		{
			// Steps 15 to 41 load tile images 0 to 26, one per call.
			LevelMap.loadTileImage(loadStep - 15);
		}
		else if (loadStep == 43 || loadStep == 44) { }
		else if (loadStep == 49)
		{
			LevelMap.setViewport(0, 0, viewWidth, viewHeight);
			initView(0, 0);
			return true;
		}
		// Advances to the next step
		loadStep++;
		return false;
	}
	
	// Places the ball and resets the view
	//  cx, cy: ball position (0 for the map's start position)
	private static void initView(int cx, int cy)
	{
		cameraMode = 1;
		strokes = 0;
		idleTimer = 0;
		transitionStep = 0;
		needsRedraw = true;
		
		// Each axis is tested on its own, so a real position on row or column zero is also
		// replaced by the start coordinate.
		if (cx == 0) { cx = LevelMap.startX; }
		if (cy == 0) { cy = LevelMap.startY; }
		
		placeBall(cx, cy);
		// Turns the map's start direction into a 0..255 angle in steps of 64; direction 0 gives
		// -64, which setAngle masks to 192.
		setAngle(-128 + (LevelMap.startDir * 64) + 64);
		LevelMap.reset();
		centerOnBall();
		// Suggests garbage collection
		System.gc();
	}
	
	// Keeps the X and Y view positions inside the map boundaries
	private static int clampViewX(int position)
	{
		if (position < wx) { position = wx; }
		else if (position + viewWidth > wx + ww) {
			position = wx + ww - viewWidth;
		}
		return position;
	}
	private static int clampViewY(int position)
	{
		if (position < wy) { position = wy; }
		if (position + viewHeight > wy + wh) {
			position = wy + wh - viewHeight;
		}
		return position;
	}
	
	// Centers the view on the first marked cell
	public static void centerOnBall()
	{
		centerView(BaseCanvas.toFixed(LevelMap.markerCells[0]), BaseCanvas.toFixed(LevelMap.markerCells[1]));
	}
	
	// Moves the view to the given position, kept inside the map
	private static void moveView(int x, int y)
	{
		x = clampViewX(x);
		y = clampViewY(y);
		
		// The viewport is only reset and redrawn when the clamped position really changes.
		if (x != LevelMap.viewX || y != LevelMap.viewY) {
			LevelMap.setViewport(x, y, viewWidth, viewHeight);
			// Requests map refresh
			needsRedraw = true;
		}
	}
	
	// Centers view on the given map point
	private static void centerView(int x, int y)
	{
		moveView(LevelMap.projectX(x, y) - (viewWidth >> 1),
			LevelMap.projectY(x, y) - (viewHeight >> 1)
			- LevelMap.getHeightOffset(x, y) + 3 - offsetY);
	}
	// Scrolls view by the given amounts (used with directional keys)
	public static void panView(int dx, int dy)
	{
		if (dx != 0 || dy != 0)
		{
			LevelMap.setViewport(clampViewX(LevelMap.viewX + dx), clampViewY(LevelMap.viewY + dy),
				viewWidth, viewHeight);
			// Requests map refresh
			needsRedraw = true;
		}
	}
	
	// Starts a scrolling transition centered on the given map point
	private static void startTransition(int x, int y)
	{
		int screenX, screenY;
		screenX = LevelMap.projectX(x, y);
		screenY = LevelMap.projectY(x, y) - LevelMap.getHeightOffset(x, y);
		// Mode 0 is kept while visiting marked cells; only the other modes switch to scrolling.
		if (cameraMode != 0)
		{
			cameraMode = 3;
		}
		transitionTimer = 0;
		// The target is clamped as well, so that the equality test in update can match the clamped
		// viewport once it has moved.
		toX = clampViewX(screenX - (viewWidth >> 1));
		toY = clampViewY(screenY - (viewHeight >> 1));
		fromX = LevelMap.viewX;
		fromY = LevelMap.viewY;
	}
	
	// Updates the camera from elapsed time
	private static void updateCamera(long timeInc)
	{
		if (cameraMode == 1)
		{
			int x = 0;
			int y = 0;
			// Borders
			int maxX = viewWidth - 4;
			int maxY = viewHeight - 4;
			int ballX = LevelMap.viewPosX(SledPhysics.posX, SledPhysics.posY);
			int ballY = LevelMap.viewPosY(SledPhysics.posX, SledPhysics.posY)
					 - LevelMap.getHeightOffset(SledPhysics.posX, SledPhysics.posY);
			// Builds a 4 pixel margin on each side; the view is only recentered once the ball
			// leaves that inner area, not on every move.
			if (ballX < 4)        x = ballX - 4;
			else if (ballX > maxX) x = ballX - maxX;
			if (ballY < 4)         y = ballY - 4;
			else if (ballY > maxY) y = ballY - maxY;
			// Ball near the border? Centers the view on it
			if (x != 0 || y != 0)
			{
				centerView(SledPhysics.posX, SledPhysics.posY);
			}
		}
		// Visiting marked cells
		else if (cameraMode == 0)
		{
			// Each visit lasts 2500 ms: 1500 ms of scrolling, then 1000 ms of waiting on the cell
			// before moving on.
			if (transitionStep != 0
				&& (transitionTimer = (int)(transitionTimer + timeInc)) < 2500)
			{
				// Waits on the cell once scrolling is done
				if (transitionTimer >= 1500)
				{
					return;
				}
				// Fraction of the scrolling done, in fixed point
				int fraction = BaseCanvas.toFixed(transitionTimer) / 1500;
				moveView(BaseCanvas.fromFixed((toX - fromX) * fraction) + fromX,
					BaseCanvas.fromFixed((toY - fromY) * fraction) + fromY);
				return;
			}
			// Goes to the next marked cell, or back to the ball
			do {
				// Four slots of two entries each are checked; slot 0 is the ball's own cell, so
				// the loop starts from slot 1 and returns to following the ball after slot 3.
				if (++transitionStep == 4) {
					centerOnBall();
					cameraMode = 1;
					return;
				}
			} while (LevelMap.markerCells[transitionStep * 2] == -1);
			startTransition(BaseCanvas.toFixed(LevelMap.markerCells[transitionStep * 2]),
				BaseCanvas.toFixed(LevelMap.markerCells[transitionStep * 2 + 1]));
		}
		// Scrolling to a target
		else if (cameraMode == 3
			&& (transitionTimer = (int)(transitionTimer + timeInc)) >= 500)
		{
			moveView(toX, toY);
		}
	}
	
	// Processes input and updates the game state
	public static void update(long timeInc)
	{
		if (BaseCanvas.timerActive(2))
		{
			if (BaseCanvas.timerCount(2) == 1)
			{
				if (SledPhysics.state == 2)
				{
					cameraMode = 2;
				}
				else
				{
					// Puts the ball in the center of its cell
					int point = LevelMap.findLinkedTile(SledPhysics.currentCell);
					placeBall(
						BaseCanvas.toFixed(point % LevelMap.mapWidth) + BaseCanvas.FIXED_HALF,
						BaseCanvas.toFixed(point / LevelMap.mapWidth) + BaseCanvas.FIXED_HALF);
					SledPhysics.exitTunnel(0);
				}
				BaseCanvas.stopTimer(2);
			}
		}
		else if (cameraMode == 1)
		{
			switch (SledPhysics.state)
			{
				case 0:
					// Keeps the last resting position of the ball
					restX = SledPhysics.posX;
					restY = SledPhysics.posY;
					restZ = SledPhysics.posZ;
					// After 500 ms idle the timer drops back to 100, so it repeats every 400 ms.
					if ((idleTimer += (int) timeInc) >= 500)
					{
						idleTimer = 100;
					}
					break;
				case 1:
					SledPhysics.update(timeInc);
					if (SledPhysics.state == 4
						&& LevelMap.isWall(LevelMap.tileTypes[SledPhysics.currentCell]))
					{
						LevelMap.addSprite(31, SledPhysics.currentCell, -1, 0);
					}
					if (SledPhysics.jumped)
					{
						LevelMap.addSprite(30, SledPhysics.currentCell, -1, 0);
					}
					if (SledPhysics.hitWall)
					{
						SoundSettings.playSound(0);
					}
					if (SledPhysics.state == 2)
					{
						SoundSettings.playSound(1);
					}
					break;
				case 2:
					BaseCanvas.startTimer(2, 1000, 2);
					BaseCanvas.clearState();
					break;
				case 3:
				{
					// Scrolls to the cell of the ball
					int point = LevelMap.findLinkedTile(SledPhysics.currentCell);
					targetCellX = BaseCanvas.toFixed(point % LevelMap.mapWidth);
					targetCellY = BaseCanvas.toFixed(point / LevelMap.mapWidth);
					startTransition(targetCellX, targetCellY);
					break;
				}
				case 4:
					// Puts the ball back at its last resting position
					placeBall(restX, restY);
					BaseCanvas.clearState();
					break;
				default:
					break;
			}
			LevelMap.tick((int)timeInc);
		}
		// Scrolling finished?
		else if (cameraMode == 3
			&& LevelMap.viewX == toX && LevelMap.viewY == toY)
		{
			// Once the scroll ends the cell effect is applied; the resting position is only kept
			// if the ball is on the ground.
			if (SledPhysics.state == 3)
			{
				SledPhysics.exitTunnel(SledPhysics.currentCell);
				if (!SledPhysics.airborne)
				{
					restX = SledPhysics.posX;
					restY = SledPhysics.posY;
					restZ = SledPhysics.posZ;
				}
			}
			cameraMode = 1;
		}
		updateCamera(timeInc);
	}
	
	// Draws the map on the canvas
	public static void paint(Graphics g)
	{
		BaseCanvas.drawBackdrop(g);
		if (mapBuffer == null)
		{
			// Allocates the buffer only once
			mapBuffer = Image.createImage(viewWidth, viewHeight);
		}
		// Requested map buffer refresh?
		if (needsRedraw)
		{
			LevelMap.paint(mapBuffer.getGraphics(), 0, 0);
		}
		g.drawImage(mapBuffer, viewOffsetX, viewOffsetY, 0);
		// Translates the graphics system for painting stuff inside the map
		g.translate(viewOffsetX, viewOffsetY);
		LevelMap.paint(g);
		// Restores the graphics translation
		g.translate(-viewOffsetX, -viewOffsetY);
		// Cleared after drawing, so a request made while painting would be lost.
		needsRedraw = false;
	}
	
	// Clears current match settings
	public static void initRound(byte mode)
	{
		menuMode = mode;
		resuming = false;
		players = 1;
		player = 0;
		hole = 0;
		course = 0;
		for (int k = 0; k < 3; k++)
		{
			// No character assigned yet
			characters[k] = -1;
			playerNames[k] = BaseCanvas.texts[46] + (k + 1);
			// Clears player scores for each hole and total
			for (int j = 0; j <= holesPerCourse; j++)
			{
				scores[k][j] = 0;
			}
		}
	}
	
	// Resumes a saved tournament
	public static void resume()
	{
		// Stops any possible sounds from previous screen
		SoundSettings.stopSound();
		// Loads game state variables from record store
		loadTour();
		menuMode = 0;
		resuming = true;
		// Saved outside a hole? Starts at the map's start position
		if (savedScreen != 19)
		{
			savedTileY = 0;
			savedTileX = 0;
		}
		if (savedScreen == 16)
		{
			GameScreen.setScreen((byte)16);
			return;
		}
		if (savedScreen == 17)
		{
			GameScreen.setScreen((byte)17);
			return;
		}
		startLoading();
	}
	
	// Shows the loading screen, which loads the hole
	public static void startLoading()
	{
		// Stops any possible sounds from previous screen
		SoundSettings.stopSound();
		// Suggests garbage collection
		// (Necessary to free up memory in some phones)
		System.gc();
		GameScreen.setScreen((byte)14);
	}
	
	// Ends current match and returns to the menus
	public static void endRound(boolean saveTour)
	{
		if (saveTour)
		{
			saveTour();
		}
		freeHole();
		if (!newHighScore)
		{
			GameScreen.setScreen((byte)2);
		}
		// Shows high scores
		else
		{
				GameScreen.setScreen((byte)5);
				// Clears flag after using it
				newHighScore = false;
		}
		SoundSettings.playSound(4);
	}

	// Sets up the current hole for the current player
	public static void showHole()
	{
		parText = "" + pars[course][hole];
		// When resuming, the strokes already saved for this hole are shown instead of starting
		// from 0.
		strokesText = resuming ? "" + scores[player][hole] : "0";
		character = characters[player];
		if (resuming)
		{
			initView(savedTileX, savedTileY);
			// Cleared after one use, so the next hole starts from the map's start position.
			resuming = false;
		}
		else
		{
			initView(0, 0);
		}
		// The camera first visits the hole's marked cells
		cameraMode = 0;
		GameScreen.screenStep = 0;
		GameScreen.setScreen((byte)15);
		// Loads the portrait image of the character into slot 28 + character; nextPlayer frees that
		// same slot.
		BaseCanvas.loadImage(28 + character,
			("/0" + (3 + character) + ".png"));
	}

	// Goes to the next player, or ends the hole
	public static void nextPlayer()
	{
		// Disposes of old player image
		BaseCanvas.unloadImage(28 + character);
		// Suggests garbage collection
		System.gc();
		
		// Every player plays the hole in turn before the hole ends.
		if (player < players - 1)
		{
			player++;
			// A tour resumed at the hole table has not loaded the hole yet
			if (LevelMap.tileTypes == null) { startLoading(); } else { showHole(); }
			return;
		}
		// Menu mode 1 ends after one hole without saving the tournament.
		if (menuMode == 1)
		{
			endRound(false);
			return;
		}
		GameScreen.setScreen((byte)17);
	}
	
	// Goes to the next hole, or ends the course
	public static void nextHole()
	{
		LevelMap.unload();
		SledPhysics.clearWalls();
		
		// After the last hole of the course the save is deleted, so a finished tournament cannot
		// be resumed.
		if (hole < holesPerCourse - 1)
		{
			hole++;
			// Starts on first player
			player = 0;
			GameScreen.setScreen((byte)14);
			return;
		}
		deleteTour();
		GameScreen.setScreen((byte)18);
	}
	
	// Assigns random unused characters to the computer players
	public static void assignPlayers()
	{
		// With three human players there is no computer slot to fill.
		if (3 == players)
		{
			return;
		}
		// Number of characters still available
		int available = characterCount;
		boolean[] free = new boolean[characterCount];
		for (int k = 0; k < characterCount; k++)
		{
			free[k] = true;
		}
		// Marks characters taken by human players
		for (int k = 0; k < players; k++)
		{
			// Two humans can share a character, so available is lowered only the first time a
			// character is taken.
			if (free[characters[k]])
			{
				available--;
			}
			free[characters[k]] = false;
		}
		int slot = players;
		while (slot < 3)
		{
			int index = 0;
			// Picks one of the available characters
			int pick = BaseCanvas.randomInt(available);
			for (int j = 0; j < characterCount; j++)
			{
				if (free[j])
				{
					if (index == pick)
					{
						characters[slot] = (byte)j;
						playerNames[slot++] = BaseCanvas.texts[158 + j];
						free[j] = false;
						available--;
						break;
					}
					index++;
				}
			}
		}
		System.gc();
	}
	
	// Computes random scores of the computer players for the current hole
	public static void computeScores()
	{
			int slot = players;
			int offset = 0;
			while (slot < 3)
			{
				byte par = pars[course][hole];
				// Each further computer player gets a higher upper bound, so later ones tend to
				// score worse.
				int max = pars[course][hole] + 2 + offset;
				scores[slot][hole] = (byte)
					BaseCanvas.randomBetween(par, max);
				// Updates total score
				scores[slot][holesPerCourse] += scores[slot][hole];
				slot++;
				offset++;
			}
		}
	
	// Chooses a random character
	public static int randomCharacter()
	{
		// Each of the characters gets an equal 100-wide range; the final return is used only if
		// randomInt goes outside its range.
		int roll = BaseCanvas.randomInt(characterCount * 100);
		for (int k = 0; k < characterCount; k++)
		{
			if (roll < (k + 1) * 100)
			{
				return k;
			}
		}
		return characterCount - 1;
	}
	
	// Initializes default high scores for every course
	public static void initHighScores()
	{
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 5; j++)
			{
				highScoreNames[j + i * 5] = BaseCanvas.texts[158 + randomCharacter()];
				// Default scores begin at par plus half the hole count and rise by 4 each rank;
				// with par 30 and 9 holes: 34, 38, 42, 46, 50.
				highScores[j + i * 5] = pars[i][holesPerCourse] + (holesPerCourse >> 1) + j * 4;
			}
		}
	}
	
	// Inserts the human players' totals into the high scores of the course
	public static void insertHighScore()
	{
		int rank, first;
		newHighScore = false;
		for (int j = 0; j < players; j++)
		{
			rank = 0;
			first = course * 5;
			while (rank < 5)
			{
				// Not better than this entry? Checks the next one
				if (highScores[first + rank] <= scores[j][holesPerCourse])
				{
					rank++;
					continue;
				}
				// Moves lower entries down
				for (int k = 4; k > rank; k--)
				{
					highScores[first + k] = highScores[first + k - 1];
					highScoreNames[first + k] = highScoreNames[first + k - 1];
				}
				highScores[first + rank] = scores[j][holesPerCourse];
				highScoreNames[first + rank] = playerNames[j];
				newHighScore = true;
				break;
			}
		}
		// Saves high scores to record store
		saveHighScores();
	}
	
	// Loads high scores from record store
	private static boolean loadHighScores()
	{
		RecordStore itemsStore;
		
		try
		{
			int recordId;
			ByteArrayInputStream input;
			DataInputStream dataStream;
			byte[] data;
			itemsStore = RecordStore.openRecordStore(
				"pmga2_hisc", false);
			// Retrieves last record
			recordId = itemsStore.getNextRecordID() - 1;
			// Creates memory streams to read data
			data = itemsStore.getRecord(recordId);
			input = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(input);
			for (int k = 0; k < 3; k++)
			{
				for (int j = 0; j < 5; j++)
				{
					highScores[j + k * 5] = dataStream.readInt();
					highScoreNames[j + k * 5] = dataStream.readUTF();
				}
			}
			dataStream.close();
			input.close();
			// The record store must be closed!
			itemsStore.closeRecordStore();
			return true;
		}
		catch (Exception ex) { }
		return false;
	}
	
	// Saves high score data to record store
	public static boolean saveHighScores()
	{
		RecordStore itemsStore;
		try
		{
			// Deletes previous version of the data
			RecordStore.deleteRecordStore(
				"pmga2_hisc");
		// Does not stop for possible deletion errors
		}
		catch (Exception ex) { }
		try
		{
			// Creates memory streams to save data
			ByteArrayOutputStream output;
			DataOutputStream dataStream;
			
			output = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(output);
			for (int k = 0; k < 3; k++)
			{
				for (int j = 0; j < 5; j++)
				{
					dataStream.writeInt
						(highScores[j + k * 5]);
					dataStream.writeUTF
						(highScoreNames[j + k * 5]);
				}
			}

			itemsStore = RecordStore.openRecordStore(
				"pmga2_hisc", true);
			byte[] data = output.toByteArray();
			itemsStore.addRecord(data, 0, data.length);
			itemsStore.closeRecordStore();
			dataStream.close();
			output.close();
			return true;
		}
		catch (Exception ex) { }
		return false;
	}
	
	// Loads game options from record store
	private static boolean loadOptions()
	{
		RecordStore itemsStore;
		
		try
		{
			int recordId;
			ByteArrayInputStream input;
			DataInputStream dataStream;
			byte[] data;
			itemsStore = RecordStore.openRecordStore(
				"pmga2_opts", false);
			// Retrieves last record
			recordId = itemsStore.getNextRecordID() - 1;
			// Creates memory streams to read data
			data = itemsStore.getRecord(recordId);
			input = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(input);
			BaseCanvas.volume                    = dataStream.readInt();
			SoundSettings.sfxEnabled         = dataStream.readBoolean();
			SoundSettings.vibrationEnabled       = dataStream.readBoolean();
			courseLocked[1] = dataStream.readBoolean();
			courseLocked[2] = dataStream.readBoolean();
			courseLocked[3] = dataStream.readBoolean();
			dataStream.close();
			input.close();
			// The record store must be closed!
			itemsStore.closeRecordStore();
			return true;
		}
		catch (Exception ex) { }
		return false;
	}
	
	// Saves game options to record store
	public static boolean saveOptions()
	{
		RecordStore itemsStore;
		
		try
		{
			// Deletes previous version of the options
			RecordStore.deleteRecordStore(
				"pmga2_opts");
		// Does not stop for possible deletion errors
		}
		catch (Exception ex) { }
		try
		{
			// Creates memory streams to save data
			ByteArrayOutputStream output;
			DataOutputStream dataStream;
			
			output = new ByteArrayOutputStream();

			dataStream = new DataOutputStream(output);
			dataStream.writeInt(BaseCanvas.volume);
			dataStream.writeBoolean(SoundSettings.sfxEnabled);
			dataStream.writeBoolean(SoundSettings.vibrationEnabled);
			dataStream.writeBoolean(courseLocked[1]);
			dataStream.writeBoolean(courseLocked[2]);
			dataStream.writeBoolean(courseLocked[3]);

			itemsStore = RecordStore.openRecordStore(
				"pmga2_opts", true);
			byte[] data = output.toByteArray();
			itemsStore.addRecord(data, 0, data.length);
			itemsStore.closeRecordStore();
			dataStream.close();
			output.close();
			return true;
		}
		catch (Exception ex) { }
		return false;
	}
	
	// Loads tournament state from record store
	private static boolean loadTour()
	{
		try
		{
			int recordId;
			ByteArrayInputStream input;
			DataInputStream dataStream;
			byte[] data;
			RecordStore itemsStore =
				RecordStore.openRecordStore(
				"pmga2_tour", false);
			// Retrieves last record
			recordId = itemsStore.getNextRecordID() - 1;
			// Creates memory streams to read data
			data = itemsStore.getRecord(recordId);
			input = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(input);
			// Reads in the same order saveTour writes; a mismatch shifts every later field, and
			// the exception leaves the tournament partly overwritten.
			savedScreen = dataStream.readInt();
			players = (byte) dataStream.readInt();
			course = (byte) dataStream.readInt();
			hole = (byte) dataStream.readInt();
			player = (byte) dataStream.readInt();
			savedTileX = dataStream.readInt();
			savedTileY = dataStream.readInt();
			for (int i = 0; i < 3; i++)
			{
				characters[i] = (byte) dataStream.readInt();
				playerNames[i] = dataStream.readUTF();
				for (int j = 0; j < holesPerCourse + 1; j++)
				{
					scores[i][j] = (byte) dataStream.readInt();
				}
			}
			dataStream.close();
			input.close();
			// The record store must be closed!
			itemsStore.closeRecordStore();
			return true;
		}
		catch (Exception ex) { }
		return false;
	}
	
	// Saves tournament state to record store
	public static boolean saveTour()
	{
		try
		{
			RecordStore.deleteRecordStore(
				"pmga2_tour");
		// Does not stop for possible deletion errors
		}
		catch (Exception ex) { }
		try
		{
			DataOutputStream dataStream;
			// Field order and types must match loadTour exactly: screen, players, course, hole,
			// player, X, Y, then per player a character, a name and holesPerCourse + 1 scores, all
			// ints except the names.
			ByteArrayOutputStream output;
			output = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(output);
			dataStream.writeInt(GameScreen.screenId);
			dataStream.writeInt(players);
			dataStream.writeInt(course);
			dataStream.writeInt(hole);
			dataStream.writeInt(player);
			// Stores the ball's current position; resume keeps it only when the saved screen id is
			// 19, otherwise it is zeroed to mean the map start.
			dataStream.writeInt(SledPhysics.posX);
			dataStream.writeInt(SledPhysics.posY);
			for (int i = 0; i < 3; i++)
			{
				dataStream.writeInt(characters[i]);
				dataStream.writeUTF(playerNames[i]);
				for (int j = 0; j < holesPerCourse + 1; j++)
				{
					dataStream.writeInt(scores[i][j]);
				}
			}
			RecordStore itemsStore =
				RecordStore.openRecordStore(
				"pmga2_tour", true);
			byte[] data = output.toByteArray();
			itemsStore.addRecord(data, 0, data.length);
			itemsStore.closeRecordStore();
			dataStream.close();
			output.close();
			// Tournament state saved successfully
			tournamentSave = true;
			return true;
		}
		catch (Exception ex) { }
		return false;
	}

	// Deletes the saved tournament
	public static void deleteTour()
	{
		try
		{
			RecordStore.deleteRecordStore(
				"pmga2_tour");
			tournamentSave = false;
		}
		catch (Exception ex) { }
	}
	
	// Checks if there is a saved tournament
	private static boolean hasTour()
	{
		try
		{
			// Tries to open the record store; if succeeds, there's a save
			RecordStore itemsStore =
				RecordStore.openRecordStore(
				"pmga2_tour", false);
			// Opening a missing store without create throws, so it is caught as no save; this null
			// test is only a second guard.
			if (itemsStore == null)
			{
				return false;
			}
			itemsStore.closeRecordStore();
			return true;
		}
		catch (Exception ex) { }
		return false;
	}
  
	// Sets the shot angle and its cosine and sine
	public static void setAngle(int angle)
	{
		// Masking wraps any angle into 0..255, so negative angles also work; for example -64
		// becomes 192.
		shotAngle = angle & 255;
		angleCos = BaseCanvas.cos(shotAngle);
		angleSin = BaseCanvas.sin(shotAngle);
	}
	
	// Places the ball and keeps the position
	private static void placeBall(int x, int y)
	{
		SledPhysics.place(x, y);
		
		restX = x;
		restY = y;
		restZ = SledPhysics.posZ;
	}
	
	// Hits the ball with the given power at the shot angle
	public static void strike(int power)
	{
		// Counts a shot
		strokes++;
		SledPhysics.shoot(power, angleCos, angleSin);
		// Updates player and total strokes for current hole
		scores[player][hole]++;
		scores[player][holesPerCourse]++;
		strokesText = "" + scores[player][hole];
	}
}
