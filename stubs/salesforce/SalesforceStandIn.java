// Stand-in for Salesforce's login (partner SOAP API) and Metadata API, so that the program can
// be tried and tested here: not Salesforce. An HTTP server on 127.0.0.1 that answers the partner
// login and the metadata listMetadata call, nothing else, from an org file:
// first line "username,password", then "type,fullName,lastModifiedDate[,folder]" a line.
// Start: java stubs/salesforce/SalesforceStandIn.java PORT ORGFILE
package salesforce;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.GZIPInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class SalesforceStandIn {
	private static final String USER = "<createdById>005000000000001AAA</createdById><createdByName>Stand-in</createdByName>";
	private final List<String> org;
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
	private final HttpServer server;

	public SalesforceStandIn(int port, Path orgFile) throws IOException {
		org = Files.readAllLines(orgFile);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/services/Soap/u/30.0", ex -> answer(ex, "login"));
		server.createContext("/services/Soap/m/30.0", ex -> answer(ex, "listMetadata"));
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws IOException {
		new SalesforceStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Salesforce stand-in listening on http://127.0.0.1:" + args[0]);
	}

	private void answer(HttpExchange ex, String operation) throws IOException {
		String reply;
		int status = 200;
		try {
			InputStream in = ex.getRequestBody();
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(in);
			Node call = doc.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
			if (!operation.equals(call.getLocalName())) throw new Fault("INVALID_OPERATION", call.getLocalName() + " is not served here");
			reply = "<" + operation + "Response xmlns=\"" + call.getNamespaceURI() + "\">"
					+ (operation.equals("login") ? login(doc) : listMetadata(doc)) + "</" + operation + "Response>";
		} catch (Exception e) {
			status = 500;
			reply = "<soapenv:Fault xmlns:sf=\"urn:fault.partner.soap.sforce.com\"><faultcode>"
					+ (e instanceof Fault ? "sf:" + e.getMessage().split(":")[0] : "soapenv:Client")
					+ "</faultcode><faultstring>" + e.getMessage() + "</faultstring></soapenv:Fault>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static class Fault extends RuntimeException {
		Fault(String code, String message) { super(code + ": " + message); }
	}

	private String login(Document doc) {
		if (!org.get(0).equals(text(doc.getDocumentElement(), "username") + "," + text(doc.getDocumentElement(), "password"))) {
			throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
		}
		String session = UUID.randomUUID().toString(), base = "http://127.0.0.1:" + port() + "/services/Soap/";
		sessions.add(session);
		// Only these result fields are returned, without the userInfo block that Salesforce's
		// login result also carries.
		return "<result><metadataServerUrl>" + base + "m/30.0</metadataServerUrl><passwordExpired>false</passwordExpired>"
				+ "<sandbox>false</sandbox><serverUrl>" + base + "u/30.0</serverUrl><sessionId>" + session
				+ "</sessionId><userId>005000000000001AAA</userId></result>";
	}

	private String listMetadata(Document doc) {
		if (!sessions.contains(text(doc.getDocumentElement(), "sessionId"))) {
			throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader");
		}
		// The asOfVersion argument that Salesforce's listMetadata takes is ignored here.
		NodeList queries = doc.getElementsByTagNameNS("*", "queries");
		if (queries.getLength() > 3) throw new Fault("INVALID_QUERY", "at most 3 queries in one listMetadata call");
		StringBuilder results = new StringBuilder();
		for (int q = 0; q < queries.getLength(); q++) {
			Element query = (Element) queries.item(q);
			String type = text(query, "type"), folder = text(query, "folder");
			if (type == null) throw new Fault("INVALID_TYPE", "each query needs a type");
			for (int i = 1; i < org.size(); i++) {
				String[] c = org.get(i).split(",");
				// A query with no folder lists every component of the type. Salesforce doesn't
				// list templates in named folders unless the query names the folder.
				if (!c[0].equals(type) || folder != null && !(c.length > 3 && folder.equals(c[3]))) continue;
				results.append("<result>" + USER + "<createdDate>" + c[2] + "</createdDate><fileName>" + c[0] + "/" + c[1]
						+ "</fileName><fullName>" + c[1] + "</fullName><id>" + String.format("01p%015d", i) + "</id>"
						+ USER.replace("created", "lastModified") + "<lastModifiedDate>" + c[2] + "</lastModifiedDate><type>"
						+ c[0] + "</type></result>");
			}
		}
		return results.toString();
	}

	private static String text(Element parent, String name) {
		Node n = parent.getElementsByTagNameNS("*", name).item(0);
		return n == null || n.getTextContent().isEmpty() ? null : n.getTextContent();
	}
}
