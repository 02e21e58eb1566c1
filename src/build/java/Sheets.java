import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Build tool: the animation sheets of SpriteAnimation.RANGES, in the little-endian layout
 * SpriteAnimation.load reads. A set's id is its index; each part is centred on the unit.
 */
class Sheets {
	static void write() throws IOException {
		// marine sheet: objects and turrets, the marine player, soldiers, the stalker, the spitter
		units(65, 450, 0, 4, 8, 12, 16);
		// humans sheet: scientist, grenadier
		units(66, 450, 20, 24);
		// predator sheet: predator player, rival predator
		units(62, 232, 0, 4);
		units(82, 146, 0);
		units(85, 146, 44);
		units(81, 613, 0);
		still(83, 610);
		still(80, 590);
		still(90, 709);
		for (int code = 54; code <= 57; code++) {
			still(code, 102);
		}
		// shots: set 0 straight, 1 diagonal, 2 impact
		Sheet plasma = new Sheet(635);
		plasma.set(part(0)).set(part(1)).set(part(2), part(3));
		plasma.write(84);
		Sheet spit = new Sheet(643);
		spit.set(part(0)).set(part(1)).set(part(2), part(3));
		spit.write(71);
		// grenade: set 0 frames rise and fall with the throw
		Sheet grenade = new Sheet(692);
		grenade.set(part(0), part(1), part(2));
		grenade.write(86);
		Sheet boom = new Sheet(710);
		boom.set(part(0), part(1), part(2), part(3), part(4));
		boom.write(92);
		Sheet field = new Sheet(700);
		field.set(part(0));
		field.write(87);
		// HUD portrait, drawn up from the screen's bottom-left corner: 0 coming in, 1 idle, 2 firing, 3 moving
		Sheet hud = new Sheet(658);
		hud.set(corner(3), corner(2), corner(1), corner(0)).set(corner(0)).set(corner(3), corner(2), corner(1), corner(0)).set(corner(0), corner(1));
		hud.write(75);
	}

	// Four sets (stand, walk, attack, die) for each look, a look being four sprites from first + look
	static void units(int code, int base, int... looks) throws IOException {
		Sheet sheet = new Sheet(base);
		for (int look : looks) {
			sheet.set(part(look)).set(part(look), part(look)).set(part(look + 1)).set(part(look + 2), part(look + 3));
		}
		sheet.write(code);
	}

	// One sprite in all four sets
	static void still(int code, int base) throws IOException {
		Sheet sheet = new Sheet(base);
		for (int i = 0; i < 4; i++) {
			sheet.set(part(0));
		}
		sheet.write(code);
	}

	static int[] part(int sprite) {
		return new int[] { sprite, 0 };
	}

	static int[] corner(int sprite) {
		return new int[] { sprite, 1 };
	}

	static class Sheet {
		final int base;
		final ByteArrayOutputStream sets = new ByteArrayOutputStream();
		int count;

		Sheet(int base) {
			this.base = base;
		}

		// A set of frames, one part each
		Sheet set(int[]... frames) {
			short16(count);
			short16(100);
			sets.write(frames.length);
			sets.write(0);
			for (int[] frame : frames) {
				int[] size = ResourceGenerator.spriteSize[base + frame[0]];
				sets.write(1);
				sets.write(frame[0]);
				if (frame[1] == 0) {
					short16(-size[0] / 2);
					short16(-size[1] / 2);
				} else {
					short16(0);
					short16(-size[1]);
				}
			}
			count++;
			return this;
		}

		void short16(int value) {
			ResourceGenerator.little(sets, value, 2);
		}

		void write(int code) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ResourceGenerator.little(bytes, 16, 2);
			ResourceGenerator.little(bytes, 16, 2);
			bytes.write(count);
			sets.writeTo(bytes);
			ResourceGenerator.name(code, "/anim" + code + ".bin");
			ResourceGenerator.write("/anim" + code + ".bin", bytes.toByteArray());
		}
	}
}
