/*
 * Keeps recent debug lines as records in the "_debug_" record store and saves the ring position,
 * lastRecordId, as an int in a second store so it survives restarts. writeDebugRecord stores one
 * line and then calls writeLastRecord. readLastRecord loads the saved position. dumpAndDelete
 * joins the stored lines newest-first, passes them to logAtLevel and deletes both stores. A
 * separate in-memory ring of RING_SIZE strings is filled by pushMessage, and all state is static
 * and shared.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class DebugLog {

	public static final boolean DEBUG_ENABLED = false;
	/**
	 * Category flags use the low bits 1, 2, 4 and 8, which getLevel matches one at a time; the
	 * three priority flags below use the top three bits.
	 */
	public static final int FLAG_INFO = 1;
	public static final int FLAG_WARN = 2;
	public static final int FLAG_ERROR = 4;
	public static final int FLAG_TRACE = 8;
	public static final int FLAG_HIGH = 0x80000000;
	public static final int FLAG_MID = 0x40000000;
	public static final int FLAG_LOW = 0x20000000;
	
	/**
	 * Per-category levels returned by getLevel; info starts at -1, the others at 0.
	 */
	private static int infoLevel = -1;
	private static int errorLevel = 0;
	private static int traceLevel = 0;
	private static int warnLevel = 0;
	/**
	 * 0x1FFFFFFF sets every bit below FLAG_LOW, so none of the three priority bits; getLevelMask
	 * returns it and dumpAndDelete logs with it.
	 */
	private static int maxSize = 0x1FFFFFFF;

	private final static int BUFFER_SIZE = 0x10;

	private final static String DEBUG_STORE = "_debug_";
	private final static String LAST_RECORD_STORE = "_lastrecord_";

	/**
	 * Slot count of both the in-memory messages ring and the stored record ring.
	 */
	private final static int RING_SIZE = 5;

	private final static int MAX_LEVEL = 6;
	private final static int FLUSH_DELAY_MS = 5000;
	private static int readIndex;
	private static int writeIndex;

	/**
	 * Record id in _debug_ that the next write compares against; 0 means nothing stored yet.
	 */
	private static int lastRecordId; 
	private static Stack history = new Stack();

	private static String[] messages = new String[RING_SIZE];
	private static long lastTime;

	public static final void setLevelMask(int mask) {
	}

	public static final int getLevelMask() {
		return maxSize;
	}

	public static final void setLevelRange(int min, int max) {
	}

	/**
	 * Takes exactly one category flag; a combination such as FLAG_INFO | FLAG_WARN = 3, or any
	 * priority flag, matches no case and throws IllegalArgumentException.
	 */
	public static final int getLevel(int flag) {
		switch (flag) {
			case FLAG_WARN:
				return warnLevel;
			case FLAG_ERROR:
				return errorLevel;
			case FLAG_INFO:
				return infoLevel;
			case FLAG_TRACE:
				return traceLevel;
		}

		throw new IllegalArgumentException();
	}

	public static void log(String message) {
	}

	public static void logAtLevel(int level, String message) {
	}

	public static void logIf(boolean time, String message) {
	}

	public static final void logMessage(String message) {
	}

	public static final void flush() {
	}

	public static void clear() {
	}

	DebugLog() {
	}

	static void setCanvas(SpriteCanvas screen) {
	}

	static final void reset() {
	}

	private static final void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception unused) {
			}
		}
	}

	/**
	 * Opens with createIfNecessary true, so a missing store is created; any failure yields null,
	 * which each caller checks before use.
	 */
	private static RecordStore openStore(String name) {
		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			closeStore(rs);
			rs = null;
		}
		return rs;
	}

	/**
	 * The line is serialized with writeUTF, a 2-byte length followed by modified UTF-8.
	 */
	private static final void writeDebugRecord(String line) {
		RecordStore rs = null;
		if ((rs = openStore(DEBUG_STORE)) != null) {
			int total;
			// -1 means the count could not be read and the store was already closed, so nothing is
			// written.
			if ((total = countRecords(rs)) != -1) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream debugWriter = new DataOutputStream(baos);
				
				try {
					debugWriter.writeUTF(line);
					// While the store holds no more records than lastRecordId, a new record is
					// appended and its id becomes the position: from an empty store, ids 1, 2, 3
					// and 4 are added in turn. Otherwise record lastRecordId is overwritten in
					// place.
					if (total > lastRecordId && total != 0) {
						rs.setRecord(lastRecordId, baos.toByteArray(), 0, baos.size());
					} else {
						lastRecordId = rs.addRecord(baos.toByteArray(), 0, baos.size());
					}

					// An added id equal to RING_SIZE (5) wraps the position back to 1.
					lastRecordId = lastRecordId == RING_SIZE ? 1 : lastRecordId;

				} catch (Exception e) {
				}
				closeOutput(debugWriter);
				closeOutput(baos);
			}
			closeStore(rs);			
			writeLastRecord();
		}
	}

	/**
	 * Returns -1 for a null or not-open store, closing the latter, so callers treat -1 as skip.
	 */
	private static int countRecords(RecordStore rs) {
		if (rs == null) {
			return -1;
		}

		try {
			return rs.getNumRecords();
		} catch (RecordStoreNotOpenException e) {
			closeStore(rs);
			return -1;
		}
	}

	/**
	 * Record 1 holds one int; an empty store resets the position to 0, while a read failure leaves
	 * lastRecordId unchanged.
	 */
	private static final void readLastRecord() {
		RecordStore rs = null;
		if ((rs = openStore(LAST_RECORD_STORE)) != null) {
			DataInputStream dis = null;
			if (countRecords(rs) > 0) {
				try {
					dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					lastRecordId = dis.readInt();
				} catch (Exception e) {
				}
			} else {
				lastRecordId = 0;
			}
			closeStore(rs);
			closeInput(dis);
		}
	}

	/**
	 * Overwrites record 1 if it exists, adds it if the store is empty, and writes nothing when the
	 * count is -1; the store is closed on both success and failure.
	 */
	private static final void writeLastRecord() {
		RecordStore rs = null;
		if ((rs = openStore(LAST_RECORD_STORE)) != null) {
			
			int total = countRecords(rs);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeInt(lastRecordId);
				if (total > 0) {
					rs.setRecord(1, baos.toByteArray(), 0, baos.size());
				} else {
					if (total != -1) {
						rs.addRecord(baos.toByteArray(), 0, baos.size());
					}
				}
				closeStore(rs);
			} catch (Exception e) {
				closeStore(rs);
			} finally {
				closeOutput(dos);
				closeOutput(baos);
			}
		}
	}

	private static final void dumpAndDelete() {
		RecordStore rs = null;
		if ((rs = openStore(DEBUG_STORE)) != null) {
			DataInputStream reader;
			int total = countRecords(rs);
			if (total > 0) {
				reader = null;
				try {
					String savedLine = "";
					// Walks backwards from the current position; ids above total are skipped.
					int index = lastRecordId;
					do {
						if (index <= total) {
							reader = new DataInputStream(new ByteArrayInputStream(rs.getRecord(index)));
							savedLine = savedLine + reader.readUTF() + '\n';
						}
						// step backwards through the ring of record ids (1..total)
						int previous;
						// Example with total 5 and lastRecordId 3: indexes 3, 2, 1, then (1 + 4) %
						// 5 = 0 becomes 5, then 4, and the loop ends on returning to 3.
						index = (previous = (index + total - 1) % total) == 0 ? total : previous;
					} while (index != lastRecordId);
					
					logAtLevel(maxSize, savedLine);

				} catch (Exception e) {
				}	
				closeInput(reader);
			}
			closeStore(rs);
		}

		// Both deletes share one try, so if deleting _debug_ throws, _lastrecord_ stays in place.
		try {
			RecordStore.deleteRecordStore(DEBUG_STORE);
			RecordStore.deleteRecordStore(LAST_RECORD_STORE);
		} catch (RecordStoreException unused) {
		}

	}

	private static final void closeOutput(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	private static final void closeInput(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	private static final void printLine(String line) {
		System.out.println(line);
	}

	/**
	 * The alert stays until dismissed and replaces whatever Framework.display shows.
	 */
	private static final void showAlert(String message) {
		Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Framework.display.setCurrent(alert);
	}

	/**
	 * writeIndex advances before storing; when it catches readIndex the oldest message is dropped.
	 * With both at 0, the fifth push lands in slot 0 and moves readIndex to 1.
	 */
	private static final void pushMessage(String message) {
		writeIndex = (writeIndex + 1) % RING_SIZE;
		messages[writeIndex] = message;
		if (readIndex == writeIndex) {
			readIndex = (readIndex + 1) % RING_SIZE;
		}

		if ((writeIndex - readIndex + RING_SIZE) % RING_SIZE > RING_SIZE) {
			readIndex = (0 + writeIndex) % RING_SIZE;
		}

		lastTime = System.currentTimeMillis();
	}

}
