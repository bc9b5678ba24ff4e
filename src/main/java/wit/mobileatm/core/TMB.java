/*
 * Entry point of the MIDlet, which keeps one static instance, lazily builds and caches the main
 * canvas and a shared Timer, and shows that canvas on each start. Quitting cancels the timer,
 * detaches the HTTP worker and wakes its waiting threads, then signals destruction and clears the
 * instance.
 */
package wit.mobileatm.core;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AtmCanvas;
import unnamed.HttpWorker;

public class TMB extends MIDlet {

    private static TMB instance = null;
    private AtmCanvas mainScreen = null;
    private Timer timer = null;

    public static final TMB getInstance() {
        return instance;
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void startApp() {
        // The first start records this MIDlet as the instance, while a later start (a resume)
        // flags the cached canvas for repaint before showing it again.
        if (TMB.getInstance() == null) {
            instance = this;
            mainScreen = null;
            timer = null;
        } else {
            getMainScreen().repaintRequested = true;
        }
        this.getDisplay().setCurrent(getMainScreen());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (HttpWorker.instance != null) {
            // Detach the worker and wake every thread waiting on it so it can exit
            HttpWorker worker = HttpWorker.instance;
            HttpWorker.instance = null;
            // Each notifyAll must hold the lock of the object it notifies, or it throws
            // IllegalMonitorStateException.
            synchronized (worker.pendingRequests) {
                worker.pendingRequests.notifyAll();
            }
            synchronized (worker.completedRequests) {
                worker.completedRequests.notifyAll();
            }
            synchronized (worker) {
                worker.notifyAll();
            }
        }
        mainScreen = null;
    }

    public final AtmCanvas getMainScreen() {
        if (mainScreen == null) {
            mainScreen = new AtmCanvas();
        }
        return mainScreen;
    }

    public final Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    public static final void quit() {
        if (instance != null) {
            instance.destroyApp(true);
            instance.notifyDestroyed();
            // The instance is cleared last, so a later startApp would run the first-start branch
            // again.
            instance = null;
        }
    }
}
