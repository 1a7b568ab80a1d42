/*
 * Command-line test that connects to a board, then writes the single word 0x100 to one of two bus
 * addresses picked by an on/off argument. The constructor opens the Control and turns batch mode
 * off, doTest performs the write, and close releases the connection. The caller must call close
 * afterwards.
 */
package org.quanovik.clbv2.remote.test;

import java.io.IOException;
import java.net.UnknownHostException;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;

public class PPSOutTest {
    private Control ctrl;


    public static void main(String args[]) throws InterruptedException, UnknownHostException, IOException, CommandException {

        if( args.length == 2 ) {
            PPSOutTest test = new PPSOutTest(args[0]);
            try {
                // Any failure in the write is printed, and the finally block still closes the
                // connection. A failure in the constructor escapes main instead.
                test.doTest( args[1] );
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                test.close();
            }

        } else {
            System.out.println("run as: ppsout <ip> on/off");
        }
    }

    public void doTest( String mode ) throws CommandException {
        int address = 0;

        // Only the exact lowercase words yes/on and no/off are accepted.
        if( mode.equals("yes") || mode.equals("on") ) {
            address  = 0x20304 ;
        } else if( mode.equals("no") || mode.equals("off") ) {
            address = 0x20300;
        } else {
            System.out.println("ERROR: chosen option " + mode + " does not exist");
        }

        // An unrecognised mode leaves address at 0, so nothing is written.
        if( address != 0 ) {
            int wreg[] = {0x100};
            System.out.println( String.format("Writing to address %x register %x", address, wreg[0]) );
            // get() blocks until the write has completed or failed.
            ctrl.dbg.busWrite(address, wreg).get();
        }
    }

    public PPSOutTest(String ip) throws UnknownHostException, IOException, CommandException, InterruptedException {
        this.ctrl = new Control(ip);
        this.ctrl.setBatchMode(false);
    }

    public void close() {
        try {
            this.ctrl.close();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
