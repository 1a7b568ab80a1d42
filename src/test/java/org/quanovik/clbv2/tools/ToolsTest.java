package org.quanovik.clbv2.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quanovik.clbv2.Run;
import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.test.PPSOutTest;
import org.quanovik.clbv2.remote.test.ReadPWR;
import org.quanovik.clbv2.tools.flasher.Flasher;

/** The command-line tools, each run as its own program against the stand-in. */
public class ToolsTest {

	private static final String IP = "127.0.0.3";

	@BeforeAll
	public static void board() throws Exception {
		Run.board(IP);
	}

	/**
	 * Each call opens its own control connection for the one write.
	 */
	private static void setVars(Map<Integer, Object> vars) throws Exception {
		Run.control(IP, c -> c.clb.setVars(vars).get());
	}

	/**
	 * A fixed seed gives the same bytes each run; the file is deleted when the JVM exits.
	 */
	private static File image(int bytes, long seed) throws Exception {
		File f = File.createTempFile("image", ".bin");
		f.deleteOnExit();
		byte[] b = new byte[bytes];
		new Random(seed).nextBytes(b);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
		return f;
	}

	@Test
	public void flasherUpdatesThenVerifies() throws Exception {
		File img = image(5000, 1);
		String out = Run.main(60, Flasher.class, IP, "update", "2", img.getPath());
		// Worked: chunks are 512 bytes, so 5000 bytes take 10 chunks and 1500 bytes take 3.
		assertTrue(out.contains("Chunk    10 of    10: 100.0%") && out.contains("Completed!"), out);
		out = Run.main(60, Flasher.class, IP, "verify", "2", img.getPath());
		assertTrue(out.contains("No errors detected"), out);
		// Another file of 3 chunks differs in every one of them.
		out = Run.main(60, Flasher.class, IP, "verify", "2", image(1500, 2).getPath());
		assertTrue(out.contains("Total mismatches: 3 of 3"), out);
	}

	@Test
	public void flasherPadsTheLastChunkWithZeros() throws Exception {
		File img = image(700, 3);
		// Only the file is reused; its random content is overwritten below.
		File padded = image(1024, 4);
		byte[] b = Files.readAllBytes(img.toPath());
		// 700 bytes fill two 512-byte chunks, 1024 bytes, with the last 324 bytes zero, which must
		// match what was written to the board.
		Files.write(padded.toPath(), java.util.Arrays.copyOf(b, 1024));
		Run.main(60, Flasher.class, IP, "update", "1", img.getPath());
		String out = Run.main(60, Flasher.class, IP, "verify", "1", padded.getPath());
		assertTrue(out.contains("No errors detected"), out);
	}

	@Test
	public void flasherGivesUpWhenTheBoardKeepsRefusingAChunk() throws Exception {
		// 1,000,000 bytes take about 1954 chunks, long enough for the update to be cut off while
		// it runs.
		File img = image(1_000_000, 6);
		// Once the update runs, another client ends it, and again every 200 ms, so the board
		// refuses the chunks that follow; each refused chunk is sent again, ten times, before the
		// update fails.
		AtomicBoolean done = new AtomicBoolean();
		Thread ender = new Thread(() -> {
			try {
				Run.control(IP, c -> {
					// The flasher writes a blank chunk 0 (512 bytes) right after it starts the
					// update and waits for that reply; an end before then fails the start instead.
					while (!done.get() && !c.sys.verify(3, 0, new byte[512]).get()) {
						Thread.sleep(10);
					}
					while (!done.get()) {
						c.sys.endUpdate().get();
						Thread.sleep(200);
					}
					return null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		ender.start();
		String out = Run.main(120, Flasher.class, IP, "update", "3", img.getPath());
		// Stops the ender's loop once the flasher has exited, so join returns.
		done.set(true);
		ender.join();
		// The refused chunks end in this error, and the update never completes.
		assertTrue(out.contains("Failed! Error: 0004, Message: No update started"), out);
		assertTrue(!out.contains("Completed!"), out);
	}

	@Test
	public void wrongArgumentsGetTheToolsOwnText() throws Exception {
		assertTrue(Run.main(30, Flasher.class).contains("flasher <ip> [update|verify] <imgno> <image-file>"));
		// Image number 7 is outside 1 to 3, and the tool reports that before sending anything.
		assertTrue(Run.main(30, Flasher.class, IP, "update", "7", image(100, 5).getPath()).contains("Image must be 1 to 3 or golden"));
		assertTrue(Run.main(30, ImageTool.class, IP, "rtimg", "9").contains("Image number must be 1..3"));
		assertTrue(Run.main(30, TempLog.class).contains("templog <ip> [<max count>]"));
		assertTrue(Run.main(30, DebugTool.class, IP, "poke", "1").contains("unknown option: poke"));
		assertTrue(Run.main(30, PPSOutTest.class).contains("run as: ppsout <ip> on/off"));
		assertTrue(Run.main(30, TSFP.class, IP, "ch", "3X").contains("Channel format not correct: 3X"));
		assertTrue(Run.main(30, ResetSenderCLI.class, IP, "08:00").contains("MAC address not ok"));
	}

	@Test
	public void tsfpRefusesWordsOutsideTheModuleRange() throws Exception {
		// Both the wavelength 1500 and channel 99 fall outside the module, each with its own code.
		assertTrue(Run.main(30, TSFP.class, IP, "wl", "1500").contains("Tuning outside of range of module (171)"));
		assertTrue(Run.main(30, TSFP.class, IP, "ch", "99").contains("Tuning outside of range of module (172)"));
	}

	@Test
	public void imageToolListsAndSelectsTheRuntimeImage() throws Exception {
		String out = Run.main(30, ImageTool.class, IP, "rtimg", "3");
		assertTrue(out.matches("(?s).*#3: 20140301 [0-9a-f]{8} \\S+ \\(active\\).*"), out);
		out = Run.main(30, ImageTool.class, IP);
		assertTrue(out.contains("#0:") && out.contains("#3:") && out.contains("(active)"), out);
	}

	@Test
	public void temperatureLoggersShowTheBoardValues() throws Exception {
		// Temperatures are stored in hundredths of a degree: 2512 is 25.12.
		setVars(Map.of(0x00854005, new short[] {2512, 3025, 4550, 2800, 3300, 2900}));
		String out = Run.main(30, TempLog.class, IP, "2");
		// Worked: TempLog prints the fifth value, 33.00, second; with limit -1 the split keeps
		// empty pieces, so 2 lines for max count 2 give 3 pieces.
		assertEquals(2, out.split("25.12 +33.00 +30.25 +45.50 +28.00 +29.00", -1).length - 1, out);
		out = Run.main(8, TempLogSubscr.class, IP);
		assertTrue(out.contains("25.12"), out);
		out = Run.main(6, LogADC.class, IP);
		// LogADC prints the raw values in array order, separated by ';'.
		assertTrue(out.matches("(?s).*\\d+;2512;3025;4550;2800;3300;2900;0;.*"), out);
	}

	@Test
	public void whiteRabbitAndPowerReadouts() throws Exception {
		String out = Run.main(6, WRLog.class, IP);
		assertTrue(out.contains("[INFO] 0\t0\t0\t0\t0"), out);
		out = Run.main(30, ReadPWR.class, IP);
		assertTrue(out.contains("12.0 V   : 0 mV\t0 mA"), out);
	}

	@Test
	public void ppsOutWritesWhatDebugToolReadsBack() throws Exception {
		String out = Run.main(30, PPSOutTest.class, IP, "on");
		// PPSOutTest writes 100 to address 20304; DebugTool's peek reads the same word back.
		assertTrue(out.contains("Writing to address 20304 register 100"), out);
		out = Run.main(30, DebugTool.class, IP, "peek", "20304");
		assertTrue(out.contains("Addr 00020304: 00000100"), out);
	}

	@Test
	public void procVarListDumpsTheVariables() throws Exception {
		String out = Run.main(30, ProcVarList.class, IP);
		assertTrue(out.matches("(?s).*00224000 +dom_id +2130706435.*"), out);
	}

	@Test
	public void readTempHumAndExampleTakeTheAddressArgument() throws Exception {
		String out = Run.main(6, ReadTempHum.class, IP);
		assertTrue(out.contains("SHT21 Temp=0000 Humid=0000"), out);
		out = Run.main(30, Example.class, IP);
		// Example prints nothing on success.
		assertEquals("", out.trim());
	}

	@Test
	public void tsfpTunesByChannelAndWavelength() throws Exception {
		String out = Run.main(30, TSFP.class, IP, "ch", "30C");
		// Tune-word 34 for channel 30C and 42 for 1550.12 nm; info then shows 42, the last word
		// written.
		assertTrue(out.contains("Writing tune-word 34") && out.contains("channel=30.0"), out);
		out = Run.main(30, TSFP.class, IP, "wl", "1550.12");
		assertTrue(out.contains("Writing tune-word 42") && out.contains("wavelength=1550.12 nm"), out);
		out = Run.main(30, TSFP.class, IP, "info");
		assertTrue(out.contains("Tune-word  : 42"), out);
	}

	@Test
	public void resetSenderResetsTheBoardAndRemembersItsMac() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// A temporary user.home keeps the address book of the reset tool out of the real home
		// directory.
		List<String> opts = List.of("-Duser.home=" + home);
		Control ctrl = new Control(IP);
		try {
			// Moving the board out of Idle lets the reset be seen as a return to Idle.
			ctrl.clb.event(255, CmdLogicBoard.ClbEvent.INIT).get();
			String out = Run.java(30, opts, ResetSenderCLI.class, IP, "08:00:7F:00:00:03");
			assertTrue(out.contains("Packet sent"), out);
			// The reset packet is answered by no reply, so the test waits before reading the
			// state.
			Thread.sleep(1000);
			assertEquals(CmdLogicBoard.ClbState.IDLE, ctrl.clb.getExtendedStatus().get().get(0).state);
			// The board is moved out of Idle again so the second reset, which gets no MAC
			// argument, can be seen too.
			ctrl.clb.event(255, CmdLogicBoard.ClbEvent.INIT).get();
			// The second time the MAC comes from the address book.
			out = Run.java(30, opts, ResetSenderCLI.class, IP);
			assertTrue(out.contains("Packet sent"), out);
			Thread.sleep(1000);
			assertEquals(CmdLogicBoard.ClbState.IDLE, ctrl.clb.getExtendedStatus().get().get(0).state);
		} finally {
			// Closed in finally, so the connection ends even when an assertion fails.
			ctrl.close();
		}
	}
}
