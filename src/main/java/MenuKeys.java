interface MenuKeys extends ButtonLayouts {
    int[] menuKeyCodes = {
        -27,
        -31,
        -39
    };
}
