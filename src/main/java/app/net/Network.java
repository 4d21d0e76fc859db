package app.net;

import java.util.Vector;

import AlriRex.GameCanvas;
import app.game.GameConfig;

/**
 * The connection to the game server. Requests are queued by type, and a worker thread sends them
 * one at a time, in order, through HttpRequester.
 */
public class Network implements Runnable {
    private static Network instance;
    // Type of the request being sent; HttpRequester tags the reply with it.
    public byte messageType;
    private Vector requests = new Vector();
    private HttpRequester requester;
    private boolean running = true;

    private Network() {
        requester = new HttpRequester(this);
        new Thread(this).start();
    }

    /**
     * One shared instance; after stop or close the next call builds a fresh one.
     */
    public static synchronized Network getInstance(GameCanvas canvas) {
        if (instance == null)
            instance = new Network();
        return instance;
    }

    public void send(byte type) {
        synchronized (requests) {
            requests.addElement(new Byte(type));
            requests.notify();
        }
    }

    /**
     * Drops the requests queued and not yet sent.
     */
    public void flush() {
        requests.removeAllElements();
    }

    public void beginRequest() {
        GameConfig.lastTimestamp = System.currentTimeMillis();
        GameConfig.isOnline = true;
    }

    public void endRequest() {
        GameConfig.isOnline = false;
    }

    /**
     * On a time-out: drops the queue and ends the worker, so the time-out fires once; the next
     * getInstance builds a fresh connection.
     */
    public void stop() {
        close();
        GameConfig.isOnline = false;
    }

    public void close() {
        synchronized (Network.class) {
            if (instance == this)
                instance = null;
        }
        synchronized (requests) {
            running = false;
            requests.removeAllElements();
            requests.notify();
        }
    }

    public void run() {
        while (true) {
            byte type;
            synchronized (requests) {
                while (running && requests.isEmpty()) {
                    try {
                        requests.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!running)
                    return;
                type = ((Byte) requests.elementAt(0)).byteValue();
                requests.removeElementAt(0);
            }
            messageType = type;
            requester.sendRequest(type);
        }
    }
}
