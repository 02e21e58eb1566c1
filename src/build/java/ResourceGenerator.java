import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build tool, not game code: writes /resources.dat and every resource the game reads by id
 * (placeholder images, animation sheets, the unit data table, strings in three languages,
 * sounds and, through Levels, the level data) into the jar's resource folder.
 * Run by the Maven build: java ResourceGenerator <src/build> <output folder>.
 */
public class ResourceGenerator {
	// Resource ids (indexes into the name list of /resources.dat)
	static final int STRING_BLOCKS = 0;
	/**
	 * The five blocks hold 2 + 33 + 20 + 44 + 12 = 111 strings, the size of the texts table in
	 * writeStrings. Blocks take resource ids 0 to 4, so the first sound id comes right after them.
	 */
	static final int[] BLOCK_SIZES = { 2, 33, 20, 44, 12 };
	static final int SOUND_PICKUP = 5;
	static final int SOUND_MENU = 6;
	static final int DATA_TABLE = 108;
	static final int PROGRESS = 109;
	/**
	 * Images take resource ids 110 onward, in IMAGES order. The names list is sized to end with
	 * the last image.
	 */
	static final int FIRST_IMAGE = 110;
	static final String[] LOCALES = { "en", "es", "pt" };
	static final String[] LOCALE_NAMES = { "English", "Espa\u00f1ol", "Portugu\u00eas" };

	/**
	 * Sprite ids run from 0 to 728, the last one defineSprites names.
	 */
	static final int SPRITES = 729;

	// Every image of ResourcePaths.PATHS: name, width, height, the one colour it is filled with
	static final Object[][] IMAGES = {
		{ "/tileset_01.png", 16, 16, 0x5a5a5a }, { "/tileset_02.png", 16, 16, 0x6b5a3c },
		{ "/tileset_03.png", 16, 16, 0x3c4b5a }, { "/tileset_04.png", 16, 16, 0x4b3c3c },
		{ "/tileset_05.png", 16, 16, 0x2e4430 }, { "/tileset_06.png", 16, 16, 0x505064 },
		{ "/tileset_07.png", 16, 16, 0x6e6e50 }, { "/tileset_08.png", 16, 16, 0x262626 },
		{ "/tileset_09.png", 16, 16, 0x553355 }, { "/tileset_10.png", 16, 16, 0x286060 },
		{ "/door1.png", 16, 16, 0x8aa0c8 }, { "/door2.png", 16, 16, 0x9ab8d8 },
		{ "/queen.png", 32, 32, 0x900000 }, { "/marine_45.png", 16, 16, 0x20e040 },
		{ "/grenadier.png", 16, 16, 0xff8c00 }, { "/predator.png", 16, 16, 0x40ffc0 },
		{ "/blade.png", 16, 16, 0xe040e0 }, { "/predator_cloaking.png", 16, 16, 0x9090a0 },
		{ "/alien_optimized.png", 16, 16, 0xe02020 }, { "/kokon.png", 16, 16, 0xa040ff },
		{ "/scientist.png", 16, 16, 0xf0f0c0 }, { "/plazma.png", 16, 16, 0x40c0ff },
		{ "/spit.png", 16, 16, 0xb0ff00 }, { "/pickupsyawa.png", 16, 16, 0xffe000 },
		{ "/scientistdead.png", 16, 16, 0xc08060 }, { "/doodad_beacon_01.png", 16, 16, 0x80c0ff },
		{ "/hud_elements.png", 32, 32, 0x208040 }, { "/enemy_arrows_medium.png", 8, 8, 0xff3030 },
		{ "/popup_border.png", 8, 8, 0x102040 }, { "/grenade.png", 16, 16, 0x608030 },
		{ "/forse_field.png", 16, 16, 0x60a0ff }, { "/control_center.png", 16, 16, 0x3060ff },
		{ "/boom.png", 24, 24, 0xffb020 }, { "/font_outline.png", 8, 8, 0xffffff },
		{ "/logo.png", 160, 30, 0xd02010 }, { "/menu_bg_up.png", 320, 40, 0x203028 },
		{ "/menu_bg_down.png", 320, 40, 0x203028 }, { "/menu_cursor.png", 20, 10, 0xb0f0ff },
		{ "/text_screen.png", 240, 165, 0x30503c }, { "/scroll_marker.png", 8, 16, 0xb0f0ff },
		{ "/splash_superscape.png", 200, 100, 0x2040c0 }, { "/splash_fox.png", 200, 100, 0x101010 },
		{ "/splash_fox_exit.png", 200, 100, 0x101010 }, { "/font_large_menu_java_g.png", 8, 8, 0xffffff },
		{ "/font_large_menu_java.png", 8, 8, 0xffffff }, { "/font_large_java.png", 8, 8, 0xffffff } };

	// System fonts 0-6: face, style, size (MIDP Font constants)
	static final int[][] FONTS = { { 0, 0, 8 }, { 0, 1, 0 }, { 0, 0, 0 }, { 32, 1, 0 }, { 0, 0, 0 }, { 0, 1, 0 }, { 0, 0, 8 } };

	/**
	 * A name is written as one length byte plus ASCII, so it must stay within 255 ASCII
	 * characters.
	 */
	static final String[] names = new String[FIRST_IMAGE + IMAGES.length];
	/**
	 * A handle below IMAGES.length is an image index. From IMAGES.length up, it is IMAGES.length
	 * plus an index into frames.
	 */
	static final short[] handles = new short[SPRITES];
	static final List<short[]> frames = new ArrayList<short[]>();
	static final int[][] spriteSize = new int[SPRITES][];
	static File out;

	public static void main(String[] args) throws IOException {
		File source = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		// Ids with no file of their own still need a name in the index.
		for (int i = 0; i < names.length; i++) {
			names[i] = "/unused";
		}
		for (int i = 0; i < IMAGES.length; i++) {
			Object[] image = IMAGES[i];
			names[FIRST_IMAGE + i] = (String) image[0];
			writeImage((String) image[0], (Integer) image[1], (Integer) image[2], (Integer) image[3]);
		}
		// Only a name is set here; no file is written for this id.
		name(PROGRESS, "/progress");
		defineSprites();
		Sheets.write();
		writeDataTable();
		writeStrings(new File(source, "strings.txt"));
		writeSounds();
		Levels.write();
		// Runs last because every earlier step fills names, handles or frames that the index
		// serializes.
		writeIndex();
	}

	static void name(int id, String name) {
		names[id] = name;
	}

	static void write(String name, byte[] data) throws IOException {
		// Resource names start with "/", which is dropped to get a path under the output folder.
		FileOutputStream stream = new FileOutputStream(new File(out, name.substring(1)));
		stream.write(data);
		stream.close();
	}

	static void writeImage(String name, int width, int height, int color) throws IOException {
		// TYPE_INT_RGB has no alpha, so only the low 24 bits of a colour count.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, color);
			}
		}
		ImageIO.write(image, "png", new File(out, name.substring(1)));
	}

	static int imageIndex(String name) {
		for (int i = 0; i < IMAGES.length; i++) {
			if (IMAGES[i][0].equals(name)) {
				return i;
			}
		}
		// A misspelt image name stops the build here.
		throw new IllegalArgumentException(name);
	}

	// Sprite id draws the whole image
	static void sprite(int id, String image) {
		int index = imageIndex(image);
		handles[id] = (short) index;
		spriteSize[id] = new int[] { (Integer) IMAGES[index][1], (Integer) IMAGES[index][2] };
	}

	// Sprite id draws a width x height frame cut from the image
	static void frame(int id, String image, int width, int height) {
		// The offset keeps frame handles apart from whole-image handles.
		handles[id] = (short) (IMAGES.length + frames.size());
		// Each frame is nine shorts: the image index, then 0, 0, width, height twice. Every frame
		// is cut from the image's top-left corner.
		frames.add(new short[] { (short) imageIndex(image), 0, 0, (short) width, (short) height, 0, 0, (short) width, (short) height });
		spriteSize[id] = new int[] { width, height };
	}

	static void frames(int first, int last, String image, int width, int height) {
		for (int id = first; id <= last; id++) {
			frame(id, image, width, height);
		}
	}

	// Four sprites of one look from first: standing size, attacking, dying and nearly gone
	static void look(int first, String image, int size) {
		frame(first, image, size, size);
		frame(first + 1, image, size + 2, size + 2);
		// Integer sizes: for a size of 12 the four frames are 12, 14, 8 and 4; for 13 they are 13,
		// 15, 8 and 4.
		frame(first + 2, image, size * 2 / 3, size * 2 / 3);
		frame(first + 3, image, size / 3, size / 3);
	}

	static void defineSprites() {
		for (int id = 0; id < 100; id++) {
			// Ids 0-9 use /tileset_01.png, and so on up to ids 90-99 with /tileset_10.png.
			sprite(id, String.format("/tileset_%02d.png", id / 10 + 1));
		}
		sprite(100, "/door1.png");
		sprite(101, "/door2.png");
		// 44 sprites, ids 102 to 145.
		frames(102, 145, "/forse_field.png", 8, 8);
		look(146, "/alien_optimized.png", 12);
		look(190, "/queen.png", 24);
		look(232, "/predator.png", 13);
		look(236, "/blade.png", 13);
		frame(449, "/predator_cloaking.png", 13, 13);
		look(450, "/doodad_beacon_01.png", 12);
		look(454, "/marine_45.png", 12);
		look(458, "/grenadier.png", 12);
		look(462, "/predator_cloaking.png", 12);
		look(466, "/spit.png", 12);
		look(470, "/scientist.png", 11);
		look(474, "/grenadier.png", 12);
		frame(590, "/scientistdead.png", 10, 10);
		frame(610, "/doodad_beacon_01.png", 14, 14);
		look(613, "/kokon.png", 10);
		frame(635, "/plazma.png", 6, 6);
		frame(636, "/plazma.png", 5, 5);
		frame(637, "/plazma.png", 9, 9);
		frame(638, "/plazma.png", 12, 12);
		frame(643, "/spit.png", 5, 5);
		frame(644, "/spit.png", 4, 4);
		frame(645, "/spit.png", 8, 8);
		frame(646, "/spit.png", 11, 11);
		frame(649, "/pickupsyawa.png", 8, 8);
		frame(650, "/pickupsyawa.png", 10, 10);
		frames(651, 654, "/pickupsyawa.png", 8, 8);
		frame(655, "/pickupsyawa.png", 12, 12);
		frame(656, "/pickupsyawa.png", 6, 12);
		frame(658, "/hud_elements.png", 32, 32);
		frame(659, "/hud_elements.png", 30, 30);
		frame(660, "/hud_elements.png", 28, 28);
		frame(661, "/hud_elements.png", 26, 26);
		frames(673, 680, "/enemy_arrows_medium.png", 8, 8);
		frames(682, 685, "/popup_border.png", 4, 4);
		frames(686, 687, "/popup_border.png", 4, 8);
		frames(688, 689, "/popup_border.png", 8, 4);
		frame(690, "/popup_border.png", 8, 8);
		frame(692, "/grenade.png", 5, 5);
		frame(693, "/grenade.png", 7, 7);
		frame(694, "/grenade.png", 9, 9);
		frame(700, "/forse_field.png", 16, 16);
		frame(709, "/control_center.png", 14, 14);
		frame(710, "/boom.png", 8, 8);
		frame(711, "/boom.png", 14, 14);
		frame(712, "/boom.png", 20, 20);
		frame(713, "/boom.png", 24, 24);
		frame(714, "/boom.png", 12, 12);
		sprite(720, "/logo.png");
		sprite(721, "/menu_bg_up.png");
		sprite(722, "/menu_bg_down.png");
		sprite(723, "/menu_cursor.png");
		sprite(724, "/text_screen.png");
		sprite(725, "/scroll_marker.png");
		sprite(726, "/splash_superscape.png");
		sprite(727, "/splash_fox.png");
		sprite(728, "/splash_fox_exit.png");
		// the ids no code draws still get a handle, as the sheets' ranges prefetch them
		for (int id = 0; id < SPRITES; id++) {
			if (spriteSize[id] == null) {
				// Runs after every explicit definition, so it only fills ids left null.
				frame(id, "/font_outline.png", 4, 4);
			}
		}
	}

	// Data table 108: little-endian ints in the order MainGame.loadDataTables reads them
	static void writeDataTable() throws IOException {
		// Every value is a 4-byte little-endian int, unlike the big-endian /resources.dat.
		Table t = new Table();
		// gameMode, item store, hit points an item 1/4 gives a frame, two unused values
		t.add(3, 200, 2, 0, 0);
		// camera speeds (tiles a second): following, scrolled by the keys
		t.add(16, 6);
		// startX, startY, scaleA, scaleB, halfScale, thirdScale, mapWidth, mapHeight, spawnCount (unused)
		t.add(10, 20, 4096, 4096, 2048, 1365, 3, 0, 0);
		// spawnRange: range in tiles of a unit whose type gives none; shotHitRadius: hit radius of a shot
		t.add(5, 1024);
		// spawnDelay: ms a unit takes to die; spawnTimeout: ms of the attack pose; spawnSpeed: shot speed in tiles a second;
		// spawnLimit: units a spawner keeps alive; spawnBonus: damage of a blast or of a shooter without attack
		t.add(1000, 300, 8, 3, 30);
		// spawnPenalty, spawnRadius (unused); grenadeBlastRadius: grenade blast radius; spawnWidth (unused); discBlastRadius: disc and acid blast radius
		t.add(0, 0, 6144, 0, 4096);
		// Per type: hit points, radius, attack, sight, speed (a second), ... as MainGame reads them;
		// a frame table entry per state (stand, walk, attack, die): frame set, ms a frame, hold last frame, x, y offset
		// 0 enemy marine soldier: hp, radius, attack, sight, speed, range, cooldown, knock-back, morale
		t.add(60, 1600, 8, 24576, 6144, 16384, 900, 0, 25);
		// Writes the entry count 4, then entries for frame sets 8 to 11.
		t.states(8);
		// 29 marine player: hp, radius, attack, sight, speed, range, cooldown
		t.add(100, 1600, 20, 24576, 16384, 24576, 350);
		t.states(4);
		// 1 predator
		t.add(120, 1700, 25, 24576, 10240, 4096, 800, 2048, 20);
		t.states(4);
		// 30 predator player
		t.add(150, 1700, 35, 28672, 18432, 28672, 550);
		t.states(0);
		// 2 alien: hp, radius, attack, sight, speed, armour, knock-back, morale, frames, cooldown
		t.add(40, 1500, 10, 28672, 12288, 2, 1024, 0, 4, 700);
		// No count is written here: the alien row above already ends its "frames" slot with 4,
		// before the cooldown.
		t.frameTable(0);
		// 21 queen: hp, radius, attack, sight, speed, armour, knock-back, morale, range, cooldown, frames
		t.add(400, 2600, 30, 32768, 4096, 5, 3072, 0, 20480, 1800);
		t.states(0);
		// 5 egg: hp, radius, attack, sight, speed
		t.add(30, 1400, 12, 6144, 0);
		// 6 scientist
		t.add(20, 1500, 0, 20480, 8192, 0, 0, 0, 100);
		t.states(0);
		// 20 grenadier
		t.add(70, 1600, 15, 28672, 4915, 20480, 2500, 0, 30);
		t.states(4);
		// 10 plasma turret, 11 gun turret, 12/13 crate: hp, radius
		t.add(80, 1800);
		t.add(60, 1800);
		t.add(25, 1800);
		// 15 control center: hp, radius, flying
		t.add(150, 2000, 0);
		// 16, 18, 19 spawners that act again and again: range (0: wherever the player is), ms between acts
		t.add(0, 4000);
		t.add(40960, 5000);
		t.add(24576, 3000);
		// 9 door that opens by itself, 22 locked door, 23 force field: hp, radius, opening speed
		t.add(100, 0, 8192);
		t.add(100, 0, 8192);
		t.add(100, 0, 16384);
		// 24, 25, 26 one-shot triggers: range, ms before acting
		t.add(12288, 0);
		t.add(16384, 500);
		t.add(24576, 0);
		// 27 cloaked stalker: hp, radius, attack, sight, speed, armour, knock-back, morale, range, cooldown, frames
		t.add(80, 1600, 18, 24576, 10240, 0, 1024, 0, 0, 900);
		t.states(12);
		// 8 spitter: hp, radius, sight, cooldown, range, frames
		t.add(50, 1600, 24576, 1500, 20480);
		t.states(16);
		name(DATA_TABLE, "/data.bin");
		write("/data.bin", t.bytes());
	}

	static class Table {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		void add(int... values) {
			for (int value : values) {
				// Four bytes, lowest first.
				little(bytes, value, 4);
			}
		}

		// The count of frame table entries, then the entries
		void states(int first) {
			add(4);
			frameTable(first);
		}

		// Four states drawn with the sheet's frame sets first .. first + 3
		void frameTable(int first) {
			for (int state = 0; state < 4; state++) {
				// Attack frames last 100 ms and the others 150 ms. Only the die state holds its
				// last frame. Offsets are always 0.
				add(first + state, state == 2 ? 100 : 150, state == 3 ? 1 : 0, 0, 0);
			}
		}

		byte[] bytes() {
			return bytes.toByteArray();
		}
	}

	// strings.txt: @id, then en:, es:, pt: lines; \n is a line break
	static void writeStrings(File file) throws IOException {
		// An @id outside 0-110 throws here. So does a locale line that comes before the first @
		// line, because id is still -1.
		String[][] texts = new String[111][LOCALES.length];
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		int id = -1;
		for (String line; (line = reader.readLine()) != null;) {
			if (line.startsWith("@")) {
				id = Integer.parseInt(line.substring(1).trim());
			} else if (line.length() > 3 && line.charAt(2) == ':' && !line.startsWith("#")) {
				for (int l = 0; l < LOCALES.length; l++) {
					if (line.startsWith(LOCALES[l] + ":")) {
						// The text starts at index 4, after "en:" and one space. A literal
						// backslash-n becomes a line break.
						texts[id][l] = line.substring(4).replace("\\n", "\n");
					}
				}
			}
		}
		reader.close();
		int first = 0;
		for (int block = 0; block < BLOCK_SIZES.length; block++) {
			// The name carries no locale, but one file is written per locale, such as
			// /strings0_es.bin.
			name(STRING_BLOCKS + block, "/strings" + block + ".bin");
			for (int l = 0; l < LOCALES.length; l++) {
				StringBuilder joined = new StringBuilder();
				StringBuilder lengths = new StringBuilder();
				for (int i = first; i < first + BLOCK_SIZES[block]; i++) {
					joined.append(texts[i][l]);
					// Every id from 0 to 110 needs all three locales. A missing text is null, and
					// calling length() on it fails the build. Each length is stored as one char,
					// counted in chars, and marks where a text ends in the joined string.
					lengths.append((char) texts[i][l].length());
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(bytes);
				// writeUTF throws when a block's text exceeds 65535 bytes in modified UTF-8.
				data.writeUTF(joined.toString());
				data.writeUTF(lengths.toString());
				write("/strings" + block + "_" + LOCALES[l] + ".bin", bytes.toByteArray());
			}
			first += BLOCK_SIZES[block];
		}
	}

	// Two short 8-bit mono WAV sounds: a pickup chirp and a low menu pulse
	static void writeSounds() throws IOException {
		name(SOUND_PICKUP, "/pickup.wav");
		name(SOUND_MENU, "/menu.wav");
		// At 8000 samples a second, the pickup lasts 0.15 s and the menu sound 1 s.
		write("/pickup.wav", wav(1200, 880, 1320));
		write("/menu.wav", wav(8000, 110, 165));
	}

	static byte[] wav(int samples, int fromHz, int toHz) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write("RIFF".getBytes("ASCII"));
		// The RIFF size is 36 header bytes plus the data, at one byte per sample.
		little(bytes, 36 + samples, 4);
		bytes.write("WAVEfmt ".getBytes("ASCII"));
		// fmt chunk: 16 bytes, PCM, one channel, 8000 Hz, 8000 bytes a second, block align 1, 8
		// bits.
		little(bytes, 16, 4);
		little(bytes, 1, 2);
		little(bytes, 1, 2);
		little(bytes, 8000, 4);
		little(bytes, 8000, 4);
		little(bytes, 1, 2);
		little(bytes, 8, 2);
		bytes.write("data".getBytes("ASCII"));
		little(bytes, samples, 4);
		double phase = 0;
		for (int i = 0; i < samples; i++) {
			// The frequency sweeps linearly from fromHz toward toHz in integer steps. Accumulating
			// the phase keeps the wave continuous as the pitch changes.
			phase += 2 * Math.PI * (fromHz + (toHz - fromHz) * i / samples) / 8000;
			double fade = 1.0 - (double) i / samples;
			// 8-bit WAV is unsigned with silence at 128. The amplitude fades from 60 to 0, so
			// samples stay within 68-188.
			bytes.write(128 + (int) (60 * fade * Math.sin(phase)));
		}
		return bytes.toByteArray();
	}

	// value as count bytes, little-endian
	static void little(ByteArrayOutputStream bytes, int value, int count) {
		for (int i = 0; i < count; i++) {
			// write(int) keeps only the low 8 bits, so negative values also come out as
			// two's-complement bytes.
			bytes.write(value >> (8 * i));
		}
	}

	// /resources.dat as ResourceManager.init, SpriteCanvas.load, SoundManager.load and StringTable.load read it
	static void writeIndex() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.write(new byte[] { 'A', 'V', 'P' });
		data.writeShort(names.length);
		for (String name : names) {
			data.writeByte(name.length());
			data.write(name.getBytes("ASCII"));
		}
		data.writeInt(4 * 1024 * 1024);
		data.writeShort(SPRITES);
		// One handle per sprite id, in id order.
		for (short handle : handles) {
			data.writeShort(handle);
		}
		data.writeShort(IMAGES.length);
		for (int i = 0; i < IMAGES.length; i++) {
			// The resource id of each image, in handle order.
			data.writeShort(FIRST_IMAGE + i);
		}
		data.writeShort(frames.size());
		for (short[] frame : frames) {
			for (short value : frame) {
				data.writeShort(value);
			}
		}
		data.writeShort(FONTS.length);
		for (int[] font : FONTS) {
			// Face, style and size as bytes, each font followed by two zero shorts.
			data.writeByte(font[0]);
			data.writeByte(font[1]);
			data.writeByte(font[2]);
			data.writeShort(0);
			data.writeShort(0);
		}
		data.writeShort(0);
		data.writeShort(0);
		// sounds 0 and 1 play the pickup, 2 the menu loop; both are WAV (MIME index 0)
		data.writeShort(3);
		data.writeShort(0);
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(2);
		// Each sound is a resource id followed by a MIME index byte.
		data.writeShort(SOUND_PICKUP);
		data.writeByte(0);
		data.writeShort(SOUND_MENU);
		data.writeByte(0);
		// Strings: first block id, block count, then each block's string count.
		data.writeShort(STRING_BLOCKS);
		data.writeByte(BLOCK_SIZES.length);
		for (int size : BLOCK_SIZES) {
			data.writeShort(size);
		}
		data.writeShort(0);
		data.writeByte(LOCALES.length);
		for (int l = 0; l < LOCALES.length; l++) {
			data.writeByte(LOCALES[l].length());
			data.write(LOCALES[l].getBytes("ASCII"));
			// Display names are written with writeUTF because two of them are not ASCII.
			data.writeUTF(LOCALE_NAMES[l]);
		}
		// progress (109) is read from the record store (flag 2)
		data.writeShort(1);
		data.writeShort(PROGRESS);
		data.writeShort(2);
		write("/resources.dat", bytes.toByteArray());
	}
}
