/*
 * Holds fixed integer layout values (sizes, offsets and positions) as compile-time constants with
 * no behaviour. Because they are static final primitives set from constants, Java inlines them
 * into the classes that read them, so changing one needs those classes recompiled. Several names
 * share a value: WIDTH and WIDTH_SMALL are 100, PANEL_WIDTH and WIDTH_LARGE 160, MENU_Y and TEXT_Y
 * 210, STROKE and STROKE_TWO 2, MARGIN_SMALL and MARGIN_FORTY 40, MARGIN and SPACING 60.
 */
package userapp;

final class LayoutConstants {
  public static final int ZERO = 0;
  public static final int HALF_WIDTH = 50;
  public static final int WIDTH = 100;
  public static final int HEIGHT_MAX = 135;
  public static final int WIDTH_SMALL = 100;
  public static final int HEIGHT_BIG = 148;
  public static final int ICON_SIZE = 41;
  public static final int PANEL_WIDTH = 160;
  public static final int OFFSET_NEG_NINE = -9;
  public static final int OFFSET_THIRTEEN = 13;
  public static final int OFFSET_NEG_35 = -35;
  public static final int OFFSET_NEG_FIVE = -5;
  public static final int PADDING = 8;
  public static final int LABEL_Y = 49;
  public static final int BUTTON_Y = 85;
  public static final int MENU_Y = 210;
  public static final int MENU_HEIGHT = 130;
  public static final int CURSOR_Y = 80;
  public static final int TEXT_Y = 210;
  public static final int FOOTER_Y = 270;
  public static final int BORDER = 15;
  public static final int STROKE = 2;
  public static final int MARGIN_SMALL = 40;
  public static final int MARGIN = 60;
  public static final int SPACING = 60;
  public static final int SPACING_LARGE = 65;
  public static final int STROKE_TWO = 2;
  public static final int MARGIN_FORTY = 40;
  public static final int WIDTH_LARGE = 160;
}
