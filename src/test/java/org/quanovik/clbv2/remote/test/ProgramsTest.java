package org.quanovik.clbv2.remote.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.quanovik.clbv2.Run;
import org.quanovik.clbv2.remote.ControlTest;
import org.quanovik.clbv2.standin.Boards;
import org.quanovik.clbv2.tools.RunRunner;
import org.quanovik.clbv2.tools.oos.OOSTool;

/** Run control and the test programs, each run as its own program against the stand-in. */
public class ProgramsTest {

	private static final String IP = "127.0.0.4";

	@Test
	public void oosToolCyclesTheBoardsAndTakesTheirData() throws Exception {
		// The first address stays first in the argument list, ahead of the three board addresses.
		List<String> args = new ArrayList<>(List.of("127.0.0.1"));
		for (String ip : List.of("127.0.0.41", "127.0.0.42", "127.0.0.43")) {
			Run.board(ip);
			args.add(ip);
		}
		String out = Run.main(18, OOSTool.class, args.toArray(new String[0]));
		assertTrue(out.contains("Reset CLB with ID 2130706473..."), out);
		int standBy = out.indexOf("Change state to StandBy");
		int ready = out.indexOf("Change state to Ready");
		int running = out.indexOf("Change state to Running");
		// standBy >= 0 together with the ascending order proves all three changes appear, in the
		// order StandBy, Ready, Running.
		assertTrue(standBy >= 0 && standBy < ready && ready < running, out);
		assertTrue(out.contains("Stuff received"), out);
	}

	@Test
	public void runRunnerStartsARunOnEveryBoard() throws Exception {
		Run.board("127.0.0.44");
		Run.board("127.0.0.45");
		// A run of duration 1 with mask 0x7 on two boards; the output must show Running and no
		// exception.
		String out = Run.main(10, RunRunner.class, "--rundur", "1", "--tdcmask", "0x7", "127.0.0.1", "127.0.0.44", "127.0.0.45");
		assertTrue(out.contains("Change state to Running"), out);
		assertFalse(out.contains("Exception"), out);
	}

	@Test
	public void ahrsGainFixRewritesAGainThatIsOff() throws Exception {
		Run.board(IP);
		// Registers 36 and 37 are given different gains, 0.5 and 0.001.
		Run.control(IP, c -> c.ins.ahrsSetReg(36, 0.5f).get());
		Run.control(IP, c -> c.ins.ahrsSetReg(37, 0.001f).get());
		String out = Run.main(60, AHRSGainFix.class, IP);
		assertTrue(out.contains("Tuple Gain acc.:    0.500    0.001"), out);
		// Afterwards register 36 holds 0.001, the value register 37 had.
		assertEquals(0.001f, Run.control(IP, c -> c.ins.ahrsGetReg(36).get()), 1e-6);
	}

	@Test
	public void ahrsTestAndControlTestReadTheAhrs() throws Exception {
		Run.board(IP);
		String out = Run.main(30, AHRSTest.class, IP);
		assertTrue(out.contains("Tuple Gain gyr.:") && out.contains("Read-back: 1.000000"), out);
		// These values are float arrays, which the client cannot write, so they are set on the
		// board object directly.
		Boards.setFloats(Run.board(IP), 810172418, 1.5f, 0, 0);
		Boards.setFloats(Run.board(IP), 807026688, 12.5f);
		Run.control(IP, c -> c.sys.eventTarget().get());
		out = Run.main(8, ControlTest.class, IP);
		assertTrue(out.contains("AHRS_A: 1.500000 0.000000 0.000000") && out.contains("AHRS_PITCH: 12.500000")
				&& out.contains("AHRS_YAW: 0.000000") && !out.contains("ERRO"), out);
	}

	@Test
	public void baseTestSendsItsLpmiCommand() throws Exception {
		Run.board(IP);
		// The board answers the tool's unknown command with an error, and that answer is what the
		// tool prints.
		assertTrue(Run.main(30, BaseTest.class, IP).contains("EDFA firmware version: ERR unknown command hola"));
	}

	@Test
	public void loadTestsGetTheirAnswers() throws Exception {
		Run.board(IP);
		Run.board("127.0.0.1");
		assertFalse(Run.main(6, AOBTest.class, IP).contains("Error"));
		String out = Run.main(6, SRPEchoTest.class, IP);
		assertTrue(out.contains("PONG    5") && !out.contains("PANG"), out);
		out = Run.main(8, OneCtrlMulThreads.class);
		assertTrue(out.contains("Got response") && !out.contains("Got exception"), out);
		out = Run.main(15, VarTest.class);
		assertTrue(out.contains("Got response"), out);
	}

	@Test
	public void threadTestTalksToTwentyBoards() throws Exception {
		for (int i = 10; i < 30; i++) {
			Run.board("127.0.1." + i);
		}
		String out = Run.main(8, ThreadTest.class, "127.0.1.10");
		// n occurrences of the marker split the text into n + 1 pieces, so more than 20 pieces
		// means at least 20 responses.
		assertTrue(out.split("Response: \\{").length > 20 && !out.contains("Response Error"), out);
	}
}
