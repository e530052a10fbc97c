/*
 * A stand-in for the smart-home hub, the Raspberry Pi that the app talks to; not the hub's own software.
 * It keeps the hub's state as files in a data folder, which stands for the hub's /home/pi, and answers
 * from them: the app's HTTP requests on 127.0.0.1 ports 1455 and 1456, and its SSH commands on port 22
 * (user pi, the password it is started with). It runs no command on this machine.
 * Arguments: DATA_FOLDER SSH_PASSWORD (README.md gives the command that starts it).
 */
package hub;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static java.nio.charset.StandardCharsets.UTF_8;

public class HubStandIn implements Closeable {
    private final Path data;
    private final List<ServerSocket> httpServers = new ArrayList<>();
    private final SshServer sshServer;

    public HubStandIn(Path data, String password) throws IOException {
        this.data = data;
        listen(1455);
        listen(1456);
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(22);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshServer.setPasswordAuthenticator((user, pw, session) -> user.equals("pi") && pw.equals(password));
        sshServer.setCommandFactory((channel, command) -> new Exec(command));
        sshServer.start();
    }

    public static void main(String[] args) throws IOException {
        new HubStandIn(Paths.get(args[0]), args[1]);
        System.out.println("Hub stand-in on 127.0.0.1 ports 1455, 1456 and 22, data in " + args[0]);
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : httpServers) {
            server.close();
        }
        sshServer.stop(true);
    }

    private void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        httpServers.add(server);
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(port, socket);
                } catch (IOException e) {
                }
            }
        }).start();
    }

    // A plain HTTP exchange: the request line's path may hold '>' and ':' as they are
    private void answer(int port, Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        String requestLine = in.readLine();
        String header = requestLine;
        while (header != null && !header.isEmpty()) {
            header = in.readLine();
        }
        String body = requestLine == null ? null
                : respond(port, requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' ')));
        byte[] bytes = (body == null ? "" : body).getBytes(UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + (body == null ? "404 Not Found" : "200 OK")
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(UTF_8));
        out.write(bytes);
        out.flush();
    }

    private String respond(int port, String path) throws IOException {
        if (port == 1455) {
            if (path.equals("/homeid")) return read("homeid");
            if (path.equals("/homedata")) return read("homedat*");
            if (path.equals("/GetRfAlarmData")) return read("rfAlarm*");
            if (path.startsWith("/SaveActiveAlarmData->")) return write("activeAlarm", path.substring(22), StandardOpenOption.TRUNCATE_EXISTING);
        } else {
            if (path.equals("/GetDefined")) return read("defined");
            if (path.startsWith("/SetDefined:")) return write("defined", path.substring(12), StandardOpenOption.TRUNCATE_EXISTING);
            if (path.startsWith("/Define:")) {
                String before = read("defined");
                String lineBreak = before.isEmpty() || before.endsWith("\n") ? "" : "\n";
                write("defined", lineBreak + path.substring(8) + "\n", StandardOpenOption.APPEND);
                return path.substring(8);
            }
        }
        return null;
    }

    // The files of the data folder that match the pattern, one after another in name order
    private String read(String pattern) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Path file : matching(pattern)) {
            text.append(Files.readString(file));
        }
        return text.toString();
    }

    private String write(String name, String text, StandardOpenOption mode) throws IOException {
        Files.writeString(data.resolve(name), text, StandardOpenOption.CREATE, mode);
        return text;
    }

    private TreeSet<Path> matching(String pattern) throws IOException {
        TreeSet<Path> files = new TreeSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(data, pattern)) {
            stream.forEach(files::add);
        }
        return files;
    }

    // An SSH exec request: its work is done on the data folder, never by this machine's shell
    private class Exec implements Command {
        private final String command;
        private OutputStream err;
        private ExitCallback exitCallback;

        Exec(String command) {
            this.command = command;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            int status = 0;
            // The rest is taken as one glob matched against names directly in the data folder,
            // unlike a shell's rm -f, which takes several space-separated paths and also paths in
            // subfolders.
            if (command.startsWith("rm -f /home/pi/")) {
                for (Path file : matching(command.substring(15))) {
                    Files.delete(file);
                }
            } else if (command.equals("sudo reboot")) {
                // Only records the request; a real sudo reboot restarts the machine.
                write("reboot.log", "reboot asked\n", StandardOpenOption.APPEND);
            } else {
                // Every other command, even one a shell could run, fails here with 127, the status
                // a shell gives for a command it cannot find.
                err.write(("unknown command: " + command + "\n").getBytes(UTF_8));
                err.flush();
                status = 127;
            }
            exitCallback.onExit(status);
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            exitCallback = callback;
        }
    }
}
