import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Build tool: one level drawn as rows of characters. '#' is wall (tile 0), '.' and ',' are the
 * level's two floors, a digit is a point (MainGame.spawnAt) on floor; the other characters are
 * given a meaning by unit, wallUnit, item, door and piece. Writes the map (MapView.loadMap), the
 * items-and-units block (MainGame.loadMapBlock) and the script (ScriptVm).
 */
class Level {
	final int mapId;
	final int itemsId;
	final int scriptId;
	final String[] rows;
	final int floor;
	final int floor2;
	final Map<Character, int[]> units = new HashMap<Character, int[]>();
	final Map<Character, Boolean> inWall = new HashMap<Character, Boolean>();
	final Map<Character, Integer> items = new HashMap<Character, Integer>();
	final Map<Character, Character> doors = new HashMap<Character, Character>();
	final List<Character> pieces = new ArrayList<Character>();
	final List<Script> scripts = new ArrayList<Script>();

	// floor and floor2 are tile values 1-100 (tile t draws sprite t - 1)
	Level(int mapId, int itemsId, int scriptId, int floor, int floor2, String... rows) {
		this.mapId = mapId;
		this.itemsId = itemsId;
		this.scriptId = scriptId;
		this.floor = floor;
		this.floor2 = floor2;
		this.rows = rows;
	}

	// Units at c: side (0 the player, -1 none), type, facing, the two map params (255: none)
	Level unit(char c, int side, int type, int facing, int param, int last) {
		units.put(c, new int[] { side & 0xff, type, facing, param, last });
		return this;
	}

	Level unit(char c, int side, int type, int facing) {
		return unit(c, side, type, facing, 255, 255);
	}

	// A unit standing in a wall cell, such as a door in its pocket
	Level wallUnit(char c, int side, int type, int facing) {
		inWall.put(c, true);
		return unit(c, side, type, facing);
	}

	Level item(char c, int type) {
		items.put(c, type);
		return this;
	}

	// Cells c are door cells of the one unit at character unit
	Level door(char c, char unit) {
		doors.put(c, unit);
		return this;
	}

	// Cells c form the next piece (MainGame.spawnNearTile)
	Level piece(char c) {
		pieces.add(c);
		return this;
	}

	// The level's script, then each script that a halt goes on to
	Level script(Script script) {
		scripts.add(script);
		return this;
	}

	int width() {
		return rows[0].length();
	}

	int tileAt(int x, int y) {
		char c = rows[y].charAt(x);
		if (c == '#' || inWall.containsKey(c)) {
			return 0;
		}
		return c == ',' ? floor2 : floor;
	}

	// The index in MainGame's units of the one unit at c, for the script to send events to
	int indexOf(char c) {
		return unitIndexes().get(c);
	}

	void write() throws IOException {
		writeMap();
		writeItems();
		for (int i = 0; i < scripts.size(); i++) {
			String name = "/level" + (scriptId + i) + ".scr";
			ResourceGenerator.name(scriptId + i, name);
			ResourceGenerator.write(name, scripts.get(i).bytes());
		}
	}

	void writeMap() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] { 'A', 'V', 'M', 'P', 1, 0, 0, 0 });
		bytes.write(width());
		bytes.write(rows.length);
		int run = 0;
		int tile = -1;
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < width(); x++) {
				int t = tileAt(x, y);
				if (t != tile || run == 255) {
					if (run > 0) {
						bytes.write(run);
						bytes.write(tile);
					}
					tile = t;
					run = 0;
				}
				run++;
			}
		}
		bytes.write(run);
		bytes.write(tile);
		String name = "/level" + mapId + ".map";
		ResourceGenerator.name(mapId, name);
		ResourceGenerator.write(name, bytes.toByteArray());
	}

	void writeItems() throws IOException {
		ByteArrayOutputStream points = new ByteArrayOutputStream();
		ByteArrayOutputStream itemTable = new ByteArrayOutputStream();
		ByteArrayOutputStream flags = new ByteArrayOutputStream();
		ByteArrayOutputStream unitTable = new ByteArrayOutputStream();
		int[][] pointAt = new int[10][];
		List<List<int[]>> pieceCells = new ArrayList<List<int[]>>();
		for (int i = 0; i < pieces.size(); i++) {
			pieceCells.add(new ArrayList<int[]>());
		}
		Map<Character, Integer> index = unitIndexes();
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < width(); x++) {
				char c = rows[y].charAt(x);
				if (c >= '0' && c <= '9') {
					pointAt[c - '0'] = new int[] { x, y };
				} else if (items.containsKey(c)) {
					itemTable.write(new byte[] { (byte) (int) items.get(c), (byte) x, (byte) y });
				} else if (doors.containsKey(c)) {
					flags.write(new byte[] { 5, (byte) (int) index.get(doors.get(c)), (byte) x, (byte) y });
				} else if (pieces.contains(c)) {
					pieceCells.get(pieces.indexOf(c)).add(new int[] { x, y });
				} else if (units.containsKey(c)) {
					int[] u = units.get(c);
					unitTable.write(new byte[] { (byte) u[0], (byte) u[1], (byte) x, (byte) y, (byte) u[2], (byte) u[3], (byte) u[4] });
				}
			}
		}
		for (int i = 0; i < pointAt.length && pointAt[i] != null; i++) {
			points.write(new byte[] { 0, (byte) pointAt[i][0], (byte) pointAt[i][1] });
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		table(bytes, points);
		bytes.write(pieceCells.size());
		for (List<int[]> cells : pieceCells) {
			bytes.write(cells.size());
		}
		for (List<int[]> cells : pieceCells) {
			for (int[] cell : cells) {
				bytes.write(cell[0]);
				bytes.write(cell[1]);
			}
		}
		table(bytes, itemTable);
		table(bytes, new ByteArrayOutputStream());
		table(bytes, flags);
		table(bytes, unitTable);
		String name = "/level" + itemsId + ".dat";
		ResourceGenerator.name(itemsId, name);
		ResourceGenerator.write(name, bytes.toByteArray());
	}

	// Unit indexes as MainGame.parseUnits gives them: the player first, then the others in order
	// (a character used by several units maps to the last of them)
	Map<Character, Integer> unitIndexes() {
		Map<Character, Integer> index = new HashMap<Character, Integer>();
		int next = 0;
		for (Character c : units.keySet()) {
			for (String row : rows) {
				if (units.get(c)[0] == 0 && row.indexOf(c) >= 0) {
					next = 1;
				}
			}
		}
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < width(); x++) {
				char c = rows[y].charAt(x);
				int[] unit = units.get(c);
				if (unit != null && unit[0] != 0 && unit[1] != 17) {
					index.put(c, next++);
				}
			}
		}
		return index;
	}

	// A table opened by its byte length, little-endian
	static void table(ByteArrayOutputStream bytes, ByteArrayOutputStream table) throws IOException {
		ResourceGenerator.little(bytes, table.size(), 2);
		table.writeTo(bytes);
	}
}
