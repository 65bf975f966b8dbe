package app.media;

/**
 * Companding tables used by the codecs.
 */
final class CompandingTables {
    // upper bounds of the companding segments
    static short segmentEnds[] = { 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff,
            0x3fff, 0x7fff };
}
