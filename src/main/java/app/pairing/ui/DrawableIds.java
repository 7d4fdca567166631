/*
 * Gives named access to drawable resource integers through static fields; the fields are not
 * final, so any code can reassign them.
 */
package app.pairing.ui;

/** Drawable resource IDs. */
public abstract class DrawableIds {
    public static int brand_cloud = 0x7f040000;
    public static int connection_hero = 0x7f040001;
    public static int ic_launcher_background = 0x7f040008;
    public static int ic_launcher_foreground = 0x7f040009;
    public static int ic_transfer_notification = 0x7f04000a;
    public static int launcher_foreground = 0x7f04000b;
    public static int mybackup_hero = 0x7f04000c;
}
