import java.io.IOException;

/**
 * Build tool: the predator campaign, levels 6-11. The player is the predator: unit 'P' of
 * type 1 on side 0 (homing plasma, the disc, 150 hit points). Legend as in Levels: '#' wall,
 * '.' and ',' floors, digits points, items from Levels.items; units and doors as each level names them.
 * Each level wins from a timer slot a second after its last kill, so that the kill is seen.
 */
class PredatorLevels {
	static final int OPEN = Levels.OPEN;
	static final int SIDE = Levels.SIDE;
	static final int WALK = Levels.WALK;

	static void write() throws IOException {
		theHuntBegins().write();
		rivalClan().write();
		colonyStreets().write();
		marineOutpost().write();
		alienNest().write();
		finalTrophy().write();
	}

	// Level 6: jungle to the west, the marines' compound to the east behind a door that opens
	// by itself; two soldiers patrol the jungle, three hold the compound. Kill all 5
	static Level theHuntBegins() {
		Script s = new Script();
		s.on(Script.INIT).dialog(14).camera(2).timer(1, 3);
		s.slot().cameraBack();
		s.on(Script.DIED).load(Script.DEAD_ID).push(0).jumpEqual("end")
				.inc(0).load(0).push(5).jumpEqual("won")
				.load(0).push(1).jumpNotEqual("end")
				.dialog(16).jump("end")
				.label("won").timer(3, 1)
				.label("end");
		s.slot().win();
		return Levels.items(new Level(19, 20, 21, 45, 65,
				"########################################",
				"#P.....,,,.............#...............#",
				"#......,,,.............#..m.........m..#",
				"#..k...,,,.............#...............#",
				"#......,,,.....m.......#......,,,......#",
				"#......,,,.............D......,,,......#",
				"####...,,,....0........=......,,,...+..#",
				"#......,,,.............=...............#",
				"#......,,,,,,,,,,......#.......m.......#",
				"#.+....,,,,,,,,,,......#...............#",
				"#..............n.......#####.....#######",
				"#..........................#.....#.....#",
				"#.....k....................#.....#..k..#",
				"#..........................#.........+.#",
				"########################################"))
				.unit('P', 0, 1, 2).unit('m', 2, 0, 6).unit('n', 2, 0, 0, 0, 0)
				.wallUnit('D', -1, 9, 0).door('=', 'D')
				.script(s);
	}

	// Level 7: a rival predator, neutral at first, walks into the aliens' lair (a random one of
	// points 0 and 1); after 15 to 36 seconds it turns on everyone and its hunt wakes the aliens
	// sleeping in the back room. Kill the rival and the 9 aliens
	static Level rivalClan() {
		Level level = Levels.items(new Level(22, 23, 24, 15, 35,
				"##########################################",
				"#.........#...............,,,,...........#",
				"#..P......#...............,,,,....a......#",
				"#.........#.....R.........,,,,...........#",
				"#..k......#...............,,,,.......0...#",
				"#.........#......##.......,,,,...a.......#",
				"#.................#.......,,,,...........#",
				"#.......s.........#........,,,,..a########",
				"#.........#.................,,,,..#.z.z..#",
				"#.........#.......##.........,,,,........#",
				"#.........#..................,,,,2...z.1.#",
				"#.........#..................,,,,....z...#",
				"#..k......#......##.....k....,,,,.#.z.z..#",
				"##########################################"))
				.unit('P', 0, 1, 2).unit('R', -1, 1, 2).unit('a', 1, 2, 6).unit('z', 1, 2, 6, 2, 1);
		int rival = level.indexOf('R');
		Script s = new Script();
		// the rival walks to point 0 + 2 * r / 8 (send 0x0c of a computed value); slot 1 runs after
		// 15 + 25 * r / 8 seconds (timer 0x0f of a computed value, kept in register 0)
		s.on(Script.INIT).dialog(17)
				.push(rival).push(WALK).push(0).push(2).mix().op(0x0c)
				.push(1).push(15).push(40).random().duplicate().store(0).op(0x0f);
		s.slot().load(2).push(1).jumpEqual("end")
				.send(rival, SIDE, 2).dialog(18)
				.label("end").broadcast(1, OPEN, 0);
		// register 2: the rival is dead; register 1: kills
		s.on(Script.DIED).load(Script.DEAD_ID).push(0).jumpEqual("end")
				.load(Script.DEAD_ID).push(rival).jumpNotEqual("count")
				.push(1).store(2)
				.label("count").inc(1).load(1).push(10).jumpEqual("won").jump("end")
				.label("won").timer(3, 1)
				.label("end");
		s.slot().win();
		return level.script(s);
	}

	// Level 8: broad streets between colony blocks, covered by 3 plasma turrets and a launcher.
	// The stalker sleeps in the south; the launcher in the corner wakes it when it fires at the
	// player taking power, rapid fire and a healing shard. Kill the stalker and the turrets
	static Level colonyStreets() {
		Level level = Levels.items(new Level(25, 26, 27, 25, 75,
				"##############################################",
				"#P...........................................#",
				"#............................................#",
				"#....................M...............T.......#",
				"#......####.......#####.......####...........#",
				"#......####.......#####.......####.........k.#",
				"#..k...####.......#####.......####...........#",
				"#......####...T...#####.......####...........#",
				"#............................................#",
				"#,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,#",
				"#,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,#",
				"#............................................#",
				"#......####.......#####......................#",
				"#..!...####.......#####......................#",
				"#......####...T...#####......................#",
				"#......####.......#####...............p......#",
				"#.....................................k0.....#",
				"#..............................S......!......#",
				"#..........................................L.#",
				"##############################################"))
				.unit('P', 0, 1, 2).unit('S', 1, 27, 6, 0, 1).unit('T', 2, 10, 4)
				.unit('L', 2, 26, 0, 1, 255).unit('M', 2, 26, 0, 1, 255);
		int stalker = level.indexOf('S');
		int launcher = level.indexOf('L');
		Script s = new Script();
		// register 0: turrets left, 1: stalker left, 3: both
		s.on(Script.INIT).dialog(19).push(3).store(0).push(1).store(1);
		// launcher L fires: the stalker wakes; launcher M is not counted
		s.on(Script.DIED).load(Script.DEAD_ID).push(0).jumpEqual("end")
				.load(Script.DEAD_ID).push(launcher).subtract(2).load(2).push(0).jumpNotEqual("other")
				.call(stalker, OPEN).dialog(20).jump("end")
				.label("other").load(Script.DEAD_ID).push(level.indexOf('M')).jumpEqual("end")
				.load(Script.DEAD_ID).push(stalker).jumpEqual("stalker")
				.dec(0).jump("left")
				.label("stalker").dec(1)
				.label("left").load(0).load(1).add(3).load(3).push(0).jumpEqual("won").jump("end")
				.label("won").timer(2, 1)
				.label("end");
		s.slot().win();
		return level.script(s);
	}

	// Level 9: soldiers and a gun turret hold the yard, grenadiers the outpost; destroying the
	// control center drops the force field before the landing pad, and reaching the pad wins
	static Level marineOutpost() {
		Level level = Levels.items(new Level(28, 29, 30, 55, 5,
				"############################################",
				"#......#...............#...........#.......#",
				"#..P...#....m..........#....g......#.......#",
				"#......#...............#...........#...0...#",
				"#......D.......G.......#.....C.....#.......#",
				"#......=...............#...........#...X...#",
				"#......=.......,,,.....#...........#.......#",
				"#..*...#.......,,,...........g.....#.......#",
				"#......#.......,,,.................F.......#",
				"#......#....m..,,,.........c.......|.......#",
				"#......#...........c.......*.......|.......#",
				"########...........m...#...........#.......#",
				"############################################"))
				.unit('P', 0, 1, 2).unit('m', 2, 0, 6).unit('g', 2, 20, 6).unit('G', 2, 11, 6)
				.unit('C', 2, 15, 0).unit('X', 2, 24, 0, 17, 0)
				.wallUnit('D', -1, 9, 0).door('=', 'D').wallUnit('F', -1, 23, 0).door('|', 'F');
		int center = level.indexOf('C');
		Script s = new Script();
		s.on(Script.INIT).dialog(21);
		s.on(Script.DIED).load(Script.DEAD_ID).push(center).jumpNotEqual("pad")
				.send(level.indexOf('F'), OPEN, 0).dialog(22).jump("end")
				.label("pad").load(Script.DEAD_ID).push(level.indexOf('X')).jumpNotEqual("end").timer(2, 1)
				.label("end");
		s.slot().win();
		return level.script(s);
	}

	// Level 10: survive 2 minutes in the nest. Eggs and aliens; two spawners send aliens out of
	// the holes above the middle, an ambush waits in the east nook
	static Level alienNest() {
		Script s = new Script();
		s.on(Script.INIT).dialog(23).clock(2).timer(1, 20).timer(2, 60);
		s.slot().dialog(24);
		s.slot().dialog(25);
		s.on(Script.TIME_UP).win();
		return Levels.items(new Level(31, 32, 33, 85, 35,
				"########################################",
				"#e.......#..........,,........#vvv...Ye#",
				"#........#....e.....,,...e....#vvv.....#",
				"#........#..........,,........#........#",
				"#..............qqq.......www...........#",
				"#..k...........qqqS....T.www.......+...#",
				"###..................................###",
				"#...................,P0,...............#",
				"###......................a...........###",
				"#......................................#",
				"#......................................#",
				"#........#..........,,........#........#",
				"#e.......#....e.....,,...e....#.......e#",
				"#........#.k........,,........#........#",
				"########################################"))
				.unit('P', 0, 1, 0).unit('a', 1, 2, 4).unit('e', 1, 5, 0)
				.unit('S', 1, 18, 2, 2, 0).unit('T', 1, 18, 6, 2, 1).unit('Y', 1, 25, 6, 2, 2)
				.piece('q').piece('w').piece('v')
				.script(s);
	}

	// Level 11: marines hold the hall before the queen's chamber; near its door she wakes, the
	// door opens and she comes out into the hall (point 1). Kill the queen
	static Level finalTrophy() {
		Level level = Levels.items(new Level(34, 35, 36, 95, 85,
				"############################################",
				"#..........#.........,,,.........#.........#",
				"#..........#......,,,,,,,,,......#.........#",
				"#..........#.....,,,,,Q,,,,,.....#.........#",
				"#..........#......,,,,,,,,,......#.........#",
				"#..........#.........,0,.........#.........#",
				"#..........#########====D#########....*....#",
				"#..........................................#",
				"#.....................X....................#",
				"#..........................................#",
				"#.....##.......##.....1....##.......##.....#",
				"#.....##...m...##..........##...m...##.....#",
				"#..................s..c...g................#",
				"#.................m..............g.........#",
				"#......*...................................#",
				"#..P.......................................#",
				"############################################"))
				.unit('P', 0, 1, 0).unit('m', 2, 0, 4).unit('g', 2, 20, 4).unit('Q', 1, 21, 4, 1, 1)
				.unit('X', 2, 24, 0, 17, 0).wallUnit('D', -1, 22, 0).door('=', 'D');
		int queen = level.indexOf('Q');
		Script s = new Script();
		s.on(Script.INIT).dialog(26);
		// the queen dies: won; the trigger at the door: she wakes; the first marine: dialog 27
		s.on(Script.DIED).load(Script.DEAD_ID).push(queen).jumpNotEqual("door").timer(2, 1).jump("end")
				.label("door").load(Script.DEAD_ID).push(level.indexOf('X')).jumpNotEqual("marine")
				.dialog(28).send(level.indexOf('D'), OPEN, 0).call(queen, OPEN).jump("end")
				.label("marine").load(Script.DEAD_ID).push(0).jumpEqual("end")
				.load(0).push(0).jumpNotEqual("end").inc(0).dialog(27)
				.label("end");
		s.slot().win();
		return level.script(s);
	}
}
