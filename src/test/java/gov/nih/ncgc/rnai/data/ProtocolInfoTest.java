package gov.nih.ncgc.rnai.data;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.protocolservice.ProtocolService;

/**
 * The protocol service stand-in runs in this JVM on port 8443, the port of fromURI's fixed URL. The
 * caller is the README example in a second JVM, started as the README starts it: jdk.net.hosts.file
 * is read once, when a JVM first resolves a name, and a JVM that resolves names from stubs/hosts
 * alone cannot open the warehouse (H2's AUTO_SERVER looks up this machine's own name).
 */
public class ProtocolInfoTest {

    static final String BIN = System.getProperty("java.home") + "/bin/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchesLoadedProtocolAndRefusesUnknownOrTokenless() throws Exception {
        try (Connection conn = Warehouse.createWithLibrary(tmp.getRoot())) {
            PreparedStatement pst = conn.prepareStatement("insert into cell_line (name) values (?)");
            pst.setString(1, "HEK293");
            pst.executeUpdate();
            DataLoader loader = new DataLoader();
            loader.setConnection(conn);
            loader.loadAssayProtocol("CTG", "itox-3ng-agw", "free text", "Tox", "HEK293", true, true);
            Warehouse.loadScreen("itox-3ng-agw", "Replicate 1");
            pst = conn.prepareStatement("update plate_info set exclude = 'y' where plate_id = ?");
            pst.setString(1, "QD003675");
            pst.executeUpdate();
        }
        // The key store is the trust store too: the JDK trusts the certificate of a key entry.
        String keys = new File(tmp.getRoot(), "labserver.jks").getPath();
        run(BIN + "keytool", "-genkeypair", "-alias", "labserver", "-keyalg", "RSA", "-dname", "CN=labserver.example",
            "-ext", "san=dns:labserver.example", "-keystore", keys, "-storepass", "changeit", "-validity", "1");
        HttpsServer server = ProtocolService.start(keys, "changeit");
        try {
            assertEquals(Arrays.asList("itox-3ng-agw | Tox | CTG | HEK293 | atcc  | followup true | hcs true | F96 | free text",
                                       "QD003674 | Replicate 1 | sample | kinome | VP0001 | 1 | exclude false",
                                       "QD003675 | Replicate 1 | control | kinome | VP0001 | 2 | exclude true"),
                         fetch(keys, "itox-3ng-agw", "token"));
            assertEquals(Arrays.asList("null FATAL:Couldn't retrieve protocol information [HTTP 404]"),
                         fetch(keys, "unknown", "token"));
            assertEquals(Arrays.asList("null FATAL:Couldn't retrieve protocol information [HTTP 401]"),
                         fetch(keys, "itox-3ng-agw"));
        } finally {
            server.stop(0);
        }
    }

    static List<String> fetch(String trustStore, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(BIN + "java", "-Djdk.net.hosts.file=stubs/hosts",
            "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit",
            "-cp", System.getProperty("java.class.path"), "examples/ProtocolInfoExample.java"));
        command.addAll(Arrays.asList(args));
        return run(command.toArray(new String[0]));
    }

    static List<String> run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new BufferedReader(new InputStreamReader(p.getInputStream())).lines().collect(Collectors.toList());
        assertEquals(lines.toString(), 0, p.waitFor());
        return lines;
    }
}
