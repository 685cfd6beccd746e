/*
 * Listens on the given port, accepts a single connection, hands the socket to a FileReceiver on
 * the shared thread pool, then closes the listening socket. The running flag and the lock shared
 * by stop and socket creation let stop be called from another thread at any time: a stop before
 * run makes run return at once, and a stop during accept closes the socket so accept throws. Each
 * stop call posts onServerStopped to the main thread, including a stop caused by a failure inside
 * run.
 */
package transfer.receiver;

import android.content.Context;

import analytics.Analytics;

import log.Logger;

import app.hotspot.MainThreadRunner;
import app.hotspot.ThreadPools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ReceiveServer implements Runnable {

    public static final Companion Companion = new Companion();

    private static final String TAG = "jdoe";

    private final Context context;
    private final ServerListener serverListener;
    private final TransformContext transformContext;

    /**
     * Volatile because the catch block in run reads it without the lock.
     */
    private volatile boolean running;
    private ServerSocket serverSocket;

    private final int port;

    public ReceiveServer(Context context, int port, ServerListener serverListener, TransformContext transformContext) {
        this.context = context;
        this.port = port;
        this.serverListener = serverListener;
        this.transformContext = transformContext;
        running = true;
    }

    /**
     * Posts onServerStopped even when already stopped, so repeated calls notify the listener each
     * time.
     */
    public synchronized void stop() {
        try {
            if (running) {
                running = false;
                if (serverSocket != null) {
                    // Closing makes a blocked accept throw; running is already false then, so the
                    // catch block does not call stop again.
                    serverSocket.close();
                    serverSocket = null;
                }
            }
            MainThreadRunner.post(() -> serverListener.onServerStopped());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void run() {
        try {
            // Under the same lock as stop, so a stop that came first is seen and no socket is made.
            synchronized (this) {
                if (!running) {
                    return;
                }
                serverSocket = new ServerSocket();
            }
            serverSocket.setReuseAddress(true);
            // Address reuse must be set before bind to take effect.
            serverSocket.bind(new InetSocketAddress(port));
            Logger.info(TAG, "serverSocket " + serverSocket + " "
                    + (serverSocket == null ? null : serverSocket.getInetAddress()) + " "
                    + (serverSocket == null ? null : serverSocket.getLocalSocketAddress()) + " "
                    + (serverSocket == null ? null : serverSocket.getReuseAddress()));
            // Only one connection is accepted; afterwards the finally block closes the listening
            // socket.
            Socket socket = serverSocket.accept();
            Logger.info(TAG, "accept " + socket);
            serverListener.onClientConnected();
            ThreadPools.executor.submit(new FileReceiver(context, socket, serverListener, transformContext));
            Analytics.instance.logEvent("server_connect_success");
        } catch (Exception e) {
            Logger.error(TAG, "Server run", e);
            // A failure that no stop caused, such as a busy port, stops the server and tells the
            // listener.
            if (running) {
                stop();
            }
        } finally {
            // Null here if stop has already closed and cleared it.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Runs the server on the pool and returns at once; callers keep the instance to call stop.
         */
        public ReceiveServer start(Context context, int port, ServerListener serverListener, TransformContext transformContext) {
            ReceiveServer server = new ReceiveServer(context, port, serverListener, transformContext);
            ThreadPools.executor.submit(server);
            return server;
        }
    }
}
