/*
 * Stand-in for the music lamp, the Bluetooth device the app drives over RFCOMM. No lamp exists
 * here, so this plays the lamp's side of the protocol on Robolectric's Bluetooth socket: it keeps
 * its state in memory and computes every answer from the frames it receives and that state. It
 * depends on Robolectric, so it joins the test sources only.
 */
package com.ralderel.blelight.lamp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ralderel.blelight.constant.Cmd;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

public class Lamp {
    public static final String NAME = "Music Lamp";

    private final BluetoothDevice device;
    private final String version;
    private BluetoothSocket socket;
    private Thread thread;
    private volatile boolean running;
    private final Queue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private boolean connectedReported;

    // The lamp's state. Song numbers count from 1, as the app lists them.
    public volatile String product = NAME;
    public volatile boolean lampOn = true;
    public volatile int colourMode = 1;
    public final int[] argb = {0, 255, 128, 0};
    public volatile int rhythm = 0;
    public volatile int workMode = 0;
    public volatile boolean playing = false;
    public volatile int song = 1;
    public volatile int volume = 8;
    public final Map<Integer, byte[]> timers = new HashMap<>();
    public final List<String> songs = new ArrayList<>();

    public Lamp(String address, String version, String... songs) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        this.version = version;
        this.songs.addAll(Arrays.asList(songs));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Comes in reach: takes the socket the app will get for it and serves it from one thread.
     */
    public void inRange() throws IOException {
        ShadowBluetoothDevice.reset();
        socket = device.createRfcommSocketToServiceRecord(Cmd.uuid);
        ReflectionHelpers.setField(socket, "mDevice", device);
        connectedReported = false;
        running = true;
        thread = new Thread(this::serve, "lamp");
        thread.start();
    }

    /**
     * Out of reach: every connect to it fails.
     */
    public void refuse() throws IOException {
        ShadowBluetoothDevice.reset();
        socket = device.createRfcommSocketToServiceRecord(Cmd.uuid);
        shadowOf(socket).setConnectException(new IOException("lamp out of reach"));
        socket.close();
    }

    /**
     * Switched off: its thread ends, so the app's read on the link fails.
     */
    public void leave() throws InterruptedException {
        running = false;
        if (thread != null) {
            thread.join(5000);
        }
    }

    public void reportBattery(int millivolts) {
        outgoing.add(report(0x4d, 0x00, new byte[]{(byte) millivolts, (byte) (millivolts >> 8)}));
    }

    public void reportSignal(int level) {
        outgoing.add(report(0x4c, 0x00, new byte[]{(byte) level}));
    }

    /**
     * Sends raw bytes as they are, as a faulty lamp would.
     */
    public void sendRaw(byte[] bytes) {
        outgoing.add(bytes);
    }

    /**
     * True while nothing is on its way in either direction.
     */
    public boolean quiet() {
        try {
            return outgoing.isEmpty() && (socket == null || !socket.isConnected()
                    || shadowOf(socket).getOutputStreamSink().available() == 0 && socket.getInputStream().available() == 0);
        } catch (IOException e) {
            return true;
        }
    }

    private void serve() {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        InputStream fromApp = shadow.getOutputStreamSink();
        OutputStream toApp = shadow.getInputStreamFeeder();
        boolean connected = false;
        try {
            InputStream appInput = socket.getInputStream();
            while (running) {
                if (!socket.isConnected()) {
                    if (connected) {
                        break;
                    }
                    Thread.sleep(2);
                    continue;
                }
                connected = true;
                int n = fromApp.available();
                if (n > 0) {
                    byte[] bytes = new byte[n];
                    n = fromApp.read(bytes, 0, n);
                    receive(bytes, n);
                } else if (!outgoing.isEmpty() && appInput.available() == 0) {
                    // One frame per read: the next goes out once the app has taken the last.
                    toApp.write(outgoing.poll());
                    toApp.flush();
                } else {
                    Thread.sleep(2);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The link is gone.
        }
    }

    private void receive(byte[] bytes, int n) {
        for (int i = 0; i < n; i++) {
            int b = bytes[i] & 0xFF;
            if (b == 0x11) {
                partial.reset();
            }
            partial.write(b);
            if (b == 0x12) {
                byte[] frame = unescape(partial.toByteArray());
                partial.reset();
                if (frame.length >= 8 && (frame[0] & 0xFF) == 0x11) {
                    handle(frame);
                }
            }
        }
    }

    private static byte[] unescape(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; i++) {
            if ((raw[i] & 0xFF) == 0x13 && i + 1 < raw.length) {
                out.write(raw[++i] - 0x24 + 0x11);
            } else {
                out.write(raw[i]);
            }
        }
        return out.toByteArray();
    }

    private static int u(byte[] frame, int index) {
        return index < frame.length ? frame[index] & 0xFF : 0;
    }

    private void handle(byte[] f) {
        int op = u(f, 3);
        if (u(f, 4) == 0x02 && u(f, 5) == 0x55) {
            return; // the app's ACK of a report
        }
        switch (op) {
            case 0x01: // heartbeat
                outgoing.add(reply(0x01));
                if (!connectedReported) {
                    connectedReported = true;
                    outgoing.add(report(0x02, 0x00, new byte[0]));
                }
                break;
            case 0x49:
                outgoing.add(reply(0x49, version.getBytes(StandardCharsets.US_ASCII)));
                break;
            case 0x48:
                outgoing.add(reply(0x48, product.getBytes(StandardCharsets.US_ASCII)));
                break;
            case 0x41: // clock
                outgoing.add(reply(0x41));
                break;
            case 0x28: // switch work mode, reported as the work mode query answers it
                workMode = u(f, 7);
                outgoing.add(reply(0x3a, workMode));
                break;
            case 0x3a:
                outgoing.add(reply(0x3a, workMode));
                break;
            case 0x30:
                outgoing.add(reply(0x30, playing ? 1 : 0));
                break;
            case 0x4f:
                light(f);
                break;
            case 0x2b: // song list, from and to as the app numbers them
                int from = u(f, 7) | u(f, 8) << 8;
                int to = u(f, 9) | u(f, 10) << 8;
                for (int i = Math.max(from, 1); i <= Math.min(to, songs.size()); i++) {
                    outgoing.add(songReport(0x2c, i));
                }
                break;
            case 0x38: // play song
                int number = u(f, 7) | u(f, 8) << 8;
                if (number >= 1 && number <= songs.size()) {
                    song = number;
                    playing = true;
                    outgoing.add(songReport(0x2a, song));
                }
                break;
            case 0x39: // 1 next, 0 previous
                if (!songs.isEmpty()) {
                    song = u(f, 7) == 1 ? song % songs.size() + 1 : (song + songs.size() - 2) % songs.size() + 1;
                    playing = true;
                    outgoing.add(songReport(0x2a, song));
                }
                break;
            case 0x2f: // 0 play, 1 pause
                playing = u(f, 7) == 0;
                outgoing.add(report(0x2f, 0x00, new byte[]{(byte) (playing ? 1 : 0)}));
                break;
            case 0x2e:
                outgoing.add(reply(0x2e, volume));
                break;
            case 0x2d:
                volume = u(f, 7);
                break;
        }
    }

    /**
     * 4f: queries carry the field code in byte 7 and are answered with it and the value; settings
     * change the state and are ACKed with their code.
     */
    private void light(byte[] f) {
        int code = u(f, 7);
        switch (code) {
            case 0x01:
                outgoing.add(reply(0x4f, 0x01, lampOn ? 1 : 0));
                break;
            case 0x03:
                outgoing.add(reply(0x4f, 0x03, colourMode));
                break;
            case 0x05:
                outgoing.add(reply(0x4f, 0x05, argb[0], argb[1], argb[2], argb[3]));
                break;
            case 0x07:
                outgoing.add(reply(0x4f, 0x07, rhythm));
                break;
            case 0x0a:
                int index = u(f, 8);
                byte[] timer = timers.get(index);
                if (timer == null) {
                    timer = new byte[]{0, -1, -1, -1, -1, 0};
                }
                byte[] answer = new byte[8];
                answer[0] = 0x0a;
                answer[1] = (byte) index;
                System.arraycopy(timer, 0, answer, 2, 6);
                outgoing.add(reply(0x4f, answer));
                break;
            case 0x00:
                lampOn = u(f, 8) == 1;
                outgoing.add(reply(0x4f, code));
                break;
            case 0x02: // a mode, a colour or rhythm on also lights the lamp
                colourMode = u(f, 8);
                lampOn = true;
                outgoing.add(reply(0x4f, code));
                break;
            case 0x04:
                for (int i = 0; i < 4; i++) {
                    argb[i] = u(f, 8 + i);
                }
                lampOn = true;
                outgoing.add(reply(0x4f, code));
                break;
            case 0x06:
                rhythm = u(f, 8);
                lampOn |= rhythm == 1;
                outgoing.add(reply(0x4f, code));
                break;
            case 0x08: // 1 adds timer n from its 6 bytes, 0 deletes timer n
                if (u(f, 8) == 1) {
                    timers.put(u(f, 9), Arrays.copyOfRange(f, 10, 16));
                } else {
                    timers.remove(u(f, 9));
                }
                outgoing.add(reply(0x4f, code));
                break;
        }
    }

    private byte[] songReport(int op, int number) {
        byte[] name = songs.get(number - 1).getBytes(StandardCharsets.UTF_16LE);
        byte[] payload = new byte[name.length + 2];
        payload[0] = (byte) (number - 1);
        payload[1] = (byte) name.length;
        System.arraycopy(name, 0, payload, 2, name.length);
        return report(op, 0x01, payload);
    }

    private static byte[] reply(int op, int... values) {
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            payload[i] = (byte) values[i];
        }
        return reply(op, payload);
    }

    /**
     * A reply: 11, length, 00, opcode, 02, 55 (ACK), payload, checksum low and high, 12.
     */
    private static byte[] reply(int op, byte[] payload) {
        return frame(new byte[]{0x00, (byte) op, 0x02, 0x55}, payload);
    }

    /**
     * A report: 11, length, 00, opcode, type, payload length low and high, payload, checksum, 12.
     */
    private static byte[] report(int op, int type, byte[] payload) {
        return frame(new byte[]{0x00, (byte) op, (byte) type, (byte) payload.length, (byte) (payload.length >> 8)}, payload);
    }

    private static byte[] frame(byte[] head, byte[] payload) {
        byte[] body = new byte[1 + head.length + payload.length];
        body[0] = (byte) body.length; // the frame's length less 4
        System.arraycopy(head, 0, body, 1, head.length);
        System.arraycopy(payload, 0, body, 1 + head.length, payload.length);
        int sum = 0;
        for (byte b : body) {
            sum += b & 0xFF;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x11);
        for (byte b : body) {
            escape(out, b);
        }
        escape(out, (byte) sum);
        escape(out, (byte) (sum >> 8));
        out.write(0x12);
        return out.toByteArray();
    }

    private static void escape(ByteArrayOutputStream out, byte b) {
        int v = b & 0xFF;
        if (v >= 0x11 && v <= 0x13) {
            out.write(0x13);
            out.write(v - 0x11 + 0x24);
        } else {
            out.write(v);
        }
    }
}
