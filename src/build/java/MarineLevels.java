import java.io.IOException;

/**
 * Build tool: the marine campaign's levels 2 to 5. Map legend as in Levels; units, doors and
 * pieces as each level names them. A sleeping body gets map param 254, a point no map has
 * (MainGame.parseUnits skips setParams for param 255, so it would not sleep).
 */
class MarineLevels {
	static final int OPEN = Levels.OPEN;
	static final int CLOSE = Levels.CLOSE;
	static final int WALK = Levels.WALK;
	static final int NOWHERE = 254;

	static void write() throws IOException {
		hiveApproach().write();
		corporateLab().write();
		reactorCore().write();
		theQueen().write();
	}

	// Level 2: burn the 3 eggs in the cavern; the tunnel door opens, aliens pour out of the
	// nest (spawner) and the marine runs the tunnel to the exit
	static Level hiveApproach() {
		Level level = Levels.items(new Level(40, 41, 42, 43, 66,
				"########################################",
				"#.......#..............................#",
				"#.......#...,,,,.............e.........#",
				"#..P....=..,,,,,,.......,,,............#",
				"#.......=..,,,,,,......,,,,,.....a.....#",
				"#.......D...,,,,.......,,,,,...........#",
				"#.......#..............,,,,,...........#",
				"#.......#.....a..........c.............#",
				"#.......#............................g.#",
				"#.......#.......f....a.........*.......#",
				"#.......#..............................#",
				"###########################L--##########",
				"#.......###############.......,,,......#",
				"#...1...###############......,,,,,.....#",
				"#...X...#..,,,,.....##......T,,,,,.....#",
				"#.......#.,,,0,,....##........,,,....2.#",
				"#.......#..,,,,...S.##.................#",
				"#..........,,,.........................#",
				"#......................c...............#",
				"#.......#..............................#",
				"#.......#########......#################",
				"########################################"))
				.unit('P', 0, 0, 2).unit('a', 1, 2, 6)
				.unit('e', 1, 5, 4).unit('f', 1, 5, 4).unit('g', 1, 5, 4)
				.wallUnit('D', -1, 9, 0).door('=', 'D').wallUnit('L', -1, 22, 0).door('-', 'L')
				.unit('S', 1, 16, 2, 2, 0).unit('T', 1, 24, 0, 2, 2).unit('X', 1, 24, 0, 17, 1);
		Script s42 = new Script();
		s42.on(Script.INIT).dialog(3).send(level.indexOf('S'), CLOSE, 0);
		s42.on(Script.DIED).load(Script.DEAD_ID).push(level.indexOf('e')).jumpEqual("egg")
				.load(Script.DEAD_ID).push(level.indexOf('f')).jumpEqual("egg")
				.load(Script.DEAD_ID).push(level.indexOf('g')).jumpNotEqual("end")
				.label("egg").inc(0).load(0).push(3).jumpNotEqual("end")
				.halt()
				.label("end");
		Script s43 = new Script();
		s43.on(Script.INIT).dialog(4).send(level.indexOf('L'), OPEN, 0).send(level.indexOf('S'), OPEN, 0);
		s43.on(Script.DIED).load(Script.DEAD_ID).push(level.indexOf('T')).jumpNotEqual("exit")
				.dialog(5).jump("end")
				.label("exit").load(Script.DEAD_ID).push(level.indexOf('X')).jumpNotEqual("end")
				.win()
				.label("end");
		return level.script(s42).script(s43);
	}

	// Level 3: company soldiers, a grenadier and a turret guard the lab; destroying the control
	// center drops the force field, the scientist hiding by the crates runs for the exit wing
	// and the marine follows
	static Level corporateLab() {
		Level level = Levels.items(new Level(44, 45, 46, 24, 93,
				"############################################",
				"#............#..........o.O..............C.#",
				"#............F....,,,,,,,,i,,,,,...........#",
				"#..1.........|....,,,,,,,,,,,,,,.....g.....#",
				"#..X.........|....,,,,,,,,,,,,,,...........#",
				"#...,,,,.....#.........................m...#",
				"#...,,,,..0..#...s...######................#",
				"#............#.......######...........T....#",
				"#............#.......######................#",
				"#............#.............................#",
				"######################################..####",
				"#.........#..........................#.!...#",
				"#.........#..o.o......,,,,,,.........#.....#",
				"#....+....#..O........,,,,,,.........#..m..#",
				"#.........=......m....,,,,,,...............#",
				"#..P......=...........,,,,,,......m........#",
				"#.........D..o.O..............######.......#",
				"#.........#...................######...+...#",
				"#...c.....#........m..........######.......#",
				"#.........#.................O.o..........o.#",
				"############################################"))
				.unit('P', 0, 0, 2).unit('m', 2, 0, 6).unit('g', 2, 20, 4).unit('T', 2, 11, 4)
				.unit('C', 2, 15, 4).unit('i', -1, 6, 6).unit('o', -1, 12, 0).unit('O', -1, 13, 0)
				.wallUnit('D', -1, 9, 0).door('=', 'D').wallUnit('F', -1, 23, 0).door('|', 'F')
				.unit('X', 1, 24, 0, 17, 1);
		Script s = new Script();
		s.on(Script.INIT).dialog(6);
		s.on(Script.DIED).load(Script.DEAD_ID).push(level.indexOf('C')).jumpNotEqual("exit")
				.send(level.indexOf('F'), OPEN, 0).send(level.indexOf('i'), WALK, 0)
				.dialog(7).timer(2, 2).jump("end")
				.label("exit").load(Script.DEAD_ID).push(level.indexOf('X')).jumpNotEqual("end")
				.win()
				.label("end");
		s.slot().dialog(8);
		return level.script(s);
	}

	// Level 4: 3 minutes to kill 8 aliens around the reactor; they crawl out of the north-west
	// vents, after 4 kills out of the south-east vents instead, and a launcher spits acid east
	static Level reactorCore() {
		Level level = Levels.items(new Level(47, 48, 49, 55, 35,
				"########################################",
				"#..................#...................#",
				"#.vvvv.............#.............+.....#",
				"#.vvvv..A..............................#",
				"#...................................a..#",
				"#....a....,,,,,,,,,,,,,,,,,,,,.........#",
				"#.........,########..########,.........#",
				"#.........,########p.########,.........#",
				"#..##.....,##################,.....##..#",
				"#..##.....,##################,....L##..#",
				"#.........,##################,.........#",
				"#.........,##################,.........#",
				"#.........,,,,,,,,,,,,,,,,,,,,.........#",
				"#......................................#",
				"#.....+...........a...........B........#",
				"#.................................uuuu.#",
				"#..................#..............uuuu.#",
				"#........P.........#...................#",
				"########################################"))
				.unit('P', 0, 0, 0).unit('a', 1, 2, 4)
				.unit('A', 1, 18, 4, 2, 0).unit('B', 1, 18, 0, 2, 1).unit('L', 1, 19, 6, 5, 255)
				.piece('v').piece('u');
		int a = level.indexOf('A');
		int b = level.indexOf('B');
		Script s = new Script();
		// register 1: the kills needed; register 0: the kills so far
		s.on(Script.INIT).dialog(9).clock(3).send(b, CLOSE, 0).push(8).store(1);
		s.on(Script.TIME_UP).lose();
		s.on(Script.DIED).load(Script.DEAD_ID).push(0).jumpEqual("end")
				.inc(0).load(0).duplicate().load(1).jumpLess("more")
				.pop().cancel(Script.TIME_UP).win().jump("end")
				.label("more").push(4).jumpNotEqual("end")
				.dialog(10).send(a, CLOSE, 0).send(b, OPEN, 0)
				.label("end");
		return level.script(s);
	}

	// Level 5: past a spitter and a nest ambush into the queen's chamber; the first egg burnt
	// wakes the hive and the queen; kill her
	static Level theQueen() {
		Level level = Levels.items(new Level(50, 51, 52, 85, 36,
				"############################################",
				"#........####y#####nnnn#####################",
				"#........####.#####.........##.............#",
				"#..P.....####.#####.........#..e.#...,...b.#",
				"#...........................#....#,,,,,....#",
				"#......................T...!.....,,,,,,,...#",
				"#....................c..........,,,g,,,,...#",
				"#...............................,,,,,,,,,..#",
				"#........##########.........#...,,,,,,Q,,..#",
				"#..*.....##########.....a...#...,#,,,,,,,..#",
				"#........##########.........#....#,,,,,,...#",
				"###################nnnn######..f..,,,,,....#",
				"############################.............b.#",
				"############################*..............#",
				"############################################"))
				.unit('P', 0, 0, 2).unit('y', 1, 8, 4).unit('T', 1, 25, 0, 2, 0)
				.unit('a', 1, 2, 2, NOWHERE, 1).unit('b', 1, 2, 6, NOWHERE, 1)
				.unit('e', 1, 5, 6).unit('f', 1, 5, 6).unit('g', 1, 5, 6)
				.unit('Q', 1, 21, 6, NOWHERE, 1)
				.piece('n');
		Script s = new Script();
		s.on(Script.INIT).dialog(11);
		s.on(Script.DIED).load(Script.DEAD_ID).push(0).jumpEqual("end")
				.load(Script.DEAD_ID).push(level.indexOf('Q')).jumpNotEqual("trigger")
				.win().jump("end")
				// the ambush wakes the guard of the chamber door
				.label("trigger").load(Script.DEAD_ID).push(level.indexOf('T')).jumpNotEqual("eggs")
				.call(level.indexOf('a'), OPEN).jump("end")
				// the first egg burnt wakes every alien and the queen
				.label("eggs").load(Script.DEAD_ID).push(level.indexOf('e')).jumpEqual("egg")
				.load(Script.DEAD_ID).push(level.indexOf('f')).jumpEqual("egg")
				.load(Script.DEAD_ID).push(level.indexOf('g')).jumpNotEqual("end")
				.label("egg").inc(0).load(0).push(1).jumpNotEqual("end")
				.dialog(12).broadcast(1, OPEN, 0)
				.label("end");
		return level.script(s);
	}
}
