/**
 * What the archive's value reader hands back for a font or a sprite sheet: the common supertype
 * of Frame2 and Table, so one slot can hold either and be cast to the one it is.
 */
public abstract class Resource {
}
