/*
 * Runs one of four jobs, chosen by taskType, on whatever thread executes it, and reads target and
 * argument as the types that job expects. Type 0 runs a Runnable and then releases a Releasable
 * even if the Runnable fails. Type 1 hands a Typeface to a font callback, and type 2 schedules a
 * ContextRunnable on the main looper. Any other value serves one HTTP request from a client Socket
 * through HttpServer. Any throwable, checked or not, leaves run unchanged through
 * rethrowUnchecked.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.server.HttpRequest;
import app.server.HttpServer;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;

import checks.ArgChecks;
import text.StringUtils;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.HandlerCompat;

public final class BackgroundTask implements Runnable {
    /**
     * Chooses the job in run; target and argument must match that job's casts or run fails with
     * ClassCastException.
     */
    public final int taskType;
    public final Object target;
    public final Object argument;

    public BackgroundTask(Object target, int taskType, Object argument) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        try {
            switch (this.taskType) {
                case 0: {
                    Releasable releasable = (Releasable) this.target;
                    Runnable runnable = (Runnable) this.argument;
                    try {
                        runnable.run();
                    } finally {
                        releasable.release();
                    }
                    return;
                }
                case 1:
                    ((ResourcesCompat.FontCallback) this.target).onFontRetrieved(
                            (Typeface) this.argument);
                    return;
                case 2: {
                    Context context = (Context) this.argument;
                    // On API 28 and above the handler is asynchronous, so synchronization barriers
                    // on the main looper do not hold back its messages.
                    Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? HandlerCompat.createAsync(Looper.getMainLooper())
                            : new Handler(Looper.getMainLooper());
                    // The delay is 0 to 999 ms plus 5000, that is 5000 to 5999 ms.
                    int delay = new Random().nextInt(1000);
                    handler.postDelayed(new ContextRunnable(context, 1), delay + 5000);
                    return;
                }
                default: {
                    HttpServer server = (HttpServer) this.target;
                    Socket socket = (Socket) this.argument;
                    ArgChecks.checkNotNull(server, "this$0");
                    ArgChecks.checkNotNull(socket, "$client");
                    Throwable failure = null;
                    try {
                        // A 30-second read timeout stops a silent client from holding the thread;
                        // the resulting SocketTimeoutException propagates after the socket is
                        // closed.
                        socket.setSoTimeout(30000);
                        BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
                        OutputStream output = socket.getOutputStream();
                        InetAddress address = socket.getInetAddress();
                        String hostAddress = address != null ? address.getHostAddress() : null;
                        // The client address, or unknown when the socket has none, goes into the
                        // request; a null request produces no reply, and the socket is closed.
                        HttpRequest request = HttpServer.parseRequest(input, hostAddress == null ? "unknown" : hostAddress);
                        if (request != null) {
                            String path = request.path;
                            // Paths under /api/ go to handleApi and all others are served as
                            // static files; both write straight to the socket's output stream.
                            if (StringUtils.startsWith(path, "/api/")) {
                                ArgChecks.requireNotNull(output);
                                server.handleApi(request, output);
                            } else {
                                ArgChecks.requireNotNull(output);
                                server.serveStatic(output, path);
                            }
                        }
                    } catch (Throwable e) {
                        // Keeping the failure lets the finally block close the socket on both
                        // paths, success and error.
                        failure = e;
                        throw e;
                    } finally {
                        // closes the socket, attaching any close error to the original failure
                        ArgChecks.closeQuietly(socket, failure);
                    }
                    return;
                }
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
