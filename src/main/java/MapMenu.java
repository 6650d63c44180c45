/*
 * Serves as either a scrolling tile map or a boxed text menu, chosen by the constructor; handle()
 * branches on the name and paint() on zOrder. In map mode, loadLevel() reads the map size and tile
 * bytes from /map.png and the gate records from /gate.png, and createBuffers() must already have
 * made the snapshot buffers. handle() then shifts the cached snapshot and calls drawTiles() only
 * for the newly exposed strip, and paint() just blits the snapshot. In menu mode, setItems() and
 * setBounds() must run before paint(); scrollX is the selected index, and picks are reported to
 * the listener.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Layer;
import engine.Renderable;

public class MapMenu extends Layer implements Renderable{
	/**
	 * 滚动用的临时缓冲
	 */
	private Image frameImage=null;
	private Graphics frameGraphics=null;
	/**
	 * 地图绘制和缓存
	 */
	private Image snapshot = null;
	
	private Graphics snapshotGraphics=null;
	/**
	 * 滚动的显示区域相对地图左上角的位置；文本菜单中scrollX为选中项
	 */
	public int scrollX = 0;
	public int scrollY = 0;
	/**
	 * 地图块图片
	 */
	public Image tiles = null;
	/**
	 * 地图块尺寸
	 */
	final public static int TILE_SIZE = 24;
	/**
	 * 屏幕宽度 
	 */
	private static final int SCREEN_WIDTH = 176;
	/**
	 * 屏幕高度
	 */
	private static final int SCREEN_HEIGHT = 208;
	/**
	 * 移动中
	 */
	private static final int STATE_MOVING = 1;
	/**
	 * The first value of each pair packs two numbers as high*65536+low.
	 */
	public final int[] [] warpPoints= { {(6*65536+12),-2} ,{(14*65536+12),-3},{(9*65536+16),-1},{(14*65536+1),-3} };
	/**
	 * 各区域在/map.png中的字节偏移以及在/gate.png中的门序号
	 */
	public static final int[][] levelOffsets = {{0,0,408,1041,1649,1882,2490,2898,2898,2898,3406,3914,4522,4755,5363,5996,6076}, {0,2,20,42,62,65, 92,110,118,122,126,146,171,174,198,219,220}};
	/**
	 * 各区域的背景音乐序号
	 */
	public static final int[] levelSongs = {0,0,0,0,1,0,0,0,0,0,0,0,1,0,0,0};
	/**
	 * 当前显示此画面的区域
	 */
	public int level;
	/**
	 * 上一个所在的区域
	 */
	int prevLevel;
	/**
	 * 状态栏显示的目标：高16位为剩余帧数，低16位为角色序号
	 */
	public int hudTarget;
	/**
	 * 封包贴图数据
	 */
	public byte[] mapData;
	/**
	 * 地图覆盖层数据
	 */
	public byte[] mapOverlay;
	/**
	 * 地图高度（像素）
	 */
	public int mapHeight;
	/**
	 * 地图宽度（像素）；文本菜单中用作行间距
	 */
	public int mapWidth;
	/**
	 * 菜单文本项
	 */
	private Vector items = new Vector();
	
	private GameCanvas listener=null;
	/**
	 * 区域相关的事件
	 */
	public static final int[][] eventTable = {{0,1,6*65536+12,6*65536+12},{0,1,7*65536+12,7*65536+12},{1,2,18*65536,17*65536+23},{2,3,12,19*65536+17},{3,4,24,14*65536+12},{3,7,10*65536,10*65536+23},{4,5,65536,21*65536+18},{5,6,18*65536,3*65536+18},{6,9,19*65536+2,1},{7,8,9*65536+16,9*65536+16},{8,9,12*65536+0*256+5,12*65536+0*256+5},{8,9,13*65536+0*256+5,13*65536+0*256+5},{7,10,19*65536+23,18},{10,11,23*65536,18*65536+28},{11,12,1,14*65536+1},{12,13,13,29*65536+13},{13,14,65536,5*65536+23}};
	/**
	 * 当前区域的门数据
	 */
	public byte[] gateData;
	/**
	 * 区域标记，高16位为区域编号，最低位表示已进入
	 */
	public static int[] stageFlags={0x1,0x40000,0x80000,0xC0000};
	/**
	 * 区域名称
	 */
	public static final String[] regionNames={"战神村","黑色荒地","北部荒漠","石块旷野","北  郡","耳语丛林","西部沙漠","绿色通道","雷霆部落","惊雷谷","雷霆崖","飞云谷","黑铁要塞","暴风山脉","热风沙漠","咿呀学堂",};
	/**
	 * 默认的填充块
	 */
	final public static byte FALLBACK_TILE = 0X7;
	public boolean dirty;
	/**
	 * 菜单半透明背景像素
	 */
	private int[] pixelBuffer;
	/**
	 * 创建文本菜单
	 */
	public MapMenu(GameCanvas listener){
		super( "TEXTMENU",TYPE_CUSTOM,"TEXTMENU",SCREEN_WIDTH,SCREEN_HEIGHT,4640,false);
		this.listener=listener;
		// In text mode mapWidth is added to the row pitch, so 1 adds one pixel between rows.
		mapWidth=1;
	}
	/**
	 * 创建背景图
	 */
	public MapMenu(Image img){
		super( "BKMAP",TYPE_CUSTOM,"BKMAP",SCREEN_WIDTH,SCREEN_HEIGHT,1,false);
		// Map-mode handle() draws through snapshotGraphics and frameGraphics, so both buffers are
		// made here.
		createBuffers(false);
		tiles=img;
	}
	/**
	 * 创建地图缓冲区；参数为true时只释放缓冲区
	 */
	public void createBuffers(boolean releaseOnly){
		snapshot=null;
		snapshotGraphics=null;
		frameImage=null;
		frameGraphics=null;
		if(!releaseOnly)
		{
		// Buffers are 176x171; the bottom 37 px are left out, matching the clip in paint().
		snapshot =  Image.createImage( SCREEN_WIDTH,SCREEN_HEIGHT-37 );
			snapshotGraphics = snapshot.getGraphics( );
			frameImage = Image.createImage( SCREEN_WIDTH,SCREEN_HEIGHT-37 );
			frameGraphics=frameImage.getGraphics( );
		}
		System.gc( );
	}
	/**
	 * 载入起始区域的贴图信息,设置当前的区域信息
	 */
	public void loadLevel( int l ) {
		// Leaving level 15 does not update prevLevel, so it keeps the level from before 15.
		if(this.level!=15)
		this.prevLevel=level;
		this.level = l;
		for( int i  = 0; i < stageFlags.length; i++ ) {
			if(level==(stageFlags[i]>>16)) {
				stageFlags[i]|=0x1;
			
			}
		}
		// The record at the level's offset is a 4-byte width and a 4-byte height in pixels, each
		// little-endian, then one tile byte per cell, e.g. 240x480 gives 10*20=200 bytes.
		DataInputStream ins = new DataInputStream( getClass( ).getResourceAsStream( "/map.png" ) );
		mapHeight = 0;mapWidth=0;
		mapData =null;mapOverlay=null;
		System.gc( );
		try {
			ins.skipBytes( levelOffsets[0][l] );
			for( int i = 0; i < 4; i++ ) {
				mapWidth+=ins.read( ) << (i * 8);
			}
			for( int i=0;i<4;i++){
				mapHeight+=ins.read() << (i*8);
			}
			mapData = new byte[(mapHeight*mapWidth)/(TILE_SIZE*TILE_SIZE)];//矩阵大小的初始化
			mapOverlay=new byte[mapData.length];
		
		ins.readFully(mapData);
		// Read errors are only printed, not rethrown.
		ins.close( );		} catch( Exception e ) {
			e.printStackTrace( );
		}
		/**
		 * 重置覆盖层
		 */
		for( int i = 0; i < mapOverlay.length; i++ ) {
			// Each overlay cell starts at the same value getTile() returns for an out-of-range
			// overlay lookup.
			mapOverlay[i] =(byte) 0XF6;
		}
		/**
		 * 读取当前区域的门数据
		 */
		gateData = new byte[(levelOffsets[1][l+1]-levelOffsets[1][l]+3)*6 ];
		ins = new DataInputStream( getClass( ).getResourceAsStream( "/gate.png" ) );
		try {
			ins.skipBytes( levelOffsets[1][level]*6  );
			ins.readFully( gateData ,0, (levelOffsets[1][l+1]-levelOffsets[1][l])*6 );
			ins.close( );
		} 
		catch (Exception e) 
		{	e.printStackTrace();}
	}
	/**
	 * 绘制显示图像，从屏幕位置x,y开始绘制地图坐标mapX，mapY处的方块
	 */
	private void drawTiles( int x, int y, int mapX, int mapY, int tilesX, int tilesY ) {
		// Snaps to the tile grid in screen space: with scrollX 10 and x 0, (0+10)/24*24-10 gives
		// -10, so the first column starts 10 px off the left edge.
		x =( ( x + scrollX ) / TILE_SIZE * TILE_SIZE -scrollX);//x在整个SCREEN中的位置
		y =( ( y + scrollY ) / TILE_SIZE * TILE_SIZE -scrollY);//y在整个SCREEN中的位置
		for( int i = 0; i < tilesY; i++ ) {
			for( int j = 0; j < tilesX; j++ ) {
				// Cells are row-major with mapWidth/TILE_SIZE columns; an index past mapData is
				// skipped.
				int idx = ( ( mapY / TILE_SIZE + i ) * ( mapWidth / TILE_SIZE ) + ( mapX / TILE_SIZE + j ) );
				if( idx <mapData.length) {
					byte tileIndex = mapData[idx];
					snapshotGraphics.setClip( x + j * TILE_SIZE, y + i * TILE_SIZE, TILE_SIZE, TILE_SIZE );
					// Tiles sit side by side in one row of the tiles image, so shifting left by
					// tileIndex*TILE_SIZE brings that tile into the clip.
					snapshotGraphics.drawImage( tiles, x + TILE_SIZE * (j-tileIndex) , y + i * TILE_SIZE, Graphics.LEFT | Graphics.TOP );
				}
			}
		}
	}
	/**
	 * 开始渲染
	 */
	public void paint(Graphics g) {
		if(zOrder==1)
		{
			// 底层部分
			g.setClip( 0,0,clipWidth,clipHeight-37 );
			if(snapshot!=null)
				g.drawImage(snapshot,0,0,Graphics.LEFT|Graphics.TOP);
		}
		else {
			/**
			 * 绘制文本菜单
			 */
			g.setClip( anchorX,anchorY,clipWidth+1,clipHeight+1 );
			// Fills the box inset by 3 px from pixelBuffer with alpha processing on, so the map
			// shows through.
			g.drawRGB(pixelBuffer, 0, clipWidth-6, anchorX+3, anchorY+3, clipWidth-6, clipHeight-6, true);
			g.setColor(0x00FFFFFF);
			g.drawRect( anchorX+3,anchorY+3,clipWidth-6,clipHeight-6 );
			g.drawRect( anchorX,anchorY,clipWidth,clipHeight );
			int count=items.size();
			if(count>0){
			int itemHeight=g.getFont().getHeight()+3;
				int x=anchorX+8,y=anchorY+5;
				for(int i=0 ;i<count;i++)
				{
					g.setColor(0x00FFFFFF);
					g.drawString(items.elementAt(i).toString(),x, y,Graphics.TOP|Graphics.LEFT);
					g.setColor(0);
					// The black copy one pixel up-left of the white one gives the text an outline.
					g.drawString(items.elementAt(i).toString(),x-1, y-1,Graphics.TOP|Graphics.LEFT);
					y += itemHeight+ mapWidth;
					}
				g.setColor(0x00CCCCCC);
				// The highlight bar sits at row scrollX with pitch itemHeight+mapWidth, e.g. font
				// height 12 and mapWidth 1 give pitch 16, putting row 2's bar at anchorY+36.
				g.fillRect(anchorX+5, 4+anchorY+scrollX*(itemHeight+mapWidth), clipWidth-10, itemHeight+mapWidth/2);
				
				g.setColor(0);
				g.drawString(items.elementAt(scrollX).toString(),1+x, 1+anchorY+5+scrollX*(itemHeight+mapWidth),Graphics.TOP|Graphics.LEFT);
				g.setColor(0xF7B655);
				g.drawString(items.elementAt(scrollX).toString(),x, 5+anchorY+scrollX*(itemHeight+mapWidth),Graphics.TOP|Graphics.LEFT);
			}
		}
	}
	public void release() {
		tiles=null;
		snapshot=null;
		snapshotGraphics=null;
		mapOverlay=null;
		mapData=null;
		pixelBuffer=null;
		if(items!=null)
			items.removeAllElements();
		items=null;
	}//地图滚动核心，接受控制键作为动作
	/**
	 * In map mode xVel is the scroll step in pixels and yVel the game action; in menu mode xVel is
	 * the key code. The result is STATE_MOVING, except that an unhandled map direction returns 0.
	 */
	public int handle(int xVel, int yVel){
		if( this.name.equals( "BKMAP" ) ) {
		int rowCount = 1;
		snapshotGraphics.setClip( 0,0,SCREEN_WIDTH,SCREEN_HEIGHT );
		switch(yVel) {
			case Canvas.UP:
				if( scrollY > 0 ) {
					scrollY -= xVel;
					if( scrollY < 0 ) {
						// Clamps at the top so yVel becomes the actual shift, e.g. scrollY 5 with
						// step 8 gives a shift of 5 and scrollY 0.
						yVel = xVel + scrollY;
						scrollY = 0;
					} else {
						yVel = xVel;
					}
					// Moves the picture down by way of frameImage, then copies it back, so
					// snapshot is not drawn onto itself.
					frameGraphics.drawImage(snapshot , 0, yVel, Graphics.LEFT | Graphics.TOP);
					snapshotGraphics.drawImage( frameImage,0,0, Graphics.LEFT | Graphics.TOP);
					// A second row is needed when the exposed band crosses a tile edge, e.g.
					// scrollY 30 leaves 24-6=18 px, less than a 20 px shift.
					if( TILE_SIZE - scrollY % TILE_SIZE < yVel ) {
						rowCount++;
					}
					drawTiles( 0, 0, scrollX, scrollY, ( SCREEN_WIDTH + TILE_SIZE-1 ) / TILE_SIZE , rowCount );
				}
				break;
			case Canvas.DOWN:
				{
					int oldY = scrollY;
					scrollY += xVel;
					// Clamps so the view bottom stays within mapHeight, e.g. mapHeight 480,
					// scrollY 270 and step 8 give 486>480, so scrollY becomes 272 and the shift is
					// 2.
					if( scrollY + SCREEN_HEIGHT > mapHeight ) {
						scrollY = mapHeight - SCREEN_HEIGHT;
						yVel = scrollY - oldY;
					} else {
						yVel = xVel;
					}
					snapshotGraphics.drawImage( snapshot, 0, -yVel, Graphics.LEFT | Graphics.TOP );
					if( ( scrollY - yVel + SCREEN_HEIGHT - 37 ) % TILE_SIZE > 0 ) {
						rowCount = 2;
					}
					// Fills the band freshly exposed at the bottom, starting yVel px above the
					// buffer's bottom edge.
					drawTiles( 0, SCREEN_HEIGHT - 37 - yVel, scrollX, scrollY - yVel + SCREEN_HEIGHT - 37, ( SCREEN_WIDTH + TILE_SIZE - 1 ) / TILE_SIZE, rowCount );
				}
			break;
			case Canvas.RIGHT:
				{
					int oldX = scrollX;
					scrollX += xVel;
					if( scrollX + SCREEN_WIDTH > mapWidth ) {
						scrollX = mapWidth - SCREEN_WIDTH;
						xVel = scrollX - oldX;
					}
					snapshotGraphics.drawImage( snapshot, -xVel, 0, Graphics.LEFT | Graphics.TOP );
					if( ( scrollX - xVel + SCREEN_WIDTH ) % TILE_SIZE > 0 ) {
						rowCount = 2;
					}
					// Here rowCount is passed as the number of columns; the height takes
					// (208+23)/24=9 rows.
					drawTiles( SCREEN_WIDTH - xVel, 0, scrollX - xVel + SCREEN_WIDTH, scrollY, rowCount, ( SCREEN_HEIGHT + TILE_SIZE - 1 ) / TILE_SIZE );
				}
				break;
			case Canvas.LEFT:
				if( scrollX > 0 ) {
					int oldX = scrollX;
					scrollX -= xVel;
					if( scrollX < 0 ) {
						// Clamps at the left so the shift equals the distance actually moved.
						xVel = oldX;
						scrollX = 0;
					}
					frameGraphics.drawImage( snapshot, xVel, 0, Graphics.LEFT | Graphics.TOP );
					snapshotGraphics.drawImage( frameImage,0,0, Graphics.LEFT | Graphics.TOP);
					if( TILE_SIZE - scrollX % TILE_SIZE < xVel ) {
						rowCount=2;
					}
					drawTiles( 0,0, scrollX,scrollY, rowCount, ( SCREEN_HEIGHT + TILE_SIZE - 1 ) / TILE_SIZE);
				}
			break;
			default:
				return 0;
			}
		}
		else{
			/**
			 * 在菜单中视图操作
			 */
			switch(yVel) {
				case Canvas.UP:{
					// Menu mode: scrollX is the selected item and wraps at both ends.
					if(scrollX>0){
						scrollX--;
					}
					else
						scrollX=items.size()-1;
				}break;
				case Canvas.DOWN:{
					if(scrollX<items.size()-1){
						scrollX++;
						
					}
					else
						scrollX=0;
				}break;
				case Canvas.RIGHT:break;
				case Canvas.LEFT: break;
			}
			// -21、-22 为软键键码
			if( xVel == GameCanvas.KEY_SOFT_LEFT || yVel == Canvas.FIRE ) {
				listener.onMenuCommand(this);
			} else if( xVel == GameCanvas.KEY_SOFT_RIGHT ) {
				// The right soft key resets the selection to the first item before notifying the
				// listener.
				scrollX=0;
				listener.onMenuCommand(this);
			}
		}
		show(true,STATE_MOVING);//重新绘图并返回1
		return STATE_MOVING;
	}
	/**
	 * 重绘整个地图显示区域
	 */
	public void  redraw(boolean showBorder) {
		// 9 columns by 10 rows cover 216x240 px, enough for the 176x208 view plus a partly
		// scrolled tile.
		int rowCount=10;
		drawTiles(0,0,scrollX,scrollY,9,rowCount);
		show(showBorder,STATE_MOVING);
	}
	/**
	 * 返回某点的块
	 */
	public byte getTile( int x, int y, boolean overlay) {
		// Out-of-range cells give the overlay reset value, or FALLBACK_TILE for the base layer.
		int idx = (y) / TILE_SIZE * ( mapWidth / TILE_SIZE )+ (x) / TILE_SIZE ;
		if(( idx >= 0 )&&(idx < this.mapData.length)) {
			return (overlay )? mapOverlay[idx]:mapData[idx] ; 
		} else {
			return (overlay)?(byte)0XF6:FALLBACK_TILE;
		}
	}
	public String currentItem(){
		return items.elementAt(scrollX).toString();
	}
	public void setBounds(int x,int y,int width,int height){
		anchorX=x;anchorY=y;clipWidth=width;clipHeight=height;
		// Each pixel is ARGB with alpha 0x88, so it draws half transparent when paint() processes
		// alpha.
		pixelBuffer=new int[(clipWidth-6)*(clipHeight-6)];
		for(int i=0;i<pixelBuffer.length;i++)
			pixelBuffer[i]=(0x88888888);
	}
	/**
	 * 当指定位置上的块等于tile时替换为newOne
	 * 
	 * */
	public void replaceTile( int x, int y, byte tile,byte newOne,boolean overlay) {
		// Swaps a cell only when it still holds tile; otherwise nothing changes.
		int idx = (y) / TILE_SIZE *(mapWidth/TILE_SIZE) + (x) / TILE_SIZE ;
		if( idx >= 0 &&idx<mapData.length) {
			if( overlay&&(mapOverlay[idx] == tile)) {
				mapOverlay[idx] = newOne;
			} else if (!overlay&&(mapData[idx] == tile)){
				mapData[idx] = newOne;
			}
			
		}
	}
	public void setItems(String[] labels) {
		// A null array keeps the old items. scrollX is not reset, so it must stay below the new
		// count before paint() or currentItem() use it.
		if(labels!=null){
			items.removeAllElements();
			 for(int i=0;i<labels.length;i++)
				 {
				items.addElement(labels[i]);
				 }
		}
	}
}
