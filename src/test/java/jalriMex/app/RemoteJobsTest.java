/*
 * Runs the remote jobs in a fixed order against an SSH host on localhost port 2222, checking both
 * the window's text areas and the remote files through SSHServer. The order is required. Test 1
 * adds the host key to known_hosts, test 3 drops the licence that lmgrd uses and starts the
 * server, and test 4 expects that server to be running. Tests that change a connection setting
 * sleep until the idle session closes, so the next job connects with the new setting.
 */
package jalriMex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jalriMex.com.ssh.SSHServer;
import jalriMex.com.ssh.transport.TransportableFile;

/**
 * Jobs 3 (the connection), 4, 7, 8, 9 and 10 against the host that stubs/host.sh brings up, with
 * the stand-in kit of stubs/flex (the working directory is stubs/).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteJobsTest {
	private static final String RED = "-fx-base: red";
	/** RealSSHServer closes an idle session after 5 seconds; a new setting takes effect then. */
	private static final long SESSION_CLOSED = 6000;

	@BeforeAll
	static void openWithHost() throws Exception {
		// No settings file is written, so the host fields are filled by typing; each test sets the
		// password it needs.
		FxWindow.open();
		FxWindow.type("hostNameField", "localhost");
		FxWindow.type("portField", "2222");
		FxWindow.type("userField", "jalrimexhost");
	}

	@Test
	@Order(1)
	void hostIdFromButtonAndEnter() throws Exception {
		// a host whose key ~/.ssh/known_hosts does not hold is refused
		FxWindow.type("passField", "jalrimex-host-pass");
		// While ~/.ssh/known_hosts does not exist yet, the host must be refused and the field must
		// show ERROR.
		assertEquals("ERROR", getHostId("hostIdButton"));
		Path knownHosts = Files.createDirectories(FxWindow.HOME.resolve(".ssh")).resolve("known_hosts");
		// ssh-keyscan writes the host's key into known_hosts under the temporary home, so later
		// connections accept the host.
		new ProcessBuilder("ssh-keyscan", "-p", "2222", "localhost").redirectOutput(knownHosts.toFile()).start()
				.waitFor();

		FxWindow.type("passField", "wrong-password");
		assertEquals("ERROR", getHostId("hostIdButton"));
		assertEquals(RED, FxWindow.style("hostIdField"));

		FxWindow.type("passField", "jalrimex-host-pass");
		// The expected ID comes from running the local advanceLCG script and removing COMPOSITE=
		// from its trimmed output, which requires stubs/ as the working directory.
		String expected = new String(new ProcessBuilder("sh", "flex/advanceLCG").start().getInputStream()
				.readAllBytes(), StandardCharsets.UTF_8).trim().replace("COMPOSITE=", "");
		assertEquals(expected, getHostId("hostIdButton"));
		assertEquals("", FxWindow.style("hostIdField"));
		// Pressing Enter in the field must give the same ID as the button and store it in SSHData.
		assertEquals(expected, getHostId("hostIdField"));
		assertEquals(expected, SSHServer.getInstance().getData().getHostId());

		// stdout comes whole, even past the size of a pipe
		InputStream zeros = SSHServer.getInstance().executeCommand("head -c 100000 /dev/zero", true).getInputStream();
		assertEquals(100000, zeros.readAllBytes().length);
	}

	@Test
	@Order(2)
	void lmgrdWithoutLicenseShowsError() throws Exception {
		FxWindow.fire("lmgrdButton");
		// With no licence set, lmgrd must stop at an Error dialog. press closes that dialog, and
		// afterwards nothing may appear in the text area or in the remote .jalriMex folder.
		FxWindow.press(FxWindow.dialog("Error"), ButtonType.OK);
		assertEquals("", FxWindow.text("lmgrdArea"));
		assertFalse(remote("test -e .jalriMex/lmgrd.log"));
	}

	@Test
	@Order(3)
	void lmgrdStartsAndLogIsShown() throws Exception {
		// The copy's name contains a space, so the remote check below has to quote it.
		LicenseTabTest.drop(Files.copy(Path.of("demo.lic"), FxWindow.HOME.resolve("my demo.lic")).toFile());
		String log = run("lmgrdButton", "lmgrdArea");
		assertTrue(log.contains("(lmgrd)   FEATURE demo advanced 1.0"), log);
		assertTrue(log.contains("started vendor daemon"), log);
		assertEquals("", FxWindow.style("lmgrdArea"));
		// Checks that the licence, the vendor daemon and flexRun.sh reached ~/.jalriMex, the last
		// two as executables, and that ~/.flexlmrc points the licence variable there.
		assertTrue(remote("test -f .jalriMex/'my demo.lic' && test -x .jalriMex/advanced && test -x .jalriMex/flexRun.sh"));
		assertTrue(remote("grep -q ADVANCED_LICENSE_FILE=$HOME/.jalriMex/ ~/.flexlmrc"));

		// The log button must show exactly the text that the start run produced.
		assertEquals(log, run("lmgrdLogButton", "lmgrdArea"));

		// a folder name with a space is made and entered as it is
		assertTrue(SSHServer.getInstance().uploadFile(new TransportableFile(new File("demo.lic"), "jalri mex/", true)));
		// The folder is removed again so that a later run starts without it.
		assertTrue(remote("test -f 'jalri mex/demo.lic' && rm -r 'jalri mex'"));
	}

	@Test
	@Order(4)
	void lmstatThenLmdownThenLmstat() throws Exception {
		// Runs lmstat, lmdown, then both again. Once the server is down, lmstat must report DOWN,
		// lmdown must find nothing running, and both areas must turn red.
		String status = run("lmstatButton", "lmstatArea");
		assertTrue(status.contains("License server status: UP"), status);
		assertTrue(status.contains("demo version 1.0"), status);
		assertEquals("", FxWindow.style("lmstatArea"));

		String down = run("lmdownButton", "lmdownArea");
		assertTrue(down.contains("1 license server shut down"), down);
		assertEquals("", FxWindow.style("lmdownArea"));

		status = run("lmstatButton", "lmstatArea");
		assertTrue(status.contains("License server status: DOWN"), status);
		assertEquals(RED, FxWindow.style("lmstatArea"));
		down = run("lmdownButton", "lmdownArea");
		assertTrue(down.contains("no license server is running"), down);
		assertEquals(RED, FxWindow.style("lmdownArea"));
	}

	@Test
	@Order(5)
	void lmstatWithoutUserIsRed() throws Exception {
		FxWindow.type("userField", "");
		// An empty user takes effect only after the open session has closed, hence the wait. The
		// user is restored at the end for test 6.
		Thread.sleep(SESSION_CLOSED);
		run("lmstatButton", "lmstatArea");
		assertEquals(RED, FxWindow.style("lmstatArea"));
		FxWindow.type("userField", "jalrimexhost");
	}

	@Test
	@Order(6)
	void hostIdThroughProxy() throws Exception {
		// Turns the proxy on with a wrong proxy password and waits for the session to close, so
		// the host ID must come back as ERROR.
		FxWindow.fire("proxyToggle");
		HostTabTest.enterProxy("localhost", "8889", "jalrimexproxy", "wrong-password", ButtonType.OK);
		Thread.sleep(SESSION_CLOSED);
		assertEquals("ERROR", getHostId("hostIdButton"));

		// With the right proxy password, the ID must be a non-empty value other than ERROR.
		HostTabTest.enterProxy("localhost", "8889", "jalrimexproxy", "jalrimex-proxy-pass", ButtonType.OK);
		String hostId = getHostId("hostIdButton");
		assertNotEquals("ERROR", hostId);
		assertFalse(hostId.isEmpty());
	}

	/** Gets the host ID with the button, or with Enter in the field, and returns what it shows. */
	private static String getHostId(String id) throws Exception {
		Button hostIdButton = FxWindow.lookup("hostIdButton");
		TextField hostIdField = FxWindow.lookup("hostIdField");
		// The field is cleared first so that an ID left from an earlier call cannot pass as the
		// new one.
		FxWindow.type("hostIdField", "");
		FxWindow.fire(id);
		// The job counts as finished once the button and the field are both enabled again, waiting
		// at most 60 seconds.
		FxWindow.waitFor(() -> !hostIdButton.isDisabled() && !hostIdField.isDisabled(), 60000);
		return FxWindow.text("hostIdField");
	}

	/** Presses the button and returns what its text area shows once the button is enabled again. */
	private static String run(String buttonId, String areaId) throws Exception {
		Button button = FxWindow.lookup(buttonId);
		TextArea area = FxWindow.lookup(areaId);
		// Unlike FxWindow.fire, the press runs inside call, so it has already happened on the FX
		// thread before the wait for the button to be enabled again begins.
		FxWindow.call(() -> {
			button.fire();
			return null;
		});
		FxWindow.waitFor(() -> !button.isDisabled(), 60000);
		return FxWindow.call(area::getText);
	}

	private static boolean remote(String command) throws Exception {
		// True only when the command exits on the server with status 0.
		return SSHServer.getInstance().executeCommand(command).getExitCode() == 0;
	}
}
