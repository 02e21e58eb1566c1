/*
 * Runs event-driven bytecode scripts loaded from a numbered resource: load parses a header that
 * maps event ids to script slots, dispatchEvent runs every slot bound to an event, and
 * updateTimers fires EVT_TICK plus any slot whose countdown has run out. Scripts work on a 16-byte
 * operand stack, 256 byte registers and per-slot timers, all static and shared by every run, and
 * reach the game through MainGame and Unit. OP_HALT marks the program finished, and the next
 * updateTimers then loads resource id+1 and dispatches EVT_INIT. A dispatch has an effect only
 * after load has succeeded.
 */
package userapp;

import vallevel.ResourceManager;

final class ScriptVm {

    public static final char SIG_S = 'S';
    public static final char SIG_C = 'C';
    public static final char SIG_R = 'R';

    public static final int SCRIPT_VERSION = 3;
    /**
     * Byte offset where the event table starts; the entry count sits as a short at offset 4, just
     * before it.
     */
    public static final int DATA_OFFSET = 6;

    public static final int OP_PUSH = 0x00;
    public static final int OP_PUSH_VAR = 0x01;
    public static final int OP_STORE = 0x02;
    public static final int OP_POP = 0x03;
    public static final int OP_INC = 0x04;
    public static final int OP_DEC = 0x05;
    public static final int OP_JUMP = 0x06;
    public static final int OP_JUMP_LT = 0x07;
    public static final int OP_JUMP_GT = 0x08;
    public static final int OP_JUMP_EQ = 0x09;
    public static final int OP_JUMP_NE = 0x0A;
    public static final int OP_MATH_ADD = 0x0B;
    public static final int OP_SEND_EVENT = 0x0C;
    public static final int OP_BROADCAST = 0x0D;
    public static final int OP_NOP_ALT = 0x0E;
    public static final int OP_SET_TIMER = 0x0F;
    public static final int OP_END = 0x10;
    public static final int OP_HALT = 0x11;
    public static final int OP_PUSH_LAST = 0x12;
    public static final int OP_RANDOM = 0x13;
    public static final int OP_SUB = 0x14;
    public static final int OP_ADD = 0x15;
    public static final int OP_CALL_EVENT = 0x16;
    public static final int OP_CANCEL_EVENT = 0x17;

    /**
     * Target bytes popped by the event opcodes: 255 means no target and 254 routes OP_SEND_EVENT
     * to MainGame.runCommand. The same three values index the registers that runScript fills from
     * the triggering unit.
     */
    public static final int TARGET_NONE = 255;
    public static final int TARGET_SELF = 254;
    public static final int TARGET_PARENT = 253;
    public static final int TARGET_PARENT_ALT = TARGET_PARENT;

    public static final int EVT_INIT = 223;
    public static final int EVT_DIED = 224;
    public static final int EVT_TICK = 225;
    public static final int EVT_PAUSE = 226;
    public static final int EVT_RESUME = 227;
    public static final int EVT_TIME_UP = 228;
    public static final int EVT_KEY = 229;
    public static final int EVT_SOUND = 230;
    public static final int EVT_TIMER = 231;
    public static final int EVT_ALARM = 232;
    public static final int EVT_EXTRA = 233;

    public static final int TARGET_SELF_ALT = TARGET_SELF;
    public static final int TARGET_ALL_ALT = TARGET_NONE;

    private static final int STACK_SIZE = 16;

    /**
     * entryCount is the number of two-byte (event id, slot) pairs; slotCount is the number of
     * scripts, each with a start offset in entryOffsets and a countdown in timers.
     */
    private static int entryCount;
    private static int slotCount;
    private static short[] entryOffsets;
    private static int[] timers;

    private static byte[] bytecode = null;
    /**
     * Operand stack of at most 16 bytes, reset at the start of every script run.
     */
    private static byte[] stack = new byte[STACK_SIZE];
    private static int stackTop;
    /**
     * Byte registers addressed by a one-byte operand; they persist across script runs and are
     * zeroed on each successful load.
     */
    private static byte[] registers = new byte[256];

    /**
     * Resource id of the loaded program; once OP_HALT sets finished, updateTimers loads savedId +
     * 1.
     */
    private static int savedId;
    private static boolean finished;

    /**
     * Drops the old program first, so a failed read leaves nothing loaded and every dispatch does
     * nothing; savedId changes only when the header parses.
     */
    static boolean load(int id) {
        resetVm();

        bytecode = ResourceManager.readResourceBytes(id);
        boolean parsed = parseHeader();
        if (parsed) {
            savedId = id;
        }
        return parsed;
    }

    static void dispatchInit() {
        dispatchEvent(EVT_INIT, null);
    }

    /**
     * Scans the entry table from its last pair to its first and runs the slot of every pair whose
     * id matches, so one event can start several scripts in turn. A null unit leaves the registers
     * from the previous run in place.
     */
    static void dispatchEvent(int eventId, Unit unit) {
        if (!isLoaded()) {
            return;
        }

        // Entry table: pairs of (event id, script slot)
        int limit = entryCount * 2;
        int index;

        // Example: with 3 entries limit is 6 and index takes 4, 2 and 0, reading id bytes at 10, 8
        // and 6, each with its slot byte right after it.
        for (index = limit; (index -= 2) >= 0; ) {
            if ((bytecode[DATA_OFFSET + index] & 0xFF) == eventId) {
                runScript(bytecode[DATA_OFFSET + index + 1] & 0xFF, unit);
            }
        }
    }

    static void broadcast(int eventId, Unit unit) {
        dispatchEvent(eventId, unit);
    }

    static void dispatchDied(Unit unit) {
        dispatchEvent(EVT_DIED, unit);
    }

    /**
     * Tick scripts run before the timers. Slots are then checked from the highest down, a timer of
     * 0 meaning idle, and the loop stops as soon as a script halts. Example: a timer at 1500 with
     * elapsed 1000 drops to 500, and the next call takes it to -500 and runs the slot.
     */
    static void updateTimers(int elapsed) {
        if (isLoaded()) {
            dispatchEvent(EVT_TICK, null);

            int index = slotCount;
            while (--index >= 0 && !finished) {
                if (timers[index] == 0) {
                    continue;
                }

                timers[index] -= elapsed;
                if (timers[index] <= 0) {
                    runScript(index, null);
                }
            }
        }

        // A halted script moves on to the next script resource
        if (finished) {
            load(savedId + 1);
            dispatchInit();
        }
    }

    /**
     * Leaves registers and stack untouched; parseHeader zeroes the registers only after a
     * successful read.
     */
    static void resetVm() {
        finished = false;
        entryOffsets = null;
        timers = null;
        bytecode = null;
        slotCount = 0;
    }

    /**
     * Clearing the slot's timer first keeps a timer-fired script from firing again on the next
     * update unless it sets a new timer. Execution starts at the slot's offset and reads one
     * opcode byte at a time until OP_END, with operands inline after the opcode.
     */
    private static void runScript(int slot, Unit unit) {
        timers[slot] = 0;

        // The top registers hold values of the unit that triggered the script
        if (unit != null) {
            // Values are truncated to a byte, so a unit value of 300 is stored as 44.
            registers[TARGET_NONE] = (byte) unit.getX();
            registers[TARGET_SELF] = (byte) unit.getSelfId();
            registers[TARGET_PARENT] = (byte) unit.getParentId();
        }

        int pc = entryOffsets[slot];
        clearStack();

        int opcode;
        // Opcodes without a case, such as OP_NOP_ALT, use up only their own byte.
        while ((opcode = bytecode[pc++] & 0xFF) != OP_END) {
            if (opcode == OP_HALT) {
                finished = true;
                return;
            }

            switch (opcode) {
                case OP_PUSH: {
                    // Pushes the first inline byte, then skips the inline block
                    int skipCount = bytecode[pc++] & 0xFF;
                    push(bytecode[pc + 0]);
                    pc += skipCount;
                    break;
                }

                case OP_PUSH_VAR: {
                    int index = bytecode[pc++] & 0xFF;
                    push(registers[index]);
                    break;
                }

                case OP_STORE: {
                    int index = bytecode[pc++] & 0xFF;
                    registers[index] = pop();
                    break;
                }

                case OP_POP:
                    pop();
                    break;

                case OP_INC: {
                    int index = bytecode[pc++] & 0xFF;
                    registers[index]++;
                    break;
                }

                case OP_DEC: {
                    int index = bytecode[pc++] & 0xFF;
                    registers[index]--;
                    break;
                }

                case OP_JUMP: {
                    // Jump offsets are unsigned and counted from the byte after the operand, so
                    // jumps only go forward, by 0 to 255 bytes.
                    int delta = bytecode[pc++] & 0xFF;
                    pc += delta;
                    break;
                }

                // Conditional jumps pop the right operand first, then the left, and compare them
                // as signed bytes, so 0xFF counts as -1 and is less than 1.
                case OP_JUMP_LT: {
                    int delta = bytecode[pc++] & 0xFF;
                    byte rhs = pop();
                    byte lhs = pop();
                    if (lhs < rhs) {
                        pc += delta;
                    }
                    break;
                }

                case OP_JUMP_GT: {
                    int delta = bytecode[pc++] & 0xFF;
                    byte rhs = pop();
                    byte lhs = pop();
                    if (lhs > rhs) {
                        pc += delta;
                    }
                    break;
                }

                case OP_JUMP_EQ: {
                    int delta = bytecode[pc++] & 0xFF;
                    byte rhs = pop();
                    byte lhs = pop();
                    if (lhs == rhs) {
                        pc += delta;
                    }
                    break;
                }

                case OP_JUMP_NE: {
                    int delta = bytecode[pc++] & 0xFF;
                    byte rhs = pop();
                    byte lhs = pop();
                    if (lhs != rhs) {
                        pc += delta;
                    }
                    break;
                }

                case OP_MATH_ADD: {
                    // Pops two values as 0..255 and pushes the byte result of MainGame.mixValues,
                    // which also receives the value of MainGame.randomBelow(8).
                    int next = pop() & 0xFF;
                    int current = pop() & 0xFF;
                    push((byte) MainGame.mixValues(current, next, MainGame.randomBelow(8)));
                    break;
                }

                case OP_RANDOM: {
                    int next = pop() & 0xFF;
                    int current = pop() & 0xFF;
                    push((byte) MainGame.mixValuesAlt(current, next, MainGame.randomBelow(8)));
                    break;
                }

                // The stack holds target then param; a target of 255 discards the event, as does
                // an id with no unit behind it.
                case OP_CALL_EVENT: {
                    int param = pop() & 0xFF;
                    int target = pop() & 0xFF;
                    if (target != TARGET_NONE) {
                        Unit targetUnit = MainGame.getUnit(target);
                        if (targetUnit != null) {
                            targetUnit.receiveEvent(param);
                        }
                    }
                    break;
                }

                // Three operands pushed as target, param and value; 254 hands param and value to
                // MainGame.runCommand instead of a unit, and an id with no unit behind it is
                // skipped.
                case OP_SEND_EVENT: {
                    int value = pop() & 0xFF;
                    int param = pop() & 0xFF;
                    int target = pop() & 0xFF;
                    if (target == TARGET_SELF) {
                        MainGame.runCommand(param, value);
                    } else if (target != TARGET_NONE) {
                        Unit targetUnit = MainGame.getUnit(target);
                        if (targetUnit != null) {
                            targetUnit.receiveEvent(param, value);
                        }
                    }
                    break;
                }

                // Delivers param and value to each unit in the list that starts at
                // MainGame.findUnitsOfSide(target), following nextCandidate until null.
                case OP_BROADCAST: {
                    int value = pop() & 0xFF;
                    int param = pop() & 0xFF;
                    int target = pop() & 0xFF;
                    if (target != TARGET_NONE) {
                        Unit current = MainGame.findUnitsOfSide(target);
                        while (current != null) {
                            current.receiveEvent(param, value);
                            current = current.nextCandidate;
                        }
                    }
                    break;
                }

                // Both operands are read as 0..255 and the result is truncated into the register
                // named by the inline byte: 200 + 100 stores 44, and 10 - 20 stores -10.
                case OP_SUB: {
                    int rhs = pop() & 0xFF;
                    int lhs = pop() & 0xFF;
                    int index = bytecode[pc++] & 0xFF;
                    registers[index] = (byte) (lhs - rhs);
                    break;
                }

                case OP_ADD: {
                    int rhs = pop() & 0xFF;
                    int lhs = pop() & 0xFF;
                    int index = bytecode[pc++] & 0xFF;
                    registers[index] = (byte) (lhs + rhs);
                    break;
                }

                // The popped count is multiplied by 1000 and counted down by the elapsed argument
                // of updateTimers; a count of 0 leaves the slot idle.
                case OP_SET_TIMER: {
                    int delay = (pop() & 0xFF) * 1000;
                    int timerSlot = pop() & 0xFF;
                    timers[timerSlot] = delay;
                    break;
                }

                case OP_CANCEL_EVENT: {
                    // Disables every entry bound to the given event id
                    int id = pop() & 0xFF;
                    int limit = entryCount * 2;
                    int index;
                    for (index = limit; (index -= 2) >= 0; ) {
                        // Zeroing the id byte stops the pair from matching any later dispatch of a
                        // nonzero event id.
                        if ((bytecode[DATA_OFFSET + index] & 0xFF) == id) {
                            bytecode[DATA_OFFSET + index] = 0;
                        }
                    }
                    break;
                }

                // Duplicates the top value without removing it.
                case OP_PUSH_LAST:
                    push(stack[stackTop - 1]);
                    break;

                default:
                    break;
            }
        }
    }

    private static void push(byte value) {
        stack[stackTop++] = value;
    }

    private static byte pop() {
        return stack[--stackTop];
    }

    private static void clearStack() {
        stackTop = 0;
    }

    /**
     * Only a missing byte array fails; otherwise the counts are read through MainGame.readShort
     * and readShortArray. Example: 2 entries fill bytes 6 to 9, so the slot count is read at 10
     * and the slot offsets start at 12. Timers and registers are zeroed so that no state carries
     * over from the previous program.
     */
    private static boolean parseHeader() {
        if (bytecode == null) {
            return false;
        }

        // Header: entry count at 4, entry pairs at 6, then slot count and slot offsets
        entryCount = MainGame.readShort(bytecode, 4);
        slotCount = MainGame.readShort(bytecode, DATA_OFFSET + entryCount * 2);
        entryOffsets = MainGame.readShortArray(bytecode, DATA_OFFSET + entryCount * 2 + 2, slotCount);

        timers = new int[slotCount];
        for (int index = 0; index < slotCount; index++) {
            timers[index] = 0;
        }

        int length = registers.length;
        for (int index = 0; index < length; index++) {
            registers[index] = 0;
        }

        return true;
    }

    private static boolean isLoaded() {
        return bytecode != null;
    }
}
