import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Renderer extends Canvas {
   protected void paint(Graphics g) {
   }
}
