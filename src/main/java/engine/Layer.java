package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * This class is responsible for the rendering of objects.
 * The basic layer types are Rectangle, Image and Text.
 * Custom objects are layers that implement the Renderable interface.
 */

public class Layer
{
    /**
     * This is the auto-clear flag that LayerManager.autoClear checks.
     */
    private boolean autoClear = false;
    //x-position
    protected int x;
    //y-position
    protected int y;
    /**
     * Both values are passed unchanged as the transform argument of Image.createImage.
     */
    public static final int MIRROR_H = 2;
    public static final int MIRROR_V = 1;
    //image transform, or text alignment for TYPE_TEXT
    private int transform;
    //height; font size selector for TYPE_TEXT
    protected int height;
    //x offset into the source image, or substring offset for TYPE_TEXT
    public int anchorX;
    //y offset into the source image, or substring length for TYPE_TEXT
    public int anchorY;
    
    public static final int TYPE_RECT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_CUSTOM = 3;
    
    //the type of layer
    protected int type;
    
    //if false then this object will not be rendered
    protected boolean visible;
    
    //width; text color for TYPE_TEXT
    protected int width;
    
    protected Font font = null;
    protected int clipHeight;
    
    private Image mirrorH = null;
    protected int zOrder;
    
    protected String name = null;
    
    protected int frames;
    
    private Image transformed = null;
    
    //the object to render; see TYPE_*
    public Object data;
    private Image mirrorV = null;
    protected int clipWidth;

    /**
     * <p>The class constructor.
     * <p>Type of Layers
     * <ol>
     * 	 <li>TYPE_RECT:			data (Integer color)</li>
     * 	 <li>TYPE_IMAGE:		data (Image)</li>
     * 	 <li>TYPE_TEXT:			data (String)</li>
     * 	 <li>TYPE_CUSTOM:		the layer itself implements Renderable</li>
     * </ol>
     */
    public Layer(String name,
              int type,
              Object data,
              int width,
              int height,
              int zOrder,
              boolean autoClear)
    {
	this.name = name;
	this.type = type;
	this.data = data;
	this.zOrder = zOrder;
	// The constructor's width and height set the clip area, not the layer size. setGeometry sets
	// the size.
	this.clipWidth = width;
	this.clipHeight = height;
	this.transform = 0;
	
	this.show(true,1);
	this.autoClear = autoClear;
    }
    
    /** Paints this layer */
    public void draw(Graphics g)
    {
    if(!visible) return;
		// With frames at 0, nothing is drawn. A negative frames value draws on every paint,
		// because only positive counts are decremented.
		if(frames!=0 && data != null) {
      switch (type) {
      
        case TYPE_RECT:
        //Configure clip
        g.setClip(0, 0, clipWidth, clipHeight);
          g.setColor(((Integer) data).intValue());
          g.fillRect(x, y, width , height );
        break;
      
        case TYPE_IMAGE:
        if(transform == 0) {
				  //Configure clip
          g.setClip(x , y, width, height);
          // The anchor offsets the source, so a sprite sheet with anchorX 16 and width 16 shows
          // source columns 16 to 31 at x.
          g.drawImage((Image) data, x - anchorX,y - anchorY,Graphics.LEFT | Graphics.TOP);
        }
        else{
          //Configure clip
          g.setClip(x , y, width, height);
           
				if(transform == MIRROR_H) {
				  //horizontal mirror; the mirrored image is created on the first frame and drawn from the next one
				  if(mirrorH == null) {
            mirrorH = Image.createImage((Image) data,0,0,((Image)data).getWidth(),
            ((Image)data).getHeight(),MIRROR_H);
				  }
				  else {
					   // Mirroring maps source columns 16 to 31 of a 64-wide image to columns 32
					   // to 47. Drawing at x-32 puts that frame at x.
					   g.drawImage(mirrorH, x-(mirrorH.getWidth() -
					   anchorX-width), y-anchorY, Graphics.LEFT|Graphics.TOP);
				  }
				}
				else if(transform == MIRROR_V) {
				  //vertical mirror; the mirrored image is created on the first frame and drawn from the next one
				  if(mirrorV == null) {
            mirrorV = Image.createImage((Image) data,0,0,((Image)data).getWidth(),
            ((Image)data).getHeight(),MIRROR_V);
				  }
				  else {
					   g.drawImage(mirrorV, x-anchorX, y-(mirrorV.getHeight() -
					   anchorY-height), Graphics.LEFT|Graphics.TOP);
				  }
				}
				else{
				  //other transforms: create the transformed image on every paint and draw it
				  transformed = Image.createImage( (Image) data,0,0,
                                           ((Image)data).getWidth(),
                                           ((Image)data).getHeight(),
                                           transform);
				  g.drawImage(transformed, x - anchorX, y -
				  anchorY, Graphics.LEFT | Graphics.TOP);
				}
          }
          break;
			case TYPE_TEXT:
        if(font != null){
          g.setFont(font);
        }
        // For text, width holds the color.
        g.setColor(width);
        if(transform == 1){
          // For text, anchorX and anchorY are the substring offset and length.
          g.drawSubstring((String) data, anchorX,anchorY, x , y,
          Graphics.HCENTER | Graphics.TOP );
        }
        else if(transform == 2){
          g.drawSubstring((String) data, anchorX, anchorY, x , y,
          Graphics.HCENTER | Graphics.TOP);
        }
        else {
          g.drawSubstring((String) data, anchorX, anchorY, x , y,
          Graphics.RIGHT | Graphics.TOP);
        }
        break;
				case TYPE_CUSTOM:
        //Configure clip
        g.setClip(0, 0, clipWidth, clipHeight);
        ((Renderable) this).paint(g);
        break;
      }
      if(frames > 0) frames--; 
      //Configure clip
			g.setClip(0, 0, clipWidth, clipHeight);
    }
    return;
  }
  public void setVisible(boolean visible){
    this.visible = visible;
  }
  public int getId(){
    return zOrder;
	}
  
  protected boolean isAutoClear(){
		return autoClear;
	}
  public boolean isVisible(){
    return visible;
  }
  
  public void dispose() {
    if(type == TYPE_CUSTOM) {
		   ((Renderable) this).release();
		}
		    data = null;
		    mirrorH = null;
		    mirrorV = null;
		    font = null;
		    System.gc();
		}
	
	public void setGeometry(int ax, int ay, int w, int h, int xx, int yy, int trans ) {
		this.anchorX = ax;
		this.anchorY = ay;
		this.x = xx;
		this.y = yy;
		this.width = w;
		this.height = h;
		// this.y was already set to yy, so the height is trimmed to end at clipHeight. For
		// example, clipHeight 320, yy 300 and h 40 give height 20.
		if(h + y > clipHeight ) {
			this.height = clipHeight - y;
		}
		this.transform = trans;
		if(type == Layer.TYPE_TEXT) {
		  // For text, the unclipped h selects the font. Values other than 1, 2 and 3 keep the
		  // previous font.
		  if(h == 1) {
				  font = Font.getDefaultFont();
			}
		else if(h == 2) {
			   font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  			} 
		else if(h == 3) {
			   font = Font.getFont(Font.FACE_MONOSPACE
			   , Font.STYLE_PLAIN, Font.SIZE_LARGE);
		}
		}
	}
	
	public void setImage(Image image){
		this.data = image;
		mirrorH = null;
		mirrorV = null;
	}
	
	public void show(boolean show,int frames){
		// A negative count keeps the layer drawn until it is changed, and 0 stops drawing.
		this.frames = frames;
		this.visible= show;
	}
	
	public int getFrames(){
		return this.frames;
	}
    
}
