/*
 * Integer codes for three view modes: normal, zoom and full, numbered 0 to 2.
 */
package userapp;

public class ViewMode {
  public static final int VIEW_NORMAL = 0;
  public static final int VIEW_ZOOM = 1;
  public static final int VIEW_FULL = 2;

}
