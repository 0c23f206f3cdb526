package de.galdeto.boxtogo.utils;

import java.net.Socket;
import java.net.SocketOption;
import java.util.Set;

/**
 * TCP keep-alive for long lived connections (the call monitor), so a connection that the router
 * or a NAT dropped silently is noticed.
 */
public class SocketOptions {

    private SocketOptions() {
    }

    /**
     * Switches keep-alive on and, where the platform offers the extended TCP options (TCP_KEEPIDLE,
     * TCP_KEEPINTERVAL, TCP_KEEPCOUNT), sets the idle time and interval in seconds and the number of
     * probes. Options the platform lacks are skipped.
     */
    @SuppressWarnings("unchecked")
    public static void setKeepaliveSocketOptions(Socket socket, int idle, int interval, int count) {
        try {
            socket.setKeepAlive(true);
        } catch (Exception e) {
            Log.w("SocketOptions.setKeepaliveSocketOptions.keepAlive", e);
            return;
        }
        try {
            Set<SocketOption<?>> supported = socket.supportedOptions();
            String[] names = {"TCP_KEEPIDLE", "TCP_KEEPINTERVAL", "TCP_KEEPCOUNT"};
            int[] values = {idle, interval, count};
            for (int i = 0; i < names.length; i++) {
                for (SocketOption<?> option : supported) {
                    if (option.name().equals(names[i]) && option.type() == Integer.class) {
                        socket.setOption((SocketOption<Integer>) option, values[i]);
                    }
                }
            }
            Log.d("SocketOptions.setKeepaliveSocketOptions: idle = " + idle + ", interval = " + interval + ", count = " + count);
        } catch (Throwable e) {
            // Socket.supportedOptions exists from Android 13 (API 33) on.
            Log.d("SocketOptions.setKeepaliveSocketOptions: extended options not available: " + e);
        }
    }
}
