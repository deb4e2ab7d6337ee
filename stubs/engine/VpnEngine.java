// Stand-in for the native OpenVPN engine (not served here; the System.loadLibrary libraries):
// a device that runs a client config without a tunnel. It makes a plain TCP connection to the
// config's "remote" host and port, reports the connecting steps and CONNECTED, then every 2 s the
// bytes the server has sent; while the server cannot be reached or drops the connection it
// reports RECONNECTING and tries again after a second. stop() ends run().
package engine;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VpnEngine implements Runnable {
    public interface Listener {
        void onState(String state, String message);

        void onByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final String[] CONNECT_STEPS = {"WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "CONNECTED"};
    private final String host;
    private final int port;
    private final Listener listener;
    private volatile boolean stopped;
    private volatile Socket socket;

    public VpnEngine(String config, Listener listener) {
        Matcher remote = Pattern.compile("(?m)^remote\\s+(\\S+)\\s+(\\d+)").matcher(config);
        remote.find();
        host = remote.group(1);
        port = Integer.parseInt(remote.group(2));
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!stopped) {
            listener.onState("CONNECTING", host + ":" + port);
            String failure;
            try (Socket s = new Socket()) {
                socket = s;
                if (stopped)
                    break;
                s.connect(new InetSocketAddress(host, port), 10000);
                for (String step : CONNECT_STEPS)
                    listener.onState(step, "");
                s.setSoTimeout(2000);
                countBytes(s.getInputStream());
                failure = "Connection closed by the server";
            } catch (IOException e) {
                failure = String.valueOf(e.getMessage());
            }
            if (!stopped) {
                listener.onState("RECONNECTING", failure);
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private void countBytes(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0, reported = 0, tick = System.currentTimeMillis();
        for (int n = 0; n >= 0 && !stopped; ) {
            try {
                n = in.read(buffer);
                total += Math.max(n, 0);
            } catch (SocketTimeoutException e) {
                // no data within 2 s: time to report
            }
            if (System.currentTimeMillis() - tick >= 2000) {
                listener.onByteCount(total, 0, total - reported, 0);
                reported = total;
                tick = System.currentTimeMillis();
            }
        }
    }

    public void stop() {
        stopped = true;
        Socket s = socket;
        try {
            if (s != null)
                s.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            notifyAll();
        }
    }
}
