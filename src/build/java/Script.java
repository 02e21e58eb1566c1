import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Build tool: assembles a level script in ScriptVm's layout. Each slot is a piece of code,
 * started by an event bound to it or by a timer; jumps only go forward, to a label. Every
 * slot is closed by an end.
 */
class Script {
	static final int INIT = 223;
	static final int DIED = 224;
	static final int TIME_UP = 228;
	// register that holds the index of the unit that died
	static final int DEAD_ID = 254;
	// send target that runs a MainGame.runCommand
	static final int GAME = 254;

	final List<int[]> events = new ArrayList<int[]>();
	final List<ByteArrayOutputStream> slots = new ArrayList<ByteArrayOutputStream>();
	final List<Map<String, Integer>> labels = new ArrayList<Map<String, Integer>>();
	final List<List<Object[]>> jumps = new ArrayList<List<Object[]>>();
	ByteArrayOutputStream code;

	// Starts a slot that the event runs
	Script on(int event) {
		events.add(new int[] { event, slots.size() });
		return slot();
	}

	// Starts a slot that only a timer runs (its index is the order it is started in)
	Script slot() {
		code = new ByteArrayOutputStream();
		slots.add(code);
		labels.add(new HashMap<String, Integer>());
		jumps.add(new ArrayList<Object[]>());
		return op(-1);
	}

	Script op(int... bytes) {
		for (int b : bytes) {
			if (b >= 0) {
				code.write(b);
			}
		}
		return this;
	}

	Script push(int value) {
		return op(0x00, 1, value & 0xff);
	}

	Script load(int register) {
		return op(0x01, register);
	}

	Script store(int register) {
		return op(0x02, register);
	}

	Script pop() {
		return op(0x03);
	}

	Script inc(int register) {
		return op(0x04, register);
	}

	Script dec(int register) {
		return op(0x05, register);
	}

	Script jump(String label) {
		return jump(0x06, label);
	}

	Script jumpLess(String label) {
		return jump(0x07, label);
	}

	Script jumpEqual(String label) {
		return jump(0x09, label);
	}

	Script jumpNotEqual(String label) {
		return jump(0x0a, label);
	}

	Script jump(int opcode, String label) {
		op(opcode, 0);
		jumps.get(jumps.size() - 1).add(new Object[] { label, code.size() });
		return this;
	}

	Script label(String name) {
		labels.get(labels.size() - 1).put(name, code.size());
		return this;
	}

	// Pushes a + b * r / 8 for a random r below 8 (the two on the stack)
	Script mix() {
		return op(0x0b);
	}

	// Pushes a random value from a toward b
	Script random() {
		return op(0x13);
	}

	Script subtract(int register) {
		return op(0x14, register);
	}

	Script add(int register) {
		return op(0x15, register);
	}

	Script duplicate() {
		return op(0x12);
	}

	// Unit.receiveEvent(param, value) of unit index target, or runCommand for target GAME
	Script send(int target, int param, int value) {
		return push(target).push(param).push(value).op(0x0c);
	}

	// Unit.receiveEvent(param, value) of every unit of side
	Script broadcast(int side, int param, int value) {
		return push(side).push(param).push(value).op(0x0d);
	}

	// Unit.receiveEvent(param) of unit index target
	Script call(int target, int param) {
		return push(target).push(param).op(0x16);
	}

	Script timer(int slot, int seconds) {
		return push(slot).push(seconds).op(0x0f);
	}

	// Unbinds every slot of the event
	Script cancel(int event) {
		return push(event).op(0x17);
	}

	Script halt() {
		return op(0x11);
	}

	Script dialog(int index) {
		return send(GAME, 0, index);
	}

	Script win() {
		return send(GAME, 1, 0);
	}

	Script lose() {
		return send(GAME, 2, 0);
	}

	Script clock(int minutes) {
		return send(GAME, 4, minutes);
	}

	Script camera(int side) {
		return send(GAME, 5, side);
	}

	Script cameraBack() {
		return send(GAME, 6, 0);
	}

	byte[] bytes() {
		int header = 6 + events.size() * 2 + 2 + slots.size() * 2;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] { 'S', 'C', 'R', 3 }, 0, 4);
		bytes.write(events.size() >> 8);
		bytes.write(events.size());
		for (int[] event : events) {
			bytes.write(event[0]);
			bytes.write(event[1]);
		}
		bytes.write(slots.size() >> 8);
		bytes.write(slots.size());
		int offset = header;
		for (ByteArrayOutputStream slot : slots) {
			bytes.write(offset >> 8);
			bytes.write(offset);
			offset += slot.size() + 1;
		}
		for (int i = 0; i < slots.size(); i++) {
			byte[] slot = slots.get(i).toByteArray();
			for (Object[] jump : jumps.get(i)) {
				int target = labels.get(i).get(jump[0]);
				int from = (Integer) jump[1];
				slot[from - 1] = (byte) (target - from);
			}
			bytes.write(slot, 0, slot.length);
			bytes.write(0x10);
		}
		return bytes.toByteArray();
	}
}
