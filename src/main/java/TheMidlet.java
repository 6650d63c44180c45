/*
 * Runs the game's MIDlet lifecycle: the GameCanvas is created with this MIDlet and started in the
 * constructor. startApp() shows it on first launch or re-shows the current screen on resume, and
 * exit() and destroyApp() release it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet{
	/**
	 * 游戏画布
	 */
	private GameCanvas rootScreen = new GameCanvas( this );
	/**
	 * 构造游戏，启动根屏幕
	 */
	public TheMidlet( ) {
		rootScreen.startGame( );
	}
	/**
	 * 退出游戏
	 */
	public void exit( ) {
		destroyApp( false );
		notifyDestroyed( );
	}
	/**
	 * 退出游戏时清除数据
	 */
	protected void destroyApp( boolean unconditional ) {
		// Prevents a second release after the canvas has already been cleared.
		if( rootScreen != null ) {
			rootScreen.release( );
		}
		rootScreen = null;
	}
	/**
	 * 暂停
	 */
	protected void pauseApp( ) {
	}
	/**
	 * 启动游戏,恢复时的接口
	 */
	protected void startApp( ) {
		Displayable d = Display.getDisplay( this ).getCurrent( );
		// On first start nothing is current yet, so the canvas is shown.
		if( d == null )
			Display.getDisplay( this).setCurrent( rootScreen );
		else
		Display.getDisplay( this ).setCurrent( d );
	}
}
