package org.quanovik.clbv2.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.quanovik.clbv2.Run;
import org.quanovik.clbv2.remote.test.SRPPing;

public class BoardStandInTest {

	@Test
	public void srpPingRoundTripsAgainstTheStandIn() throws Exception {
		Run.board("127.0.0.2");
		String out = Run.main(60, SRPPing.class, "127.0.0.2");
		// (?m) makes ^ and $ match at each line, so every ping line is counted once.
		Matcher m = Pattern.compile("(?m)^\\d+: Ping to 127\\.0\\.0\\.2 took \\d+ ms$").matcher(out);
		int n = 0;
		while (m.find()) {
			n++;
		}
		assertEquals(100, n, out);
		assertTrue(!out.contains("failed"), out);
	}
}
