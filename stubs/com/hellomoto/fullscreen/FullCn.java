// Stand-in for the handset maker's full-screen canvas class, which is not served anywhere.
// It only gives GameScreen the Canvas it extends; setFullScreenMode, hideNotify, showNotify,
// repaint and serviceRepaints are Canvas's own.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
