/**
 * A sprite or glyph sheet: rows of 8 shorts (source rectangle 0-3, draw offset 4-5, extent 6-7)
 * and the image they cut from.
 */
public final class Table extends Resource {
   /**
    * Eight shorts per row, so row i starts at values[i * 8].
    */
   public short[] values;
   public ImageCell info;
}
