/*
 * Stand-in for another member of a radio group (a second phone on radio.cabline.example, UDP 5240):
 * it joins group G with "00Auth00[gid=G]" (re-sent every 5 s), prints the group's count when it
 * changes and the audio it hears, burst by burst, and talks: a tone (16-bit PCM, 8000 Hz) between
 * "00StartCom00" and "00StopCom00".
 */
package standins;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public final class RadioMember {

    public static final int AMPLITUDE = 8000;

    /** The last count the relay sent, 0 before any. */
    public volatile int count;

    /** Bytes of audio heard, and the last datagram of audio. */
    public final AtomicLong heardBytes = new AtomicLong();
    public volatile byte[] lastHeard;

    private final DatagramSocket socket;
    private final InetAddress relay;
    private final String group;

    private RadioMember(String group) throws Exception {
        this.group = group;
        relay = InetAddress.getByName("radio.cabline.example");
        socket = new DatagramSocket();
        socket.setSoTimeout(200);
        daemon(this::receive);
        daemon(this::authenticate);
    }

    /** A member that joins the group. */
    public static RadioMember join(String group) throws Exception {
        return new RadioMember(group);
    }

    /** Talks for the given time (a datagram of 20 ms every 20 ms), in a thread of its own, which it returns. */
    public Thread talk(long millis) {
        return daemon(() -> {
            try {
                send("00StartCom00".getBytes(StandardCharsets.ISO_8859_1));
                long sample = 0;
                for (int packet = 0; packet < millis / 20; packet++, sample += 160) {
                    byte[] audio = new byte[320];
                    tone(audio, 0, audio.length, sample);
                    send(audio);
                    Thread.sleep(20);
                }
                send("00StopCom00".getBytes(StandardCharsets.ISO_8859_1));
                System.out.println("[member] talked " + sample * 2 + " bytes");
            } catch (Exception e) {
                System.out.println("[member] " + e);
            }
        });
    }

    /** Writes a 440 Hz tone, 16-bit little-endian, from the given sample number. */
    public static void tone(byte[] buffer, int offset, int size, long firstSample) {
        for (int i = 0; i + 1 < size; i += 2) {
            short value = (short) (AMPLITUDE * Math.sin(2 * Math.PI * 440 * (firstSample + i / 2) / 8000));
            buffer[offset + i] = (byte) value;
            buffer[offset + i + 1] = (byte) (value >> 8);
        }
    }

    public void leave() {
        socket.close();
    }

    private void authenticate() {
        while (!socket.isClosed()) {
            try {
                send(("00Auth00[gid=" + group + "]").getBytes(StandardCharsets.ISO_8859_1));
                Thread.sleep(5000);
            } catch (Exception e) {
                return;
            }
        }
    }

    private void receive() {
        byte[] buffer = new byte[4096];
        long burst = 0;
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                if (text.startsWith("nbrUser=")) {
                    int n = Integer.parseInt(text.substring(8));
                    if (n != count) {
                        System.out.println("[member] group " + group + ": " + text);
                    }
                    count = n;
                } else {
                    lastHeard = Arrays.copyOf(packet.getData(), packet.getLength());
                    heardBytes.addAndGet(packet.getLength());
                    burst += packet.getLength();
                }
            } catch (SocketTimeoutException e) {
                if (burst > 0) {
                    System.out.println("[member] heard " + burst + " bytes of audio");
                    burst = 0;
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    private void send(byte[] data) throws Exception {
        socket.send(new DatagramPacket(data, data.length, relay, RadioRelay.PORT));
    }

    private static Thread daemon(Runnable body) {
        Thread thread = new Thread(body, "radio-member");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
