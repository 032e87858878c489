/**
 * Negative key codes for both soft keys, fire, left and right.
 */
final class KeyCodes {
    public static int SOFT_LEFT   = -6;
    public static int SOFT_RIGHT  = -7;
    public static int FIRE        = -5;
    public static int LEFT        = -3;
    public static int RIGHT       = -4;
}
