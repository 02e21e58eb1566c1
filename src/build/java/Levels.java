import java.io.IOException;

/**
 * Build tool: the menu background and the 11 levels. Map legend: '#' wall, '.' and ',' floors,
 * digits points; units, items and door cells as each level names them.
 * Items: '+' medkit (0), 'h' marine health station (1), '!' ammo: rapid fire (2),
 * '*' full medkit (3), 'k' predator healing shard (4), 'c' checkpoint (5), 's' shield (6), 'p' power (7).
 */
class Levels {
	// Unit.receiveEvent params
	static final int OPEN = 0;
	static final int CLOSE = 1;
	static final int SIDE = 2;
	static final int WALK = 3;

	static Level items(Level level) {
		return level.item('+', 0).item('h', 1).item('!', 2).item('*', 3).item('k', 4).item('c', 5).item('s', 6).item('p', 7);
	}

	static void write() throws IOException {
		menu().write();
		landingZone().write();
		MarineLevels.write();
		PredatorLevels.write();
	}

	// Marines (side 2) and aliens (side 1) fight while the menu scrolls; spawners keep both coming
	static Level menu() {
		return new Level(94, 95, -1, 71, 72,
				"########################",
				"#......................#",
				"#..m....0.....1....a...#",
				"#..........,,,.........#",
				"#.S...m....,,,.....a.T.#",
				"#..........,,,.........#",
				"#######....,,,....######",
				"#..........,,,.........#",
				"#..m.......,,,......a..#",
				"#......................#",
				"#......................#",
				"########################")
				.unit('m', 2, 0, 2, 1, 0).unit('a', 1, 2, 6, 0, 0)
				.unit('S', 2, 16, 2, 0, 0).unit('T', 1, 16, 6, 2, 1);
	}

	// Level 1: three rooms joined by doors that open by themselves; kill the 4 aliens
	static Level landingZone() {
		Script s = new Script();
		s.on(Script.INIT).dialog(0).camera(1).timer(1, 3);
		s.slot().cameraBack().dialog(1);
		s.on(Script.DIED).load(Script.DEAD_ID).push(0).jumpEqual("end")
				.inc(0).load(0).push(4).jumpEqual("won")
				.load(0).push(2).jumpNotEqual("end")
				.dialog(2).jump("end")
				.label("won").win()
				.label("end");
		return items(new Level(37, 38, 39, 1, 11,
				"################################",
				"#.......#..........#...........#",
				"#.P.....=..........|.......a...#",
				"#.......=....a.....|...........#",
				"#..+....D..........E...,,,.....#",
				"#.......#....c.....#...,,,..a..#",
				"#.......#.....!....#...,,,...h.#",
				"#.......#..........#.....a.....#",
				"################################"))
				.unit('P', 0, 0, 2).unit('a', 1, 2, 6)
				.wallUnit('D', -1, 9, 0).door('=', 'D').wallUnit('E', -1, 9, 0).door('|', 'E')
				.script(s);
	}
}
