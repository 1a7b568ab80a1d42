/*
 * Command-line tool that connects to the given address with batch mode off, prints AHRS registers
 * 36..38, and rewrites to 0.001 each one that strays from that value. The connection is closed in
 * main's finally block even when the check fails.
 */
package org.quanovik.clbv2.remote.test;

import java.io.IOException;
import java.net.UnknownHostException;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;

public class AHRSGainFix {

	private final int AHRS_WAIT_READ = 100;
	private final int AHRS_WAIT_WRITE = 500;

	private final int MAX_READ_TRIALS = 10;

	public static void main(String[] args) throws InterruptedException,
			UnknownHostException, IOException, CommandException {
		if (args.length != 1) {
			System.out.println("run as: ahrsgainfix <ip>");
			return;
		}
		final AHRSGainFix test = new AHRSGainFix(args[0]);
		try {
			test.doTest();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			test.close();
		}

	}

	private Control c;

	public void load3Tuple(int r, String name) throws CommandException {
		float f;
		System.out.printf("Tuple %s: ", name);
		for (int y = 0; y < 3; y++) {
			f = c.ins.ahrsGetReg(r).get().floatValue();
			System.out.printf("%8.3f ", f);
			r++;
		}
		System.out.println();
	}

	private void writeValue(int r, float val) {
		// Makes up to MAX_READ_TRIALS attempts; a success sets the counter to zero to end the
		// loop, the 500 ms pause follows every attempt, and an error is printed only when the last
		// attempt fails.
		int falsecounter = MAX_READ_TRIALS;
		while (falsecounter > 0) {
			falsecounter--;
			try {
				c.ins.ahrsSetReg(r, val).get();
				falsecounter = 0;

			} catch (Exception e) {
				if (falsecounter == 0)
					System.out.print("ERROR: " + e.getMessage());
			}
			try {
				Thread.sleep(AHRS_WAIT_WRITE);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void doTest() throws CommandException {
		load3Tuple(36, "Gain acc.");
		float f;
		for (int y = 36; y < 39; y++) {
			f = c.ins.ahrsGetReg(y).get().floatValue();
			// A squared distance above 1e-6 means |f-0.001| > 0.001; for example, 0.0025 differs
			// by 0.0015, squares to 2.25e-6 and is rewritten.
			if ((f - 0.001) * (f - 0.001) > 0.000001) {
				System.out.printf("Fixing register %d ", y);
				writeValue(y, 0.001f);
			}
		}
	}

	/**
	 * connects to the given address with batch mode disabled
	 */
	public AHRSGainFix(String ip) throws UnknownHostException, IOException,
			CommandException, InterruptedException {
		c = new Control(ip);
		c.setBatchMode(false);
	}

	public void close() {
		try {
			c.close();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
