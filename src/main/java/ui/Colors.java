/*
 * Both values are ARGB ints with full alpha, so neither is see-through.
 */
package ui;

/**
 * Chart colours: the full ring behind the arcs, and the first arc.
 */
public final class Colors {
    public static final int BACKGROUND_COLOR = 0xFFD3D3D3;
    public static final int FIRST_COLOR = 0xFF707070;
}
