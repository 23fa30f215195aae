package com.mivorio.dev931669.app1066522;

// A colour of an item's palette (0: none).
public class PaletteColor {
    /**
     * Zero also means "no colour", so this field cannot hold a real colour whose value is 0.
     */
    public int color;
}
