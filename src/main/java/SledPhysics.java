/*
 * Simulates a moving body with fixed-point position (posX, posY, posZ) and velocity over a tile
 * map from LevelMap, keeping all its state in static fields. place puts it on a tile at rest,
 * shoot gives it a horizontal velocity and sets state 1, and update then advances it in 40 ms
 * steps. Each step gathers slope, tile and gravity acceleration, applies friction, moves, rolls
 * back and reflects off wall segments, and then checks for leaving the map, takeoff or drop,
 * hazards and holes. loadWalls must run before motion, because collide reads the wall array;
 * setWallsEnabled toggles wall groups afterwards, and exitTunnel restarts motion after state 3.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SledPhysics
{
	private static final int MIN_SPEED = BaseCanvas.ratio(0, 1, 20);

	private static final int MAX_SPEED = BaseCanvas.ratio(0, 3, 4);

	private static final int DROP_HEIGHT = BaseCanvas.ratio(0, 1, 6);

	/**
	 * Takeoff speed is MIN_SPEED plus a quarter of the shot speed span (>> 2).
	 */
	private static final int TAKEOFF_SPEED = ((MAX_SPEED - MIN_SPEED) >> 2) + MIN_SPEED;

	private static final int STOP_SPEED = BaseCanvas.ratio(0, 1, 90);

	private static final int CUP_PULL_RADIUS = BaseCanvas.ratio(0, 7, 10);

	private static final int CUP_PULL = BaseCanvas.ratio(0, 1, 110);

	private static final int CUP_RADIUS = BaseCanvas.ratio(0, 1, 4);

	/**
	 * A hole accepts the body only below MIN_SPEED plus a sixth of the shot speed span.
	 */
	private static final int MAX_SINK_SPEED = ((MAX_SPEED - MIN_SPEED) / 6) + MIN_SPEED;

	private static final int CUP_HOP = BaseCanvas.ratio(0, 1, 8);

	/**
	 * Multiplied into velX and velY on each grounded step; sand tiles (type 5) use SAND_FRICTION
	 * instead.
	 */
	private static final int FRICTION = BaseCanvas.ratio(0, 97, 100);

	private static final int SAND_FRICTION = BaseCanvas.ratio(0, 90, 100);

	private static final int SLOPE_ACCEL = BaseCanvas.ratio(0, 1, 100);

	private static final int BUMP_LIFT = BaseCanvas.ratio(0, 5, 10);

	private static final int BOOST_ACCEL = BaseCanvas.ratio(0, 4, 100);

	private static final int WALL_DAMPING = BaseCanvas.ratio(0, 6, 10);

	private static final int GRAVITY = BaseCanvas.ratio(0, 1, 25);

	private static final int BOUNCE_DAMPING = BaseCanvas.ratio(0, 6, 10);

	private static final int EXIT_LIFT = BaseCanvas.ratio(0, 5, 10);

	// 0 at rest, 1 moving, 2 in goal hole, 3 entered transfer hole, 4 lost
	public static int state, posX, posY, posZ, groundZ, lastX, lastY, lastZ, velX, velY, velZ, lastCell;

	public static int currentCell = 0;

	public static boolean airborne, jumped, hitWall, bounced;

	/**
	 * Elapsed milliseconds not yet used by 40 ms steps, carried over between update calls.
	 */
	private static long pendingTime = 0L;

	private static int accelX, accelY, accelZ;

	/**
	 * One 11-int record per wall in the layout described at loadWalls; null after clearWalls.
	 */
	private static int[][] walls;

	private static int[][] borders;

	/**
	 * Results of findCollision: the hit fraction along the move and the wall normal, turned to
	 * face against the motion.
	 */
	public static int hitDistance, normalX, normalY;

	public static void place(int startX, int startY)
	{
		lastX = posX = startX;
		lastY = posY = startY;
		posZ = lastZ = groundZ = LevelMap.getTileHeight(startX, startY);

		// Setting lastCell equal to currentCell below means the first step sees no slope change,
		// so it cannot take off.
		velZ = velY = velX = 0;

		// Cells are indexed row-major: column + row * LevelMap.mapWidth.
		currentCell = BaseCanvas.fromFixed(startX) + (BaseCanvas.fromFixed(startY) * LevelMap.mapWidth);

		lastCell = currentCell;
		airborne = jumped = hitWall = false;
		state = 0;
	}

	public static void shoot(int power, int vx, int vy)
	{
		// Power is a percentage: 0 maps to zero and 100 to FIXED_ONE. range then runs from
		// MIN_SPEED at 0 to MAX_SPEED at 100. The resulting speed equals range only when (vx, vy)
		// has fixed-point unit length.
		power = BaseCanvas.toFixed(power) / 100;

		final int range = BaseCanvas.mul(MAX_SPEED - MIN_SPEED, power) + MIN_SPEED;

		velX = BaseCanvas.mul(vx, range);
		velY = BaseCanvas.mul(vy, range);

		state = 1;
	}

	public static void exitTunnel(final int cell)
	{
		int linked = LevelMap.findLinkedTile(cell);
		// The linked tile index is split row-major and placed at its tile corner; place zeroes the
		// velocity, so only the case below sets motion.
		place(BaseCanvas.toFixed(linked % LevelMap.mapWidth), BaseCanvas.toFixed(linked / LevelMap.mapWidth));

		switch (LevelMap.tileFlags[cell])
		{
		default:
			posX += BaseCanvas.FIXED_HALF;
			posY += BaseCanvas.FIXED_HALF;
			velZ = EXIT_LIFT;
			break;

		// Flag -11 starts at a fixed height of ten half-units and moves towards decreasing y with
		// a small upward speed.
		case -11:
			posY += BaseCanvas.FIXED_HALF;
			posX += BaseCanvas.FIXED_HALF;
			posZ = BaseCanvas.FIXED_HALF * 10;
			velY = -BaseCanvas.ratio(0, 3, 10);
			velZ = BaseCanvas.ratio(0, 1, 10);
			BaseCanvas.vibrate();
			break;

		// Flag -12 centres only y, so x stays on the tile's left edge.
		case -12:
			posY += BaseCanvas.FIXED_HALF;
			posZ = BaseCanvas.FIXED_HALF * 9;
			velY = -BaseCanvas.ratio(0, 1, 20);
			BaseCanvas.vibrate();
			break;
		}

		// Airborne makes the next steps apply gravity until a landing in collide clears it.
		airborne = true;

		state = 1;
	}

	// approximate vector length: about 0.96 * larger + 0.4 * smaller component
	private static int approxLength(int dx, int dy)
	{
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;

		final int large;
		final int small;

		if (dx < dy)
		{
			small = dx;
			large = dy;
		}
		else
		{
			small = dy;
			large = dx;
		}

		// Worked example for (3, 4): large 4 gives 4 * 246 = 984 and small 3 gives 3 * 102 = 306,
		// so (984 + 306) >> 8 = 5.
		return ((((large << 8) + (large << 3) - (large << 4) - (large << 1)) +
		         ((small << 7) - (small << 5) + (small << 3) - (small << 1))) >> 8);
	}

	public static void update(final long elapsedMs)
	{
		// These flags describe only the current call, so they are cleared even when the body is
		// not moving.
		bounced = hitWall = jumped = false;

		if (state != 1) return;

		if ((pendingTime += elapsedMs) < 40L)
		{
			return;
		}

		int steps = 0;

		// advance the simulation in fixed 40 ms steps, at most 25 per call
		while (pendingTime >= 40L && steps < 25)
		{
			// startZ and previousZ are the heights after and before the previous step, so startZ >
			// previousZ means the body was climbing.
			final int startZ = posZ, previousZ = lastZ;
			final byte tile = LevelMap.tileTypes[currentCell];

			computeAcceleration(LevelMap.getSlope(currentCell), tile);

			velX += accelX;
			velY += accelY;
			velZ += accelZ;

			if (!airborne)
			{
				velX = BaseCanvas.mul(velX, (tile == 5) ? SAND_FRICTION : FRICTION);
				velY = BaseCanvas.mul(velY, (tile == 5) ? SAND_FRICTION : FRICTION);
			}

			// Small speeds snap to zero only on axes without acceleration, so a slope keeps
			// pulling a slow body.
			if ((accelX == 0) && ( BaseCanvas.abs(velX) < STOP_SPEED)) velX = 0;
			if ((accelY == 0) && ( BaseCanvas.abs(velY) < STOP_SPEED)) velY = 0;
			if ((accelZ == 0) && ( BaseCanvas.abs(velZ) < STOP_SPEED)) velZ = 0;

			if ((velX == 0) && (velY == 0) && (velZ == 0))
			{
				state = 0;
				return;
			}

			// The saved position lets collide roll back a move that crosses a wall or bounces.
			lastX = posX;
			lastY = posY;
			lastZ = posZ;

			posX += velX;
			posY += velY;
			posZ += velZ;

			// Any exception from collide is swallowed and the step continues.
			try
			{
				hitWall = collide();
			}
			catch (final Exception ignored) {}

			final int tileX = BaseCanvas.fromFixed(posX);
			final int tileY = BaseCanvas.fromFixed(posY);

			// Leaving the map in any direction loses the body (state 4).
			if ((tileX < 0) || (tileY < 0) || (tileX >= LevelMap.mapWidth) ||
			    (tileY >= LevelMap.mapHeight))
			{
				state = 4;
				return;
			}

			lastCell = currentCell;
			currentCell = tileX + (tileY * LevelMap.mapWidth);

			groundZ = LevelMap.getTileHeight(posX, posY);

			if (!airborne)
			{
				// Takeoff needs three things: the height rose during the last step (startZ >
				// previousZ), the slope changed between cells, and the horizontal speed is at least
				// TAKEOFF_SPEED. The launch speed is 4/5 of the horizontal speed.
				if ((startZ > previousZ) && (LevelMap.getSlope(lastCell) != LevelMap.getSlope(currentCell)) && (approxLength(velX, velY) >= TAKEOFF_SPEED))
				{
					// The launch speed is added to the height at once. For example, a horizontal
					// speed of 10 gives velZ = 8.
					posZ += (velZ = approxLength(velX, velY) * 4 / 5);
					airborne = true;

					BaseCanvas.messages[3] = "takeoff";
				}
				else if ((posZ - groundZ) > DROP_HEIGHT)
				{
					velZ = 0;
					airborne = true;

					BaseCanvas.messages[3] = "drop";
				}
				else
				{
					// A grounded body within DROP_HEIGHT of the ground follows it exactly.
					posZ = groundZ;
				}
			}

			// A hazard cell loses the body unless it is airborne and did not bounce in this call,
			// so only clean flight passes over it.
			if (LevelMap.isHazard(currentCell) && !(airborne && !bounced))
			{
				state = 4;
				return;
			}

			// checkCup returns true when the body sinks or enters a tunnel tile. On a hole tile
			// that is neither tunnel nor goal it returns true with state still 1, so stepping
			// resumes on the next call.
			if (checkCup(currentCell)) return;

			++steps;
			pendingTime -= 40L;
		}
	}

	private static void computeAcceleration(int dir, final int tile)
	{
		accelZ = accelY = accelX = 0;

		// In the air only gravity acts, so slope, boost and hole pull are ignored.
		if (airborne)
		{
			accelZ -= GRAVITY;
			return;
		}

		if (dir != 0)
		{
			// Slope codes: 2 pushes +x, 4 pushes -x, 1 pushes +y, 3 pushes -y; other nonzero codes
			// add nothing.
			accelX += ((dir == 2) ? SLOPE_ACCEL : (dir == 4) ? -SLOPE_ACCEL : 0);
			accelY += ((dir == 1) ? SLOPE_ACCEL : (dir == 3) ? -SLOPE_ACCEL : 0);
		}

		switch (tile)
		{
		case 16:
			// Tile 16 adds an eighth of the current velocity, amplifying it before friction.
			accelX += velX >> 3;
			accelY += velY >> 3;
			break;

		case 73:
		case 77:
			accelX -= BOOST_ACCEL;
			break;

		case 75:
		case 79:
			accelX += BOOST_ACCEL;
			break;

		case 72:
		case 76:
			accelY -= BOOST_ACCEL;
			break;

		case 74:
		case 78:
			accelY += BOOST_ACCEL;
			break;

		// A bump tile makes the body airborne and lifts it on the same step.
		case 15:
			accelZ += BUMP_LIFT;
			airborne = jumped = true;
			break;
		}

		if (tile == 14)
		{
			// pull towards the centre of the hole tile
			final int dx = (BaseCanvas.toFixed(BaseCanvas.fromFixed(posX)) + BaseCanvas.FIXED_HALF) - posX;
			final int dy = (BaseCanvas.toFixed(BaseCanvas.fromFixed(posY)) + BaseCanvas.FIXED_HALF) - posY;

			if (approxLength(dx, dy) < CUP_PULL_RADIUS)
			{
				// The pull has a fixed size per axis and only takes its sign from dx and dy; dx of
				// exactly 0 pulls in the negative direction.
				accelX += (dx > 0) ? CUP_PULL : -CUP_PULL;
				accelY += (dy > 0) ? CUP_PULL : -CUP_PULL;
			}
		}
	}

	private static boolean checkCup(final int cell)
	{
		if (airborne) return false;

		if (LevelMap.tileTypes[cell] == 14)
		{
			if (approxLength((BaseCanvas.toFixed(BaseCanvas.fromFixed(posX)) + BaseCanvas.FIXED_HALF) - posX,
			        (BaseCanvas.toFixed(BaseCanvas.fromFixed(posY)) + BaseCanvas.FIXED_HALF) - posY) <= CUP_RADIUS)
			{
				if (approxLength(velX, velY) <= MAX_SINK_SPEED)
				{
					// A tunnel check takes priority over the goal check.
					if (LevelMap.isTunnel(cell)) state = 3;
					else if (LevelMap.isGoal(cell)) state = 2;

					return true;
				}
				else
				{
					// Too fast near the hole centre: the body hops up instead of sinking.
					velZ = CUP_HOP;
					airborne = true;
				}
			}
		}
		else if ((LevelMap.tileFlags[cell] == -10) || (LevelMap.tileFlags[cell] == -11) ||
		         (LevelMap.tileFlags[cell] == -12))
		{
			state = 3;
			return true;
		}

		return false;
	}

	private static boolean collide()
	{
		boolean hit = false;

		if ((lastX != posX) || (lastY != posY))
		{
			final int newGround = LevelMap.getTileHeight(posX, posY);

			// Walls of group 1 only count when the body is below the ground height at the new
			// position.
			hit = SledPhysics.findCollision(lastX, lastY, posX, posY, posZ,
			                    walls, posZ < newGround);
		}

		if (hit)
		{
			int dot;

			// Reflects the horizontal velocity as v - 2(n·v)n. For example, with normal (0, ONE)
			// and velocity (3, -5), dot is -5 and velY becomes 5; the result is then damped.
			dot = BaseCanvas.mul(normalX, velX) + BaseCanvas.mul(normalY, velY);

			velX -= BaseCanvas.mul(normalX, dot) << 1;
			velY -= BaseCanvas.mul(normalY, dot) << 1;

			velX = BaseCanvas.mul(velX, WALL_DAMPING);
			velY = BaseCanvas.mul(velY, WALL_DAMPING);

			velZ = -velZ;

			posX = lastX;
			posY = lastY;
			posZ = lastZ;
		}

		final int ground = LevelMap.getTileHeight(posX, posY);

		// The landing test uses the possibly rolled-back position. A bounce weaker than GRAVITY
		// settles the body on the ground.
		if (airborne && (posZ <= ground))
		{
			velZ = -BaseCanvas.mul(velZ, BOUNCE_DAMPING);

			if (BaseCanvas.abs(velZ) <= GRAVITY)
			{
				airborne = false;
				velZ = 0;
			}
			else
			{
				bounced = true;
				// After a strong bounce the height goes back to before the step, so the body never
				// sits below the ground.
				posZ = lastZ;
			}
		}

		return hit;
	}

	public static void clearWalls()
	{
		walls = null;
	}

	// wall record: 0-3 end points, 4-5 normal, 6 orientation (0 vertical, 1 horizontal, 2 diagonal),
	// 7 group id, 8 enabled, 9 height, 10 extra byte from the level data
	public static void loadWalls(final DataInputStream dataInput) throws IOException
	{
		clearWalls();

		// The wall count is one unsigned byte, so there are at most 255 walls.
		walls = new int[dataInput.readUnsignedByte()][];
		borders = new int[4][];

		for (int i = 0; i < 4; ++i)
		{
			borders[i] = new int[11];

			borders[i][7] = 0;
			borders[i][8] = 1;
			borders[i][9] = BaseCanvas.FIXED_HALF * 40;

			// Border records 0 and 2 are horizontal with normal (0, ONE), and records 1 and 3 are
			// vertical with normal (ONE, 0). Their end points stay zero.
			if ((i == 0) || (i == 2))
			{
				borders[i][6] = 1;
				borders[i][4] = 0;
				borders[i][5] = BaseCanvas.FIXED_ONE;
			}
			else
			{
				borders[i][6] = 0;
				borders[i][4] = BaseCanvas.FIXED_ONE;
				borders[i][5] = 0;
			}
		}

		for (int i = 0; i < walls.length; ++i)
		{
			final int[] line = walls[i] = new int[11];

			// Each coordinate byte is signed and halved after conversion, so end points lie on a
			// half-tile grid.
			line[0] = BaseCanvas.toFixed(dataInput.readByte()) >> 1;
			line[1] = BaseCanvas.toFixed(dataInput.readByte()) >> 1;
			line[2] = BaseCanvas.toFixed(dataInput.readByte()) >> 1;
			line[3] = BaseCanvas.toFixed(dataInput.readByte()) >> 1;

			line[7] = dataInput.readByte();
			line[8] = 1;
			line[9] = dataInput.readByte() * BaseCanvas.FIXED_HALF;
			line[10] = dataInput.readByte();

			// A segment whose x values match counts as vertical, even if it has zero length.
			if (line[0] == line[2])
			{
				line[6] = 0;
			}
			else if (line[1] == line[3])
			{
				line[6] = 1;
			}
			else
			{
				line[6] = 2;
			}

			boolean flip = false;

			switch (line[6])
			{
			case 0:
				line[4] = BaseCanvas.FIXED_ONE;
				line[5] = 0;

				// Axis-aligned walls are stored with the smaller coordinate first; diagonal walls
				// keep their order.
				flip = line[1] > line[3];
				break;

			case 1:
				line[4] = 0;
				line[5] = BaseCanvas.FIXED_ONE;

				flip = line[0] > line[2];
				break;

			case 2:
				if (((line[0] < line[2]) && (line[1] < line[3])) ||
				    ((line[0] > line[2]) && (line[1] > line[3])))
				{
					// A line rising in both x and y gets normal components with opposite signs;
					// the other diagonal gets equal signs.
					line[4] = BaseCanvas.ratio(0, 71, 100);
					line[5] = -BaseCanvas.ratio(0, 71, 100);
				}
				else if (((line[0] > line[2]) && (line[1] < line[3])) ||
				         ((line[0] < line[2]) && (line[1] > line[3])))
				{
					line[4] = BaseCanvas.ratio(0, 71, 100);
					line[5] = BaseCanvas.ratio(0, 71, 100);
				}
				break;
			}

			if (flip)
			{
				int swap = line[0];
				line[0] = line[2];
				line[2] = swap;

				swap = line[1];
				line[1] = line[3];
				line[3] = swap;
			}
		}
	}

	private static boolean findCollision(final int x1, final int y1, final int x2, final int y2,
	                         final int height, final int[][] lines, final boolean bounce)
	{
		if ((x1 != x2) || (y1 != y2))
		{
			// Only fractions up to FIXED_ONE are accepted, so the nearest crossing along the move
			// wins. On a tie, the earlier wall index is kept.
			int shortestIntersection = BaseCanvas.toFixed(20), intersection;
			int shortestLine = -1;

			for (int i = 0; i < lines.length; ++i)
			{
				if ((lines[i][8] == 1) &&
				    (bounce || (lines[i][7] != 1)))
				{
					if ((intersection = SledPhysics.intersect(x1, y1, x2, y2, height, i, lines)) >= 0)
					{
						if ((intersection <= BaseCanvas.FIXED_ONE) &&
						    (intersection < shortestIntersection))
						{
							shortestIntersection = intersection;
							shortestLine = i;
						}
					}
				}
			}

			if (shortestLine != -1)
			{
				hitDistance = shortestIntersection;

				normalX = lines[shortestLine][4];
				normalY = lines[shortestLine][5];

				// The normal is turned to face against the motion; a zero dot product also flips
				// it.
				if ((BaseCanvas.mul(x2 - x1, normalX) + BaseCanvas.mul(y2 - y1, normalY)) >= 0)
				{
					normalX = -normalX;
					normalY = -normalY;
				}

				return true;
			}
			else
			{
				return false;
			}
		}

		return false;
	}

	private static int intersect(int x1, int y1, int x2, int y2, final int height,
	                     final int line, final int[][] lines)
	{
		// Wall and motion coordinates use the same transform, so the fractions uA and uB are
		// unchanged by the scale.
		final int s1x = BaseCanvas.fromFixed(lines[line][0] << 3);
		final int s1y = BaseCanvas.fromFixed(lines[line][1] << 3);
		final int s2x = BaseCanvas.fromFixed(lines[line][2] << 3);
		final int s2y = BaseCanvas.fromFixed(lines[line][3] << 3);

		x1 = BaseCanvas.fromFixed(x1 << 3);
		y1 = BaseCanvas.fromFixed(y1 << 3);
		x2 = BaseCanvas.fromFixed(x2 << 3);
		y2 = BaseCanvas.fromFixed(y2 << 3);

		// A wall no higher than the body plus a quarter of FIXED_HALF is passed over.
		if (lines[line][9] <= (height + (BaseCanvas.FIXED_HALF >> 2)))
		{
			return BaseCanvas.toFixed(-1);
		}

		switch (lines[line][6])
		{
		case 0:
			// Both ends of the move on the same side of an axis-aligned wall mean no crossing, so
			// the cross products are skipped.
			if (((x1 < s1x) && (x2 < s1x)) ||
			    ((x1 > s1x) && (x2 > s1x)))
			{
				return BaseCanvas.toFixed(-1);
			}
			break;

		case 1:
			if (((y1 < s1y) && (y2 < s1y)) ||
			    ((y1 > s1y) && (y2 > s1y)))
			{
				return BaseCanvas.toFixed(-1);
			}
			break;
		}

		// d is the cross product of the two directions; zero means the lines are parallel and no
		// hit is reported.
		final int d = (((s2y - s1y) * (x2 - x1)) -
		               ((s2x - s1x) * (y2 - y1)));

		if (d != 0)
		{
			// uA is the fraction along the move and uB the fraction along the wall. For a move
			// from (0,1) to (8,1) across a wall from (2,0) to (2,4), d = 32 and both fractions are
			// 8/32, a quarter of FIXED_ONE.
			final int uA = (((((s2x - s1x) * (y1 - s1y)) -
			                  ((s2y - s1y) * (x1 - s1x))) << 16) / d) << 4,
			          uB = (((((x2 - x1) * (y1 - s1y)) -
			                  ((y2 - y1) * (x1 - s1x))) << 16) / d) << 4;

			if ((uB >= 0) && (uB <= BaseCanvas.FIXED_ONE) &&
			    (uA >= 0) && (uA <= BaseCanvas.FIXED_ONE))
			{
				return uA;
			}
			else
			{
				return BaseCanvas.toFixed(-1);
			}
		}
		else
		{
			return BaseCanvas.toFixed(-1);
		}
	}

	public static void setWallsEnabled(final int id, final boolean enabled)
	{
		// Changes every wall in the group; findCollision skips disabled walls. Needs loadWalls to
		// have run first.
		for (int i = 0; i < walls.length; ++i)
		{
			if (walls[i][7] == id)
			{
				walls[i][8] = (enabled) ? 1 : 0;
			}
		}
	}
}
