/*
 * Draws a bordered percentage bar on a MIDP Graphics. paint draws the border and always redraws
 * the fill, while paintFill skips drawing when the clamped progress matches the value last
 * painted. A new fill color also resets that cache.
 */
import javax.microedition.lcdui.Graphics;

 public class ProgressBar {
     int x;
     int y;
     int width;
     int height;
     int progress;
     String label;
     // progress value last painted; -1 forces a repaint of the fill
     int lastValue;
     // 0 fills from the left, anything else fills from the right
     int direction;
     int fillColor;
     int emptyColor;
     int borderColor;
     
     public ProgressBar(String label, int x, int y, int width, int height, int direction, int fillColor, int emptyColor,
             int borderColor) { 
         this.label = label;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         progress = 0;
         lastValue = -1;
         this.direction = direction;
         this.fillColor = fillColor;
         this.emptyColor = emptyColor;
         this.borderColor = borderColor;
     }

    /**
     * Clamps to 0..100, so 150 becomes 100; nothing is drawn until paintFill.
     */
    final void setProgress(int value) {
         progress = value;
         if(progress < 0) progress = 0;
         if(progress > 100) progress = 100;
     }

     final void setFillColor(int color) {
         if(fillColor != color) {
             fillColor = color;
             lastValue = -1;
         }
     }

     final void paintFill(Graphics g) {
         if(lastValue == progress) return;
         lastValue = progress;
         // filled width inside the border, rounded to the nearest pixel
         int filled = ((500 + progress * 10 * (width - 2)) / 1000);
         if(direction == 0) {
             g.setColor(fillColor);
             g.fillRect(x + 1, y + 1, filled, height - 2);
             g.setColor(emptyColor);
             g.fillRect(x + 1 + filled, y + 1, width - filled - 2, height - 2);
         } else {
             // In right-to-left mode the unfilled strip comes first, so the fill ends at the right
             // inner edge.
             int empty = width - 2 - filled;
             g.setColor(fillColor);
             g.fillRect(x + 1 + empty, y + 1, width - empty - 2, height - 2);
             g.setColor(emptyColor);
             g.fillRect(x + 1, y + 1, empty, height - 2);
         }
     }

     final void paint(Graphics g) {
         g.setColor(borderColor);
         // The width - 1 and height - 1 sizes cover exactly width by height pixels, leaving a
         // one-pixel frame around the fill.
         g.drawRect(x, y, width - 1, height - 1);
         lastValue = -1;
         paintFill(g);
     }
 }
