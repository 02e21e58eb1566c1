/*
 * Indexes and opens resources by integer id. init reads /resources.dat in a fixed order: a
 * three-byte header, the name table, the sprite, sound and string sections through their own
 * loaders, the locale table and an optional override table; it then selects "en". A lookup tries a
 * record store when the id's override flags allow, then a locale-suffixed or locale-directory
 * file, then the plain name. The result is an InputStream or a RecordStore for the caller to
 * close. init must run first, because every lookup indexes the static arrays it fills.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ResourceManager {
	private final static String RESOURCES_FILE = "/resources.dat";
	private final static int FORMAT_VERSION = 1;
	private final static String LOCALES_FILE = "/locales.dat";
	private static MIDlet midlet;
	private static int localeIndex;
	private static String[] resourceNames;
	private static String[] localeCodes;
	private static String[] localeValues;
	private static int overrideCount;
	private static short[] overrideIds;
	private static short[] overrideFlags;
	private static String[] overrideStrings;
	/**
	 * Bits 1 and 2 make hasFlagSet true, only bit 1 makes isOverridden true, and 0x8000 means an
	 * override string follows in the file.
	 */
	private final static short FLAG_OVERRIDE_BIT = 1;
	private final static short FLAG_SET_BIT = 2;
	private final static short FLAG_STRING_BIT = (short) 0x8000;

	/**
	 * Name most recently passed to openResourceStream.
	 */
	private static String currentPath = null;
	private final static int MAX_PATH_LENGTH = 1000;
	
	private final static boolean DEBUG_MODE = false;
	
	/**
	 * The length prefix is one unsigned byte, so strings hold at most 255 bytes; they are decoded
	 * with the platform default encoding.
	 */
	private static String readString(DataInputStream dis) throws IOException {
		byte[] buffer = new byte[dis.readUnsignedByte()];
		dis.readFully(buffer);
		return new String(buffer);
	}

	static void init(MIDlet midlet) {
		ResourceManager.midlet = midlet;
		// The reads below must follow the file layout exactly; any exception ends parsing silently
		// and leaves the later tables as they were.
		DataInputStream dis = new DataInputStream(openResourceStream(RESOURCES_FILE));
		try {
			// header bytes
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();

			int length = dis.readUnsignedShort();
			resourceNames = new String[length];
			
			for (int i = 0; i < length; i++) {
				resourceNames[i] = readString(dis);
			}

			// These loaders consume their sections from the same stream, so this call order is the
			// file order.
			SpriteCanvas.load(dis);
			SoundManager.load(dis);
			StringTable.load(dis);
			
			// A two-byte field is read and discarded before the one-byte locale count.
			dis.readUnsignedShort();
			length = dis.readUnsignedByte();
			localeCodes = new String[length];
			localeValues = new String[length];
			
			for (int i = 0; i < length; i++) {
				localeCodes[i] = readString(dis);
				localeValues[i] = dis.readUTF();
			}
			
			// The override table is read only if bytes remain; its count is a signed short, and
			// zero or below allocates nothing.
			if (dis.available() <= 0) {
				overrideCount = 0;
			} else {
				overrideCount = dis.readShort();
				if (overrideCount > 0) {
					overrideIds = new short[overrideCount];
					overrideFlags = new short[overrideCount];
					overrideStrings = new String[overrideCount];
					
					for (int i = 0; i < overrideCount; i++) {
						
						overrideIds[i] = dis.readShort();
						overrideFlags[i] = dis.readShort();
						
						// Both operands widen to int with sign extension, so this holds exactly
						// when bit 15 of the flags is set; other entries keep a null string.
						if ((overrideFlags[i] & FLAG_STRING_BIT) != 0) {
							overrideStrings[i] = readString(dis);
						}
					}
				}
			}
		} catch (Exception ignore) {
		} finally {
			closeStream(dis);
		}
		// If "en" is not listed, localeIndex keeps its value (0 on first init).
		setLocale("en");
	}

	/**
	 * Linear search returning the first matching entry, or -1.
	 */
	private static int findOverride(int id) {
		for (int i = 0; i < overrideCount; i++) {
			if (overrideIds[i] == id) {
				return i;
			}
		}
		return -1;
	}
	
	public static boolean isOverridden(int resId) {
		int overrideIndex = findOverride(resId);		
		return overrideIndex < 0 ? false : (overrideFlags[overrideIndex] & FLAG_OVERRIDE_BIT) != 0 ;
	}
	
	public static boolean hasFlagSet(int resId) {		
		int overrideIndex = findOverride(resId);		
		return overrideIndex < 0 ? false : (overrideFlags[overrideIndex] & (FLAG_OVERRIDE_BIT | FLAG_SET_BIT)) != 0 ;
	}
	
	static void unload() {
	}
	
	/**
	 * Tries the Locale and Force-Locale application properties, then the device locale. A code
	 * such as "en-US" that is not listed is retried as "en", and anything still unmatched returns
	 * the first listed code. localeIndex is not changed.
	 */
	public static String detectLocale() {
		String locale = null;
		try {
			locale = midlet.getAppProperty("Locale");
			if (locale == null) {
				locale = midlet.getAppProperty("Force-Locale");
			}
			
			if (locale == null) {
				locale = System.getProperty("microedition.locale");
			}
			
		} catch (Exception e) {
			locale = null;
		}

		if (locale == null) {
			locale = "no locale";
		}
		
		int index = indexOfLocale(locale);
		if (index < 0) {
			int delimiter = locale.indexOf('-');
			if (delimiter >= 0) {
				index = indexOfLocale(locale.substring(0, delimiter));
			}
		}
		
		if (index < 0) {
			index = 0;
		}
		return localeCodes[index];
	}
	
	public static String getLocale() {
		return localeCodes[localeIndex];
	}
	
	public static boolean setLocale(String locale) {
		int index = indexOfLocale(locale);
		if (index >= 0) {
			localeIndex = index;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a copy, so callers cannot change the internal table.
	 */
	public static String[] getLocales() {
		String[] locales = new String[localeCodes.length];
		System.arraycopy(localeCodes, 0, locales, 0, localeCodes.length);
		return locales;
	}
	
	/**
	 * Treats text as a locale code: a listed code maps to its value from the locale table,
	 * anything else is returned unchanged.
	 */
	public static String translate(String text) {
		int index = indexOfLocale(text);
		return index >= 0 ? localeValues[index] : text;
	}
	
	public static boolean hasResource(int resId) {
		Object resource = openResource(resId, null);		
		boolean result = resource != null;
		closeRecord(resource);
		return result;
	}
	
	static final void closeStream(InputStream is) {
		try {
			is.close();
		} catch (Exception ignore) {
		}
	}
	
	/**
	 * Tries the record named with the locale (given, else current), then the name without a
	 * locale.
	 */
	private static Object openRecordFor(int resId, String locale) {
		Object resource;
		if ((resource = openRecordStore(buildRecordName(resId, locale != null ? locale : getLocale()))) == null) {
			resource = openRecordStore(buildRecordName(resId, null));					
		}
		return resource;
	}
	
	/**
	 * The suffixed name is tried before the locale directory.
	 */
	private static Object openStreamFor(int resId, String locale) {
		Object resource;
		String name = resourceNames[resId];
		
		if ((resource = openResourceStream(buildSuffixedName(name, locale))) == null) {
			resource = openResourceStream(buildPath(name, locale));								
		}
		
		return resource;
	}
	
	private static Object openNamedStream(int resId) {
		return openResourceStream(resourceNames[resId]);
	}
	

	/**
	 * Record store only when flag 1 or 2 is set, then locale files, then the plain name only when
	 * locale is null, so exists with an explicit locale ignores the unlocalized file.
	 */
	private static Object openResource(int resId, String locale) {
		Object resource = null;
		if (hasFlagSet(resId)) {
			if ((resource = openRecordFor(resId, locale)) != null) {
				return resource;
			}					
		}
		
		if ((resource = openStreamFor(resId, locale)) != null) {
			return resource;				
		}	
		
		if (locale == null) {			
			resource = openNamedStream(resId);
		}
		
		return resource;
	}
	
	/**
	 * Null if nothing is found or reading fails; readAll or readRecordBytes closes what was
	 * opened.
	 */
	public static byte[] readResourceBytes(int resId) {
		byte[] buffer = null;
		Object resource = openResource(resId, null);
		if (resource != null) {
			if (resource instanceof InputStream) {
				buffer = readAll((InputStream)resource, false);
			} else if (resource instanceof RecordStore) {
				buffer = readRecordBytes((RecordStore)resource);
			}
		}
		return buffer;
	}
	

	private static String buildRecordName(int resId, String locale) {
		String name = resourceNames[resId];
		String suffix = "";
		
		if (locale == null) {
			locale = "";
		}
		
		// record store names are limited to 32 characters
		int maxRecName = 31 - (suffix.length() + locale.length());
						
		// Example: a 40-character name with locale "en" keeps its first 29 characters, giving 31
		// in all.
		if (name.length() > maxRecName) {
			name = name.substring(0, maxRecName);
		}
		
		return name + suffix + locale;
	}
	
	/**
	 * Opens without creating, so a missing store gives null.
	 */
	private static RecordStore openRecordStore(String recordName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
		} catch (Exception ignore) {
		}
		
		return rs;
	}
	
	/**
	 * Null or other types are ignored, as are close errors.
	 */
	private static void closeRecord(Object record) {
		try {
			if (record instanceof RecordStore) {
				((RecordStore)record).closeRecordStore();
			} else if (record instanceof InputStream) {
				closeStream((InputStream)record);
			}
		} catch (Exception ignore) {
		}
	}	
	
	/**
	 * Only record 1 is read, and the store is closed in every case.
	 */
	private static byte[] readRecordBytes(RecordStore recordStore) {
		byte[] recordBytes =  null;
		try {
			recordBytes = recordStore.getRecord(1);
		} catch (Exception ignore) {

		} finally {
			closeRecord(recordStore);
		}
		return recordBytes;
	}
	
	/**
	 * Reads 1000-byte chunks into an array that grows by the bytes read each time, and closes the
	 * stream in finally. An empty stream makes the first read return -1, so the allocation throws
	 * and null is returned.
	 */
	private static byte[] readAll(InputStream is, boolean doClose) {
		
		byte[] result = null;
		DataInputStream dis = new DataInputStream(is);
		byte[] tmp;
		int readCount;
		tmp = new byte[MAX_PATH_LENGTH];
		try {
			readCount = dis.read(tmp);
			result = new byte[readCount];
			System.arraycopy(tmp, 0, result, 0, result.length);
			
			while ((readCount = dis.read(tmp)) != -1) {
				byte[] expanded = new byte[result.length + readCount];
				System.arraycopy(result, 0, expanded, 0, result.length);
				System.arraycopy(tmp, 0, expanded, result.length, readCount);
				result = expanded;
			}
		} catch (Exception ignore) {
			result = null;
		} finally {
			closeStream(dis);			
		}
		return result;
	}
	
	
	/**
	 * Inserts the locale as a directory before the file name: "/img/a.png" gives "/img/en/a.png",
	 * and "a.png" gives "en/a.png".
	 */
	private static String buildPath(String name, String locale) {
		if (locale == null) {
			locale = getLocale();
		}
		final int len1;
		if ((len1 = name.lastIndexOf('/')) != -1) {
			return name.substring(0, len1 + 1) + locale + name.substring(len1);
		} else {
			return locale + '/' + name;
		}
	}
	
	/**
	 * Inserts "_" and the locale before the last dot, so "a.png" becomes "a_en.png"; a name
	 * without a dot gets it appended, so "data" becomes "data_en".
	 */
	private static String buildSuffixedName(String name, String locale) {
		if (locale == null) {
			locale = getLocale();
		}		
		
		int extIndex = name.lastIndexOf('.');
		if (extIndex != -1) {
			name = name.substring(0, extIndex) + "_" + locale + name.substring(extIndex);
		} else {
			name += "_" + locale;
		}
		return name;
	}	
	
	/**
	 * Resolved against Framework.instance's class, so a leading slash means the resource root; a
	 * missing resource yields null.
	 */
	static InputStream openResourceStream(String name) {
		currentPath = name;		
		return Framework.instance.getClass().getResourceAsStream(name);
	}	
	
	/**
	 * A record store is turned into an in-memory stream over record 1, so callers get an
	 * InputStream or null and must close it.
	 */
	static InputStream openInputStream(int resId) {
		InputStream result = null;
		Object resource = openResource(resId, null);
		if (resource != null) {
			if (resource instanceof InputStream) {
				result = (InputStream)resource;
			} else if (resource instanceof RecordStore) {
				byte[] buffer = readRecordBytes((RecordStore)resource);
				result = buffer != null ? new ByteArrayInputStream(buffer) : null;
			}
		}
		return result ;
	}
	
	/**
	 * Creates the store if needed, then replaces record 1 or adds it as the first record; any
	 * Throwable, including a null array, returns false.
	 */
	public static boolean writeRecord(int resId, byte[] data, String locale) {
		boolean result = true;
		String recordName = buildRecordName(resId, locale);		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Throwable e) {
			result = false;
		} finally {
			closeRecord(rs);
		}		
		return result;		
	}
	
	/**
	 * Writes under the name with no locale suffix.
	 */
	public static boolean writeRecord(int resId, byte[] data) {
		return writeRecord(resId, data, null);
	}
	
	/**
	 * Returns true even when the store did not exist or deletion failed.
	 */
	public static boolean deleteRecord(int resId, String locale) {
		String recordName = buildRecordName(resId, locale);
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ignore) {
		}
		return true;
	}
	
	public static boolean exists(int resId, String locale) {
		Object resource = openResource(resId, locale);
		boolean result = resource != null;
		closeRecord(resource);
		return result;
	}
	
	static boolean isDebugMode() {
		return DEBUG_MODE;
	}
	
	/**
	 * Exact, case-sensitive match; -1 when absent.
	 */
	private static int indexOfLocale(String locale) {
		for (int i = 0; i < localeCodes.length; i++) {
			if (localeCodes[i].equals(locale)) {
				return i;
			}
		}
		
		return -1;
	}
	
	static boolean isFlagged(int id) {
		return false;
	}
	
	/**
	 * resId must index the name table loaded by init.
	 */
	static String resourceName(int resId) {
		return resourceNames[resId];
	}
}
