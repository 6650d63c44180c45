/*
 * Draws a vertical menu from one strip image, where the left half holds each item's normal picture
 * and the right half its selected picture, one row per label. paint() draws every row from the
 * left half and then overdraws the selected row from the right half. handle() moves the selection
 * with wraparound and reports to the GameCanvas listener on the left soft key or FIRE.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Layer;
import engine.Renderable;

public class ImageMenu extends Layer implements Renderable{
	/**
	 * 选项图像纵向排列，左半为未选中，右半为选中
	 */
	protected Image strip;
	/**
	 * 图标显示宽度
	 */
	protected int iconWidth;
	/**
	 * 可能由多个选项组成
	 */
	protected String[] labels;
	/**
	 * 显示的开始坐标
	 */
	protected int menuX, menuY;//要求anchorPoint=LT
	/**
	 * 当前选中项
	 */
	protected volatile int selected=0;
	/**
	 * 控制监听
	 */
	private GameCanvas listener;
	/**
	 * 是否显示
	 */
	protected boolean shown;
	/**
	 * 项目间空隙
	 */
	protected volatile int gap;
	/**
	 * 每个项目的高度
	 */
	protected int itemHeight;
	/**
	 * 创建图片菜单
	 */
	public ImageMenu(int x,int y,Image strip,String[] labels,GameCanvas listener){
		super( "menu",TYPE_CUSTOM,"ImageMenu",0,0,16777201,false);
		this.menuX=x;this.menuY=y;
		this.listener=listener;
		shown=true;
		this.strip=strip;this.labels=labels;
		// itemHeight splits the strip evenly by label count, e.g. a 200 px tall strip with 5
		// labels gives 40 px rows; it stays 0 when labels is null or empty.
		iconWidth=strip.getWidth()/2;
		if(labels!=null&&labels.length>0)
			itemHeight=strip.getHeight()/labels.length;
		gap=0;
	}
	/**
	 * 菜单图像位置对齐按左
	 */
	public void paint(Graphics g){
		if(!shown||labels==null)
			return ;
		int xos=menuX;int yos=menuY;
		for(int i=0;i<labels.length;i++)
		{
		//绘制未选中部分
			g.setClip(xos,yos,iconWidth,itemHeight);
			// Shifting the strip up by i*itemHeight puts strip row i inside the clip; gap only
			// spaces the screen rows, since the strip rows are packed.
			g.drawImage(strip,xos,yos-i*itemHeight, Graphics.LEFT|Graphics.TOP );
			yos+=itemHeight+gap;
		}
		//绘制选中部分
		g.setClip(xos,menuY+selected*(gap+itemHeight),iconWidth,itemHeight);
		// Drawing iconWidth to the left shows the selected half. The y works out to menuY +
		// selected*gap: with gap 4, height 20, selected 2, row 2 lands at menuY+48.
		g.drawImage(strip,xos-iconWidth,menuY+selected*(gap+itemHeight)-selected*itemHeight, Graphics.LEFT|Graphics.TOP );
	}
	public void release(){
		labels=null;strip=null;listener=null;
		System.gc();
	}
	/**
	 * 处理按键，-21、-22 为软键键码
	 */
	public int handle( int keyCode,int gameAction) {
		// The right soft key returns 1 and leaves the selection alone; every other key returns 0.
		if(keyCode==GameCanvas.KEY_SOFT_LEFT){
			listener.onMenuCommand(this);
			return 0;
		}
		if( keyCode==GameCanvas.KEY_SOFT_RIGHT ) {
          return 1;
		}
		
			switch(gameAction) {
				case Canvas.DOWN:{
					// Wraps around: with 3 labels, DOWN from 2 goes to 0 and UP from 0 goes to 2.
					if(selected<labels.length-1)
						selected++;
					else
						selected=0;
					show( true, 1 );
				}break;
				case Canvas.UP:{
					if(selected>0)
						selected--;
					else
						selected=labels.length-1;
					show( true, 1 );
				}break;
				case Canvas.RIGHT:break;
				case Canvas.FIRE:listener.onMenuCommand(this);break;
				case Canvas.LEFT: break;
			}
			show( true, 1 );
			return 0;
	}
	public final String getSelected( ) {
		synchronized( labels ) {
			return labels[selected];
		}
	}
	public final void setGap(int gap){
		this.gap=gap;
	}
}
