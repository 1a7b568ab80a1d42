package org.quanovik.clbv2.remote;

import java.io.IOException;
import java.util.Map;

import org.quanovik.clbv2.remote.msg.MessageContext;
import org.quanovik.clbv2.remote.msg.MessageEventHandler;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.tools.Utils;

public class ControlTest 
{
    public static void main(String[] args) throws IOException, InterruptedException
    {
        Control c = args.length > 0 ? new Control(args[0]) : new Control(192, 168, 255, 255);

        c.setBatchMode(false);
        
        // AHRS variable ids: A, G, H, PITCH, ROLL, YAW
        c.clb.subscribeVars(
            ProcVar.INS_AHRS_A, ProcVar.INS_AHRS_G,
            ProcVar.INS_AHRS_H, ProcVar.INS_AHRS_PITCH,
            ProcVar.INS_AHRS_ROLL, ProcVar.INS_AHRS_YAW);
        // The keys read below must be the same ids subscribed above. A, G and H are float arrays of
        // three elements; PITCH, ROLL and YAW are one float each.
        c.clb.varUpdate.add(new MessageEventHandler<Map<Integer, Object>>()
        {
            // Reads elements 0 to 2, so the value must become a float array of at least three
            // elements or the print throws.
            void printTriplet(Map<Integer, Object> vals, int key, String text)
            {
                Object o = vals.get(key);
                float[] v = Utils.makeIt(o, float[].class);
                
                System.out.printf("%12s: %f %f %f\n", 
                    text, v[0], v[1], v[2]);
            }
            @Override
            public void handleEvent(MessageContext context, 
                Map<Integer, Object> value)
            {
                System.out.println("Update:");
                
                printTriplet(value, ProcVar.INS_AHRS_A, "AHRS_A");
                printTriplet(value, ProcVar.INS_AHRS_G, "AHRS_G");
                printTriplet(value, ProcVar.INS_AHRS_H, "AHRS_H");
                // %f needs a Float or Double here; a missing key gives null, which Formatter
                // prints as the text null.
                System.out.printf("%12s: %f\n", "AHRS_PITCH", value.get(ProcVar.INS_AHRS_PITCH));
                System.out.printf("%12s: %f\n", "AHRS_ROLL", value.get(ProcVar.INS_AHRS_ROLL));
                System.out.printf("%12s: %f\n", "AHRS_YAW", value.get(ProcVar.INS_AHRS_YAW));
            }
        });
        
        // Keeps the main thread alive so the handler goes on receiving updates; the Control is
        // never closed.
        while (true)
            Thread.sleep(1000);
    }
}
