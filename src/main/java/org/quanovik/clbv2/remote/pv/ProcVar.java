/*
 * Declares integer IDs for process variables, grouped by prefix (SYS, NET, OPT, INS, ACS, BSE,
 * CUB). Under many IDs sit indented constants that are bit masks, enumerated states or positions
 * within that variable's value. When the class is loaded, the static block fills two private maps:
 * one from each ID to a VarInfo built from that ID, a short lowercase name and a description, and
 * one from the Java constant name as a string back to the ID. Callers read both maps through the
 * unmodifiable VAR_INFO and NAME_ID views. To go from a name to its description, look the name up
 * in NAME_ID and then look the resulting ID up in VAR_INFO. The indented sub-constants are not put
 * into either map.
 */
package org.quanovik.clbv2.remote.pv;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Declared abstract with only static members, so the class is used as ProcVar.SOME_ID and is never
 * instantiated directly.
 */
public abstract class ProcVar {
    /**
     * Every ID here is a static final int with a constant initializer, so the Java compiler copies
     * its value into any class that uses it; after changing a value, recompile those classes as
     * well, or they keep the old number.
     */
    public static final int SYS_RUN_NUMBER = 0x127000;
    public static final int SYS_DOM_ID = 0x224000;
    public static final int SYS_TIME_SLICE_DUR = 0x327000;
    public static final int SYS_HW_DATE_REV = 0x624000;
    public static final int SYS_SW_DATE_REV = 0x724000;
    public static final int SYS_STMACH_PKTSIZE = 0x417000;

    /**
     * Registered in both maps as a single variable; the indented constants below it are only plain
     * numbers for picking one reading out of it.
     */
    public static final int SYS_PWR_MEAS = 0x514011;
    /**
     * Values run from 0x0000 to 0x0011 (0 to 17 decimal). Like every indented constant in this
     * class, they have no entry in VAR_INFO or NAME_ID, so a name lookup resolves only the parent
     * SYS_PWR_MEAS.
     */
    public static final int     SYS_PWR_MEAS_12V_CUR = 0x0000;
    public static final int     SYS_PWR_MEAS_1V_CUR = 0x0001;
    public static final int     SYS_PWR_MEAS_1V8_CUR = 0x0002;
    public static final int     SYS_PWR_MEAS_2V5_CUR = 0x0003;
    public static final int     SYS_PWR_MEAS_3V3_CUR = 0x0004;
    public static final int     SYS_PWR_MEAS_5V_CUR = 0x0005;
    public static final int     SYS_PWR_MEAS_3V3PMT_CUR = 0x0006;
    public static final int     SYS_PWR_MEAS_VLED_CUR = 0x0007;
    public static final int     SYS_PWR_MEAS_VLED_LVL = 0x0008;

    /**
     * The numbering is not grouped by kind. Currents take 0 to 7 and the VLED level takes 8. The
     * 12 V level and the temperature then take 9 and 10, before the other levels resume at 0x000B
     * (11).
     */
    public static final int     SYS_PWR_MEAS_12V_LVL = 0x0009;
    public static final int     SYS_PWR_MEAS_TEMP_LVL = 0x000A;

    public static final int     SYS_PWR_MEAS_1V_LVL = 0x000B;
    public static final int     SYS_PWR_MEAS_1V8_LVL = 0x000C;
    public static final int     SYS_PWR_MEAS_2V5_LVL = 0x000D;
    public static final int     SYS_PWR_MEAS_3V3_LVL = 0x000E;
    public static final int     SYS_PWR_MEAS_5V_LVL = 0x000F;
    public static final int     SYS_PWR_MEAS_3V3PMT_LVL = 0x0010;
    public static final int     SYS_PWR_MEAS_DACCTL_LVL = 0x0011;

    public static final int SYS_SYS_TEMP_HUM = 0x854005;
    /**
     * Six selectors, 0 to 5, under SYS_SYS_TEMP_HUM. Its description gives values in hundredths,
     * so 2150 under a temperature slot reads as 21.50 degrees and 4500 under the humidity slot
     * reads as 45.00 percent.
     */
    public static final int     SYS_SYS_TEMP_HUM_FPGA = 0x00;
    public static final int     SYS_SYS_TEMP_HUM_CLB = 0x01;
    public static final int     SYS_SYS_TEMP_HUM_CLB_HUM = 0x02;
    public static final int     SYS_SYS_TEMP_HUM_PWR = 0x03;
    public static final int     SYS_SYS_TEMP_HUM_WR = 0x04;
    public static final int     SYS_SYS_TEMP_HUM_SFP = 0x05;

    public static final int SYS_FPGA_TEMP = 0xD54000;
    public static final int SYS_POWER_TEMP = 0xE54000;
    public static final int SYS_TDC_TS_FIFOC = 0xF14000;
    public static final int SYS_AES_TS_FIFOC = 0x1014000;

    public static final int SYS_SYS_DISABLE = 0x906000;
        /**
         * Single-bit masks meant to be ORed together. Disabling the AHRS and HV parts gives 1<<0 |
         * 1<<2 = 5. Test one part with (value & SYS_SYS_DISABLE_HV) != 0.
         */
        public static final int SYS_SYS_DISABLE_AHRS = 1<<0;
        public static final int SYS_SYS_DISABLE_TEMP_HUM = 1<<1;
        public static final int SYS_SYS_DISABLE_HV = 1<<2;
        public static final int SYS_SYS_DISABLE_NANO_STEP_UP = 1<<3;
        public static final int SYS_SYS_DISABLE_PWR_MEAS = 1<<4;
    /** Run enable bitmask */    
    public static final int SYS_SYS_RUN_ENA = 0xA07000;
        /**
         * Also single bits. Enabling TDC and MON gives 1 | 4 = 5, and adding NANO gives 5 | 8 =
         * 13.
         */
        public static final int SYS_SYS_RUN_ENA_TDC =1<<0;
        public static final int SYS_SYS_RUN_ENA_ACS =1<<1;
        public static final int SYS_SYS_RUN_ENA_MON =1<<2;
        public static final int SYS_SYS_RUN_ENA_NANO =1<<3;
    /** Running Image type */    
    public static final int SYS_IMGTYPE = 0xB04000;
        /**
         * An enumeration, not a bitmask: exactly one of 1 to 4 is expected, and no constant is
         * defined for 0.
         */
        public static final int SYS_IMGTYPE_GOLDEN = 1;
        public static final int SYS_IMGTYPE_DETECTOR = 2;
        public static final int SYS_IMGTYPE_BASE = 3;
        public static final int SYS_IMGTYPE_CALIBRATION = 4;
    /** System Failure bitmask */
    public static final int SYS_SYS_FAIL= 0xC06000;
        /**
         * These four masks use the same bit positions as the SYS_SYS_DISABLE masks with the same
         * suffix. No FAIL mask is declared for 1<<2, the position SYS_SYS_DISABLE_HV uses.
         */
        public static final int SYS_SYS_FAIL_AHRS = 1<<0;
        public static final int SYS_SYS_FAIL_TEMP_HUM = 1<<1;
        public static final int SYS_SYS_FAIL_NANO_STEP_UP = 1<<3;
        public static final int SYS_SYS_FAIL_PWR_MEAS = 1<<4;

    public static final int NET_WR_MU = 0x10834000;
    public static final int NET_CABLE_RTT = 0x10C74000;
    public static final int NET_IPMUX_SRV_IP = 0x10327000;
    public static final int NET_WR_DELTA = 0x10664003;
        /**
         * Values 0 to 3 pick one of the four delta entries the NET_WR_DELTA description refers to:
         * slave TX and RX, then master TX and RX.
         */
        public static final int NET_WR_DELTA_SLAVE_TX = 0;
        public static final int NET_WR_DELTA_SLAVE_RX = 1;
        public static final int NET_WR_DELTA_MASTER_TX = 2;
        public static final int NET_WR_DELTA_MASTER_RX = 3;
    public static final int NET_MAC_ADDR = 0x10114002;
    public static final int NET_IPMUX_PORTS = 0x10217003;
    public static final int NET_IPMUX_SRV_MAC = 0x10417002;
    public static final int NET_SC_PORT = 0x10517000;
        /**
         * This is a port value, not a variable ID: 0xDACE is 56014 in decimal. Do not confuse it
         * with NET_SC_PORT itself, which is the ID 0x10517000.
         */
        public static final int NET_SC_PORT_DEFAULT = 0xDACE;
    public static final int NET_WR_BITSLIDE = 0x10714000;
    public static final int NET_RX_INPUT_POWER = 0x10D14000;
    public static final int NET_TX_OUTPUT_POWER = 0x10E14000;
    public static final int NET_WR_TEMP = 0x10F54000;
    public static final int NET_SFP_TEMP = 0x11054000;

/** WR master or slave state */  
    public static final int NET_WR_ST_PTP = 0x10944000;
        /**
         * The PTP states are numbered 0 through 8. The uninitialized marker is -1, outside that
         * range, so any table or array indexed by state has to handle a negative value.
         */
        public static final int NET_WR_ST_PTP_INITIALIZING = 0;
        public static final int NET_WR_ST_PTP_FAULTY = 1;
        public static final int NET_WR_ST_PTP_DISABLED = 2;
        public static final int NET_WR_ST_PTP_LISTENING = 3;
        public static final int NET_WR_ST_PTP_PRE_MASTER = 4;
        public static final int NET_WR_ST_PTP_MASTER = 5;
        public static final int NET_WR_ST_PTP_PASSIVE = 6;
        public static final int NET_WR_ST_PTP_UNCALIBRATED = 7;
        public static final int NET_WR_ST_PTP_SLAVE = 8;
        public static final int NET_WR_ST_PTP_UNINITIALIZED = -1;
    //State of the General state machine
    public static final int NET_WR_ST_GEN = 0x10A44000;
        /**
         * The values form one continuous sequence from 0 to 22, with -1 marking the uninitialized
         * state; TIMER_ARRAY_SIZE takes 8 inside that sequence like any other entry.
         */
        public static final int NET_WR_ST_GEN_PRESENT = 0;
        public static final int NET_WR_ST_GEN_S_LOCK = 1;
        public static final int NET_WR_ST_GEN_M_LOCK = 2;
        public static final int NET_WR_ST_GEN_LOCKED = 3;
        public static final int NET_WR_ST_GEN_CALIBRATION = 4;
        public static final int NET_WR_ST_GEN_CALIBRATED = 5;
        public static final int NET_WR_ST_GEN_RESP_CALIB_REQ = 6;
        public static final int NET_WR_ST_GEN_WR_LINK_ON = 7;
        public static final int NET_WR_ST_GEN_TIMER_ARRAY_SIZE = 8;
        public static final int NET_WR_ST_GEN_IDLE = 9;
        public static final int NET_WR_ST_GEN_S_LOCK_1 = 10;
        public static final int NET_WR_ST_GEN_S_LOCK_2 = 11;
        public static final int NET_WR_ST_GEN_CALIBRATION_1 = 12;
        public static final int NET_WR_ST_GEN_CALIBRATION_2 = 13;
        public static final int NET_WR_ST_GEN_CALIBRATION_3 = 14;
        public static final int NET_WR_ST_GEN_CALIBRATION_4 = 15;
        public static final int NET_WR_ST_GEN_CALIBRATION_5 = 16;
        public static final int NET_WR_ST_GEN_CALIBRATION_6 = 17;
        public static final int NET_WR_ST_GEN_CALIBRATION_7 = 18;
        public static final int NET_WR_ST_GEN_CALIBRATION_8 = 19;
        public static final int NET_WR_ST_GEN_RESP_CALIB_REQ_1 = 20;
        public static final int NET_WR_ST_GEN_RESP_CALIB_REQ_2 = 21;
        public static final int NET_WR_ST_GEN_RESP_CALIB_REQ_3 = 22;
        public static final int NET_WR_ST_GEN_UNINITIALIZED = -1;

    //State of the Servo state machine
    public static final int NET_WR_ST_SERV = 0x10B44000;
        /**
         * Servo states start at 1 and no constant is defined for 0; -1 again marks the
         * uninitialized state.
         */
        public static final int NET_WR_ST_SERV_SYNC_NSEC = 1;
        public static final int NET_WR_ST_SERV_SYNC_TAI = 2;
        public static final int NET_WR_ST_SERV_SYNC_PHASE = 3;
        public static final int NET_WR_ST_SERV_TRACK_PHASE = 4;
        public static final int NET_WR_ST_SERV_WAIT_SYNC_IDLE = 5;
        public static final int NET_WR_ST_SERV_WAIT_OFFSET_STABLE = 6;
        public static final int NET_WR_ST_SERV_UNINITIALIZED = -1;

    public static final int OPT_PMT_ID = 0x2052401E;
    public static final int OPT_HR_VETO_THRES = 0x20627000;
    public static final int OPT_CHAN_ENABLE = 0x20827000;  ///< Enable bit  31:0
    public static final int OPT_HR_VETO_ENA_CH = 0x20E27000;  ///< HR veto enable bit 31:0
    public static final int OPT_MULHIT_ENA_CH = 0x20F27000;  ///< Multi-hit enable bit 31:0
    
    /**
     * Per the descriptions registered below, length, period and delay count 16 ns ticks. The
     * default length of 4 ticks is therefore 4 × 16 = 64 ns.
     */
    public static final int OPT_NANO_LENGTH = 0x20917000;
    public static final int OPT_NANO_PERIOD = 0x20A17000;
    public static final int OPT_NANO_VOLT = 0x20B17000;
    //Delay of the beacon, step is 16 ns
    public static final int OPT_NANO_DELAY = 0x20C17000;
    //Nano-beacon Pulse count per second
    public static final int OPT_NANO_PCOUNT = 0x20D17000;

    /**
     * These four IDs carry one value per PMT location, 0 to 31, according to their descriptions.
     * OPT_CHAN_CONFIG is described as deprecated in favour of OPT_CHAN_ENABLE.
     */
    public static final int OPT_CHAN_CONFIG = 0x2010701E;
    public static final int OPT_CHAN_STATUS = 0x2020401E;
    public static final int OPT_PMT_HIGHVOLT = 0x2030701E;
    public static final int OPT_PMT_THRESHOLD = 0x2040701E;
    /**
     * Kept apart from the other nano IDs. Its description points to the run-enable mask, where
     * SYS_SYS_RUN_ENA_NANO is bit 1<<3.
     */
    public static final int OPT_NANO_ENABLE = 0x20787000;

    /**
     * Pitch, roll and yaw are in degrees. The A, G and H IDs each carry three components, indexed
     * 0 = X, 1 = Y, 2 = Z according to their descriptions.
     */
    public static final int INS_AHRS_PITCH = 0x301A4000;
    public static final int INS_AHRS_ROLL = 0x302A4000;
    public static final int INS_AHRS_YAW = 0x303A4000;
    public static final int INS_AHRS_A = 0x304A4002;
    public static final int INS_AHRS_G = 0x305A4002;
    public static final int INS_AHRS_H = 0x306A4002;
    /**
     * Both values are in hundredths: 2350 from INS_TEMP is 23.50 degrees, and 5500 from INS_HUMID
     * is 55.00 percent RH.
     */
    public static final int INS_TEMP = 0x30754000;
    public static final int INS_HUMID = 0x30814000;

    /**
     * Described as deprecated in favour of SYS_SYS_DISABLE, whose AHRS bit is 1<<0.
     */
    public static final int INS_AHRS_ENABLE = 0x30987000;
    public static final int INS_AHRS_VALID = 0x30A84000;
    public static final int INS_COMPASS_VERSION = 0x30B04000;

    /**
     * Described as deprecated in favour of SYS_SYS_RUN_ENA, whose ACS bit is 1<<1.
     */
    public static final int ACS_ACOU_ENABLE = 0x40187000;
    public static final int ACS_ACOU_CHAN = 0x40207000;
        public static final int ACS_ACOU_CHAN_BOTH = 0;
        public static final int ACS_ACOU_CHAN_ONE = 1;
        public static final int ACS_ACOU_CHAN_TWO = 2;
    public static final int ACS_ACOU_RES = 0x40307000;
        /**
         * An enumeration rather than the bit count itself: storing 2 selects 24-bit resolution,
         * not 2 bits.
         */
        public static final int ACS_ACOU_RES_12_BITS = 0;
        public static final int ACS_ACOU_RES_16_BITS = 1;
        public static final int ACS_ACOU_RES_24_BITS = 2;    

    /**
     * The read-side EDFA values are in thousandths: -3500 from BSE_EDFA_IOP is -3.5 dBm. Going by
     * the descriptions, the setpoint written through BSE_EDFA_SETP_WR is in whole dBm, so 3
     * written there matches 3000 under BSE_EDFA_SETP_RD.
     */
    public static final int BSE_EDFA_SETP_RD = 0x50264000;
    public static final int BSE_EDFA_IOP = 0x50364000;
    public static final int BSE_EDFA_OOP = 0x50464000;
    public static final int BSE_EDFA_PUMPDC = 0x50564000;
    public static final int BSE_EDFA_TEMP = 0x50664000;
    public static final int BSE_EDFA_SETP_WR = 0x508A2000;
    
    public static final int BSE_BPS_ALARM_FIRED =0x52524000;

    /**
     * Per their descriptions, these BPS readings are raw ADC counts from 0 to 1023; no scaling to
     * amps or volts happens in this class.
     */
    public static final int BSE_BPS_IBACK = 0x50914000;
    public static final int BSE_BPS_I12 = 0x50A14000;
    public static final int BSE_BPS_V375 = 0x50B14000;
    public static final int BSE_BPS_I375 = 0x50C14000;
    public static final int BSE_BPS_V5 = 0x50D14000;
    public static final int BSE_BPS_BREAKER = 0x50E14000;
    public static final int BSE_BPS_ALARM = 0x50F14000;
    public static final int BSE_ACDC_VOLT = 0x51014000;
    public static final int BSE_ACDC_CUR = 0x51114000;
    /**
     * The trailing names are those used in the descriptions below. The static block registers
     * these IDs in VAR_INFO by their literal hex values rather than by these constants, so both
     * places must be kept equal by hand.
     */
    public static final int BSE_BPS_5V_I_M = 0x51414000; // MON_5V_I_VALUE
    public static final int BSE_BPS_LBL_I_M = 0x51514000; // MON_LBL_I_VALUE
    public static final int BSE_BPS_DU_I_M = 0x51614000; // MON_DU_I_VALUE
    public static final int BSE_BPS_DU_IRTN_M = 0x51714000; // MON_DU_IRTN_VALUE
    public static final int BSE_BPS_V_M = 0x51814000; // MON_BPS_V_VALUE    
    public static final int BSE_BPS_HYDRO_I_M = 0x51914000; // MON_HYDRO_I_VALUE
    public static final int BSE_BPS_MON_THEATSINK_M = 0x51A14000; // MON_THEATSINK_VALUE
    public static final int BSE_BPS_TBOARD_M = 0x51B14000; // MON_TBOARD_VALUE
    
    /**
     * Counterparts of the monitored values just above, described as maximum values.
     * BSE_BPS_ALARM_MAX packs four alarm flags, listed in its comment.
     */
    public static final int BSE_BPS_5V_I_MAX= 0x51C14000; // MON_5V_I_MAX_VALUE
    public static final int BSE_BPS_LBL_I_MAX= 0x51D14000; // MON_LBL_I_MAX_VALUE
    public static final int BSE_BPS_DU_I_MAX= 0x51E14000; //MON_DU_I_MAX_VALUE
    public static final int BSE_BPS_DU_IRTN_MAX= 0x51F14000; // MON_DU_IRTN_MAX_VALUE
    public static final int BSE_BPS_V_MAX = 0x52014000; // MON_BPS_V_MAX_VALUE    
    public static final int BSE_BPS_HYDRO_I_MAX = 0x52114000; // MON_HYDRO_I_MAX_VALUE
    public static final int BSE_BPS_MON_THEATSINK_MAX = 0x52214000; // MON_THEATSINK_MAX_VALUE
    public static final int BSE_BPS_TBOARD_MAX = 0x52314000; // MON_TBOARD_MAX_VALUE
    public static final int BSE_BPS_ALARM_MAX = 0x52414000; // Alarm Status: ALRMNEG2 ALRMNEG1 ALRMPOS2 ALRMPOS1
    public static final int BSE_ACDC_VOLTOUT = 0x52814000;
    
    public static final int BSE_EDFA_EMI = 0x50186000;
    public static final int BSE_EDFA_SN = 0x5070401F;
    public static final int BSE_ACDC_TEMP = 0x51244000;
    /**
     * Single-bit masks, one per device. An EDFA failure plus an ACDC failure reads as 1 | 4 = 5,
     * and the second EDFA uses its own bit, 1<<4 = 16.
     */
    public static final int BSE_INST_FAIL = 0x51306000;
        public static final int BSE_INST_FAIL_EDFA = 1<<0;
        public static final int BSE_INST_FAIL_BPS = 1<<1;
        public static final int BSE_INST_FAIL_ACDC = 1<<2;
        public static final int BSE_INST_FAIL_LPMI = 1<<3;
        public static final int BSE_INST_FAIL_EDFA2 = 1<<4;
    
    /**
     * Delay and period count 16 ns ticks per their descriptions, so a delay of 625 ticks is 625 ×
     * 16 ns = 10 µs after the time slice starts.
     */
    public static final int CUB_MLCTRIGGER_ENABLE = 0x60167000;
    public static final int CUB_MLCTRIGGER_DELAY = 0x60267000;
    public static final int CUB_MLCTRIGGER_PERIOD = 0x60367000;
    public static final int CUB_MLCTRIGGER_PCOUNT = 0x60467000;
    public static final int CUB_MLCTRIGGER_MINVOLT = 0x60567000;
    public static final int CUB_MLCTRIGGER_MAXVOLT = 0x60667000;
    public static final int CUB_MLCTRIGGER_TESTON = 0x60867000;
    public static final int CUB_MLCTRIGGER_TESTOFF = 0x60967000;
    public static final int CUB_MLCTRIGGER_TESTVAL = 0x60A67000;
    public static final int CUB_LBLTRIGGER_FREQ = 0x60B67000;
    /**
     * Not indented like the other sub-constants, but like them it is a plain value (1), not an ID,
     * and it is placed in neither map.
     */
    public static final int CUB_LBLTRIGGER_FREQ_LASER_ON = 1;
    public static final int CUB_LPMI_STATUS = 0x60704000;
    
    
    /**
     * Written only inside the static block below and then only read. That block must stay after
     * this declaration, because static initializers run in textual order; placed earlier, it would
     * find this field still null.
     */
    private static final Map<Integer, VarInfo> _VAR_INFO = new HashMap<Integer, VarInfo>();
    /**
     * Keys are the upper-case constant names spelled as strings; values are the IDs.
     */
    private static final Map<String, Integer> _NAME_ID = new HashMap<>();
    /**
     * A read-through view, not a copy, so it already shows the entries the static block adds after
     * this line. Calling put or remove on it throws UnsupportedOperationException.
     */
    public static final Map<Integer, VarInfo> VAR_INFO = Collections.unmodifiableMap(_VAR_INFO);
    /**
     * Lookups take the upper-case constant name, not the lowercase VarInfo name.
     * NAME_ID.get("OPT_NANO_VOLT") gives 0x20B17000, while get("nano_volt") returns null, and
     * unboxing that null into an int throws NullPointerException.
     */
    public static final Map<String, Integer> NAME_ID = Collections.unmodifiableMap(_NAME_ID);

    static {
        // HashMap.put on a key that is already present replaces the old entry without warning, so
        // a duplicated ID keeps only the last entry written.
        _VAR_INFO.put(SYS_RUN_NUMBER, new VarInfo(SYS_RUN_NUMBER, "run_number", "The current run number"
                + " 20160704" + " Made run number configurable"));
        // Each call passes the same ID twice: once as the map key and once as the first VarInfo
        // argument. Edit both together, or the entry would be filed under one ID while describing
        // another.
        _VAR_INFO.put(SYS_DOM_ID, new VarInfo(SYS_DOM_ID, "dom_id", "DOM identifier"));
        _VAR_INFO.put(SYS_TIME_SLICE_DUR, new VarInfo(SYS_TIME_SLICE_DUR, "time_slice_dur", "Timeslice duration in microseconds"));
        _VAR_INFO.put(SYS_HW_DATE_REV, new VarInfo(SYS_HW_DATE_REV, "hw_date_rev", "Hardware revision (YYMMDDBB hex)"));
        _VAR_INFO.put(SYS_SW_DATE_REV, new VarInfo(SYS_SW_DATE_REV, "sw_date_rev", "Software revision (YYMMDDBB hex)"));
        _VAR_INFO.put(SYS_STMACH_PKTSIZE, new VarInfo(SYS_STMACH_PKTSIZE, "stmach_pktsize", "Max packet size in bytes as chopped by the HW-StateMachine"));
        // Only the parent ID is described; the reading selectors SYS_PWR_MEAS_12V_CUR and the rest
        // get no entries.
        _VAR_INFO.put(SYS_PWR_MEAS, new VarInfo(SYS_PWR_MEAS, "pwr_meas", "Power measurement readings."));
        // The two string parts are joined with no extra separator, so the trailing space inside
        // the first part is what keeps the words apart.
        _VAR_INFO.put(SYS_SYS_TEMP_HUM, new VarInfo(SYS_SYS_TEMP_HUM, "sys_temp_hum",
                "System temperatures and humidity summery, depreciated "
                + "All values in 1/100th of a degree or 1/100th of a percent"));
        _VAR_INFO.put(SYS_FPGA_TEMP, new VarInfo(SYS_FPGA_TEMP, "fpga_temp", "FPGA core temperature in 1/100th of a degree"));
        _VAR_INFO.put(SYS_POWER_TEMP, new VarInfo(SYS_POWER_TEMP, "power_temp", "Power board temperature in 1/100th of a degree"));
        _VAR_INFO.put(SYS_TDC_TS_FIFOC, new VarInfo(SYS_TDC_TS_FIFOC, "tdc_ts_fifoc", "TDC timestamp fifo count"));
        _VAR_INFO.put(SYS_AES_TS_FIFOC, new VarInfo(SYS_AES_TS_FIFOC, "aes_ts_fifoc", "AES timestamp fifo count"));
        _VAR_INFO.put(SYS_SYS_DISABLE, new VarInfo(SYS_SYS_DISABLE, "sys_disable", "Disable parts of the system"));
        _VAR_INFO.put(SYS_SYS_RUN_ENA, new VarInfo(SYS_SYS_RUN_ENA, "sys_run_ena", "Run-state Enable mask"));
        _VAR_INFO.put(SYS_IMGTYPE, new VarInfo(SYS_IMGTYPE, "imgtype", "Currently running image type"));
        _VAR_INFO.put(SYS_SYS_FAIL, new VarInfo(SYS_SYS_FAIL, "sys_fail", "Failure bitmask, same bits as SYS_DISABLE"));
        _VAR_INFO.put(NET_WR_MU, new VarInfo(NET_WR_MU, "wr_mu", "White Rabbit Round-Trip time"));
        _VAR_INFO.put(NET_CABLE_RTT, new VarInfo(NET_CABLE_RTT, "cable_rtt", "Cable roundtrip time in ps"));
        _VAR_INFO.put(NET_IPMUX_SRV_IP, new VarInfo(NET_IPMUX_SRV_IP, "ipmux_srv_ip", "Server IP address (0xAABBCCDD = AA.BB.CC.DD)"));
        _VAR_INFO.put(NET_WR_DELTA, new VarInfo(NET_WR_DELTA, "wr_delta", "White Rabbit Delta values, where each entry is a delta-value."));
        _VAR_INFO.put(NET_MAC_ADDR, new VarInfo(NET_MAC_ADDR, "mac_addr", "Modules MAC address " + "Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF"));
        _VAR_INFO.put(NET_IPMUX_PORTS, new VarInfo(NET_IPMUX_PORTS, "ipmux_ports", "IP Mux ports, 0 - TDC, 1 - Accoustics, 2 - Instruments"));
        _VAR_INFO.put(NET_IPMUX_SRV_MAC, new VarInfo(NET_IPMUX_SRV_MAC, "ipmux_srv_mac", "Server MAC address, set to 00 to resolve. Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF"));
        _VAR_INFO.put(NET_SC_PORT, new VarInfo(NET_SC_PORT, "sc_port", "Slow control port"));
        _VAR_INFO.put(NET_WR_BITSLIDE, new VarInfo(NET_WR_BITSLIDE, "wr_bitslide", "White Rabbit Bitslide value"));
        // With 0.1 µW per count, a reading of 250 counts stands for 25 µW.
        _VAR_INFO.put(NET_RX_INPUT_POWER, new VarInfo(NET_RX_INPUT_POWER, "rx_input_power", "Receiver input power in steps of 0.1 uW per count"));
        _VAR_INFO.put(NET_TX_OUTPUT_POWER, new VarInfo(NET_TX_OUTPUT_POWER, "tx_output_power", "Receiver output power in steps of 0.1 uW per count"));
        _VAR_INFO.put(NET_WR_TEMP, new VarInfo(NET_WR_TEMP, "wr_temp", "White Rabbit temperature (DS18S20), in 1/100th of a degree"));
        _VAR_INFO.put(NET_SFP_TEMP, new VarInfo(NET_SFP_TEMP, "sfp_temp", "SFP module temperature, in 1/100th of a degree"));
        _VAR_INFO.put(NET_WR_ST_PTP, new VarInfo(NET_WR_ST_PTP, "wr_st_ptp", "White Rabbit PTP State"));
        _VAR_INFO.put(NET_WR_ST_GEN, new VarInfo(NET_WR_ST_GEN, "wr_st_gen", "White Rabbit general state"));
        _VAR_INFO.put(NET_WR_ST_SERV, new VarInfo(NET_WR_ST_SERV, "wr_st_serv", "White Rabbit servo state"));

        // Per-location variables describe positions 0 to 31, so the value holds 32 entries, one
        // per PMT location.
        _VAR_INFO.put(OPT_PMT_ID, new VarInfo(OPT_PMT_ID, "pmt_id", "All PMT ID's, 0=PMT at location 0, 31=PMT at location 31"));
        _VAR_INFO.put(OPT_HR_VETO_THRES, new VarInfo(OPT_HR_VETO_THRES, "hr_veto_thres", "High-rate veto (hits per timeslice)"));
        _VAR_INFO.put(OPT_CHAN_ENABLE, new VarInfo(OPT_CHAN_ENABLE, "chan_enable", "Channel enable, bit per channel"));
        _VAR_INFO.put(OPT_HR_VETO_ENA_CH, new VarInfo(OPT_HR_VETO_ENA_CH, "hr_veto_ena_ch", "High-rate veto enable, bit per channel"));
        _VAR_INFO.put(OPT_MULHIT_ENA_CH, new VarInfo(OPT_MULHIT_ENA_CH, "mulhit_ena_ch", "Multi-hit enable, bit per channel"));

        _VAR_INFO.put(OPT_NANO_LENGTH, new VarInfo(OPT_NANO_LENGTH, "nano_length", "Length of pulse in 16 ns ticks, default is 4 ticks"));
        // The stated default checks out: 0xC35 is 3125 ticks, and 3125 × 16 ns = 50,000 ns = 50
        // µs.
        _VAR_INFO.put(OPT_NANO_PERIOD, new VarInfo(OPT_NANO_PERIOD, "nano_period", "Period of beacon in 16 ns ticks, default is 0xC35 ticks, or 50us"));
        _VAR_INFO.put(OPT_NANO_VOLT, new VarInfo(OPT_NANO_VOLT, "nano_volt", "Nano-beacon voltage in millivolts, 0-30000V"));
        // With 16 ns ticks, a delay of 100 gives 1.6 µs.
        _VAR_INFO.put(OPT_NANO_DELAY, new VarInfo(OPT_NANO_DELAY, "nano_delay", "Nano-beacon delay in 16 ns ticks"));
        _VAR_INFO.put(OPT_NANO_PCOUNT, new VarInfo(OPT_NANO_PCOUNT, "nano_pcount", "Nano-beacon pulse train count, each second"));

        _VAR_INFO.put(OPT_CHAN_CONFIG, new VarInfo(OPT_CHAN_CONFIG, "chan_config", "Channel configuration (depricated, use CHAN_ENABLE),  0=PMT at location 0, 31=PMT at location 31"));
        _VAR_INFO.put(OPT_CHAN_STATUS, new VarInfo(OPT_CHAN_STATUS, "chan_status", "Channel status, 0=PMT at location 0, 31=PMT at location 31"));
        _VAR_INFO.put(OPT_PMT_HIGHVOLT, new VarInfo(OPT_PMT_HIGHVOLT, "pmt_highvolt", "High voltage settings per channel,  0=PMT at location 0, 31=PMT at location 31 Scaling: 0: -700V, 255: -1500V"));
        _VAR_INFO.put(OPT_PMT_THRESHOLD, new VarInfo(OPT_PMT_THRESHOLD, "pmt_threshold", "Threshold settings per channel,  0=PMT at location 0, 31=PMT at location 31 Scaling: 0: 800mV, 255: 2400mV"));
        _VAR_INFO.put(OPT_NANO_ENABLE, new VarInfo(OPT_NANO_ENABLE, "nano_enable", "Enable nano-beacon (deprecated, see SYS_RUN_ENA)"));

        _VAR_INFO.put(INS_AHRS_PITCH, new VarInfo(INS_AHRS_PITCH, "ahrs_pitch", "Pitch in degrees"));
        _VAR_INFO.put(INS_AHRS_ROLL, new VarInfo(INS_AHRS_ROLL, "ahrs_roll", "Roll in degrees"));
        _VAR_INFO.put(INS_AHRS_YAW, new VarInfo(INS_AHRS_YAW, "ahrs_yaw", "Yaw in degrees"));
        _VAR_INFO.put(INS_AHRS_A, new VarInfo(INS_AHRS_A, "ahrs_a", "Acceleration projection, (Index 0=X, 1=Y, 2=Z)"));
        _VAR_INFO.put(INS_AHRS_G, new VarInfo(INS_AHRS_G, "ahrs_g", "Angular velocity projection, (Index 0=X, 1=Y, 2=Z)"));
        _VAR_INFO.put(INS_AHRS_H, new VarInfo(INS_AHRS_H, "ahrs_h", "Magnetic field projection, (Index 0=X, 1=Y, 2=Z)"));
        _VAR_INFO.put(INS_TEMP, new VarInfo(INS_TEMP, "temp", "Temperature in 1/100th of a degree"));
        _VAR_INFO.put(INS_HUMID, new VarInfo(INS_HUMID, "humid", "Humidity in 1/100th RH"));

        _VAR_INFO.put(INS_AHRS_ENABLE, new VarInfo(INS_AHRS_ENABLE, "ahrs_enable", "Compass enable (deprecated, see SYS_DISABLE)"));
        _VAR_INFO.put(INS_AHRS_VALID, new VarInfo(INS_AHRS_VALID, "ahrs_valid", "Compass data are valid"));
        // Joined by plain string concatenation; the space before the closing quote of the first
        // part separates "for" from "LSM303".
        _VAR_INFO.put(INS_COMPASS_VERSION, new VarInfo(INS_COMPASS_VERSION, "compass_version", "Compass version: 0 if not available or very old version. 255 for "
                + "LSM303. Otherwise version * 10, e.g. version 4.1 would be value 41"));

        _VAR_INFO.put(ACS_ACOU_ENABLE, new VarInfo(ACS_ACOU_ENABLE, "acou_enable", "Acoustic enable (deprecated, see SYS_RUN_ENA)"));
        _VAR_INFO.put(ACS_ACOU_CHAN, new VarInfo(ACS_ACOU_CHAN, "acou_chan", "Acoustics channel config"));
        _VAR_INFO.put(ACS_ACOU_RES, new VarInfo(ACS_ACOU_RES, "acou_res", "Acoustic resolution"));

        _VAR_INFO.put(BSE_EDFA_SETP_RD, new VarInfo(BSE_EDFA_SETP_RD, "edfa_setp_rd", "Monitored Power Setpoint for APC mode (in milli dBm)"));
        _VAR_INFO.put(BSE_EDFA_IOP, new VarInfo(BSE_EDFA_IOP, "edfa_iop", "Input Optical Power (in milli dBm)"));
        _VAR_INFO.put(BSE_EDFA_OOP, new VarInfo(BSE_EDFA_OOP, "edfa_oop", "Output Optical Power (in milli dBm)"));
        _VAR_INFO.put(BSE_EDFA_PUMPDC, new VarInfo(BSE_EDFA_PUMPDC, "edfa_pumpdc", "Diode Pump Current (in micro A)"));
        // Thousandths of a degree: 25300 means 25.3 degrees Celsius.
        _VAR_INFO.put(BSE_EDFA_TEMP, new VarInfo(BSE_EDFA_TEMP, "edfa_temp", "Temperature (in milli degrees celsius)"));
        _VAR_INFO.put(BSE_EDFA_SETP_WR, new VarInfo(BSE_EDFA_SETP_WR, "edfa_setp_wr", "Settings for Power Setpoint (in dBm)"));
        
        _VAR_INFO.put(BSE_BPS_ALARM_FIRED, new VarInfo(BSE_BPS_ALARM_FIRED, "bps_alarm_fired", "Alarm Fired"));

        _VAR_INFO.put(BSE_BPS_IBACK, new VarInfo(BSE_BPS_IBACK, "bps_iback", "Backbone current (0 to 1023 ADC raw)"));
        _VAR_INFO.put(BSE_BPS_I12, new VarInfo(BSE_BPS_I12, "bps_i12", "Current of 12V line (0 to 1023 ADC raw)"));
        _VAR_INFO.put(BSE_BPS_V375, new VarInfo(BSE_BPS_V375, "bps_v375", "Voltage of 375V line (0 to 1023 ADC raw)"));
        _VAR_INFO.put(BSE_BPS_I375, new VarInfo(BSE_BPS_I375, "bps_i375", "Current of 375V line (0 to 1023 ADC raw)"));
        
        _VAR_INFO.put(BSE_BPS_V5, new VarInfo(BSE_BPS_V5, "bps_v5", "Voltage of 5V line (0 to 1023 ADC raw)"));
        _VAR_INFO.put(BSE_BPS_BREAKER, new VarInfo(BSE_BPS_BREAKER, "bps_breaker", "Breaker status"));
        _VAR_INFO.put(BSE_BPS_ALARM, new VarInfo(BSE_BPS_ALARM, "bps_alarm", "Alarm Status"));
        _VAR_INFO.put(BSE_ACDC_VOLT, new VarInfo(BSE_ACDC_VOLT, "acdc_volt", "ACDC Voltage, between 300 and 556"));
        _VAR_INFO.put(BSE_ACDC_CUR, new VarInfo(BSE_ACDC_CUR, "acdc_cur", "ACDC Current, between 0 and 2560A"));
        
        // These keys are written as literals. They equal BSE_BPS_5V_I_M through BSE_BPS_TBOARD_M
        // in order, so changing one of those constants does not move its entry here.
        _VAR_INFO.put( 0x51414000, new VarInfo( 0x51414000, "bps_5v_i_m", "MON_5V_I_VALUE  0 to 1023 ADC raw") );
        _VAR_INFO.put( 0x51514000, new VarInfo( 0x51514000, "bps_lbl_i_m", "MON_LBL_I_VALUE line  0 to 1023 ADC raw") );
        _VAR_INFO.put( 0x51614000, new VarInfo( 0x51614000, "bps_du_i_m", "MON_DU_I_VALUE from  0 to 1023 ADC raw") );
        _VAR_INFO.put( 0x51714000, new VarInfo( 0x51714000, "bps_du_irtn_m", "MON_DU_IRTN_VALUE") );
        _VAR_INFO.put( 0x51814000, new VarInfo( 0x51814000, "bps_v_m", "MON_BPS_V_VALUE 375V line from  0 to 1023 ADC raw") );    
        _VAR_INFO.put( 0x51914000, new VarInfo( 0x51914000, "bps_hydro_i_m", "MON_HYDRO_I_VALUE from  0 to 1023 ADC raw") );
        _VAR_INFO.put( 0x51A14000, new VarInfo( 0x51A14000, "bps_mon_theatsink_m", "MON_THEATSINK_VALUE") );
        _VAR_INFO.put( 0x51B14000, new VarInfo( 0x51B14000, "bps_tboard_m", "MON_TBOARD_VALUE") );
        
        // Same literal form for the MAX group. The keys equal BSE_BPS_5V_I_MAX through
        // BSE_BPS_ALARM_MAX, and NAME_ID below reaches them through the named constants.
        _VAR_INFO.put( 0x51C14000, new VarInfo( 0x51C14000, "bps_5v_i_max", "MON_5V_I_MAX_VALUE  0 to 1023 ADC raw") );
        _VAR_INFO.put( 0x51D14000, new VarInfo( 0x51D14000, "bps_lbl_i_max", "MON_LBL_I_MAX_VALUE line  0 to 1023 ADC raw") );
        _VAR_INFO.put( 0x51E14000, new VarInfo( 0x51E14000, "bps_du_i_max", "MON_DU_I_MAX_VALUE from  0 to 1023 ADC raw") );
        _VAR_INFO.put( 0x51F14000, new VarInfo( 0x51F14000, "bps_du_irtn_max", "MON_DU_IRTN_MAX_VALUE") );
        _VAR_INFO.put( 0x52014000, new VarInfo( 0x52014000, "bps_v_max", "MON_BPS_V_MAX_VALUE 375V line from  0 to 1023 ADC raw") );    
        _VAR_INFO.put( 0x52114000, new VarInfo( 0x52114000, "bps_hydro_i_max", "MON_HYDRO_I_MAX_VALUE from  0 to 1023 ADC raw") );
        _VAR_INFO.put( 0x52214000, new VarInfo( 0x52214000, "bps_mon_theatsink_max", "MON_THEATSINK_MAX_VALUE") );
        _VAR_INFO.put( 0x52314000, new VarInfo( 0x52314000, "bps_tboard_max", "MON_TBOARD_MAX_VALUE") );
        _VAR_INFO.put( 0x52414000, new VarInfo( 0x52414000, "bps_alarm_max", "Alarm Status: ALRMNEG2 ALRMNEG1 ALRMPOS2 ALRMPOS1") );
        
        // Equals BSE_ACDC_VOLTOUT. NAME_ID maps "BSE_ACDC_VOLTOUT" to the constant, so the two
        // stay linked only while the values match.
        _VAR_INFO.put( 0x52814000, new VarInfo( 0x52814000, "acdc_voltout", "ACDC Voltage out, betwwen 300 and 446") );
        
        _VAR_INFO.put(BSE_EDFA_EMI, new VarInfo(BSE_EDFA_EMI, "edfa_emi", "Emission"));
        _VAR_INFO.put(BSE_EDFA_SN, new VarInfo(BSE_EDFA_SN, "edfa_sn", "Serial number (Ascii string)"));
        _VAR_INFO.put(BSE_ACDC_TEMP, new VarInfo(BSE_ACDC_TEMP, "acdc_temp", "ACDC Temperature in degrees Centigrade"));
        // The description is concatenated from two parts; the trailing space after the first
        // sentence keeps the sentences apart.
        _VAR_INFO.put(BSE_INST_FAIL, new VarInfo(BSE_INST_FAIL, "inst_fail", "Bitmask containing error devices. "
                + "Once errored they will not be read again until cleared"));

        _VAR_INFO.put(CUB_MLCTRIGGER_ENABLE, new VarInfo(CUB_MLCTRIGGER_ENABLE, "mlctrigger_enable", "Enable Laser Trigger"));
        // A delay of 625 ticks starts the laser trigger 10 µs after the time slice, per the 16 ns
        // tick stated here.
        _VAR_INFO.put(CUB_MLCTRIGGER_DELAY, new VarInfo(CUB_MLCTRIGGER_DELAY, "mlctrigger_delay", "Start laser trigger after time slice in 16 ns ticks"));
        _VAR_INFO.put(CUB_MLCTRIGGER_PERIOD, new VarInfo(CUB_MLCTRIGGER_PERIOD, "mlctrigger_period", "Laser trigger period in 16 ns ticks"));
        _VAR_INFO.put(CUB_MLCTRIGGER_PCOUNT, new VarInfo(CUB_MLCTRIGGER_PCOUNT, "mlctrigger_pcount", "Laser pulse train count"));
        _VAR_INFO.put(CUB_MLCTRIGGER_MINVOLT, new VarInfo(CUB_MLCTRIGGER_MINVOLT, "mlctrigger_minvolt", "min battery volt"));        
        _VAR_INFO.put(CUB_MLCTRIGGER_MAXVOLT, new VarInfo(CUB_MLCTRIGGER_MAXVOLT, "mlctrigger_maxvolt", "max battery volt"));
        _VAR_INFO.put(CUB_MLCTRIGGER_TESTON, new VarInfo(CUB_MLCTRIGGER_TESTON, "mlctrigger_teston", "Minutes automatic test ON"));
        _VAR_INFO.put(CUB_MLCTRIGGER_TESTOFF, new VarInfo(CUB_MLCTRIGGER_TESTOFF, "mlctrigger_testoff", "Minutes automatic test OFF"));        
        _VAR_INFO.put(CUB_MLCTRIGGER_TESTVAL, new VarInfo(CUB_MLCTRIGGER_TESTVAL, "mlctrigger_testval", "Enable automatic test"));
        _VAR_INFO.put(CUB_LBLTRIGGER_FREQ, new VarInfo(CUB_LBLTRIGGER_FREQ, "lbltrigger_freq", "Define the flashing frequency in seconds"));
        
        
        // Registration order carries no meaning; HashMap keeps no insertion order, so iterating
        // VAR_INFO does not follow this sequence.
        _VAR_INFO.put(CUB_LPMI_STATUS, new VarInfo(CUB_LPMI_STATUS, "lpmi_status", "LPMI Status"));
        

        //Reverse mapping
        _NAME_ID.put("SYS_RUN_NUMBER", SYS_RUN_NUMBER);
        // The string keys are typed separately from the constant names. Renaming a constant leaves
        // its old string here until edited, and a typo makes the name lookup return null. Each ID
        // registered in _VAR_INFO above also has a name in this list, so a new variable needs an
        // entry in both places.
        _NAME_ID.put("SYS_DOM_ID", SYS_DOM_ID);
        _NAME_ID.put("SYS_TIME_SLICE_DUR", SYS_TIME_SLICE_DUR);
        _NAME_ID.put("SYS_HW_DATE_REV", SYS_HW_DATE_REV);
        _NAME_ID.put("SYS_SW_DATE_REV", SYS_SW_DATE_REV);
        _NAME_ID.put("SYS_STMACH_PKTSIZE", SYS_STMACH_PKTSIZE);
        _NAME_ID.put("SYS_PWR_MEAS", SYS_PWR_MEAS);
        _NAME_ID.put("SYS_SYS_TEMP_HUM", SYS_SYS_TEMP_HUM);
        _NAME_ID.put("SYS_FPGA_TEMP", SYS_FPGA_TEMP);
        _NAME_ID.put("SYS_POWER_TEMP", SYS_POWER_TEMP);
        _NAME_ID.put("SYS_TDC_TS_FIFOC", SYS_TDC_TS_FIFOC);
        _NAME_ID.put("SYS_AES_TS_FIFOC", SYS_AES_TS_FIFOC);
        _NAME_ID.put("SYS_SYS_DISABLE", SYS_SYS_DISABLE);
        _NAME_ID.put("SYS_SYS_RUN_ENA", SYS_SYS_RUN_ENA);
        _NAME_ID.put("SYS_IMGTYPE", SYS_IMGTYPE);
        _NAME_ID.put("SYS_SYS_FAIL", SYS_SYS_FAIL);

        _NAME_ID.put("NET_WR_MU", NET_WR_MU);
        _NAME_ID.put("NET_CABLE_RTT", NET_CABLE_RTT);
        _NAME_ID.put("NET_IPMUX_SRV_IP", NET_IPMUX_SRV_IP);
        _NAME_ID.put("NET_WR_DELTA", NET_WR_DELTA);
        _NAME_ID.put("NET_MAC_ADDR", NET_MAC_ADDR);
        _NAME_ID.put("NET_IPMUX_PORTS", NET_IPMUX_PORTS);
        _NAME_ID.put("NET_IPMUX_SRV_MAC", NET_IPMUX_SRV_MAC);
        _NAME_ID.put("NET_SC_PORT", NET_SC_PORT);
        _NAME_ID.put("NET_WR_BITSLIDE", NET_WR_BITSLIDE);
        _NAME_ID.put("NET_RX_INPUT_POWER", NET_RX_INPUT_POWER);
        _NAME_ID.put("NET_TX_OUTPUT_POWER", NET_TX_OUTPUT_POWER);
        _NAME_ID.put("NET_WR_TEMP", NET_WR_TEMP);
        _NAME_ID.put("NET_SFP_TEMP", NET_SFP_TEMP);

        // The three state IDs are registered by name. Their indented state values, such as
        // NET_WR_ST_PTP_SLAVE, are not, so a name lookup cannot return a state number.
        _NAME_ID.put("NET_WR_ST_PTP", NET_WR_ST_PTP);
        _NAME_ID.put("NET_WR_ST_GEN", NET_WR_ST_GEN);
        _NAME_ID.put("NET_WR_ST_SERV", NET_WR_ST_SERV);

        _NAME_ID.put("OPT_PMT_ID", OPT_PMT_ID);
        _NAME_ID.put("OPT_HR_VETO_THRES", OPT_HR_VETO_THRES);
        _NAME_ID.put("OPT_CHAN_ENABLE", OPT_CHAN_ENABLE);
        _NAME_ID.put("OPT_HR_VETO_ENA_CH", OPT_HR_VETO_ENA_CH);
        _NAME_ID.put("OPT_MULHIT_ENA_CH", OPT_MULHIT_ENA_CH);

        _NAME_ID.put("OPT_NANO_LENGTH", OPT_NANO_LENGTH);
        _NAME_ID.put("OPT_NANO_PERIOD", OPT_NANO_PERIOD);
        _NAME_ID.put("OPT_NANO_VOLT", OPT_NANO_VOLT);
        _NAME_ID.put("OPT_NANO_DELAY", OPT_NANO_DELAY);
        _NAME_ID.put("OPT_NANO_PCOUNT", OPT_NANO_PCOUNT);

        _NAME_ID.put("OPT_CHAN_CONFIG", OPT_CHAN_CONFIG);
        _NAME_ID.put("OPT_CHAN_STATUS", OPT_CHAN_STATUS);
        _NAME_ID.put("OPT_PMT_HIGHVOLT", OPT_PMT_HIGHVOLT);
        _NAME_ID.put("OPT_PMT_THRESHOLD", OPT_PMT_THRESHOLD);
        _NAME_ID.put("OPT_NANO_ENABLE", OPT_NANO_ENABLE);
       

        _NAME_ID.put("INS_AHRS_PITCH", INS_AHRS_PITCH);
        _NAME_ID.put("INS_AHRS_ROLL", INS_AHRS_ROLL);
        _NAME_ID.put("INS_AHRS_YAW", INS_AHRS_YAW);
        _NAME_ID.put("INS_AHRS_A", INS_AHRS_A);
        _NAME_ID.put("INS_AHRS_G", INS_AHRS_G);
        _NAME_ID.put("INS_AHRS_H", INS_AHRS_H);
        _NAME_ID.put("INS_TEMP", INS_TEMP);
        _NAME_ID.put("INS_HUMID", INS_HUMID);

        _NAME_ID.put("INS_AHRS_ENABLE", INS_AHRS_ENABLE);
        _NAME_ID.put("INS_AHRS_VALID", INS_AHRS_VALID);
        _NAME_ID.put("INS_COMPASS_VERSION", INS_COMPASS_VERSION);

        _NAME_ID.put("ACS_ACOU_ENABLE", ACS_ACOU_ENABLE);
        _NAME_ID.put("ACS_ACOU_CHAN", ACS_ACOU_CHAN);
        _NAME_ID.put("ACS_ACOU_RES", ACS_ACOU_RES);

        _NAME_ID.put("BSE_EDFA_SETP_RD", BSE_EDFA_SETP_RD);
        _NAME_ID.put("BSE_EDFA_IOP", BSE_EDFA_IOP);
        _NAME_ID.put("BSE_EDFA_OOP", BSE_EDFA_OOP);
        _NAME_ID.put("BSE_EDFA_PUMPDC", BSE_EDFA_PUMPDC);
        _NAME_ID.put("BSE_EDFA_TEMP", BSE_EDFA_TEMP);
        _NAME_ID.put("BSE_EDFA_SETP_WR", BSE_EDFA_SETP_WR);


        
        // The string matches the constant name, even though the constant itself is declared apart
        // from the other BPS IDs.
        _NAME_ID.put("BSE_BPS_ALARM_FIRED", BSE_BPS_ALARM_FIRED);

        _NAME_ID.put("BSE_BPS_IBACK", BSE_BPS_IBACK);
        _NAME_ID.put("BSE_BPS_I12", BSE_BPS_I12);
        _NAME_ID.put("BSE_BPS_V375", BSE_BPS_V375);
        _NAME_ID.put("BSE_BPS_I375", BSE_BPS_I375);
        _NAME_ID.put("BSE_BPS_V5", BSE_BPS_V5);
        _NAME_ID.put("BSE_BPS_BREAKER", BSE_BPS_BREAKER);
        _NAME_ID.put("BSE_BPS_ALARM", BSE_BPS_ALARM);
        
        _NAME_ID.put("BSE_ACDC_VOLT", BSE_ACDC_VOLT);
        _NAME_ID.put("BSE_ACDC_CUR", BSE_ACDC_CUR);
        
        // Here the named constants are used, while _VAR_INFO used literals for the same IDs. A
        // lookup by name reaches a description only while each constant equals its literal above.
        _NAME_ID.put( "BSE_BPS_5V_I_M", BSE_BPS_5V_I_M);
        _NAME_ID.put( "BSE_BPS_LBL_I_M", BSE_BPS_LBL_I_M);
        _NAME_ID.put( "BSE_BPS_DU_I_M", BSE_BPS_DU_I_M);
        _NAME_ID.put( "BSE_BPS_DU_IRTN_M", BSE_BPS_DU_IRTN_M);
        _NAME_ID.put( "BSE_BPS_V_M", BSE_BPS_V_M);    
        _NAME_ID.put( "BSE_BPS_HYDRO_I_M", BSE_BPS_HYDRO_I_M);
        _NAME_ID.put( "BSE_BPS_MON_THEATSINK_M", BSE_BPS_MON_THEATSINK_M);
        _NAME_ID.put( "BSE_BPS_TBOARD_M", BSE_BPS_TBOARD_M);
        
        _NAME_ID.put( "BSE_BPS_5V_I_MAX", BSE_BPS_5V_I_MAX);
        _NAME_ID.put( "BSE_BPS_LBL_I_MAX", BSE_BPS_LBL_I_MAX);
        _NAME_ID.put( "BSE_BPS_DU_I_MAX", BSE_BPS_DU_I_MAX);
        _NAME_ID.put( "BSE_BPS_DU_IRTN_MAX", BSE_BPS_DU_IRTN_MAX);
        _NAME_ID.put( "BSE_BPS_V_MAX", BSE_BPS_V_MAX);    
        _NAME_ID.put( "BSE_BPS_HYDRO_I_MAX", BSE_BPS_HYDRO_I_MAX);
        _NAME_ID.put( "BSE_BPS_MON_THEATSINK_MAX", BSE_BPS_MON_THEATSINK_MAX);
        _NAME_ID.put( "BSE_BPS_TBOARD_MAX", BSE_BPS_TBOARD_MAX);
        _NAME_ID.put( "BSE_BPS_ALARM_MAX", BSE_BPS_ALARM_MAX);
        // Completes the reverse mapping for the literal-keyed BSE block. The ID it stores must
        // equal the 0x52814000 key registered in _VAR_INFO.
        _NAME_ID.put( "BSE_ACDC_VOLTOUT", BSE_ACDC_VOLTOUT);    
        
        _NAME_ID.put("BSE_EDFA_EMI", BSE_EDFA_EMI);
        _NAME_ID.put("BSE_EDFA_SN", BSE_EDFA_SN);
        _NAME_ID.put("BSE_ACDC_TEMP", BSE_ACDC_TEMP);
        _NAME_ID.put("BSE_INST_FAIL", BSE_INST_FAIL);

        _NAME_ID.put("CUB_MLCTRIGGER_ENABLE", CUB_MLCTRIGGER_ENABLE);
        _NAME_ID.put("CUB_MLCTRIGGER_DELAY", CUB_MLCTRIGGER_DELAY);
        _NAME_ID.put("CUB_MLCTRIGGER_PERIOD", CUB_MLCTRIGGER_PERIOD);
        _NAME_ID.put("CUB_MLCTRIGGER_PCOUNT", CUB_MLCTRIGGER_PCOUNT);
        _NAME_ID.put("CUB_MLCTRIGGER_MINVOLT", CUB_MLCTRIGGER_MINVOLT);
        _NAME_ID.put("CUB_MLCTRIGGER_MAXVOLT", CUB_MLCTRIGGER_MAXVOLT);
        _NAME_ID.put("CUB_MLCTRIGGER_TESTON", CUB_MLCTRIGGER_TESTON);
        _NAME_ID.put("CUB_MLCTRIGGER_TESTOFF", CUB_MLCTRIGGER_TESTOFF);
        _NAME_ID.put("CUB_MLCTRIGGER_TESTVAL", CUB_MLCTRIGGER_TESTVAL);
        _NAME_ID.put("CUB_LBLTRIGGER_FREQ", CUB_LBLTRIGGER_FREQ);
        // After the block ends, the class makes no further writes to either private map. The JVM
        // finishes class initialization before other threads can use the class, so later access
        // through the views is read-only.
        _NAME_ID.put("CUB_LPMI_STATUS", CUB_LPMI_STATUS);
    }
    
}
