/*
 * MIDlet lifecycle entry point that builds a GameScreen on first start, shows it again full screen
 * on later starts, and on destroy hides the shared GameScreen.instance, drops its canvas reference
 * and tells the platform it has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet
  extends MIDlet
{
  GameScreen canvas;
  CTmidlet midlet; 
   
  public final void startApp() {
      
    // The first startApp call creates the canvas; a later one, after pauseApp, shows it again.
    if (midlet == null)
        midlet = this; 
    {

        if (canvas == null) {
              canvas = new GameScreen(midlet);
        
      } else {
        Display.getDisplay(midlet).setCurrent(canvas);
               	canvas.setFullScreenMode(true); 
            // Calling hideNotify then showNotify on the static instance replays the screen's
            // visibility callbacks once it is current again.
            if (canvas != null)
          GameScreen.instance.hideNotify();
                if (canvas != null)
          GameScreen.instance.showNotify();
      }
    }
  }
  
  public final void pauseApp() {
  }
  
  final void shutdown() {
       if (canvas != null)
          GameScreen.instance.hideNotify();
    
    //end canvas
    canvas = null;  
    notifyDestroyed();
  }
  
  public final void destroyApp(boolean unconditional) {
  
    if (canvas != null) {
      //close canvas first
      shutdown();
 
         // This runs after shutdown has set canvas to null, so the flag is set through the static
         // instance.
         GameScreen.instance.closing = true;
    }
    
  }
  

}
