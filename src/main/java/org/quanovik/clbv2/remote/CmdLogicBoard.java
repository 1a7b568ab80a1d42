package org.quanovik.clbv2.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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

/**
 * Sending commands and receiving status from the Logic-Board.
 */
public class CmdLogicBoard extends Control.CommandGroup {
    // System components: Subsystem interface
    /** System */
    public static final int CLB_SUB_SYS = 0;
    /** Network */
    public static final int CLB_SUB_NET = 1;
    /** Optical */
    public static final int CLB_SUB_OPT = 2;
    /** Acoustic */
    public static final int CLB_SUB_ACS = 3;
    /** Instruments */
    public static final int CLB_SUB_INS = 4;
    /** Base */
    public static final int CLB_SUB_BSE = 5;
    /** Count-subsystem */
    public static final int CLB_SUB_CNT = 6;
    /** All-subsystem */
    public static final int CLB_SUB_ALL = 255;

    /**
     * Logic-Board state.
     */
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
         * Find state based on ID (internal encoding).
         *
         * @param id ID to search for.
         *
         * @throws IllegalArgumentException No state with such ID.
         *
         * @return State representing ID.
         */
        public static ClbState byID(int id) {
            for (ClbState state: values()) {
                if (state.id == id) {
                    return state;
                }
            }
            throw new IllegalArgumentException("No state with that ID");
        }
        
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Logic-Board events.
     */
    public enum ClbEvent {
        /**
         * Each event has exactly one source and one target state. No event leaves UNDEFINED, and
         * RUNNING can only take PAUSE. Declaration order fixes the order returned by
         * bySourceState.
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
        
        /**
         * Find event that is identified by given ID (internal encoding).
         *
         * @param id ID identifying event.
         *
         * @return Event that it identified by given ID.
         *
         * @throws IllegalArgumentException No such event.
         */
        public static ClbEvent byID(int id) {
            for (ClbEvent event: values()) {
                if (event.id == id) {
                    return event;
                }
            }
            throw new IllegalArgumentException("No state with that ID");
        }

        /**
         * Find possible events for given source state.
         * @param source Source state of the events.
         * @return List of known possible events.
         */
        public static List<ClbEvent> bySourceState(ClbState source) {
            List<ClbEvent> events = new ArrayList<>();
            for (ClbEvent event: values()) {
                if (event.source == source) {
                    events.add(event);
                }
            }
            return events;
        }

        /**
         * Find event which describes a transition from source to target.
         * @param source Source state of the event.
         * @param target Destination state of the event.
         * @return Event describing the transition from source to target states,
         * or null if no such event is known.
         */
        public static ClbEvent findTransition(ClbState source, ClbState target) {
            // Returns the first match in declaration order. The table has at most one event per
            // source/target pair, so the result is unique.
            for (ClbEvent event: values()) {
                if ((event.source == source) && (event.target == target)) {
                    return event;
                }
            }
            return null;
        }

        /**
         * Check if transition from source to target states is known.
         * @param source Source state of the transition.
         * @param target Transition destination state.
         * @return true, if such a transition exists (the associated event is known),
         * otherwise false.
         */
        public static boolean isTransition(ClbState source, ClbState target) {
            return findTransition(source, target) != null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Initialize command group for Logic-Board control.
     * 
     * @param ctl Control instance, through which the commands will be sent.
     * @param msg Message processor responsible for sending actual commands.
     */
    protected CmdLogicBoard(Control ctl, MessageProcessor msg) {
        // Field initializers such as stateChange, update and varUpdate run after super() returns
        // and before this body, so the dispensers already exist when the listeners are registered
        // here.
        super(ctl, msg);
        initUpdateEvent();
        initStateChangeEvent();
        initVarUpdateEvent();
    }

    /**
     * Send command to execute an event.
     * This is for low-level usage.
     * 
     * @param subsys Subsystem at which the event should be executed.
     * @param event Event to be executed.
     * 
     * @return Response object to ascertain success or failure of the call.
     */
    public Response<Void> event(int subsys, ClbEvent event) {
        // Accepts subsystems 0..5 or CLB_SUB_ALL (255). CLB_SUB_CNT (6) is excluded. Asserts are
        // only checked when enabled at JVM start.
        assert (subsys < CLB_SUB_CNT) || (subsys == CLB_SUB_ALL);

        MessageWriter mw = new MessageWriter();
        mw.writeI8(subsys);
        mw.writeI8(event.id);
        return msg.postCommand(MsgTypes.MSG_CLB_EVENT, mw, null, ctl);
    }

    /**
     * Clear ERROR state of the subsystem.
     *
     * @param subsys Subsystem to be cleared from ERROR state. (0..5)
     *
     * @return Response object to ascertain success or failure of the call.
     */
    public Response<Void> clearErrorState(int subsys) {
        // Unlike event(), CLB_SUB_ALL is not accepted here.
        assert subsys < CLB_SUB_CNT;

        MessageWriter mw = new MessageWriter();
        mw.writeI8(subsys);
        return msg.postCommand(MsgTypes.MSG_CLB_CLR_ERR_STATE, mw, null, ctl);
    }

    /**
     * Information about system state.
     * Error code and message are only read from the message when retrieved
     * through {@link CmdLogicBoard#getExtendedStatus()}; otherwise they are
     * derived from the status bits.
     */
    public static class ClbSysState {
        /**
         * Error code not known.
         */
        public static final int ERROR_UNKNOWN = -1;

        /**
         * No error.
         */
        public static final int ERROR_NONE = 0;

        /**
         * Some transition is happening.
         */
        public static final int STATUS_TRANSIT = 1;

        /**
         * Error occurred, need recovery.
         */
        public static final int STATUS_ERROR = 2;

        /** Subsystem ID (0..5) */
        public final int subsys;

        /** State of the subsystem. See {@link ClbState} for details. */
        public final ClbState state;

        /** Status code. Bit-wise OR of the STATUS_* bits. */
        public final int status;

        /** Error code. One of the ERROR_* values or a device error code. */
        public final int errCode;
        
        /** Error message. Human readable error message or empty string. */
        public final String errMsg;

        /**
         * Wire order differs by mode. Extended is subsys, state, status, a 32-bit error code, then
         * a string only when the code is positive. Non-extended is only state and status.
         */
        ClbSysState(MessageReader mr, int subsys, boolean extended) {
            if (extended) {
                this.subsys = mr.readU8();
            } else {
                this.subsys = subsys;
            }
            // ClbState.byID throws IllegalArgumentException on a state byte outside 0..5, which
            // aborts decoding of the whole list.
            state = ClbState.byID(mr.readU8());
            status = mr.readU8();
            if (extended) {
                errCode = mr.readI32();
                if (errCode > 0) {
                    errMsg = mr.readString();
                } else {
                    errMsg = "";
                }
            } else {
                // Without an error code on the wire, it is derived from the status bits: status 3
                // (TRANSIT|ERROR) gives ERROR_UNKNOWN, and status 1 gives ERROR_NONE.
                errCode = (status & STATUS_ERROR) != 0 ? ERROR_UNKNOWN : ERROR_NONE;
                errMsg = "";
            }
        }

        /**
         * Unlike the reader constructor, this one sets errMsg to "Some error" when the ERROR bit
         * is set.
         */
        ClbSysState(int subsys, ClbState state, int status) {
            this(subsys, state, status,
                 (status & STATUS_ERROR) != 0 ? ERROR_UNKNOWN : ERROR_NONE,
                 (status & STATUS_ERROR) != 0 ? "Some error" : "");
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
     * Get current status of the each subsystem (extended).
     *
     * @return List of statuses, one for each subsystem.
     */
    public Response<List<ClbSysState>> getExtendedStatus() {
        // The entry count is one unsigned byte, so at most 255 states. The returned list is
        // unmodifiable.
        MessageDecoder<List<ClbSysState>> md = new MessageDecoder<List<ClbSysState>>() {
            @Override
            public List<ClbSysState> decodeMessage(MessageReader mr) {
                int size = mr.readU8();
                List<ClbSysState> lst = new ArrayList<>();
                for (int i = 0; i < size; ++i) {
                    lst.add(new ClbSysState(mr, -1, true));
                }
                return Collections.unmodifiableList(lst);
            }
        };
        return msg.postCommand(MsgTypes.MSG_CLB_EXT_UPDATE, null, md, ctl);
    }

    public final EventDispenser<List<ClbSysState>> stateChange = new EventDispenser<>();

    private void initStateChangeEvent() {
        msg.setEventListener(MsgTypes.EVT_CLB_STATE, new MessageDecoder<List<ClbSysState>>() {
            @Override
            public List<ClbSysState> decodeMessage(MessageReader mr) {
                int ssCount;
                int[] ids;
                // A 10-byte payload is five state/status byte pairs with implied IDs 0..4. Any
                // other length is taken as N pairs followed by N subsystem IDs, three bytes per
                // subsystem.
                if (mr.length == 10) {
                    ssCount = 5;
                    ids = new int[ssCount];
                    for (int i = 0; i < ssCount; ++i) {
                        ids[i] = i;
                    }
                } else {
                    // Subsystem IDs follow the state/status pairs
                    ssCount = mr.length / 3;
                    ids = new int[ssCount];
                    mr.skip(2*ssCount);
                    for (int i = 0; i < ssCount; ++i) {
                        ids[i] = mr.readU8();
                    }
                    // Rewinding is required so the constructors below read the state/status pairs
                    // from the start. Without it they would parse the ID bytes as states.
                    mr.rewind();
                }

                List<ClbSysState> lst = new ArrayList<>(ssCount);
                for (int i = 0; i < ssCount; ++i) {
                    // The non-extended read consumes only state and status. The subsystem ID comes
                    // from ids[i], not from the stream.
                    lst.add(new ClbSysState(mr, ids[i], false));
                }
                return Collections.unmodifiableList(lst);
            }
        }, stateChange);
    }

    /**
     * Update information about Logic-Board status.
     * Payload of the update message.
     */
    public static class ClbUpdate {
        /** IRQ-IDLE load in percent. */
        public int loadIdle;
        
        /** Task load in percent. */
        public int loadTask;

        /** IRQ load in percent. */
        public int loadIRQ;
        
        /** Temperature on the board in °C. */
        public float boardTemp;
    }

    public final EventDispenser<ClbUpdate> update = new EventDispenser<ClbUpdate>();

    private void initUpdateEvent() {
        msg.setEventListener(MsgTypes.EVT_CLB_UPDATE, new MessageDecoder<ClbUpdate>() {

            @Override
            public ClbUpdate decodeMessage(MessageReader mr) {
                ClbUpdate su = new ClbUpdate();
                // The three load values are read as signed bytes.
                su.loadIdle = mr.readI8();
                su.loadTask = mr.readI8();
                su.loadIRQ = mr.readI8();
                // Temperature is two unsigned 16-bit words: whole degrees, then hundredths. For
                // example, 23 and 45 give 23.45. The read order matters.
                su.boardTemp = (float) mr.readU16();
                su.boardTemp += 0.01f * mr.readU16();
                return su;
            }
        }, update);
    }

    public final EventDispenser<Map<Integer, Object>> varUpdate = new EventDispenser<>();
    
    private void initVarUpdateEvent() {
        msg.setEventListener(MsgTypes.EVT_CLB_UPDATE_VARS, StdDecoders.VAR_LIST_DECODER, varUpdate);
    }

    /**
     * Subscribe variable to be sent with system updates.
     * <p>
     * This function is async and returns immediately.
     * </p>
     *
     * @param varIds Variable IDs.
     *
     * @return Response object for the call.
     */
    public Response<Void> subscribeVars(int ... varIds) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32Arr(varIds);
        return msg.postCommand(MsgTypes.MSG_CLB_SUB_VARS, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Update frequency for subscribing variables.
     */
    public enum Interval {
        /** Update emitted on every frame. */
        FRAME(0),
        /** Update emitted every 1 second. */
        S1(1),
        /** Update emitted every 10 seconds. */
        S10(2),
        /** Update emitted every minute. */
        S60(3);
        
        public final int rateVal;
        
        Interval(int rateVal) {
            this.rateVal = rateVal;
        }
    }

    /**
     * Subscribe variable to be sent with system updates at specified interval.
     * <p>
     * This function is async and returns immediately.
     * </p>
     *
     * @param iv Update interval.
     * @param varIds Variable IDs.
     *
     * @return Response object for the call.
     */
    public Response<Void> subscribeVars(Interval iv, int ... varIds) {
        MessageWriter mw = new MessageWriter();
        // The rate byte goes before the ID array, and it is rateVal, not the ordinal.
        mw.writeI8(iv.rateVal);
        mw.writeI32Arr(varIds);
        return msg.postCommand(MsgTypes.MSG_CLB_SUB_VARSRATE, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Unsubscribe variable(s) from being sent with updated.
     * <p>
     * This function is async and returns immediately.
     * </p>
     *
     * @param varIds IDs of the variable(s) to unsubscribe.
     *
     * @return Response object to ascertain success or failure of the call.
     */
    public Response<Void> unsubscribeVars(int[] varIds) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32Arr(varIds);
        return msg.postCommand(MsgTypes.MSG_CLB_UNSUB_VARS, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Get value of requested variables.
     *
     * @param varIds Variable IDs
     *
     * @return Response object, containing the received value.
     */
    public Response<Map<Integer, Object>> getVars(int ... varIds) {
        MessageWriter mw = new MessageWriter();
        mw.writeI32Arr(varIds);
        return msg.postCommand(MsgTypes.MSG_CLB_GET_VARS, mw, StdDecoders.VAR_LIST_DECODER, ctl);
    }

    /**
     * Set variable(s) to given value(s).
     *
     * @param toModify Mapping from variable IDs to values the variables should
     * have after execution of the function. Objects must be of types accepted
     * by the variable's {@link VarInfo}.
     *
     * @return Response object.
     *
     * @throws MessageException Unknown variable ID.
     */
    public Response<Void> setVars(Map<Integer, Object> toModify) {
        MessageWriter mw = new MessageWriter();
        // The entry count is written as an unsigned 16-bit value before the entries. Each entry is
        // the 32-bit ID followed by the value encoded by its VarInfo, in map iteration order.
        mw.writeU16(toModify.size());
        for (Map.Entry<Integer, Object> entry: toModify.entrySet()) {
            int varId = entry.getKey();
            mw.writeI32(varId);
            // An unknown ID throws before anything is posted, so no entry of the map is sent.
            if (!ProcVar.VAR_INFO.containsKey(varId)) {
                throw new MessageException(String.format(
                        "Unknown variable ID: %08x", varId));
            } else {
                VarInfo vi = ProcVar.VAR_INFO.get(varId);
                vi.write(mw, entry.getValue());
            }
        }
        return msg.postCommand(MsgTypes.MSG_CLB_SET_VARS, mw, StdDecoders.VOID, ctl);
    }

    /**
     * Set a single value of a variable.
     */
    public Response<Void> setVar(int varId, Object obj) {
        return setVars(Collections.singletonMap(varId, obj));
    }
}
