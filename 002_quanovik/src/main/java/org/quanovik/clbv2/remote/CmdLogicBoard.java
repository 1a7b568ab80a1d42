/*
 * Drives the logic board's state machine and its process variables over the message link. Commands
 * are packed into MessageWriter payloads and posted through msg, and return asynchronous
 * Responses; activateConfig uses postEvent instead. The constructor registers three decoders,
 * which parse board-pushed updates, state changes and variable changes into the public
 * EventDispenser fields. ClbState and ClbEvent map the wire ids to states and to the allowed
 * transitions between them.
 */
package org.quanovik.clbv2.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.quanovik.clbv2.config.Configuration;
import org.quanovik.clbv2.remote.msg.EventDispenser;
import org.quanovik.clbv2.remote.msg.MessageDecoder;
import org.quanovik.clbv2.remote.msg.MessageException;
import org.quanovik.clbv2.remote.msg.MessageProcessor;
import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.StdDecoders;
import org.quanovik.clbv2.remote.pv.ProcVar;
import org.quanovik.clbv2.remote.pv.VarInfo;

public class CmdLogicBoard extends Control.CommandGroup {
    /**
     * These are the subsystem ids written as the first byte of an event command. CLB_SUB_CNT is
     * the count of ids 0 to 5, and CLB_SUB_ALL is the only other value the assert in event
     * accepts.
     */
    public static final int CLB_SUB_SYS = 0;
    public static final int CLB_SUB_NET = 1;
    public static final int CLB_SUB_OPT = 2;
    public static final int CLB_SUB_ACS = 3;
    public static final int CLB_SUB_INS = 4;
    public static final int CLB_SUB_BSE = 5;
    public static final int CLB_SUB_CNT = 6;
    public static final int CLB_SUB_ALL = 255;

    public enum ClbState {
        UNDEFINED(0, "Undefined"),
        IDLE(1, "Idle"),
        STAND_BY(2, "StandBy"),
        READY(3, "Ready"),
        PAUSED(4, "Paused"),
        RUNNING(5, "Running");

        public final int id;
        public final String name;

        ClbState(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Searches linearly by wire id. An id with no match, such as 6, throws
         * IllegalArgumentException instead of returning null.
         */
        public static ClbState byID(int id) {
            for(ClbState state : values()) if(state.id == id) return state;
            throw new IllegalArgumentException("No state with that ID");
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum ClbEvent {
        /**
         * Each event carries its wire id, the one state it leaves and the state it leads to. The
         * table is the whole transition graph, so UNDEFINED has no outgoing event and RUNNING has
         * only PAUSE.
         */
        INIT(1, "Init", ClbState.IDLE, ClbState.STAND_BY),
        CONFIGURE(2, "Configure", ClbState.STAND_BY, ClbState.READY),
        START(3, "Start", ClbState.READY, ClbState.RUNNING),
        PAUSE(4, "Pause", ClbState.RUNNING, ClbState.PAUSED),
        CONTINUE(5, "Continue", ClbState.PAUSED, ClbState.RUNNING),
        STOP(6, "Stop", ClbState.PAUSED, ClbState.STAND_BY),
        QUIT(7, "Quit", ClbState.READY, ClbState.STAND_BY),
        RESET(8, "Reset", ClbState.STAND_BY, ClbState.IDLE);

        public final int id;
        public final String name;
        public final ClbState source;
        public final ClbState target;

        ClbEvent(int id, String name, ClbState source, ClbState target) {
            this.id = id;
            this.name = name;
            this.source = source;
            this.target = target;
        }

        public static ClbEvent byID(int id) {
            for(ClbEvent event : values()) if(event.id == id) return event;
            throw new IllegalArgumentException("No state with that ID");
        }

        /**
         * Builds a fresh mutable list in declaration order on each call. For READY it holds START
         * then QUIT, and for UNDEFINED it is empty.
         */
        public static List<ClbEvent> bySourceState(ClbState source) {
            List<ClbEvent> events = new ArrayList<>();
            for(ClbEvent event : values()) if(event.source == source) events.add(event);
            return events;
        }

        /**
         * Returns the first event whose source and target both match, or null when the pair is not
         * a legal step. For example, (READY, STAND_BY) gives QUIT, while (RUNNING, IDLE) gives
         * null.
         */
        public static ClbEvent findTransition(ClbState source, ClbState target) {
            for(ClbEvent event : values()) if(event.source == source && event.target == target) return event;
            return null;
        }

        public static boolean isTransition(ClbState source, ClbState target) {
            return findTransition(source, target) != null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    protected CmdLogicBoard(Control ctl, MessageProcessor msg) {
        super(ctl, msg);
        // The dispenser fields are initialized before this body runs, so each init call hands msg
        // a non-null dispenser.
        initUpdateEvent();
        initStateChangeEvent();
        initVarUpdateEvent();
    }

    public Response<Void> event(int subsys, ClbEvent event) {
        // This is checked only when assertions are enabled.
        assert subsys < CLB_SUB_CNT || subsys == CLB_SUB_ALL;
        MessageWriter mw = new MessageWriter();
        mw.writeI8(subsys);
        mw.writeI8(event.id);
        return msg.postCommand(MsgTypes.MSG_CLB_EVENT, mw, null, ctl);
    }

    /**
     * Activates a specific configuration
     * @param name Name of the configuration
     * @param checksum Checksum for that configuration
     */
    public void activateConfig(String name, int checksum) {
        MessageWriter mw = new MessageWriter();
        mw.writeString(name);
        mw.writeI32(checksum);
        // Posted as an event rather than a command, so the caller gets no Response to wait on.
        msg.postEvent(MsgTypes.MSG_CLB_ACTIVATE_CFG, mw);
    }

    /**
     * Stores a specific configuration
     * @param config Configuration to store on the device
     */
    public void storeConfig(Configuration config) {
        // The configuration is split into writers sized to the processor's maximum packet. Each
        // writer is posted as its own store command, and the Responses are discarded.
        List<MessageWriter> mws = config.serialize(msg.maxPacketSize());

        for(MessageWriter mw : mws) msg.postCommand(MsgTypes.MSG_CLB_STORE_CFG, mw, null, ctl);
        msg.flush();
    }

    /**
     * Class describing the extended state of the CLB from more than one
     * processor
     */
    public static class ClbSysState {
        public static final int ERROR_UNKNOWN = -1;
        public static final int ERROR_NONE = 0;

        public static final int STATUS_TRANSIT = 1;
        public static final int STATUS_ERROR = 2;

        public final int subsys;
        public final ClbState state;
        public final int status;
        public final int errCode;
        public final String errMsg;

        /**
         * Decodes one subsystem record. Extended records carry their own subsystem byte and a
         * 32-bit error code, plus a message string only when that code is positive. Legacy records
         * take the subsystem from the caller and derive the code from the STATUS_ERROR bit: status
         * 3 gives ERROR_UNKNOWN, and status 1 gives ERROR_NONE.
         */
        ClbSysState(MessageReader mr, int subsys, boolean extended) {
            if(extended) this.subsys = mr.readU8();
            else this.subsys = subsys;

            // A state byte outside 0 to 5 makes byID throw, which aborts the whole decode.
            this.state = ClbState.byID(mr.readU8());
            this.status = mr.readU8();

            if(extended) {
                this.errCode = mr.readI32();
                if(errCode > 0) errMsg = mr.readString();
                else errMsg = "";
            } else {
                this.errCode = ((status & STATUS_ERROR) != 0) ? ERROR_UNKNOWN : ERROR_NONE;
                this.errMsg = "";
            }
        }

        ClbSysState(int subsys, ClbState state, int status) {
            // Mirrors the legacy decode path, but sets a placeholder errMsg when the error bit is
            // set.
            this(subsys, state, status, ((status & STATUS_ERROR) != 0) ? ERROR_UNKNOWN : ERROR_NONE, ((status & STATUS_ERROR) != 0) ? "Some error" : "");
        }

        ClbSysState(int subsys, ClbState state, int status, int errCode, String errMsg) {
            this.subsys = subsys;
            this.state = state;
            this.status = status;
            this.errCode = errCode;
            this.errMsg = errMsg;
        }
    }

    /**
     * Posts a command requesting the extended status from each subprocessor
     * @return Asynchronous response
     */
    public Response<List<ClbSysState>> getExtendedStatus() {
        MessageDecoder<List<ClbSysState>> md = new MessageDecoder<List<ClbSysState>>() {
            @Override
            public List<ClbSysState> decodeMessage(MessageReader mr) {
                // The reply is a one-byte count followed by that many extended records. The -1
                // passed as the subsystem is unused because extended records read their own.
                int size = mr.readU8();
                List<ClbSysState> lst = new ArrayList<>();
                for(int i=0; i<size; ++i) lst.add(new ClbSysState(mr, -1, true));
                return Collections.unmodifiableList(lst);
            }
        };

        return msg.postCommand(MsgTypes.MSG_CLB_EXT_UPDATE, null, md, ctl);
    }

    /**
     * Event triggered on a state change on one or more coprocessors
     */
    public final EventDispenser<List<ClbSysState>> stateChange = new EventDispenser<>();

    private void initStateChangeEvent() {
        msg.setEventListener(MsgTypes.EVT_CLB_STATE, new MessageDecoder<List<ClbSysState>>() {
            @Override
            public List<ClbSysState> decodeMessage(MessageReader mr) {
                int ssCount;
                int[] ids;

                // A 10-byte payload is the legacy form: five state/status byte pairs, which are
                // given subsystem ids 0 to 4.
                if(mr.length == 10) {
        /* Legacy, no subsystem information */
                    ssCount = 5;
                    ids = new int[ssCount];
                    for(int i=0; i<ssCount; ++i) ids[i] = i;
                }
                else {
        /* After long last, subsystem information */
                    ssCount = mr.length / 3;
                    // The newer form uses three bytes per subsystem, with all state/status pairs
                    // first and then all ids. For a 9-byte payload, ssCount is 3, the pairs fill
                    // bytes 0 to 5 and the ids fill bytes 6 to 8.
                    ids = new int[ssCount];
                    mr.skip(ssCount * 2);
                    for(int i=0; i<ssCount; ++i) ids[i] = mr.readU8();
                    // The rewind is needed; without it the record loop would start after the ids
                    // rather than at the pairs.
                    mr.rewind();
                }

                List<ClbSysState> lst = new ArrayList<>(ssCount);
                // The nth state/status pair is matched with the nth id read above.
                for(int i=0; i<ssCount; ++i) lst.add(new ClbSysState(mr, ids[i], false));
                return Collections.unmodifiableList(lst);
            }
        }, stateChange);
    }

    /**
     * Holds three load figures, each read as a signed byte, plus the board temperature.
     */
    public static class ClbUpdate {
        public int loadIdle;
        public int loadTask;
        public int loadIRQ;
        public float boardTemp;
    }

    /**
     * Event triggered to report board status
     */
    public final EventDispenser<ClbUpdate> update = new EventDispenser<>();

    private void initUpdateEvent() {
        msg.setEventListener(MsgTypes.EVT_CLB_UPDATE, new MessageDecoder<ClbUpdate>() {
            @Override
            public ClbUpdate decodeMessage(MessageReader mr) {
                ClbUpdate su = new ClbUpdate();
                su.loadIdle = mr.readI8();
                su.loadTask = mr.readI8();
                su.loadIRQ = mr.readI8();
                // The temperature arrives as an integer part followed by a hundredths part; for
                // example, 25 and 37 give 25.37.
                su.boardTemp = mr.readU16();
                su.boardTemp += 0.01f * mr.readU16();
                return su;
            }
        }, update);
    }

    /**
     * Event triggered when one of the variables you subscribed to changes
     */
    public final EventDispenser<Map<Integer, Object>> varUpdate = new EventDispenser<Map<Integer, Object>>();

    private void initVarUpdateEvent() {
        // Uses the same decoder as getVars replies, so both deliver a map from variable id to
        // value.
        msg.setEventListener(MsgTypes.EVT_CLB_UPDATE_VARS, StdDecoders.VAR_LIST_DECODER, varUpdate);
    }

    /**
     * Posts a command to subscribe to some variable changes
     * @param varIds Variables to subscribe to
     * @return Asynchronous response
     */
    public Response<Void> subscribeVars(int... varIds) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32Arr(varIds);
        return msg.postCommand(MsgTypes.MSG_CLB_SUB_VARS, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Posts a command to unsubscribe from some variable changes previously subscribed
     * @param varIds Variables to unsubscribe from
     * @return Asynchronous response
     */
    public Response<Void> unsubscribeVars(int[] varIds) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32Arr(varIds);
        return msg.postCommand(MsgTypes.MSG_CLB_UNSUB_VARS, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Posts a command to read some variables from the board
     * @param varIds Variables to read
     * @return Asynchronous response
     */
    public Response<Map<Integer,Object>> getVars(int... varIds) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32Arr(varIds);
        return msg.postCommand(MsgTypes.MSG_CLB_GET_VARS, mw, StdDecoders.VAR_LIST_DECODER, ctl);
    }

    public Response<Void> setVars(Map<Integer,Object> toModify) {
        MessageWriter mw = new MessageWriter();
        // A 16-bit entry count comes first, then each entry as an id followed by a value encoded
        // by that id's VarInfo.
        mw.writeU16(toModify.size());

        for(Map.Entry<Integer, Object> entry : toModify.entrySet()) {
            final int varId = entry.getKey();
            mw.writeI32(varId);

            // An id missing from ProcVar.VAR_INFO throws MessageException before postCommand is
            // reached, so a map with one unknown id sends nothing.
            if(!ProcVar.VAR_INFO.containsKey(varId)) throw new MessageException(String.format("Unknown variable ID: %08x", varId));
            final VarInfo vi = ProcVar.VAR_INFO.get(varId);
            vi.write(mw, entry.getValue());
        }

        return msg.postCommand(MsgTypes.MSG_CLB_SET_VARS, mw, StdDecoders.VOID, ctl);
    }

    public Response<Void> setVar(int varId, Object obj) {
        // Wraps the pair in a single-entry map and reuses setVars, so the same unknown-id check
        // applies.
        return setVars(Collections.singletonMap(varId, obj));
    }
}
