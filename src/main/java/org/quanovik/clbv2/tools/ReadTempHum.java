/*
 * Polls a device on one I2C bus of the board in an endless loop, writing a one-byte command and
 * then reading two bytes for each of two readings, and prints all four bytes as hex. The loop only
 * ends by an exception, and the finally block then closes the connection.
 */
package org.quanovik.clbv2.tools;

import org.quanovik.clbv2.remote.CmdDebug;
import org.quanovik.clbv2.remote.Control;

public class ReadTempHum {
	private static final int I2C_DEV = CmdDebug.I2C3;
	private static final int I2C_ADR = 0x40;
	
    public static void main(String args[]) throws Exception {
        // With no argument, the fixed default address is used.
        Control ctrl = new Control(args.length > 0 ? args[0] : "192.168.1.10");
        try {
            while(true) {
                // Each two-byte read follows its own command write, so the pairs must keep this
                // order; the bytes are printed raw.
                ctrl.dbg.i2cWrite(I2C_DEV, I2C_ADR, new byte[] {(byte) 0xE3}).get();
                byte temp[] = ctrl.dbg.i2cRead(I2C_DEV, I2C_ADR, 2).get();

                ctrl.dbg.i2cWrite(I2C_DEV, I2C_ADR, new byte[] {(byte) 0xE5}).get();
                byte humid[] = ctrl.dbg.i2cRead(I2C_DEV, I2C_ADR, 2).get();
                System.out.printf("SHT21 Temp=%02x%02x Humid=%02x%02x\n", temp[0], temp[1], humid[0], humid[1]);
                // Each round takes one second plus the time of its four I2C calls.
                Thread.sleep(1000);
            }
        } finally {
            ctrl.close();
        }
    }
}
