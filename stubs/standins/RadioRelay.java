/*
 * Stand-in for the radio server (radio.cabline.example, UDP 5240): a member joins group G with
 * "00Auth00[gid=G]" (re-sent every 5 s), and every member of G is then sent "nbrUser=N", N being
 * the group's count; what a member sends between "00StartCom00" and "00StopCom00" goes to the
 * other members of its group.
 */
package standins;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RadioRelay {

    public static final int PORT = 5240;

    private static final Pattern AUTH = Pattern.compile("00Auth00\\[gid=(.*)\\]");

    private static RadioRelay instance;

    /** Each member's group. */
    public final Map<SocketAddress, String> groups = new ConcurrentHashMap<>();

    /** The members that are talking. */
    public final Set<SocketAddress> talking = ConcurrentHashMap.newKeySet();

    private DatagramSocket socket;

    private RadioRelay() {
    }

    public static synchronized RadioRelay start() throws Exception {
        if (instance == null) {
            RadioRelay relay = new RadioRelay();
            relay.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("radio.cabline.example"), PORT));
            Thread thread = new Thread(relay::serve, "radio-relay");
            thread.setDaemon(true);
            thread.start();
            instance = relay;
        }
        return instance;
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(packet.getSocketAddress(), packet.getData(), packet.getLength());
            } catch (Exception e) {
                System.out.println("[radio] " + e);
            }
        }
    }

    private void handle(SocketAddress member, byte[] data, int length) throws Exception {
        String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
        Matcher auth = AUTH.matcher(text);
        if (auth.matches()) {
            groups.put(member, auth.group(1));
            System.out.println("[radio] " + member + " in group " + auth.group(1));
            sendCount(auth.group(1));
        } else if (text.equals("00StartCom00")) {
            talking.add(member);
        } else if (text.equals("00StopCom00")) {
            talking.remove(member);
        } else if (talking.contains(member) && groups.containsKey(member)) {
            for (Map.Entry<SocketAddress, String> other : groups.entrySet()) {
                if (!other.getKey().equals(member) && other.getValue().equals(groups.get(member))) {
                    socket.send(new DatagramPacket(data, length, other.getKey()));
                }
            }
        }
    }

    private void sendCount(String group) throws Exception {
        int count = 0;
        for (String g : groups.values()) {
            if (g.equals(group)) {
                count++;
            }
        }
        byte[] message = ("nbrUser=" + count).getBytes(StandardCharsets.ISO_8859_1);
        for (Map.Entry<SocketAddress, String> entry : groups.entrySet()) {
            if (entry.getValue().equals(group)) {
                socket.send(new DatagramPacket(message, message.length, entry.getKey()));
            }
        }
    }
}
