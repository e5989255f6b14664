/*
 * Stand-in for the lab's protocol REST service, which ProtocolInfo.fromURI calls (the service
 * cannot be had here). An HTTPS server on port 8443 answering
 * GET /servlet/htsws/rest/rnai/protocol/NAME/info with the protocol's XML description, built from
 * the RNAI warehouse (assay_protocol, plate_info, plate_catalog) opened through
 * OracleConnection.connectToRnai(). 401 when the request carries no auth token (any non-empty
 * token is accepted), 404 for an unknown protocol.
 */
package stubs.protocolservice;

import gov.nih.ncgc.rnai.data.Constants;
import gov.nih.ncgc.util.OracleConnection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

public class ProtocolService implements HttpHandler {

    static final String PATH = "/servlet/htsws/rest/rnai/protocol/";

    /**
     * Starts the service on the loopback address, port 8443, with the key pair in keyStore.
     */
    public static HttpsServer start(String keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(new File(keyStore), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, new ProtocolService());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst(Constants.RNAI_AUTH_HEADER);
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        int status = 200;
        byte[] body = new byte[0];
        if (token == null || token.isEmpty()) {
            status = 401;
        } else if (!name.endsWith("/info")) {
            status = 404;
        } else {
            try {
                Document doc = describe(name.substring(0, name.length() - "/info".length()));
                if (doc == null)
                    status = 404;
                else
                    body = doc.toXML().getBytes(StandardCharsets.UTF_8);
            } catch (SQLException e) {
                status = 500;
                body = e.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The protocol's document: its root (followup and hcs "y"/"n") holds name, project, assay,
     * cellline, atcc, notes and a plate element per plate; null when no protocol has that name.
     * The warehouse keeps no ATCC number, so atcc is empty, as is every value the warehouse leaves
     * null.
     */
    static Document describe(String name) throws SQLException {
        try (Connection conn = OracleConnection.connectToRnai()) {
            PreparedStatement pst = conn.prepareStatement("select assay_protocol_id, protocol_name, project, assay_name, " +
                                                          "cellline, notes, hcs, followup from assay_protocol where protocol_name = ?");
            pst.setString(1, name);
            ResultSet rs = pst.executeQuery();
            if (!rs.next())
                return null;
            Element protocol = new Element("protocol");
            protocol.addAttribute(new Attribute("followup", rs.getInt("followup") == 1 ? "y" : "n"));
            protocol.addAttribute(new Attribute("hcs", value(rs.getString("hcs"))));
            String[] elements = {"name", "project", "assay", "cellline", "atcc", "notes"};
            String[] columns = {"protocol_name", "project", "assay_name", "cellline", null, "notes"};
            for (int i = 0; i < elements.length; i++) {
                Element e = new Element(elements[i]);
                e.appendChild(columns[i] == null ? "" : value(rs.getString(columns[i])));
                protocol.appendChild(e);
            }
            pst = conn.prepareStatement("select pi.plate_type, pi.plate_id, pi.runset, pi.description, pc.vendor_nick, " +
                                        "pc.vplate_barcode, pi.load_order, pi.exclude from plate_info pi " +
                                        "left join plate_catalog pc on pc.plate_id = pi.plate_id " +
                                        "where pi.assay_protocol_id = ? order by pi.plate_info_id");
            pst.setInt(1, rs.getInt("assay_protocol_id"));
            rs = pst.executeQuery();
            Element plates = new Element("plates");
            String[] attributes = {"format", "id", "runset", "type", "vendor", "vplate.id", "load.order", "exclude"};
            while (rs.next()) {
                Element plate = new Element("plate");
                for (int i = 0; i < attributes.length; i++)
                    plate.addAttribute(new Attribute(attributes[i], value(rs.getString(i + 1))));
                plates.appendChild(plate);
            }
            protocol.appendChild(plates);
            return new Document(protocol);
        }
    }

    static String value(String s) {
        return s == null ? "" : s;
    }

    /**
     * Arguments: the key store holding the service's key pair, and its password.
     */
    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        System.out.println("Protocol service on https://labserver.example:8443" + PATH + "NAME/info");
    }
}
