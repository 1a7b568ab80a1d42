/*
 * Connects to a board in non-batch mode, prints two words read over the debug bus, writes one word
 * to a third address, then closes the connection.
 */
package org.quanovik.clbv2.remote.test;

import java.io.IOException;
import java.net.UnknownHostException;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;

public class PPSOutTest {

    private Control c = null;
    public static void main(String[] args) throws InterruptedException, UnknownHostException, IOException, CommandException {


        PPSOutTest test = new PPSOutTest();

        try {
            // The finally block closes the connection whether doTest succeeds or throws.
            test.doTest();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            test.close();
        }

    }

    /**
     * All three addresses are offsets from base 0x20300. The reads at 0x08 and 0x0C each ask for
     * one word, printed in hex, and then 0x100 is written at offset 0x04.
     */
    public void doTest() throws CommandException {
        int[] result;

        result = c.dbg.busRead(0x20300 + 0x08 ,1).get();
        System.out.println(String.format("DIR (r/w) %x", result[0]));
        result = c.dbg.busRead(0x20300 + 0x0C ,1).get();
        System.out.println(String.format("GET (r)    %x", result[0]));

        int address = 0x20300 + 0x04;
        int[] wreg = new int[] {0x100};

        System.out.println(String.format("Writing %x %x", address, wreg[0]));
        c.dbg.busWrite(address, wreg).get();
    }

    public PPSOutTest() throws UnknownHostException, IOException, CommandException, InterruptedException {

        c = new Control("192.168.1.10");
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
