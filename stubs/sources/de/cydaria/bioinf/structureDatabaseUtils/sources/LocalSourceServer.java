/*
 * Local replacement of the servers the structure database importer (002_de) downloads its sources
 * from, which can't be reached from here: the FTP servers ftp.ncbi.nlm.nih.gov (PubChem),
 * ftp.ebi.ac.uk (ChEBI), ftp.plantcyc.org and nlmpubs.nlm.nih.gov (MeSH), and the HTTP servers
 * www.hmdb.ca, www.ymdb.ca and rest.kegg.jp. It serves the files of one folder, laid out by the
 * servers' paths (e.g. pubchem/Compound/Extras/CID-MeSH), by FTP and by HTTP on 127.0.0.1.
 */
package de.cydaria.bioinf.structureDatabaseUtils.sources;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a folder by FTP (anonymous login; CWD, PWD, TYPE, PASV, EPSV, PORT, EPRT, NLST, RETR,
 * SIZE, NOOP, QUIT) and by HTTP (GET), each on a free port of 127.0.0.1. {@link #settings()} gives
 * the importer's source settings that point every source host at it.
 * <p>
 * Start: {@code LocalSourceServer FOLDER [SETTINGS_FILE]} writes the settings to the file (for
 * {@code -Dde.cydaria.bioinf.properties=SETTINGS_FILE}), prints them and serves until stopped.
 */
public class LocalSourceServer implements Closeable {

    public static final String SETTING_PREFIX = "de.cydaria.bioinf.structureDatabaseUtils.source.";
    public static final List<String> FTP_HOSTS = List.of("ftp.ncbi.nlm.nih.gov", "ftp.ebi.ac.uk", "ftp.plantcyc.org", "nlmpubs.nlm.nih.gov");
    public static final List<String> HTTP_HOSTS = List.of("www.hmdb.ca", "www.ymdb.ca", "rest.kegg.jp");

    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    private final Path root;
    private final ServerSocket ftp;
    private final HttpServer http;

    public LocalSourceServer(Path folder) throws IOException {
        this.root = folder.toAbsolutePath().normalize();
        this.ftp = new ServerSocket(0, 50, LOCAL);
        final Thread acceptor = new Thread(this::acceptFtp, "ftp " + ftp.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        this.http = HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
        http.createContext("/", exchange -> {
            final Path file = resolve("/", exchange.getRequestURI().getPath());
            // The handler looks only at the request path, whatever the method or query string: any
            // method gets the file, where a web server answers a HEAD request with headers only.
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        http.start();
    }

    private int ftpPort() {
        return ftp.getLocalPort();
    }

    private int httpPort() {
        return http.getAddress().getPort();
    }

    /**
     * the source settings: every FTP host to ftp://127.0.0.1:FTP_PORT, every HTTP host to
     * http://127.0.0.1:HTTP_PORT
     */
    public Properties settings() {
        final Properties settings = new Properties();
        for (String host : FTP_HOSTS) settings.setProperty(SETTING_PREFIX + host, "ftp://127.0.0.1:" + ftpPort());
        for (String host : HTTP_HOSTS) settings.setProperty(SETTING_PREFIX + host, "http://127.0.0.1:" + httpPort());
        return settings;
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        ftp.close();
    }

    /**
     * the file or folder of the path (absolute or relative to the folder dir), null outside the
     * served folder
     */
    private Path resolve(String dir, String path) {
        final Path resolved = root.resolve((path.startsWith("/") ? path : dir + "/" + path).replaceFirst("^/+", "")).normalize();
        return resolved.startsWith(root) ? resolved : null;
    }

    private void acceptFtp() {
        while (!ftp.isClosed()) {
            try {
                final Socket control = ftp.accept();
                final Thread session = new Thread(() -> ftpSession(control), "ftp session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void ftpSession(Socket control) {
        String dir = "/";
        ServerSocket passive = null;
        InetSocketAddress active = null;
        try (Socket socket = control;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII)) {
            reply(out, "220 local source server");
            String line;
            while ((line = in.readLine()) != null) {
                final int space = line.indexOf(' ');
                final String command = (space < 0 ? line : line.substring(0, space)).toUpperCase();
                final String argument = space < 0 ? "" : line.substring(space + 1).trim();
                switch (command) {
                    case "USER":
                        reply(out, "331 password please");
                        break;
                    case "PASS":
                        reply(out, "230 logged in");
                        break;
                    // TYPE, MODE and STRU are acknowledged but have no effect: every file goes out
                    // byte for byte, where an FTP server in ASCII type (TYPE A) converts line ends
                    // for the transfer.
                    case "TYPE":
                    case "NOOP":
                    case "MODE":
                    case "STRU":
                        reply(out, "200 ok");
                        break;
                    case "PWD":
                        reply(out, "257 \"" + dir + "\"");
                        break;
                    case "CWD": {
                        final Path target = resolve(dir, argument);
                        if (target != null && Files.isDirectory(target)) {
                            dir = "/" + root.relativize(target).toString().replace('\\', '/');
                            reply(out, "250 directory changed");
                        } else reply(out, "550 no such directory");
                        break;
                    }
                    case "PASV":
                    case "EPSV":
                        // EPSV ALL is acknowledged, but PORT, EPRT and PASV are still taken
                        // afterwards, where an FTP server must refuse every data connection
                        // command but EPSV after it.
                        if (argument.equalsIgnoreCase("ALL")) {
                            reply(out, "200 EPSV ALL ok");
                            break;
                        }
                        if (passive != null) passive.close();
                        passive = new ServerSocket(0, 1, LOCAL);
                        active = null;
                        final int port = passive.getLocalPort();
                        reply(out, command.equals("PASV") ? "227 Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 255) + ")"
                                : "229 Entering Extended Passive Mode (|||" + port + "|)");
                        break;
                    case "PORT": {
                        final String[] n = argument.split(",");
                        active = new InetSocketAddress(String.join(".", n[0], n[1], n[2], n[3]), Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
                        reply(out, "200 PORT ok");
                        break;
                    }
                    case "EPRT": {
                        final String[] n = argument.split(Pattern.quote(argument.substring(0, 1)));
                        active = new InetSocketAddress(n[2], Integer.parseInt(n[3]));
                        reply(out, "200 EPRT ok");
                        break;
                    }
                    case "SIZE": {
                        final Path file = resolve(dir, argument);
                        if (file != null && Files.isRegularFile(file)) reply(out, "213 " + Files.size(file));
                        else reply(out, "550 no such file");
                        break;
                    }
                    // NLST gives the bare names of a folder's entries, sorted, but there is no
                    // LIST, so a client that asks for a long listing gets 502 here.
                    case "NLST":
                    case "RETR": {
                        final Path target = resolve(dir, argument);
                        final boolean list = command.equals("NLST");
                        if (target == null || (list ? !Files.isDirectory(target) : !Files.isRegularFile(target))) {
                            reply(out, "550 no such " + (list ? "directory" : "file"));
                            break;
                        }
                        reply(out, list ? "150 opening data connection for file list"
                                : "150 opening BINARY mode data connection for " + argument + " (" + Files.size(target) + " bytes)");
                        try (Socket data = passive != null ? passive.accept() : new Socket(active.getAddress(), active.getPort());
                             OutputStream stream = data.getOutputStream()) {
                            if (list) {
                                try (Stream<Path> files = Files.list(target)) {
                                    stream.write(files.map(f -> f.getFileName() + "\r\n").sorted().collect(Collectors.joining()).getBytes(StandardCharsets.UTF_8));
                                }
                            } else Files.copy(target, stream);
                        }
                        if (passive != null) passive.close();
                        passive = null;
                        reply(out, "226 transfer complete");
                        break;
                    }
                    case "QUIT":
                        reply(out, "221 bye");
                        return;
                    default:
                        // SYST, FEAT, REST, MDTM, LIST and every other command not named above get
                        // 502 here, where a full FTP server answers them.
                        reply(out, "502 not implemented");
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        } finally {
            try {
                if (passive != null) passive.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private static void reply(Writer out, String reply) throws IOException {
        out.write(reply + "\r\n");
        out.flush();
    }

    public static void main(String... args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.out.println("LocalSourceServer FOLDER [SETTINGS_FILE]: serves FOLDER by FTP and HTTP on 127.0.0.1 and writes the importer's source settings to SETTINGS_FILE");
            return;
        }
        final LocalSourceServer server = new LocalSourceServer(Paths.get(args[0]));
        if (args.length > 1) {
            try (Writer writer = Files.newBufferedWriter(Paths.get(args[1]))) {
                server.settings().store(writer, "source settings of the structure database importer");
            }
        }
        server.settings().stringPropertyNames().stream().sorted().forEach(k -> System.out.println(k + "=" + server.settings().getProperty(k)));
        Thread.currentThread().join();
    }
}
