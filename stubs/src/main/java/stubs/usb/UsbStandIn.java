package stubs.usb;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * Stand-in base for a device on the terminal's USB bus: it takes what the host writes to its bulk
 * OUT endpoint, keeps it, and queues the answers that the host reads from its bulk IN endpoint.
 */
public abstract class UsbStandIn {
    /** Everything the host has written, in order. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();

    /** Called with each OUT transfer; the device answers through {@link #answer(byte[])}. */
    protected abstract void onOut(byte[] data);

    protected synchronized void answer(byte[] data) {
        answers.add(data);
    }

    synchronized void out(byte[] data) {
        received.write(data, 0, data.length);
        onOut(data);
    }

    /** Fills buffer from the oldest queued answer; -1 when none is queued. */
    synchronized int in(byte[] buffer, int offset, int length) {
        byte[] next = answers.poll();
        if (next == null) {
            return -1;
        }
        int n = Math.min(length, next.length);
        System.arraycopy(next, 0, buffer, offset, n);
        if (n < next.length) {
            byte[] rest = new byte[next.length - n];
            System.arraycopy(next, n, rest, 0, rest.length);
            answers.addFirst(rest);
        }
        return n;
    }
}
