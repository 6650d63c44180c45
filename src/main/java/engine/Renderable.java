/*
 * Custom layers implement this; Layer.draw calls paint after clipping, and Layer.dispose calls
 * release.
 */
package engine;

import javax.microedition.lcdui.Graphics;

public interface Renderable
{
  public int handle(int command, int param);
  
  public void paint(Graphics g);
  
  public void release();
}
