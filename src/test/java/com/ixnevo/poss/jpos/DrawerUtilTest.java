/*
 * Tests DrawerUtil against a status file and a command file in a temporary folder, with System.out
 * captured so that the device events it prints can be checked. setUp points DrawerUtil at fresh
 * paths for each test and initializes the drawer, and tearDown shuts it down and restores the real
 * stdout. Commands are written to the command file and handed to readCommand, which must delete
 * the file. The shutdown case runs main in a child JVM so that its exit code can be checked.
 */
package com.ixnevo.poss.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DrawerUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private DrawerUtil dUtil = new DrawerUtil();
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Kept so that tearDown can put the real stdout back after each test.
	 */
	private PrintStream stdout = System.out;

	// Runs the program in a child JVM, with the status and command files given as arguments.
	public static void main(String[] args) {
		// The child JVM never runs setUp, so the static paths are set here from its arguments
		// before main starts.
		DrawerUtil.STATUS_OUTFILE = args[0];
		DrawerUtil.STATUS_CMDFILE = args[1];
		DrawerUtil.main(args);
	}

	@Before
	public void setUp() throws Exception {
		DrawerUtil.STATUS_OUTFILE = folder.getRoot() + "/status";
		DrawerUtil.STATUS_CMDFILE = folder.getRoot() + "/command";
		// Autoflush makes each println reach the buffer at once, so assertions on out see it.
		System.setOut(new PrintStream(out, true));
		dUtil.initDrawer();
	}

	@After
	public void tearDown() {
		dUtil.shutDown();
		System.setOut(stdout);
	}

	private String status() throws Exception {
		return new String(Files.readAllBytes(Paths.get(DrawerUtil.STATUS_OUTFILE)));
	}

	private void command(String text) throws Exception {
		Files.write(Paths.get(DrawerUtil.STATUS_CMDFILE), text.getBytes());
		dUtil.readCommand();
		assertFalse(new File(DrawerUtil.STATUS_CMDFILE).exists());
	}

	@Test
	public void startWritesClosed() throws Exception {
		assertEquals("0", status());
	}

	@Test
	public void openOpensOnceAndRemovesCommand() throws Exception {
		command("OPEN\n");
		assertEquals("1", status());
		command("OPEN\n");
		// Splitting on the event name gives one more piece than it has occurrences, so one open
		// event gives two pieces and a count of 1; the second OPEN must not open the drawer again.
		assertEquals(1, out.toString().split("CASH_SUE_DRAWEROPEN").length - 1);
	}

	@Test
	public void statusIsPolledAndEventsWriteState() throws Exception {
		dUtil.openDrawer();
		assertEquals("1", status());
		Files.write(Paths.get(DrawerUtil.STATUS_OUTFILE), "0".getBytes());
		// Overwrites the hand-written "0" with the device's own state.
		dUtil.writeStatus(null);
		assertEquals("1", status());
		// The simulated drawer closes itself after three seconds.
		Thread.sleep(4000);
		assertEquals("0", status());
		dUtil.statusUpdateOccurred(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
		assertTrue(out.toString().contains("= JPOS_SUE_POWER_OFFLINE" + System.lineSeparator()));
	}

	@Test
	public void emptyOrUnknownCommandIsIgnoredAndRemoved() throws Exception {
		command("");
		command("CLOSE\n");
		assertEquals("0", status());
		assertFalse(out.toString().contains("CASH_SUE_DRAWEROPEN"));
	}

	@Test
	public void shutdownExitsWithZeroAndRemovesCommand() throws Exception {
		Files.write(Paths.get(DrawerUtil.STATUS_CMDFILE), "SHUTDOWN\n".getBytes());
		// Reuses this JVM's class path and passes both paths, so the child reads the SHUTDOWN
		// already in the command file.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				DrawerUtilTest.class.getName(), DrawerUtil.STATUS_OUTFILE, DrawerUtil.STATUS_CMDFILE).start();
		// waitFor returns false if the child is still running after 30 seconds.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertFalse(new File(DrawerUtil.STATUS_CMDFILE).exists());
	}
}
