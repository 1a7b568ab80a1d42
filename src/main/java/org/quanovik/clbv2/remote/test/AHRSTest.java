/*
 * Connects to a board, sends it an INIT event and prints the AHRS rotation matrices and gains. It
 * then writes register 2, reads it back and writes it again. The address comes from the first
 * argument when one is given, and the connection is closed whatever happens.
 */
package org.quanovik.clbv2.remote.test;

import java.io.IOException;
import java.net.UnknownHostException;

import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;

public class AHRSTest {

    private Control c = null;
    public static void main(String[] args) throws InterruptedException, UnknownHostException, IOException, CommandException {

        int i = 0x415547AE;

        AHRSTest test = new AHRSTest(args.length > 0 ? args[0] : "192.168.1.10");

        try {
            test.doTest();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            test.close();
        }

    }

    /**
     * Reads nine consecutive registers from r, three per row, with no pause between requests; r =
     * 10 covers registers 10 to 18.
     */
    public void load3x3UnityMatrix(int r, String name) throws CommandException {
        System.out.printf("3x3 unity matrix of: %s\n", name);
        float f;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                f = c.ins.ahrsGetReg(r).get();
                System.out.printf("%5.3f ", f);
                r++;
            }
            System.out.println();
        }

    }

    public void load3Tuple(int r, String name) throws CommandException {

        System.out.printf("Tuple %s: ", name);

        float f;

        for (int y = 0; y < 3; y++) {
            f = c.ins.ahrsGetReg(r).get();
            System.out.printf("%8.3f ", f);
            r++;
        }
        System.out.println();

    }

    /**
     * Prints registers 1 to 27 as three matrices and registers 36 to 41 as two gain triples.
     */
    public void doTest() throws CommandException {


        load3x3UnityMatrix(1, "Acc. vector rotation");
        load3x3UnityMatrix(10, "Gyr. vector rotation");
        load3x3UnityMatrix(19, "Mag. vector rotation");

        load3Tuple(36, "Gain acc.");
        load3Tuple(39, "Gain gyr.");




        // Register 2 lies in the first row of the first matrix printed above. It is set to 1.0,
        // read back and printed, then written as 0.0, the value the calibration tool's matrix puts
        // there.
        c.ins.ahrsSetReg(2, 1.0f).get();

        float f = c.ins.ahrsGetReg(2).get();

        System.out.printf("Read-back: %f (should be 0.0)\n", f);

        c.ins.ahrsSetReg(2, 0.0f).get();



    }

    public AHRSTest(String ip) throws UnknownHostException, IOException, CommandException, InterruptedException {

        c = new Control(ip);
        c.setBatchMode(false);
        // The INIT event goes to target 255 and is followed by a two-second pause before doTest
        // runs.
        c.clb.event(255, CmdLogicBoard.ClbEvent.INIT).get();
        Thread.sleep(2000);

    }

    public void close() {
        try {
            c.close();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
