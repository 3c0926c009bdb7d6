/*
 * Stand-in for the classroom's remote server (RS), the teacher's side that commands the tablets.
 * It listens on 127.0.0.1 (port RsConnection.DEFAULT_PORT unless one is given), frames with the
 * project's own PacketWriter and PacketReader, sends "login" to each client that connects, prints
 * every command it receives, and sends each line typed on standard input (such as touch,120,300)
 * to the connected clients. It ends, closing every link, when standard input ends.
 * Run it with the compiled classes: java -cp target/classes stubs/rs/RsStandIn.java [port]
 */
import com.alledex.mhsoftpcs.connection.PacketReader;
import com.alledex.mhsoftpcs.connection.PacketWriter;
import com.alledex.mhsoftpcs.connection.RsConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RsStandIn {

    private static final String HEADER = "[RS00001]";

    private static final PacketWriter writer = new PacketWriter(null);

    private static final List<Socket> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : RsConnection.DEFAULT_PORT;
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        System.out.println("RS listening on 127.0.0.1:" + port);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    System.out.println("client " + client.getRemoteSocketAddress() + " connected");
                    send(client, "login");
                    new Thread(() -> receive(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                for (Socket client : clients) {
                    send(client, line.trim());
                }
            }
        }
        server.close();
        for (Socket client : clients) {
            client.close();
        }
        System.out.println("RS stopped");
    }

    private static void send(Socket client, String body) {
        synchronized (writer) {
            if (writer.trySend(outputOf(client), HEADER + body)) {
                System.out.println("sent " + HEADER + body);
            }
        }
    }

    private static java.io.OutputStream outputOf(Socket client) {
        try {
            return client.getOutputStream();
        } catch (IOException e) {
            return null;
        }
    }

    private static void receive(Socket client) {
        PacketReader reader = new PacketReader();
        try {
            while (true) {
                PacketReader.Packet packet = reader.readPacket(client.getInputStream());
                if (packet.status == PacketReader.STATUS_ERROR) {
                    break;
                }
                if (packet.status != PacketReader.STATUS_EMPTY) {
                    System.out.println("received " + packet.header + packet.body);
                }
            }
        } catch (IOException ignored) {
        }
        clients.remove(client);
        try {
            client.close();
        } catch (IOException ignored) {
        }
        System.out.println("client " + client.getRemoteSocketAddress() + " left");
    }
}
