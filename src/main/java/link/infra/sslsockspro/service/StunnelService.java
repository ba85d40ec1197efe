/*
 * Runs the native stunnel library on a background thread with a given config file, and stops it on
 * close. A static flag shared by all instances makes start do nothing until close clears it; close
 * interrupts the thread and waits for it to finish.
 */
package link.infra.sslsockspro.service;

import java.io.Closeable;
import java.io.File;

public abstract class StunnelService implements Closeable {

    private static boolean started;
    private Process process;

    static {
        // Loaded once when the class initializes, so the native methods below can link.
        System.loadLibrary("stunnel");
        started = false;
    }


    protected final File configFile;
    Thread thread;

    public StunnelService(File configFile) {
        this.configFile = configFile;
    }

    @Override
    public void close() {
        if (process != null) {
            process.destroy();
        }
        started = false;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            // Waits for the old stunnel to end, so a start that follows does not run a second one.
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void start() {
        if (!started) {
            thread = new Thread() {
                @Override
                public void run() {
                    beginStunnel(configFile.getAbsolutePath());
                    // Runs on the worker thread, and only after beginStunnel returns.
                    reloadStunnel();
                }
            };
            started = true;
            thread.start();
        }
    }

    public static native int beginStunnel(String path);

    public static native void reloadStunnel();


}
