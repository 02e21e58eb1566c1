package userapp;

/**
 * Build identification strings and descriptor attribute key lists.
 */
public class BuildInfo {
  /** Application identifier. */
  public static final String APP_NAME = "studio_j2me";

  /** MIDlet descriptor attribute keys. */
  public static final String MIDLET_ATTRIBUTES =
      "MIDlet-1;MicroEdition-Configuration;MicroEdition-Profile;MIDlet-Name;MIDlet-Vendor;MIDlet-Version";

  /** Manifest attribute keys. */
  public static final String MANIFEST_ATTRIBUTES =
      "Manifest-Version;Created-By";

  /** Optional descriptor attribute keys. */
  public static final String OPTIONAL_ATTRIBUTES =
      "MIDlet-Icon;MIDlet-Description;MIDlet-Jar-URL;MIDlet-Jar-Size";

  /** Build variant tag. */
  public static final String BUILD_TAG = "avp2_nokia_e61_multi_1_0_0";

  /** First token of the build tag. */
  public static final String BUILD_PREFIX = "avp2";
}
