/*
 * Entry point that shows a GameScreen and runs its game loop on a separate thread. The constructor
 * stores the static instance and the Display, builds the screen and starts its thread at once,
 * before startApp puts the screen on display and resumes it. pauseApp pauses the game and
 * destroyApp stops the loop.
 */
package com.cq;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;

public class FlyMeMidlet extends MIDlet
{
    private static Display display;
    private GameScreen gameCanvas = null;
    public static FlyMeMidlet instance = null;

    /**
     * 初始化 MIDlet
     */
    public FlyMeMidlet() {
        // 设置 MIDlet 实例
        FlyMeMidlet.instance = this;
        // 获得 Display 实例
        display = Display.getDisplay(this);

        // 获取主游戏类实例
        gameCanvas = new GameScreen(this);
        // 开启主游戏线程
        new Thread(gameCanvas).start();
    }

    public void pauseApp() {
        gameCanvas.pauseGame();
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent( gameCanvas );
        gameCanvas.resumeGame();
    }

    public void destroyApp(boolean arg0) throws MIDletStateChangeException {
        // 停止主线程
        gameCanvas.stopRunning();
    }
}
