/*
 * Serves strings by a global id from resources split into blocks. load reads the first block's
 * resource number and how many strings each block holds. getString walks those sizes to find a
 * block and a local index. Block 0 stays cached once loaded, while only one other block is kept at
 * a time, so alternating between two non-zero blocks reloads each on every switch. format
 * substitutes %0 to %9 placeholders, and findLineEnd scans one line break or leading space.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class StringTable {
    private static int baseIndex;
    private static String[] blockCache;
    private static String[] currentBlock;
    private static int[] blockSizes;
    private static int currentIndex;
    private static final boolean DEBUG = false;
    
    /**
     * Example: with block sizes {10, 5, 8}, id 12 is past block 0, so it becomes local id 2 in
     * block 1.
     */
    public static final String getString(int id) {
        int block = 0;
        while (id >= blockSizes[block]) {
            id -= blockSizes[block];
            ++block;
        }
        if (block == 0) {
            if (blockCache == null) {
                blockCache = loadBlock(0);
            }
            return blockCache[id];
        }
        if (currentIndex != block) {
            currentBlock = loadBlock(block);
            currentIndex = block;
        }
        return currentBlock[id];
    }
    
    /**
     * currentIndex -1 forces the next request for a non-zero block to load it.
     */
    public static void reset() {
        blockCache = null;
        currentBlock = null;
        currentIndex = -1;
    }
    
    // a block holds all texts concatenated, followed by one length char per text
    private static String[] loadBlock(int blockIndex) {
        ResourceManager.isFlagged(baseIndex + blockIndex);
        byte[] bytes = ResourceManager.readResourceBytes(baseIndex + blockIndex);
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        DataInputStream dataStream = new DataInputStream(stream);
        String text = null;
        String lengths = null;
        try {
            try {
                text = dataStream.readUTF();
                lengths = dataStream.readUTF();
            } finally {
                // The stream is closed whether or not reading succeeded.
                ResourceManager.closeStream(dataStream);
            }
        } catch (IOException ex) {}
        int length = lengths.length();
        String[] result = new String[length];
        int offset = 0;
        for (int index = 0; index < length; ++index) {
            // Each length char counts characters of text. For example, text "HiYou" with lengths
            // {2, 3} yields "Hi" and "You".
            int len = lengths.charAt(index) & 0xFFFF;
            result[index] = text.substring(offset, offset + len);
            offset += len;
        }
        return result;
    }
    
    /**
     * Starting at start, skips characters of code 32 or below that are not line breaks. It returns
     * the index of the first character above a space, or the index just past a line break. A CR LF
     * or LF CR pair counts as one break, but CR CR does not, and reaching the end returns the
     * length.
     */
    public static final int findLineEnd(String text, int start) {
        int length = text.length();
        int end;
        for (end = start; end < length; ++end) {
            char current = text.charAt(end);
            if (current == '\r' || current == '\n') {
                ++end;
                if (end <= length - 1) {
                    char next = text.charAt(end);
                    if ((next == '\r' || next == '\n') && next != current) {
                        ++end;
                    }
                }
                break;
            }
            if ((current & 0xFFFF) > 32) {
                break;
            }
        }
        return end;
    }
    
    public static final String formatIndexed(int id, String[] args) {
        return format(getString(id), args);
    }
    
    /**
     * Example: "Score: %0 (%%)" with args {"42"} gives "Score: 42 (%)". A placeholder with no
     * matching argument and a trailing lone '%' produce nothing.
     */
    public static final String format(String pattern, String[] args) {
        int length = pattern.length();
        StringBuffer buffer = new StringBuffer(length);
        int step = 0;
        // State 0 copies characters. State 1 reads the single character after a '%'.
        int state = 0;
        for (int pos = 0; pos < length; pos += step) {
            switch (state) {
                case 0: {
                    if ('%' == pattern.charAt(pos)) {
                        state = 1;
                    } else {
                        buffer.append(pattern.charAt(pos));
                    }
                    step = 1;
                    break;
                }
                case 1: {
                    step = appendArg(buffer, pattern, pos, args);
                    state = 0;
                    break;
                }
            }
        }
        return buffer.toString();
    }
    
    /**
     * Stream layout: an unsigned short for the first block's resource number, an unsigned byte
     * block count, then an unsigned short string count per block. Cached blocks are dropped
     * afterwards.
     */
    static void load(DataInputStream stream) throws IOException {
        baseIndex = stream.readUnsignedShort();
        int count = stream.readUnsignedByte();
        blockSizes = new int[count];
        for (int i = 0; i < count; ++i) {
            blockSizes[i] = stream.readUnsignedShort();
        }
        reset();
    }
    
    private static final int appendArg(StringBuffer buffer, String pattern, int pos, String[] args) {
        if ('%' == pattern.charAt(pos)) {
            buffer.append('%');
        } else {
            // Any other character is taken as a digit. Values outside the args range, including
            // non-digits, are skipped.
            int index = pattern.charAt(pos) - '0';
            if (index >= 0 && index < args.length) {
                buffer.append(args[index]);
            }
        }
        // Exactly one character follows each '%'.
        return 1;
    }
}
