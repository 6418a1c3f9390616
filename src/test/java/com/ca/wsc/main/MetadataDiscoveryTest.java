/*
 * Runs MetadataDiscovery end to end against a local SalesforceStandIn. Each test writes an org
 * file and a settings file, runs the program, and checks package.xml or what was printed. Every
 * test must call startOrg first, because stopOrg stops the server that startOrg started. Component
 * dates are given as offsets from START through at.
 */
package com.ca.wsc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ca.wsc.utility.MetadataLoginUtil;

import salesforce.SalesforceStandIn;

/** Runs in target/ (surefire's working directory), where it writes its own settings and org. */
public class MetadataDiscoveryTest {
	private static final String START = "2026-01-01 00:00:00";
	private final File packageXml = new File("package.xml");
	private SalesforceStandIn standIn;

	private void startOrg(String password, String... components) throws Exception {
		Files.write(Paths.get("org.csv"), ("admin@example.com,secret\n" + String.join("\n", components)).getBytes(StandardCharsets.UTF_8));
		standIn = new SalesforceStandIn(0, Paths.get("org.csv"));
		Files.write(Paths.get(".\\conf\\build.properties"), ("username=admin@example.com\npassword=" + password
				+ "\nloginurl=http://127.0.0.1:" + standIn.port() + "/services/Soap/u/30.0\nstartdate=" + START
				+ "\nincludemetadata=ApexClass,ApexPage,CustomObject,Layout\nexportdir=package.xml\n").getBytes(StandardCharsets.UTF_8));
		packageXml.delete();
	}

	@After
	public void stopOrg() {
		standIn.stop();
	}

	/**
	 * Reads START in the JVM's default time zone, shifts it, and prints it as UTC ISO-8601 text;
	 * with a UTC zone, at(60) gives 2026-01-01T00:01:00Z.
	 */
	private static String at(long secondsFromStart) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(START).toInstant().plusSeconds(secondsFromStart).toString();
	}

	/** Runs it with System.out and System.err going to one buffer, and returns what they printed. */
	private static String capture(Runnable run) {
		// The original streams are restored in finally, so an exception from run still leaves
		// later output going to the console.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		System.setErr(new PrintStream(printed));
		try {
			run.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	@Test
	public void discoveryWritesComponentsModifiedAfterStartDate() throws Exception {
		// Changed (+60 s), Page, A-Layout (+1 s) and B-Layout fall after START. AtStart, at
		// exactly START, is expected to be left out, as are Old and Old__c. CustomObject then gets
		// no types element at all.
		startOrg("secret", "ApexClass,Changed," + at(60), "ApexClass,AtStart," + at(0), "ApexClass,Old," + at(-60),
				"ApexPage,Page," + at(3600), "CustomObject,Old__c," + at(-3600),
				"Layout,A-Layout," + at(1), "Layout,B-Layout," + at(86400));

		MetadataDiscovery.main(new String[0]);

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(packageXml).getDocumentElement();
		assertEquals("30.0", root.getElementsByTagName("version").item(0).getTextContent());
		// The TreeMap sorts by type name, so the final comparison doesn't depend on the order of
		// the types in the file.
		Map<String, String> members = new TreeMap<String, String>();
		NodeList types = root.getElementsByTagName("types");
		for (int i = 0; i < types.getLength(); i++) {
			// Each types element must hold only members elements, with name as its last child; the
			// loop gathers members in file order up to that name.
			Node last = types.item(i).getLastChild();
			assertEquals("name", last.getNodeName());
			String names = "";
			for (Node m = types.item(i).getFirstChild(); m != last; m = m.getNextSibling()) {
				assertEquals("members", m.getNodeName());
				names += m.getTextContent() + " ";
			}
			members.put(last.getTextContent(), names.trim());
		}
		assertEquals("{ApexClass=Changed, ApexPage=Page, Layout=A-Layout B-Layout}", members.toString());
	}

	@Test
	public void wrongPasswordPrintsLoginFaultAndWritesNoPackage() throws Exception {
		startOrg("wrong", "ApexClass,Changed," + at(60));

		String errors = capture(() -> MetadataDiscovery.main(new String[0]));

		assertTrue(errors, errors.contains("INVALID_LOGIN"));
		assertFalse(packageXml.exists());
	}

	@Test
	public void unreadableStartDateOrSettingsFilePrintsErrorAndWritesNoPackage() throws Exception {
		startOrg("secret", "ApexClass,Changed," + at(60));
		Path settings = Paths.get(".\\conf\\build.properties");
		// Drops the time from startdate, so parsing it with the full pattern fails with
		// ParseException's "Unparseable date" message.
		Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).replace(START, "2026-01-01").getBytes(StandardCharsets.UTF_8));

		String errors = capture(() -> MetadataDiscovery.main(new String[0]));

		assertTrue(errors, errors.contains("Unparseable date"));
		assertFalse(packageXml.exists());

		// With the settings file gone, the program must report the path it tried to read.
		Files.delete(settings);
		errors = capture(() -> MetadataDiscovery.main(new String[0]));

		assertTrue(errors, errors.contains("Cannot read .\\conf\\build.properties"));
		assertFalse(packageXml.exists());
	}

	@Test
	public void emailListingPrintsTemplatesModifiedInTheLastDay() throws Exception {
		// Uses the real clock because only templates changed within the last day are expected: an
		// hour ago qualifies, two days ago doesn't. The fourth field puts each template in a
		// folder.
		String hourAgo = Instant.now().minusSeconds(3600).toString(), twoDaysAgo = Instant.now().minusSeconds(2 * 86400).toString();
		startOrg("secret", "EmailFolder,Sales," + twoDaysAgo, "EmailFolder,Support," + twoDaysAgo,
				"EmailTemplate,Sales/Welcome," + hourAgo + ",Sales", "EmailTemplate,Sales/Renewal," + twoDaysAgo + ",Sales",
				"EmailTemplate,Support/Reply," + hourAgo + ",Support");

		String out = capture(() -> {
			try {
				// Checked exceptions are wrapped because Runnable can't throw them.
				MetadataDiscovery.listMetadataForEmail(MetadataLoginUtil.login());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// Only Welcome and Reply are recent, and Renewal is not. Line separators are normalised so
		// the check holds on any platform.
		assertEquals("Sales/Welcome\nSupport/Reply\nExisting the discovery call\n", out.replace(System.lineSeparator(), "\n"));
	}
}
