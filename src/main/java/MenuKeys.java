/**
 * Adds to ButtonLayouts a shared table of three negative laser Y offsets.
 */
interface MenuKeys extends ButtonLayouts {
    int[] laserOffsetY = {
        -27,
        -31,
        -39
    };
}
