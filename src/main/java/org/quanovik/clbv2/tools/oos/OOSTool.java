/*
 * Drives a set of CLBs through repeated acquisition runs. addClb opens a ControlAndState per board
 * and files it under the DOM ID it reads back. execute reboots every board through resetAll, moves
 * them to STAND_BY, then loops forever: configDOM writes the run number, server address and
 * channel mask, followed by CONFIGURE, START, a timed drain of the shared data queue, PAUSE and
 * STOP. stateChange sends each event to every board and polls until all of them report the target
 * state. Boards must be added before execute is called, and stop shuts down both receivers.
 */
package org.quanovik.clbv2.tools.oos;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.quanovik.clbv2.remote.CmdLogicBoard;
import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.MessageLostException;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.ProcVarUtils;
import org.quanovik.tools.Utils;

public class OOSTool {

    private static final int CLB_TDC_PORT = 56015;
    private static final int CLB_AES_PORT = 56016;
    private static final int CLB_MON_PORT = 56017;

    /**
     * Keyed by the DOM ID read in addClb, so a second board reporting the same ID replaces the
     * first.
     */
    private Map<Integer, ControlAndState> _clbCtrl;
    private CLBReceiver _tdcDataRx;
    private CLBReceiver _monDataRx ;
    

    /**
     * Both receivers are handed this same queue and execute drains it; ConcurrentLinkedQueue can
     * be filled and polled from different threads without locking.
     */
    private Queue<CLBData> _queue;

    private int _runDuration;

    private int _ppsChan;
    private int _enChanMask;

    private void start() {

    }

    /**
     * Run number that configDOM writes to each board; execute increments it after every completed
     * run.
     */
    private int _run = 0;
    /**
     * Server IPv4 address packed into one int, most significant byte first.
     */
    private int _serverIP;

    public OOSTool(int runDuration, int ppsChan, int enChanMask, String serverIP) throws UnknownHostException {
        _runDuration = runDuration;
        _ppsChan = ppsChan;
        byte[] data = InetAddress.getByName(serverIP).getAddress();
        if (data.length != 4) {
            throw new RuntimeException("Server IP not IPv4");
        }

        // Each byte is masked with 0xFF before shifting because Java bytes are signed: a byte of
        // 0x80 would otherwise widen to 0xFFFFFF80 and overwrite the higher bytes.
        _serverIP = ((0xFF & data[0]) << 24) | ((0xFF & data[1]) << 16) | ((0xFF & data[2]) << 8) | ((0xFF & data[3]) << 0);
        _clbCtrl = new HashMap<Integer, ControlAndState>();
        _queue = new ConcurrentLinkedQueue<CLBData>();
        _enChanMask = enChanMask;

        _tdcDataRx = new CLBReceiver(CLB_TDC_PORT, _queue);
        _monDataRx = new CLBReceiver(CLB_MON_PORT, _queue);
    }

    /**
     * Each receiver is shut down in its own try, so an interrupt while stopping the first still
     * lets the second be shut down.
     */
    public void stop() {
        try {
            _tdcDataRx.shutdown();
        } catch(InterruptedException e) {
        }

        try {
            _monDataRx.shutdown();
        } catch(InterruptedException e) {
        }
    }

    /**
     * Any failure while connecting or reading the DOM ID propagates, and the board is then not
     * added.
     */
    public void addClb(String ip) throws UnknownHostException, IOException, CommandException {
        ControlAndState ctrl = new ControlAndState(ip);
        ctrl.setBatchMode(false);
        Integer domId = ProcVarUtils.getVar(ctrl, ProcVar.SYS_DOM_ID, Integer.class);
        _clbCtrl.put(domId, ctrl);
    }

    public void resetAll() throws InterruptedException {
        for (Map.Entry<Integer, ControlAndState> entry : _clbCtrl.entrySet()) {
            System.out.printf("Reset CLB with ID %d...\n", entry.getKey());
            ControlAndState ctrl = entry.getValue();
            try {
                // get() waits for the boot command's reply before the fixed two-second pause
                // starts.
                ctrl.sys.boot(1).get();
                // assume the DOM needs 2 seconds to reboot.
                Thread.sleep(2000);
                // boot DOM and check if ping service is available.
                int i = 0;
                // Up to five pings are tried, and only a lost message is retried; a
                // CommandException falls to the outer catch, which prints it and moves on to the
                // next board.
                for (; i != 5; ++i) {
                    try {
                        ctrl.sys.ping().get();
                        break;
                    }
                    catch(MessageLostException me) {}
                }
                // i reaches 5 only when all five pings were lost.
                if (i == 5)
                    throw new RuntimeException("Failed to reset");
                ctrl.reregister();
                // the DOM must be idle after the reboot
                if (!ctrl.isAllState(CmdLogicBoard.ClbState.IDLE))
                    throw new RuntimeException("Failed to change state");
            }
            catch (CommandException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The event goes to every board first, and then the boards are polled once per second. Because
     * the counter is checked before each sleep, six polls run and the seventh pass throws, so each
     * board gets about six seconds to reach the state.
     */
    private void stateChange(CmdLogicBoard.ClbEvent event, CmdLogicBoard.ClbState state) throws InterruptedException {
        System.out.printf("Change state to %s\n", state.name);
        for (Map.Entry<Integer, ControlAndState> entry : _clbCtrl.entrySet()) {
            ControlAndState ctrl = entry.getValue();
            ctrl.clb.event(255, event);
        }

        boolean allGood = false;
        int to = 0;
        while (!allGood) {
            if (to > 5) 
                throw new RuntimeException("Failed to change state");

            Thread.sleep(1000);
            allGood = true;
            for (Map.Entry<Integer, ControlAndState> entry : _clbCtrl.entrySet()) {
                ControlAndState ctrl = entry.getValue();
                if (!ctrl.isAllState(state))
                    allGood = false;
            }
            to += 1;
        }
    }

    private void processData(CLBData d) {

    }

    /**
     * The loop never exits, so execute returns only through an exception, such as the
     * RuntimeException that stateChange throws on a timeout, or an interrupt.
     */
    public void execute() throws InterruptedException {
        resetAll();
        stateChange(CmdLogicBoard.ClbEvent.INIT, CmdLogicBoard.ClbState.STAND_BY);

        while(true) {
            for (Map.Entry<Integer, ControlAndState> entry : _clbCtrl.entrySet()) {
                configDOM(entry.getValue());
            }
            stateChange(CmdLogicBoard.ClbEvent.CONFIGURE, CmdLogicBoard.ClbState.READY);
       
            Thread.sleep(3000);
            stateChange(CmdLogicBoard.ClbEvent.START, CmdLogicBoard.ClbState.RUNNING);

            // work for seconds
            int i = _runDuration * 10;
            System.out.println("Stuff received");
            // Each pass drains everything queued and then sleeps 100 ms, so _runDuration * 10
            // passes last about _runDuration seconds; for example, 60 gives 600 passes.
            while (i > 0) {
                CLBData d = _queue.poll();
                while (d != null) {
                    processData(d);
                    d = _queue.poll();
                }

                Thread.sleep(100);
                i--;
            }

            stateChange(CmdLogicBoard.ClbEvent.PAUSE, CmdLogicBoard.ClbState.PAUSED);
            // After PAUSE the loop waits one second and then discards anything still queued, so
            // data arriving around the pause does not carry into the next run.
            Thread.sleep(1000);
            _queue.clear();
            stateChange(CmdLogicBoard.ClbEvent.STOP, CmdLogicBoard.ClbState.STAND_BY);

            _run += 1;
        }
    }

    private void configDOM(ControlAndState value) {
        // These writes happen before CONFIGURE, so each run's number, the packed server address
        // and the channel mask are set while the boards are in STAND_BY.
        value.clb.setVar(ProcVar.SYS_RUN_NUMBER, _run);
        value.clb.setVar(ProcVar.NET_IPMUX_SRV_IP, _serverIP);
        value.clb.setVar(ProcVar.OPT_CHAN_ENABLE, _enChanMask);
    }

    public static void main(String args[]) {
        try {
            // Optional arguments: <svrip> <clbip>...; without them the addresses below are used.
            OOSTool oosTool = new OOSTool(60, 12, Utils.bitMask(12, 18), args.length > 0 ? args[0] : "192.168.1.1");
            // Every argument after the server address is a board address; without any, three
            // default boards are added.
            if (args.length > 1) {
                for (int i = 1; i < args.length; i++)
                    oosTool.addClb(args[i]);
            } else {
                oosTool.addClb("192.168.1.11");
                oosTool.addClb("192.168.1.12");
                oosTool.addClb("192.168.1.13");
            }

            oosTool.execute();

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CommandException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
