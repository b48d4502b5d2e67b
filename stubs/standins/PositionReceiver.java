/*
 * Stand-in for the receiver of the signed position JSON (UDP port 80 of the address that the
 * setting simplytaxi.position.host gives): it logs and keeps each datagram.
 */
package standins;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PositionReceiver {

    private static PositionReceiver instance;

    public final List<String> received = new CopyOnWriteArrayList<>();

    private PositionReceiver() {
    }

    public static synchronized PositionReceiver start() throws Exception {
        if (instance == null) {
            PositionReceiver receiver = new PositionReceiver();
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(System.getProperty("simplytaxi.position.host", "127.0.0.1")), 80));
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[4096];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String json = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        System.out.println("[position] " + json);
                        receiver.received.add(json);
                    } catch (Exception e) {
                        return;
                    }
                }
            }, "position-receiver");
            thread.setDaemon(true);
            thread.start();
            instance = receiver;
        }
        return instance;
    }
}
