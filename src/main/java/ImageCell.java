import javax.microedition.lcdui.Image;

/**
 * An image read from the archive, with its size.
 */
public final class ImageCell {
   public short width;
   public short height;
   /**
    * This is the image whose pieces a Table's rows cut out.
    */
   public Image image;
}
