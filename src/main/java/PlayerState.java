/*
 * Tracks one player's avatar: the item worn in each of five slots, step-based unlocking through a
 * fixed item table, mini-game answer tallies and per-tag counts. addSteps spends earned steps on
 * the row at currentRow, and advance moves to the next labelled row with a cost. draw layers body
 * and item sprites using the same table. State goes out and comes back either through save/load on
 * data streams or through putState/restoreState on a hashtable. The static validFlags and
 * cachedHeight caches are shared by every instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Per-player state: item progression, mini-game tallies and tag counts. */
public final class PlayerState {

	// Per item row: 0 not checked yet, 1 without label, 2 with label
	private static byte[][] validFlags;

	// Columns: tier, step cost, then label text id, sprite id, slot and value
	// for kind 0 (columns 2-5) and for kind 1 (columns 6-9)
	private static final int[][] itemTable = {
			{ 1, 0, 96, 0, 0, 1, 96, 0, 0, 2 },
			{ 1, 0, 80, 69, 1, 3, 110, 143, 1, 3 },
			{ 1, 0, 67, 91, 2, 3, 97, 163, 2, 1 },
			{ 1, 0, 74, 79, 3, 1, 104, 151, 3, 3 },
			{ 1, 0, 85, 105, 4, 3, 115, 177, 4, 1 },
			{ 1, 0, 89, 113, 0, 1, 89, 185, 0, 1 },
			{ 1, 315, 69, 95, 2, 1, 99, 167, 2, 1 },
			{ 1, 315, 73, 77, 3, 2, 103, 149, 3, 1 },
			{ 1, 400, 83, 75, 1, 1, 113, 147, 1, 3 },
			{ 1, 400, 84, 103, 4, 2, 114, 175, 4, 1 },
			{ 1, 400, 92, 119, 0, 1, 92, 191, 0, 1 },
			{ 1, 400, -2, -1, 2, 3, -2, -1, 2, 3 },
			{ 1, 400, -2, -1, 3, 1, -2, -1, 3, 1 },
			{ 2, 530, 81, 71, 1, 2, 111, 141, 1, 2 },
			{ 2, 530, 86, 107, 4, 1, 116, 179, 4, 3 },
			{ 2, 673, -2, 85, 3, 2, -2, 157, 3, 3 },
			{ 2, 673, 93, 121, 0, 2, 93, 193, 0, 2 },
			{ 2, 673, 70, 97, 2, 3, 100, 169, 2, 2 },
			{ 2, 673, -2, -1, 0, 2, -2, -1, 0, 2 },
			{ 2, 673, -2, -1, 3, 3, -2, -1, 3, 2 },
			{ 3, 660, 90, 115, 0, 3, 90, 187, 0, 3 },
			{ 3, 660, 82, 73, 1, 1, 112, 139, 1, 1 },
			{ 3, 842, 72, 101, 2, 2, 102, 173, 2, 1 },
			{ 3, 842, 77, 87, 3, 2, 107, 159, 3, 2 },
			{ 3, 842, 95, 125, 0, 3, 95, 197, 0, 3 },
			{ 3, 842, -2, -1, 2, 2, -2, -1, 2, 2 },
			{ 3, 842, -2, -1, 4, 3, -2, -1, 4, 3 },
			{ 4, 1320, 79, 67, 1, 2, 109, 145, 1, 2 },
			{ 4, 1320, 91, 117, 0, 2, 91, 189, 0, 2 },
			{ 4, 1685, 71, 99, 2, 2, 101, 171, 2, 3 },
			{ 4, 1685, 87, 109, 4, 2, 117, 181, 4, 2 },
			{ 4, 1685, 75, 81, 3, 1, 105, 153, 3, 1 },
			{ 4, 1685, -2, -1, 1, 3, -2, -1, 1, 1 },
			{ 4, 1685, -2, -1, 0, 2, -2, -1, 0, 2 },
			{ 5, 2640, 68, 93, 2, 1, 98, 165, 2, 3 },
			{ 5, 2640, 88, 111, 4, 1, 118, 183, 4, 2 },
			{ 5, 3370, 76, 83, 3, 3, 106, 155, 3, 3 },
			{ 5, 3370, 94, 123, 0, 1, 94, 195, 0, 1 },
			{ 5, 3370, 78, 89, 3, 3, 108, 161, 3, 2 },
			{ 5, 3370, -2, -1, 2, 1, -2, -1, 2, 2 },
			{ 5, 3370, -2, -1, 0, 3, -2, -1, 0, 3 } };

	// Body layer sprite ids, indexed by layer, kind and variant
	private static final int[][][] bodySprites = {
			{ { 63, 65 }, { 135, 137 } },
			{ { 59, 61 }, { 131, 133 } },
			{ { 55, 57 }, { 127, 129 } } };

	// Text ids of the slot names
	private static final int[] nameIds = { 64, 65, 62, 63, 66 };

	/**
	 * Holds 25 text ids, as many as the tally entries created by the constructor and reset.
	 */
	public static final int[] questionTextIds = { 365, 366, 367, 368, 369, 325,
			327, 329, 331, 333, 335, 337, 339, 341, 343, 345, 347, 349,
			351, 353, 355, 357, 359, 361, 363 };

	/**
	 * Entries 0-4 are rolled by rollFixedEntries and are never saved. Entries 5 and up are set
	 * through setEntry and persisted, and 0 means unset for hasEntry and the pick methods.
	 */
	private int[] tallies;

	// Item row worn in each of the five slots
	private int[] slotRows;
	/**
	 * Snapshot taken by saveSlots; stays null until saveSlots first runs.
	 */
	private int[] savedSlots;

	// Next item row to unlock, -1 when all rows are unlocked
	private int currentRow;

	// Steps still needed to unlock the current row
	public int pendingSteps;

	/**
	 * Total cost of the current row plus any skipped rows before it, as set by computeBonusSteps.
	 * When it is 0, stepsBeforeCurrent works the total out itself.
	 */
	public int bonusSteps;
	/**
	 * When false, draw paints nothing at all; restoreState clears it for an unknown kind or a slot
	 * row that fails its check.
	 */
	private boolean visible = true;

	// Number of items unlocked since the last clearReady()
	private int readyCount;

	/**
	 * Supplies level, compared with each row's tier by addSteps and getNextRow, and title. It must
	 * be set before steps are added while rows remain.
	 */
	public SpriteMap context;

	/**
	 * kind 0 reads table columns 2-5, and any other value reads 6-9. variant picks the body sprite
	 * pair.
	 */
	public int kind, variant;

	// Cached anchor height of the body sprite
	private static int cachedHeight;

	/**
	 * Separate from visible: it only decides the status badge and is saved with the state.
	 */
	private boolean hidden;

	// Used for animating the sprites
	private long timer;
	private int blinkPeriod;
	private int movePeriod;
	private int moveSpeed;
	private int offsetX;
	private int offsetY;

	public String label;

	public String group;
	public int bonus;

	/**
	 * getTotal adds score, points and carry; getEarned leaves score out.
	 */
	public int score;

	public int points;

	public int carry;

	/**
	 * Indexed directly by sprite id. The entry at id + 1 is used for the mirrored copy.
	 */
	public Sprite[] sprites;

	/**
	 * Added to the position passed to draw before any layer is placed.
	 */
	private short drawX;
	private short drawY;

	// Tag id -> count
	private Hashtable counts;

	public int marker;

	/**
	 * Per-round marks for pickUnusedEntry, allocated by prepareRound.
	 */
	private boolean[] usedEntries;

	/**
	 * Counts bonus awards made through awardBonus, separately from the steps they added.
	 */
	public int extraSteps;
	public boolean changed;

	public PlayerState(String label, int kind, boolean hidden) {
		this.label = label;
		this.kind = kind;
		slotRows = new int[5];
		this.hidden = hidden;
		// The bit masks bound two values: moveSpeed becomes 0 or 2 and each offset becomes 0 or 1.
		blinkPeriod = GameScreen.nextRandom() % 1500 + 1500;
		movePeriod = GameScreen.nextRandom() % 2000 + 200;
		moveSpeed = GameScreen.nextRandom() & 2;
		offsetX = GameScreen.nextRandom() & 1;
		offsetY = GameScreen.nextRandom() & 1;
		variant = 0;

		// Column 4 holds the slot for kind 0 and column 8 for kind 1. Each slot starts on the
		// first table row assigned to it, so with kind 0 slot 2 starts on row 2.
		int slotColumn = kind == 0 ? 4 : 8;

		// Set the first item row for each slot
		for (int slot = 0; slot < slotRows.length; slot++) {
			slotRows[slot] = -1;
		}
		for (int j = 0; j < itemTable.length; j++) {
			int slot = itemTable[j][slotColumn];
			if (slotRows[slot] == -1) {
				slotRows[slot] = j;
			}
		}
		// currentRow is still 0 here, so advance starts from row 1 and skips the cost of row 0.
		// Rows 1-5 cost 0, so the first stop is row 6 at 315 steps if its label is non-empty.
		advance();
		counts = new Hashtable();
		tallies = new int[25];
		group = Platform.getText(268);
	}

	public PlayerState() {
		this(null, 0, true);
	}

	/**
	 * load must read the fields in exactly this order. An IOException ends the write silently,
	 * which leaves a truncated record.
	 */
	public final void save(DataOutputStream out) {
		try {
			out.writeInt(kind);
			out.writeInt(score);
			out.writeInt(points);
			out.writeInt(carry);
			out.writeUTF(getGroup());
			out.writeBoolean(hidden);
			out.writeInt(currentRow);
			out.writeInt(pendingSteps);
			out.writeInt(bonusSteps);
			// The full length is written, but only entries 5 and up follow it, so load re-creates
			// entries 0-4 as zero.
			out.writeInt(tallies.length);
			for (int i = 5; i < tallies.length; i++) {
				out.writeInt(tallies[i]);
			}
			out.writeUTF(label);
			out.writeInt(variant);
			for (int i = 0; i < 5; i++) {
				out.writeInt(slotRows[i]);
			}
			if (counts != null) {
				out.writeInt(counts.size());
				Enumeration e = counts.keys();
				while (e.hasMoreElements()) {
					Integer tag = (Integer) e.nextElement();
					Integer count = (Integer) counts.get(tag);
					out.writeInt(tag.intValue());
					out.writeInt(count.intValue());
				}
			} else {
				out.writeInt(0);
			}
			// These last four fields are declared near the end of the class.
			out.writeBoolean(registered);
			out.writeInt(lastDay);
			out.writeInt(daysPlayed);
			out.writeInt(playedDay);
		} catch (IOException e) {
		}
	}

	/**
	 * Reads back what save wrote. slotRows must already be allocated, which the constructor
	 * guarantees. On an IOException the fields read so far keep their new values and the rest keep
	 * their old ones.
	 */
	public final void load(DataInputStream in) {
		try {
			kind = in.readInt();
			score = in.readInt();
			points = in.readInt();
			carry = in.readInt();
			group = in.readUTF();
			hidden = in.readBoolean();
			currentRow = in.readInt();
			pendingSteps = in.readInt();
			bonusSteps = in.readInt();
			// For a saved length of 25 this reads 20 values, into indexes 5 to 24.
			tallies = new int[in.readInt()];
			for (int i = 5; i < tallies.length; i++) {
				tallies[i] = in.readInt();
			}
			label = in.readUTF();
			variant = in.readInt();
			for (int i = 0; i < 5; i++) {
				slotRows[i] = in.readInt();
			}
			int tags = in.readInt();
			counts = new Hashtable(tags);
			for (int t = 0; t < tags; t++) {
				int tag = in.readInt();
				int count = in.readInt();
				counts.put(new Integer(tag), new Integer(count));
			}
			registered = in.readBoolean();
			lastDay = in.readInt();
			daysPlayed = in.readInt();
			playedDay = in.readInt();
		} catch (IOException e) {
		}
	}

	/**
	 * Each id and its mirror at id + 1 are requested. Item sprite ids of 0 or -1 mean that row has
	 * no sprite of its own and are skipped.
	 */
	public static void requestSprites(MenuScreen screen) {
		// Load images
		for (int i = 0; i < bodySprites.length; i++) {
			for (int kindIndex = 0; kindIndex < bodySprites[i].length; kindIndex++) {
				screen.requestSprite(bodySprites[i][kindIndex][1]);
				screen.requestSprite(bodySprites[i][kindIndex][1] + 1);
				screen.requestSprite(bodySprites[i][kindIndex][0]);
				screen.requestSprite(bodySprites[i][kindIndex][0] + 1);
			}
		}
		for (int i = 0; i < itemTable.length; i++) {
			if (itemTable[i][3] != 0 && itemTable[i][3] != -1) {
				screen.requestSprite(itemTable[i][3]);
				screen.requestSprite(itemTable[i][3] + 1);
			}
			if (itemTable[i][7] != 0 && itemTable[i][7] != -1) {
				screen.requestSprite(itemTable[i][7]);
				screen.requestSprite(itemTable[i][7] + 1);
			}
		}
	}

	/**
	 * Paints eight layers back to front, then an optional status badge. Nothing is painted until
	 * sprites has been assigned.
	 */
	public final void draw(Graphics g, int x, int y, boolean mirrored, boolean highlighted,
			boolean hideBadge) {
		if (visible && sprites != null) {
			int width = Platform.getWidth();
			int height = Platform.getHeight();
			x += this.drawX;
			y += this.drawY;
			// Sprite column: 3 for kind 0, 7 otherwise.
			int column = this.kind == 0 ? 3 : 7;
			// draw each layer in sequence
			for (int part = 0; part < 8; part++) {
				int spriteId = 0;
				// Layer order: body 0, slot 4, slot 3, body 1, slot 2, body 2, slot 1, slot 0.
				// Part 1 falls through to default and draws slot 4.
				switch (part) {
				case 0:
					spriteId = bodySprites[0][this.kind][this.variant];
					break;
				case 2:
					spriteId = itemTable[this.slotRows[3]][column];
					// A row with no sprite of its own (-1) shows a fixed per-kind sprite for this
					// slot instead.
					if (spriteId == -1) {
						spriteId = this.kind == 0 ? 77 : 149;
					}
					break;
				case 3:
					spriteId = bodySprites[1][this.kind][this.variant];
					break;
				case 4:
					spriteId = itemTable[this.slotRows[2]][column];
					if (spriteId == -1) {
						spriteId = this.kind == 0 ? 95 : 167;
					}
					break;
				case 5:
					spriteId = bodySprites[2][this.kind][this.variant];
					break;
				case 6:
					spriteId = itemTable[this.slotRows[1]][column];
					if (spriteId == -1) {
						spriteId = this.kind == 0 ? 67 : 141;
					}
					break;
				case 7:
					spriteId = itemTable[this.slotRows[0]][column];
					if (spriteId == -1) {
						spriteId = this.kind == 0 ? 113 : 187;
					}
					break;
				default:
					spriteId = itemTable[this.slotRows[4]][column];
					if (spriteId == -1) {
						spriteId = this.kind == 0 ? 107 : 179;
					}
					break;
				}
				// Row 0 carries sprite id 0 in both kinds, so wearing it in a slot draws nothing
				// there.
				if (spriteId == 0 || spriteId == -1) {
					continue;
				}
				// For slot 1, these four sprite ids are swapped for 69 whenever slot 0 wears any
				// row other than row 0.
				if (part == 6 && (spriteId == 75 || spriteId == 71 || spriteId == 67 || spriteId == 73)
						&& slotRows[0] != 0) {
					spriteId = 69;
				}

				// Every sprite has a mirrored copy at id + 1, which is why requestSprites() requests
				// both ids.
				if (mirrored) {
					spriteId++;
				}

				Sprite sp;
				if ((sp = sprites[spriteId]) != null) {
					if (part == 5) {
						// The body layer shifts by the offsets during even blink periods. Because
						// x and y are not restored, layers 6 and 7 and the badge shift with it.
						if ((timer / blinkPeriod & 1L) == 0L) {
							y += offsetY;
							if (!mirrored) {
								x += offsetX;
							} else {
								x -= offsetX;
							}
						}
						// One period in three shows frame moveSpeed. Otherwise the period and
						// speed are re-rolled, with moveSpeed now in 0-3, and frame 0 is shown.
						if (timer / movePeriod % 3L == 0L) {
							sp.setFrame(moveSpeed);
						} else {
							movePeriod = GameScreen.nextRandom() % 3000 + 1000;
							moveSpeed = GameScreen.nextRandom() & 3;
							sp.setFrame(0);
						}
					}
					// Paints only when the sprite's box, placed by its anchor, overlaps the screen
					// at least in part.
					if (x - sp.getAnchorX() < width && y - sp.getAnchorY() < height
							&& x - sp.getAnchorX() > -sp.getWidth()
							&& y - sp.getAnchorY() > -sp.getHeight()) {
						sp.paint(g, x, y);
					}
				}
			}

			// Status badge above the head
			if (!hideBadge) {
				// highlighted takes precedence over the shown badge, and neither appears when the
				// player is hidden and not highlighted.
				int status = -1;
				if (highlighted) {
					status = 212;
				} else if (isShown()) {
					status = 213;
				}
				Sprite badge = status != -1 ? sprites[status] : null;
				if (badge != null) {
					// Placed 2 pixels above the top of sprite 55 and horizontally at its middle,
					// with the mirrored case measured from the other side.
					int badgeY = y - sprites[55].getAnchorY() - 2;
					int badgeX = mirrored ? x + sprites[55].getAnchorX()
							- (sprites[55].getWidth() >> 1) : x
							- sprites[55].getAnchorX() + (sprites[55].getWidth() >> 1);
					if (badgeX - badge.getAnchorX() < width
							&& badgeY - badge.getAnchorY() < height
							&& badgeX - badge.getAnchorX() > -badge.getWidth()
							&& badgeY - badge.getAnchorY() > -badge.getHeight()) {
						badge.paint(g, badgeX, badgeY);
					}
				}
			}
		}
	}

	/**
	 * timer drives the blink and frame periods used in draw.
	 */
	public final void advanceTime(int ds) {
		timer += ds;
	}

	/**
	 * Moves currentRow to the next row that costs steps and has a label,
	 * summing the step costs on the way.
	 */
	private void advance() {
		// A new row means the old bonus total no longer applies.
		bonusSteps = 0;
		if (currentRow == -1) {
			return;
		}
		int steps = 0;
		// Sums the cost of every row passed, including unlabelled ones. Rows that cost 0 or have
		// no label are stepped over until a labelled row with a cost is found.
		do {
			currentRow++;
			if (currentRow < itemTable.length) {
				steps += itemTable[currentRow][1];
			}
		} while ((currentRow < itemTable.length)
				&& ((itemTable[currentRow][1] == 0) || (!isAvailable(currentRow))));
		// Running past the last row marks everything unlocked, with -1 and no pending steps.
		if (currentRow < itemTable.length) {
			pendingSteps = steps;
		} else {
			currentRow = -1;
			pendingSteps = 0;
		}
	}

	/**
	 * Also zeroes readyCount, so recentLabels then reports only unlocks made after this snapshot.
	 */
	public final void saveSlots() {
		clearReady();
		if (savedSlots == null) {
			savedSlots = new int[5];
		}
		for (int j = 0; j < 5; j++) {
			savedSlots[j] = slotRows[j];
		}
	}

	/**
	 * saveSlots must run first to allocate savedSlots. Returns true if any of the five slots
	 * differs from the snapshot.
	 */
	public final boolean slotsChanged() {
		int j = 0;
		for (int i = 0; i < 5; i++) {
			if (savedSlots[i] == slotRows[i])
				continue;
			j = 1;
		}
		return j == 1;
	}

	public final boolean hasEntry(int entry) {
		if (entry < 0 || entry >= tallies.length) {
			return false;
		}
		return (tallies[entry] == 0) ? false : true;
	}

	/**
	 * Indexes below 5 are refused, so only rollFixedEntries writes the fixed entries.
	 */
	public final void setEntry(int entry, int taken) {
		if (entry < 5 || entry >= tallies.length) {
			return;
		}
		tallies[entry] = taken;
	}

	public final int getEntry(int i) {
		if (i < 0 || i >= tallies.length) {
			return 0;
		}
		return tallies[i];
	}

	public final String getGroup() {
		if (group == null) {
			return "";
		} else {
			return group;
		}
	}

	public final void setSlot(int key, int value) {
		if (key < 0 || key >= 5) {
			return;
		}
		slotRows[key] = value;
	}

	/**
	 * cachedHeight is static, so the first caller's kind and variant fix the value for every
	 * instance, and sprites must be set on that call.
	 */
	public final int getHeight() {
		if (cachedHeight == 0) {
			int slot = bodySprites[2][kind][variant];
			cachedHeight = sprites[slot].getAnchorY();
		}
		return cachedHeight;
	}

	public final int getSlot(int entry) {
		return slotRows[entry];
	}

	/**
	 * Reads the value column (5 or 9) of the row worn in slot i.
	 */
	public final int getValue(int i) {
		int valueColumn = kind == 0 ? 5 : 9;
		return itemTable[slotRows[i]][valueColumn];
	}

	public final String getLabel(int i) {
		int index = (kind == 0) ? 2 : 6;
		return Platform.getText(itemTable[i][index]);
	}

	public static String nameOf(int entry) {
		return Platform.getText(nameIds[entry]);
	}

	// Labels of the items unlocked since the last clearReady(), newest first
	public final String[] recentLabels() {
		// Walks backward from the row before currentRow, or from the last row when all are
		// unlocked. Example: with currentRow 9 and readyCount 2, rows 8 and 7 are returned in that
		// order if both are labelled.
		String[] strings = new String[readyCount];
		int j = readyCount;
		int k = 0;
		int index;
		if (currentRow != -1) {
			index = currentRow;
		} else {
			index = itemTable.length;
		}

		while (j > 0) {
			// Unlabelled rows were never unlock targets, so they are passed over without using up
			// a label.
			if (!(isAvailable(index - 1)) && index > 0) {
				index--;
				continue;
			}
			strings[k] = getLabel(index - 1);
			k++;
			j--;
			index--;
		}
		return strings;
	}

	public final boolean hasReady() {
		return readyCount > 0;
	}

	public final void clearReady() {
		readyCount = 0;
	}

	public final int getTotal() {
		return points + carry + score;
	}

	/**
	 * Adds earned steps. Rows of a lower tier than the context level cost
	 * half; rows of a higher tier are not unlocked.
	 */
	public final void addSteps(int remaining) {
		// Marks today as played even when the steps unlock nothing.
		countDay();
		// Across all branches points grows by exactly the amount passed in; the loop only decides
		// which rows unlock on the way.
		while (remaining > 0) {
			if (currentRow == -1 || pendingSteps <= 0) {
				points += remaining;
				return;
			}
			// A row of a higher tier blocks progress, so all remaining steps become plain points.
			if (itemTable[currentRow][0] > context.level) {
				points += remaining;
				return;
			} else if (itemTable[currentRow][0] == context.level) {
				// Example: with 400 steps and 315 pending, row 6 unlocks, the rest of 85 goes
				// toward the next row, and all 400 steps go to points.
				if (remaining >= pendingSteps) {
					points += pendingSteps;
					remaining -= pendingSteps;
					readyCount++;
					advance();
				} else {
					pendingSteps -= remaining;
					points += remaining;
					remaining = 0;
				}
			} else if (itemTable[currentRow][0] < context.level) {
				// Lower-tier rows cost half. With 200 steps and 315 pending, 400 >= 315, so 157
				// steps are spent and 43 carry on to the next row.
				if (remaining << 1 >= pendingSteps) {
					points += pendingSteps >> 1;
					remaining -= pendingSteps >> 1;
					readyCount++;
					advance();
				} else {
					pendingSteps -= remaining << 1;
					points += remaining;
					remaining = 0;
				}
			}
		}
	}

	public final String getContextTitle() {
		if (context != null) {
			return context.title;
		}
		return null;
	}

	// True if the row has a non-empty label for this kind; results are cached
	private boolean isAvailable(int index) {
		if (index < 0 || index >= itemTable.length) {
			return false;
		}
		// The cache is static and keyed by the label column, so both kinds share one array without
		// overwriting each other's flags.
		if (validFlags == null) {
			validFlags = new byte[itemTable.length][];
		}
		if (validFlags[index] == null) {
			validFlags[index] = new byte[itemTable[index].length];
		}
		int labelColumn = kind == 0 ? 2 : 6;
		if (validFlags[index][labelColumn] == 0) {
			validFlags[index][labelColumn] = 1;
			if (getLabel(index).length() > 0) {
				validFlags[index][labelColumn] = 2;
			}
		}
		if (validFlags[index][labelColumn] == 2) {
			return true;
		}
		return false;
	}

	public final boolean isShown() {
		return !hidden;
	}

	public final void setShown(boolean shown) {
		hidden = !shown;
	}

	/**
	 * Returns the full cost of the current row as seen from the start of its run of skipped rows.
	 * Example: if row 13 is labelled and rows 11 and 12 are not, the result is 530 + 400 + 400 =
	 * 1330.
	 */
	public final int stepsBeforeCurrent() {
		// all rows are unlocked
		if (currentRow == -1) {
			return 0;
		}
		// A total stored by restoreState or mergeProgress takes precedence over working it out
		// again.
		if (bonusSteps > 0) {
			return bonusSteps;
		}
		int steps = 0;
		int offset = 1;
		if (isAvailable(currentRow)) {
			steps += itemTable[currentRow][1];
		}
		// add the costs of the unlabelled rows before the current one
		while (!(isAvailable(currentRow - offset))) {
			steps += itemTable[currentRow - offset][1];
			offset += 1;
		}
		return steps;
	}

	/**
	 * Writes no "scr" key, which restoreState reads. Tally entries go in as a digit string under
	 * "ta".
	 */
	public final void putState(Hashtable saveState, boolean saveGroup) {
		saveState.put("gen", new Integer(kind));
		saveState.put("cig", new Integer(currentRow));
		saveState.put("sfg", new Integer(pendingSteps));
		saveState.put("sc", new Integer(variant));
		if (saveGroup) {
			saveState.put("gr", getGroup());
		}
		saveState.put("ta", encodeEntries());
		// Key to slot mapping: ss 4, ps 3, st 2, hr 1, ht 0; restoreState reads the same keys.
		saveState.put("ss", new Integer(slotRows[4]));
		saveState.put("ps", new Integer(slotRows[3]));
		saveState.put("st", new Integer(slotRows[2]));
		saveState.put("hr", new Integer(slotRows[1]));
		saveState.put("ht", new Integer(slotRows[0]));
	}

	/**
	 * Each tag with a positive count becomes one hashtable with keys tag, used (always 1) and
	 * count. Tags with a count of zero or less are left out.
	 */
	public final void exportTags(Vector tagList) {
		Enumeration tags = counts.keys();
		while (tags.hasMoreElements()) {
			Integer tag = (Integer) tags.nextElement();
			Integer count = (Integer) counts.get(tag);
			if (count.intValue() > 0) {
				Hashtable tagEntry = new Hashtable();
				tagEntry.put("tag", tag);
				tagEntry.put("used", new Integer(1));
				tagEntry.put("count", count);
				tagList.addElement(tagEntry);
			}
		}
	}

	// Tallies from index 5 on, one digit each
	private String encodeEntries() {
		// Values are appended in decimal with no separator, so only values 0-9 survive
		// decodeEntries. Example: entries 1, 2, 0 give "120".
		String s = "";
		for (int i = 5; i < tallies.length; i++) {
			s += tallies[i];
		}
		return s;
	}

	/**
	 * A string of n digits gives 5 + n entries, with entries 0-4 left at zero.
	 */
	private void decodeEntries(String encoded) {
		if (encoded.length() > 0) {
			tallies = new int[5 + encoded.length()];
			for (int i = 5, pos = 0; i < tallies.length; i++, pos++) {
				tallies[i] = Integer.parseInt(encoded.charAt(pos) + "");
			}
		} else {
			// Java already zeroes a new array, so the loop below leaves the values unchanged.
			tallies = new int[25];

			for (int i = 0; i < tallies.length; i++) {
				tallies[i] = 0;
			}
		}
	}

	/**
	 * Restores the state from a saved hashtable and a list of tag entries.
	 */
	public final void restoreState(Hashtable saveState, Vector tags,
			boolean restoreSlots) {
		// Restores progress, slots, tallies and tags. The hashtable must hold Integer values under
		// cig, sfg, sc and scr and a String under ta; a missing gen gives kind -1, which hides the
		// player.
		kind = saveState.get("gen") == null ? -1
				: ((Integer) saveState.get("gen")).intValue();

		if (kind != 0 && kind != 1) {
			visible = false;
		}
		currentRow = ((Integer) saveState.get("cig")).intValue();
		pendingSteps = ((Integer) saveState.get("sfg")).intValue();
		variant = ((Integer) saveState.get("sc")).intValue();
		int savedScore = ((Integer) saveState.get("scr")).intValue();
		// When carryActive is set, carry is dropped if the score rose by at least carry since the
		// last restore. Otherwise it moves into points. Either way carry ends at 0.
		if (DCLassoWonder.carryActive) {
			int remaining = savedScore - score;
			if (remaining >= carry) {
				carry = 0;
			} else {
				points += carry;
				carry = 0;
			}
		}
		score = savedScore;
		// A saved item that does not fit its slot hides the player
		if (restoreSlots) {
			// kind -1 falls back to the kind 0 columns.
			int slotColumn = kind == 1 ? 8 : 4;
			int spriteColumn = kind == 1 ? 7 : 3;
			int ssRow = saveState.get("ss") != null ? ((Integer) saveState.get("ss"))
					.intValue() : -1;
			if (ssRow > -1) {
				// A saved row is accepted only if the table assigns it to this same slot and its
				// sprite id lies between 1 and 229. Otherwise the slot keeps its row and drawing
				// is switched off.
				if (itemTable[ssRow][slotColumn] == 4 && itemTable[ssRow][spriteColumn] > 0
						&& itemTable[ssRow][spriteColumn] < 230) {
					setSlot(4, ssRow);
				} else {
					visible = false;
				}
			}
			int psRow = saveState.get("ps") != null ? ((Integer) saveState.get("ps"))
					.intValue() : -1;
			if (psRow > -1) {
				if (itemTable[psRow][slotColumn] == 3 && itemTable[psRow][spriteColumn] > 0
						&& itemTable[psRow][spriteColumn] < 230) {
					setSlot(3, psRow);
				} else {
					visible = false;
				}
			}
			int stRow = saveState.get("st") != null ? ((Integer) saveState.get("st"))
					.intValue() : -1;
			if (stRow > -1) {
				if (itemTable[stRow][slotColumn] == 2 && itemTable[stRow][spriteColumn] > 0
						&& itemTable[stRow][spriteColumn] < 230) {
					setSlot(2, stRow);
				} else {
					visible = false;
				}
			}
			int hrRow = saveState.get("hr") != null ? ((Integer) saveState.get("hr"))
					.intValue() : -1;
			if (hrRow > -1) {
				if (itemTable[hrRow][slotColumn] == 1 && itemTable[hrRow][spriteColumn] > 0
						&& itemTable[hrRow][spriteColumn] < 230) {
					setSlot(1, hrRow);
				} else {
					visible = false;
				}
			}
			int htRow = saveState.get("ht") != null ? ((Integer) saveState.get("ht"))
					.intValue() : -1;
			if (htRow > -1) {
				if (itemTable[htRow][slotColumn] == 0 && itemTable[htRow][spriteColumn] > 0
						&& itemTable[htRow][spriteColumn] < 230) {
					setSlot(0, htRow);
				} else {
					visible = false;
				}
			}
		}
		// A missing "gr" key leaves group null, and getGroup then returns an empty string.
		group = (String) saveState.get("gr");
		decodeEntries((String) saveState.get("ta"));
		// Tag counts are added to the existing map, and a saved count replaces any existing count
		// for the same tag.
		if (tags != null) {
			for (int i = 0; i < tags.size(); i++) {
				Hashtable tagEntry = (Hashtable) tags.elementAt(i);
				if (tagEntry == null || tagEntry.isEmpty()) {
					continue;
				}
				Integer tag = (Integer) tagEntry.get("tag");
				Integer count = (Integer) tagEntry.get("count");
				counts.put(tag, count);
			}
		}
		// A saved row that lost its label is moved past with advance, and the bonus total is then
		// rebuilt from pendingSteps.
		if (currentRow != -1) {
			if (!(isAvailable(currentRow))) {
				// skip to the next item
				advance();
			}
			bonusSteps = computeBonusSteps();
		}
	}

	// Name of a random tag, either one with a count or one without
	public final String pickTagName(boolean owned) {
		// tagTable values are Vectors whose first element is the name returned here.
		if (owned) {
			int target = GameScreen.nextRandom() % counts.size();
			Enumeration keys = counts.keys();
			for (int i = 0; keys.hasMoreElements() && i <= target; i++) {
				Integer tag = (Integer) keys.nextElement();
				if (i == target) {
					return (String) ((Vector) DCLassoWonder.tagTable.get(tag)).elementAt(0);
				}
			}
		} else {
			// Returns "" when counts already has as many keys as tagTable.
			if (DCLassoWonder.tagTable.size() == counts.size()) {
				return "";
			}
			// The target is chosen among the tags without a positive count.
			int target = GameScreen.nextRandom() % (DCLassoWonder.tagTable.size() - counts.size());
			Enumeration keys = DCLassoWonder.tagTable.keys();
			int i = 0;
			while (keys.hasMoreElements() && i <= target) {
				Integer tag = (Integer) keys.nextElement();
				if (getCount(tag.intValue()) > 0) {
					// Raising target along with i for each owned tag makes the match land on the
					// target-th tag without a positive count.
					target++;
					i++;
					continue;
				}
				if (i == target) {
					return (String) ((Vector) DCLassoWonder.tagTable.get(tag)).elementAt(0);
				}
				i++;
			}
		}
		return "";
	}

	/**
	 * Returns -1 both when everything is unlocked and when the current row's tier is above the
	 * context level.
	 */
	public final int getNextRow() {
		if (currentRow == -1) {
			return -1;
		}
		if (itemTable[currentRow][0] > context.level) {
			return -1;
		}
		return currentRow;
	}

	public final int getRowSlot(int i) {
		int index = (kind == 0) ? 4 : 8;
		return itemTable[i][index];
	}

	// Puts the entry-th row of the given slot into that slot
	public final void setSlotRow(int slot, int entry) {
		// Example: kind 0, slot 2 and entry 1 count rows 2 and 6 in slot 2, so slot 2 gets row 6.
		// An entry past the last matching row changes nothing.
		int index = 0;
		int slotColumn = (kind == 0) ? 4 : 8;
		int pos;
		for (int i = 0; i < itemTable.length; i++) {
			pos = itemTable[i][slotColumn];
			if (pos == slot && index == entry) {
				slotRows[slot] = i;
				return;
			} else if (pos == slot) {
				index++;
			}
		}
	}

	/**
	 * Returns the row before currentRow, or the last row once all rows are unlocked.
	 */
	public final int activeIndex() {
		return currentRow == -1 ? itemTable.length - 1 : currentRow - 1;
	}

	public final void incrementCount(int i) {
		Integer current = (Integer) counts.get(new Integer(i));
		int count = 0;
		if (current != null) {
			count = current.intValue();
		}
		count++;
		counts.put(new Integer(i), new Integer(count));
	}

	/**
	 * Must run before pickUnusedEntry or allEntriesUsed, which read usedEntries.
	 */
	public final void prepareRound(PlayerState opponent) {
		usedEntries = new boolean[25];
		rollFixedEntries(opponent);
	}

	// Random set entry not picked yet this round, -1 when none is left
	public final int pickUnusedEntry() {
		// This check ensures at least one set, unused entry exists, so the retry loop below ends
		// once a random draw hits one.
		if (allEntriesUsed()) {
			return -1;
		}
		int entry;
		do {
			entry = GameScreen.nextRandom() % 25;
		} while (!hasEntry(entry) || usedEntries[entry]);
		usedEntries[entry] = true;
		return entry;
	}

	/**
	 * Each unit of count is worth 25 steps, for example 3 gives 75, and those steps go through
	 * addSteps like any other.
	 */
	public final void awardBonus(int count) {
		addSteps(count * 25);
		extraSteps += count;
		changed = true;
	}

	public final boolean allEntriesUsed() {
		for (int i = 0; i < usedEntries.length; i++) {
			if (!usedEntries[i] && hasEntry(i)) {
				return false;
			}
		}
		return true;
	}

	// Random entry that is not set yet, -1 when all are set
	public final int pickEmptyEntry(boolean includeFixed) {
		boolean found = false;
		// Only checks whether an empty entry exists in the range. With includeFixed false the draw
		// covers 5-24 through % 20 + 5.
		for (int i = includeFixed ? 0 : 5; i < tallies.length; i++) {
			if (tallies[i] == 0) {
				found = true;
			}
		}
		if (!found) {
			return -1;
		}
		int entry;
		do {
			if (includeFixed) {
				entry = GameScreen.nextRandom() % 25;
			} else {
				entry = GameScreen.nextRandom() % 20 + 5;
			}
		} while (hasEntry(entry));
		return entry;
	}

	// Entries 0-4 compare this player with the opponent: 1 yes, 2 no
	private void rollFixedEntries(PlayerState opponent) {
		// Entry 0 is 1 only if some tag has a count, not every tag is owned and a coin flip comes
		// up 1. It is forced to 1 when every tag is owned. Each fixed entry ends as 1 or 2, so
		// hasEntry is true for all five.
		tallies[0] = getTotalCount() > 0 && counts.size() < DCLassoWonder.tagTable.size()
				&& (GameScreen.nextRandom() & 1) == 1 ? 1 : 2;
		if (DCLassoWonder.tagTable.size() == counts.size()) {
			tallies[0] = 1;
		}
		tallies[1] = (GameScreen.nextRandom() & 1) == 1 ? 1 : 2;
		// Entries 2 and 4 are 1 only when this player is strictly ahead of the opponent, on total
		// score and on total tag count.
		tallies[2] = getTotal() > opponent.getTotal() ? 1 : 2;
		tallies[3] = (GameScreen.nextRandom() & 1) == 1 ? 1 : 2;
		tallies[4] = getTotalCount() > opponent.getTotalCount() ? 1 : 2;
	}

	public final int getTotalCount() {
		if (counts == null) {
			return 0;
		}
		Enumeration keys = counts.keys();
		int total = 0;
		while (keys.hasMoreElements()) {
			Integer tag = (Integer) keys.nextElement();
			total += ((Integer) counts.get(tag)).intValue();
		}
		return total;
	}

	public final int getCount(int tag) {
		if (counts == null) {
			return 0;
		}
		Integer count;
		if ((count = (Integer) counts.get(new Integer(tag))) == null) {
			return 0;
		}
		return count.intValue();
	}

	// Label of a random labelled row of the slot other than the worn one
	public final String randomOtherLabel(int slot) {
		// Starts at the target-th row of the slot, where target comes from nextRandom() % 5. A row
		// that is worn or unlabelled moves the target on to the next row of the slot.
		int target = GameScreen.nextRandom() % 5;
		int slotColumn = kind == 0 ? 4 : 8;
		int fallback = 0;
		int seen = 0;
		for (int row = 0; row < itemTable.length; row++) {
			if (itemTable[row][slotColumn] == slot) {
				if (fallback == 0 && row != getSlot(slot) && isAvailable(row)) {
					fallback = row;
				}
				if (seen == target) {
					if (row != getSlot(slot) && isAvailable(row)) {
						return getLabel(row);
					}
					target++;
				}
				seen++;
			}
		}
		// Uses the first labelled row of the slot that is not worn. When no row qualifies this
		// falls back to row 0.
		return getLabel(fallback);
	}

	public final String getSlotLabel(int slot) {
		return getLabel(getSlot(slot));
	}

	/**
	 * Copies only tally entries that are still 0 here, then takes over the further progress and
	 * higher tag counts.
	 */
	public final void mergeFrom(PlayerState other) {
		if (other != null) {
			for (int i = 0; i < tallies.length; i++) {
				if (tallies[i] == 0) {
					tallies[i] = other.getEntry(i);
				}
			}
			if (DCLassoWonder.shareGroup) {
				group = other.group;
			}
			mergeProgress(other);
		}
	}

	/**
	 * carry follows the same rule as in restoreState. score is then set to the other player's
	 * whole total, not to its score field alone.
	 */
	public final void syncScore(PlayerState other) {
		int total = other.getTotal();
		if (other.score - score >= carry) {
			carry = 0;
		} else {
			points += carry;
			carry = 0;
		}
		score = total;
	}

	// Takes over the further progression and the higher tag counts
	public final void mergeProgress(PlayerState other) {
		// Moves forward only. If this player has finished or is ahead, its row stays; if the other
		// has finished, this one is marked finished too.
		if (currentRow != -1 && other.currentRow != -1 && currentRow < other.currentRow) {
			currentRow = other.currentRow;
			pendingSteps = other.pendingSteps;
			bonusSteps = computeBonusSteps();
		} else if (currentRow != -1 && other.currentRow == -1) {
			currentRow = -1;
			pendingSteps = 0;
			bonusSteps = 0;
		}
		// Only tags listed in tagTable are compared, and a tag absent here is added only with a
		// positive count.
		Enumeration keys = DCLassoWonder.tagTable.keys();
		while (keys.hasMoreElements()) {
			Integer tag = (Integer) keys.nextElement();
			Integer otherCount = new Integer(other.getCount(tag.intValue()));
			if (counts.containsKey(tag)) {
				if (getCount(tag.intValue()) < other.getCount(tag.intValue())) {
					counts.remove(tag);
					counts.put(tag, otherCount);
				}
				continue;
			}
			if (other.getCount(tag.intValue()) > 0 && otherCount.intValue() > 0) {
				counts.put(tag, otherCount);
			}
		}
	}

	public static int getItemTableSize() {
		return itemTable.length;
	}

	public final int getEarned() {
		return points + carry;
	}

	/**
	 * Gives a non-zero total only when pendingSteps exceeds the current row's own cost, meaning
	 * skipped rows were rolled in. Example: row 13 with 1330 pending sums 530, 400 and 400,
	 * stopping at 1330.
	 */
	private int computeBonusSteps() {
		int steps = 0;
		if (currentRow == -1) {
			return 0;
		}
		int row = currentRow;
		if (pendingSteps > itemTable[currentRow][1]) {
			while (pendingSteps > steps && row > 0) {
				steps += itemTable[row][1];
				row--;
			}
		}
		return steps;
	}

	// UTC day number (days since the epoch) of the last absence check; 0 means not stamped yet
	public int lastDay;

	/**
	 * Set only by reset, and written and read by save and load.
	 */
	private boolean registered;

	// Days on which steps were earned, and the UTC day last counted
	private int daysPlayed;
	/**
	 * Package-visible, unlike daysPlayed.
	 */
	int playedDay;

	public final boolean isRegistered() {
		return registered;
	}

	/**
	 * Starts a fresh avatar for the current kind and variant: the first row of each slot, the
	 * default status, and no progress, scores, answers or tags. register marks the player
	 * registered (true) or not (false).
	 */
	public final void reset(boolean register) {
		// Rebuilds the starting slots the same way the constructor does, using the current kind.
		int slotColumn = kind == 0 ? 4 : 8;
		for (int slot = 0; slot < slotRows.length; slot++) {
			slotRows[slot] = -1;
		}
		for (int j = 0; j < itemTable.length; j++) {
			if (slotRows[itemTable[j][slotColumn]] == -1) {
				slotRows[itemTable[j][slotColumn]] = j;
			}
		}
		// Setting currentRow to 0 first matters, since advance returns at once on -1 and the first
		// stop is then found exactly as in the constructor.
		currentRow = 0;
		advance();
		readyCount = 0;
		score = 0;
		points = 0;
		carry = 0;
		extraSteps = 0;
		changed = false;
		counts = new Hashtable();
		tallies = new int[25];
		group = Platform.getText(268);
		registered = register;
	}

	public final int getDaysPlayed() {
		return daysPlayed;
	}

	// Counts the current UTC day once, the first time steps are earned on it
	private void countDay() {
		// 86400000 ms is one day, so this is the whole number of days since the epoch in UTC.
		int today = (int) (System.currentTimeMillis() / 86400000L);
		if (today != playedDay) {
			playedDay = today;
			daysPlayed++;
		}
	}
}
