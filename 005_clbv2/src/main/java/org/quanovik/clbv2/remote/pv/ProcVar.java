package org.quanovik.clbv2.remote.pv;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Procvar codes
 */
public abstract class ProcVar {
    /** The current run number */
    public static final int SYS_RUN_NUMBER = 1208320;
    /** DOM identifier */
    public static final int SYS_DOM_ID = 2244608;
    /** Timeslice duration in microseconds */
    public static final int SYS_TIME_SLICE_DUR = 3305472;
    /** Hardware revision (YYMMDDBB hex) */
    public static final int SYS_HW_DATE_REV = 6438912;
    /** Software revision (YYMMDDBB hex) */
    public static final int SYS_SW_DATE_REV = 7487488;
    /** Max packet size in bytes as chopped by the HW-StateMachine */
    public static final int SYS_STMACH_PKTSIZE = 4288512;
    /** Power measurement readings. */
    public static final int SYS_PWR_MEAS = 5324817;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_12V_CUR = 0;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_1V_CUR = 1;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_1V8_CUR = 2;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_2V5_CUR = 3;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_3V3_CUR = 4;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_5V_CUR = 5;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_3V3PMT_CUR = 6;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_VLED_CUR = 7;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_VLED_LVL = 8;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_12V_LVL = 9;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_TEMP_LVL = 10;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_1V_LVL = 11;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_1V8_LVL = 12;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_2V5_LVL = 13;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_3V3_LVL = 14;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_5V_LVL = 15;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_3V3PMT_LVL = 16;
    /** Channel in array SYS_PWR_MEAS */
    public static final int SYS_PWR_MEAS_DACCTL_LVL = 17;
    /** System temperatures and humidity summery, depreciated All values in 1/100th of a degree or 1/100th of a percent */
    public static final int SYS_SYS_TEMP_HUM = 8732677;
    /** Channel in array SYS_SYS_TEMP_HUM */
    public static final int SYS_SYS_TEMP_HUM_FPGA = 0;
    /** Channel in array SYS_SYS_TEMP_HUM */
    public static final int SYS_SYS_TEMP_HUM_CLB = 1;
    /** Channel in array SYS_SYS_TEMP_HUM */
    public static final int SYS_SYS_TEMP_HUM_CLB_HUM = 2;
    /** Channel in array SYS_SYS_TEMP_HUM */
    public static final int SYS_SYS_TEMP_HUM_PWR = 3;
    /** Channel in array SYS_SYS_TEMP_HUM */
    public static final int SYS_SYS_TEMP_HUM_WR = 4;
    /** Channel in array SYS_SYS_TEMP_HUM */
    public static final int SYS_SYS_TEMP_HUM_SFP = 5;
    /** FPGA core temperature in 1/100th of a degree */
    public static final int SYS_FPGA_TEMP = 13975552;
    /** Power board temperature in 1/100th of a degree */
    public static final int SYS_POWER_TEMP = 15024128;
    /** Disable parts of the system */
    public static final int SYS_SYS_DISABLE = 9461760;
    /** Bit in SYS_SYS_DISABLE */
    public static final int SYS_SYS_DISABLE_AHRS = 1;
    /** Bit in SYS_SYS_DISABLE */
    public static final int SYS_SYS_DISABLE_TEMP_HUM = 2;
    /** Bit in SYS_SYS_DISABLE */
    public static final int SYS_SYS_DISABLE_HV = 4;
    /** Bit in SYS_SYS_DISABLE */
    public static final int SYS_SYS_DISABLE_NANO_STEP_UP = 8;
    /** Bit in SYS_SYS_DISABLE */
    public static final int SYS_SYS_DISABLE_PWR_MEAS = 16;
    /** Run-state Enable mask */
    public static final int SYS_SYS_RUN_ENA = 10514432;
    /** Bit in SYS_SYS_RUN_ENA */
    public static final int SYS_SYS_RUN_ENA_TDC = 1;
    /** Bit in SYS_SYS_RUN_ENA */
    public static final int SYS_SYS_RUN_ENA_ACS = 2;
    /** Bit in SYS_SYS_RUN_ENA */
    public static final int SYS_SYS_RUN_ENA_MON = 4;
    /** Bit in SYS_SYS_RUN_ENA */
    public static final int SYS_SYS_RUN_ENA_NANO = 8;
    /** Currently running image type */
    public static final int SYS_IMGTYPE = 11550720;
    /** Value of SYS_IMGTYPE */
    public static final int SYS_IMGTYPE_GOLDEN = 1;
    /** Value of SYS_IMGTYPE */
    public static final int SYS_IMGTYPE_DETECTOR = 2;
    /** Value of SYS_IMGTYPE */
    public static final int SYS_IMGTYPE_BASE = 3;
    /** Value of SYS_IMGTYPE */
    public static final int SYS_IMGTYPE_CALIBRATION = 4;
    /** Failure bitmask, same bits as SYS_DISABLE */
    public static final int SYS_SYS_FAIL = 12607488;
    /** Bit in SYS_SYS_FAIL */
    public static final int SYS_SYS_FAIL_AHRS = 1;
    /** Bit in SYS_SYS_FAIL */
    public static final int SYS_SYS_FAIL_TEMP_HUM = 2;
    /** Bit in SYS_SYS_FAIL */
    public static final int SYS_SYS_FAIL_NANO_STEP_UP = 8;
    /** Bit in SYS_SYS_FAIL */
    public static final int SYS_SYS_FAIL_PWR_MEAS = 16;
    /** White Rabbit Round-Trip time */
    public static final int NET_WR_MU = 277037056;
    /** Cable roundtrip time in ps */
    public static final int NET_CABLE_RTT = 281493504;
    /** Server IP address (0xAABBCCDD = AA.BB.CC.DD) */
    public static final int NET_IPMUX_SRV_IP = 271740928;
    /** White Rabbit Delta values, where each entry is a delta-value. */
    public static final int NET_WR_DELTA = 275136515;
    /** Channel in array NET_WR_DELTA */
    public static final int NET_WR_DELTA_SLAVE_TX = 0;
    /** Channel in array NET_WR_DELTA */
    public static final int NET_WR_DELTA_SLAVE_RX = 1;
    /** Channel in array NET_WR_DELTA */
    public static final int NET_WR_DELTA_MASTER_TX = 2;
    /** Channel in array NET_WR_DELTA */
    public static final int NET_WR_DELTA_MASTER_RX = 3;
    /** Modules MAC address Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF */
    public static final int NET_MAC_ADDR = 269565954;
    /** IP Mux ports, 0 - TDC, 1 - Accoustics, 2 - Instruments */
    public static final int NET_IPMUX_PORTS = 270626819;
    /** Server MAC address, set to 00 to resolve. Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF */
    public static final int NET_IPMUX_SRV_MAC = 272723970;
    /** Slow control port */
    public static final int NET_SC_PORT = 273772544;
    /** Slow Control port - Default port is 56014 */
    public static final int NET_SC_PORT_DEFAULT = 56014;
    /** White Rabbit Bitslide value */
    public static final int NET_WR_BITSLIDE = 275857408;
    /** Receiver input power in steps of 0.1 uW per count */
    public static final int NET_RX_INPUT_POWER = 282148864;
    /** Receiver output power in steps of 0.1 uW per count */
    public static final int NET_TX_OUTPUT_POWER = 283197440;
    /** White Rabbit temperature (DS18S20), in 1/100th of a degree */
    public static final int NET_WR_TEMP = 284508160;
    /** SFP module temperature, in 1/100th of a degree */
    public static final int NET_SFP_TEMP = 285556736;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP = 278151168;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_INITIALIZING = 0;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_FAULTY = 1;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_DISABLED = 2;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_LISTENING = 3;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_PRE_MASTER = 4;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_MASTER = 5;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_PASSIVE = 6;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_UNCALIBRATED = 7;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_SLAVE = 8;
    /** White Rabbit PTP State */
    public static final int NET_WR_ST_PTP_UNINITIALIZED = -1;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN = 279199744;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_PRESENT = 0;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_S_LOCK = 1;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_M_LOCK = 2;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_LOCKED = 3;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATION = 4;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATED = 5;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_RESP_CALIB_REQ = 6;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_WR_LINK_ON = 7;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_TIMER_ARRAY_SIZE = 8;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_IDLE = 9;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_S_LOCK_1 = 10;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_S_LOCK_2 = 11;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATION_1 = 12;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATION_2 = 13;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATION_3 = 14;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATION_4 = 15;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATION_5 = 16;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATION_6 = 17;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATION_7 = 18;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_CALIBRATION_8 = 19;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_RESP_CALIB_REQ_1 = 20;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_RESP_CALIB_REQ_2 = 21;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_RESP_CALIB_REQ_3 = 22;
    /** White Rabbit general state */
    public static final int NET_WR_ST_GEN_UNINITIALIZED = -1;
    /** White Rabbit servo state */
    public static final int NET_WR_ST_SERV = 280248320;
    /** White Rabbit servo state */
    public static final int NET_WR_ST_SERV_SYNC_NSEC = 1;
    /** White Rabbit servo state */
    public static final int NET_WR_ST_SERV_SYNC_TAI = 2;
    /** White Rabbit servo state */
    public static final int NET_WR_ST_SERV_SYNC_PHASE = 3;
    /** White Rabbit servo state */
    public static final int NET_WR_ST_SERV_TRACK_PHASE = 4;
    /** White Rabbit servo state */
    public static final int NET_WR_ST_SERV_WAIT_SYNC_IDLE = 5;
    /** White Rabbit servo state */
    public static final int NET_WR_ST_SERV_WAIT_OFFSET_STABLE = 6;
    /** White Rabbit servo state */
    public static final int NET_WR_ST_SERV_UNINITIALIZED = -1;
    /** All PMT ID's, 0=PMT at location 0, 31=PMT at location 31 */
    public static final int OPT_PMT_ID = 542261278;
    /** High-rate veto (hits per timeslice) */
    public static final int OPT_HR_VETO_THRES = 543322112;
    /** Channel enable, bit per channel */
    public static final int OPT_CHAN_ENABLE = 545419264;
    /** High-rate veto enable, bit per channel */
    public static final int OPT_HR_VETO_ENA_CH = 551710720;
    /** Multi-hit enable, bit per channel */
    public static final int OPT_MULHIT_ENA_CH = 552759296;
    /** Length of pulse in 16 ns ticks, default is 4 ticks */
    public static final int OPT_NANO_LENGTH = 546402304;
    /** Period of beacon in 16 ns ticks, default is 0xC35 ticks, or 50us */
    public static final int OPT_NANO_PERIOD = 547450880;
    /** Nano-beacon voltage in millivolts, 0-30000V */
    public static final int OPT_NANO_VOLT = 548499456;
    /** Nano-beacon delay in 16 ns ticks */
    public static final int OPT_NANO_DELAY = 549548032;
    /** Nano-beacon pulse train count, each second */
    public static final int OPT_NANO_PCOUNT = 550596608;
    /** Channel configuration (depricated, use CHAN_ENABLE),  0=PMT at location 0, 31=PMT at location 31 */
    public static final int OPT_CHAN_CONFIG = 537948190;
    /** Channel status, 0=PMT at location 0, 31=PMT at location 31 */
    public static final int OPT_CHAN_STATUS = 538984478;
    /** High voltage settings per channel,  0=PMT at location 0, 31=PMT at location 31 Scaling: 0: -700V, 255: -1500V */
    public static final int OPT_PMT_HIGHVOLT = 540045342;
    /** Threshold settings per channel,  0=PMT at location 0, 31=PMT at location 31 Scaling: 0: 800mV, 255: 2400mV */
    public static final int OPT_PMT_THRESHOLD = 541093918;
    /** Enable nano-beacon (deprecated, see SYS_RUN_ENA) */
    public static final int OPT_NANO_ENABLE = 544763904;
    /** Pitch in degrees */
    public static final int INS_AHRS_PITCH = 807026688;
    /** Roll in degrees */
    public static final int INS_AHRS_ROLL = 808075264;
    /** Yaw in degrees */
    public static final int INS_AHRS_YAW = 809123840;
    /** Acceleration projection, (Index 0=X, 1=Y, 2=Z) */
    public static final int INS_AHRS_A = 810172418;
    /** Angular velocity projection, (Index 0=X, 1=Y, 2=Z) */
    public static final int INS_AHRS_G = 811220994;
    /** Magnetic field projection, (Index 0=X, 1=Y, 2=Z) */
    public static final int INS_AHRS_H = 812269570;
    /** Temperature in 1/100th of a degree */
    public static final int INS_TEMP = 812990464;
    /** Humidity in 1/100th RH */
    public static final int INS_HUMID = 813776896;
    /** Compass enable (deprecated, see SYS_DISABLE) */
    public static final int INS_AHRS_ENABLE = 815296512;
    /** Compass data are valid */
    public static final int INS_AHRS_VALID = 816332800;
    /** Compass version: 0 if not available or very old version. 255 for LSM303. Otherwise version * 10, e.g. version 4.1 would be value 41 */
    public static final int INS_COMPASS_VERSION = 816857088;
    /** Acoustic enable (deprecated, see SYS_RUN_ENA) */
    public static final int ACS_ACOU_ENABLE = 1075343360;
    /** Acoustics channel config */
    public static final int ACS_ACOU_CHAN = 1075867648;
    /** Acoustics channel config */
    public static final int ACS_ACOU_CHAN_BOTH = 0;
    /** Acoustics channel config */
    public static final int ACS_ACOU_CHAN_ONE = 1;
    /** Acoustics channel config */
    public static final int ACS_ACOU_CHAN_TWO = 2;
    /** Acoustic resolution */
    public static final int ACS_ACOU_RES = 1076916224;
    /** Acoustic resolution */
    public static final int ACS_ACOU_RES_12_BITS = 0;
    /** Acoustic resolution */
    public static final int ACS_ACOU_RES_16_BITS = 1;
    /** Acoustic resolution */
    public static final int ACS_ACOU_RES_24_BITS = 2;
    /** Monitored Power Setpoint for APC mode (in milli dBm) */
    public static final int BSE_EDFA_SETP_RD = 1344684032;
    /** Input Optical Power (in milli dBm) */
    public static final int BSE_EDFA_IOP = 1345732608;
    /** Output Optical Power (in milli dBm) */
    public static final int BSE_EDFA_OOP = 1346781184;
    /** Diode Pump Current (in micro A) */
    public static final int BSE_EDFA_PUMPDC = 1347829760;
    /** Temperature (in milli degrees celsius) */
    public static final int BSE_EDFA_TEMP = 1348878336;
    /** Settings for Power Setpoint (in dBm) */
    public static final int BSE_EDFA_SETP_WR = 1351229440;
    /** Backbone current (0 to 1023 ADC raw) */
    public static final int BSE_BPS_IBACK = 1351696384;
    /** Current of 12V line (0 to 1023 ADC raw) */
    public static final int BSE_BPS_I12 = 1352744960;
    /** Voltage of 375V line (0 to 1023 ADC raw) */
    public static final int BSE_BPS_V375 = 1353793536;
    /** Current of 375V line (0 to 1023 ADC raw) */
    public static final int BSE_BPS_I375 = 1354842112;
    /** Voltage of 5V line (0 to 1023 ADC raw) */
    public static final int BSE_BPS_V5 = 1355890688;
    /** Breaker status */
    public static final int BSE_BPS_BREAKER = 1356939264;
    /** Alarm Status */
    public static final int BSE_BPS_ALARM = 1357987840;
    /** ACDC Voltage, between 300 and 556 */
    public static final int BSE_ACDC_VOLT = 1359036416;
    /** ACDC Current, between 0 and 2560A */
    public static final int BSE_ACDC_CUR = 1360084992;
    /** Emission */
    public static final int BSE_EDFA_EMI = 1343774720;
    /** Serial number (Ascii string) */
    public static final int BSE_EDFA_SN = 1349533727;
    /** ACDC Temperature in degrees Centigrade */
    public static final int BSE_ACDC_TEMP = 1361330176;
    /** Bitmask containing error devices. Once errored they will not be read again until cleared */
    public static final int BSE_INST_FAIL = 1362124800;
    /** Bit in BSE_INST_FAIL */
    public static final int BSE_INST_FAIL_EDFA = 1;
    /** Bit in BSE_INST_FAIL */
    public static final int BSE_INST_FAIL_BPS = 2;
    /** Bit in BSE_INST_FAIL */
    public static final int BSE_INST_FAIL_ACDC = 4;


    /**
     * Keyed by the numeric procvar code, using the same values as the int constants above. get
     * returns null for any code that is not listed. That includes the channel indices, bit masks
     * and state values above, which are not codes and are never keys here. Iteration follows
     * HashMap order, not the order of the puts below.
     */
    public final static Map<Integer, VarInfo> VAR_INFO;
    /**
     * Maps the Java constant name, for example "SYS_RUN_NUMBER", to its code. The keys are the
     * upper-case field names with their group prefix, not the lower-case short names held in
     * VarInfo such as "run_number". A lookup by the short name therefore returns null.
     */
    public final static Map<String, Integer> NAME_ID;

    /**
     * These two declarations must stay above the static block. Static initializers run in textual
     * order, so moving them below it would leave both maps null when the first put runs, and class
     * initialization would fail. They are filled only in that block and are reached from outside
     * only through VAR_INFO and NAME_ID.
     */
    private final static Map<Integer, VarInfo> _VAR_INFO = new HashMap<>();
    private final static Map<String, Integer> _NAME_ID = new HashMap<>();

    static {
        // A repeated key would silently replace the earlier entry, because HashMap.put overwrites.
        _VAR_INFO.put(SYS_RUN_NUMBER, new VarInfo(SYS_RUN_NUMBER, "run_number", "The current run number 20160704 Made run number configurable"));
        _VAR_INFO.put(SYS_DOM_ID, new VarInfo(SYS_DOM_ID, "dom_id", "DOM identifier"));
        _VAR_INFO.put(SYS_TIME_SLICE_DUR, new VarInfo(SYS_TIME_SLICE_DUR, "time_slice_dur", "Timeslice duration in microseconds"));
        _VAR_INFO.put(SYS_HW_DATE_REV, new VarInfo(SYS_HW_DATE_REV, "hw_date_rev", "Hardware revision (YYMMDDBB hex)"));
        _VAR_INFO.put(SYS_SW_DATE_REV, new VarInfo(SYS_SW_DATE_REV, "sw_date_rev", "Software revision (YYMMDDBB hex)"));
        _VAR_INFO.put(SYS_STMACH_PKTSIZE, new VarInfo(SYS_STMACH_PKTSIZE, "stmach_pktsize", "Max packet size in bytes as chopped by the HW-StateMachine"));
        // The channel indices are the SYS_PWR_MEAS_* constants, 0 to 17. These are array positions
        // within this one code, not separate codes.
        _VAR_INFO.put(SYS_PWR_MEAS, new VarInfo(SYS_PWR_MEAS, "pwr_meas", "Power measurement readings."));
        // The channel indices are the SYS_SYS_TEMP_HUM_* constants, 0 to 5. Temperatures are in
        // hundredths of a degree, and channel 2 is humidity in hundredths of a percent, so 4500 on
        // that channel means 45%.
        _VAR_INFO.put(SYS_SYS_TEMP_HUM, new VarInfo(SYS_SYS_TEMP_HUM, "sys_temp_hum", "System temperatures and humidity summery, depreciated All values in 1/100th of a degree or 1/100th of a percent"));
        // Hundredths of a degree: 4250 means 42.50 degrees. power_temp, wr_temp, sfp_temp and temp
        // use the same scale.
        _VAR_INFO.put(SYS_FPGA_TEMP, new VarInfo(SYS_FPGA_TEMP, "fpga_temp", "FPGA core temperature in 1/100th of a degree"));
        _VAR_INFO.put(SYS_POWER_TEMP, new VarInfo(SYS_POWER_TEMP, "power_temp", "Power board temperature in 1/100th of a degree"));
        // The bits are the SYS_SYS_DISABLE_* constants. A value of 6 disables TEMP_HUM (2) and HV
        // (4).
        _VAR_INFO.put(SYS_SYS_DISABLE, new VarInfo(SYS_SYS_DISABLE, "sys_disable", "Disable parts of the system"));
        // The bits are the SYS_SYS_RUN_ENA_* constants. A value of 5 enables TDC (1) and MON (4)
        // and leaves ACS and NANO off.
        _VAR_INFO.put(SYS_SYS_RUN_ENA, new VarInfo(SYS_SYS_RUN_ENA, "sys_run_ena", "Run-state Enable mask"));
        // Holds one of the SYS_IMGTYPE_* values, 1 to 4. It is a single value, not a bitmask.
        _VAR_INFO.put(SYS_IMGTYPE, new VarInfo(SYS_IMGTYPE, "imgtype", "Currently running image type"));
        // The bits are the SYS_SYS_FAIL_* constants. A value of 9 means AHRS (1) plus NANO_STEP_UP
        // (8).
        _VAR_INFO.put(SYS_SYS_FAIL, new VarInfo(SYS_SYS_FAIL, "sys_fail", "Failure bitmask, same bits as SYS_DISABLE"));
        _VAR_INFO.put(NET_WR_MU, new VarInfo(NET_WR_MU, "wr_mu", "White Rabbit Round-Trip time"));
        _VAR_INFO.put(NET_CABLE_RTT, new VarInfo(NET_CABLE_RTT, "cable_rtt", "Cable roundtrip time in ps"));
        // The most significant byte comes first: a value of 0xC0A80001 reads as 192.168.0.1.
        _VAR_INFO.put(NET_IPMUX_SRV_IP, new VarInfo(NET_IPMUX_SRV_IP, "ipmux_srv_ip", "Server IP address (0xAABBCCDD = AA.BB.CC.DD)"));
        // The indices are the NET_WR_DELTA_* constants: slave TX 0, slave RX 1, master TX 2,
        // master RX 3.
        _VAR_INFO.put(NET_WR_DELTA, new VarInfo(NET_WR_DELTA, "wr_delta", "White Rabbit Delta values, where each entry is a delta-value."));
        // The address spans three 16-bit words with the high byte first in each word. For example,
        // [0x0012, 0x3456, 0x789A] gives 00:12:34:56:78:9A.
        _VAR_INFO.put(NET_MAC_ADDR, new VarInfo(NET_MAC_ADDR, "mac_addr", "Modules MAC address Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF"));
        // Index 0 is the TDC port, 1 the acoustics port and 2 the instruments port.
        _VAR_INFO.put(NET_IPMUX_PORTS, new VarInfo(NET_IPMUX_PORTS, "ipmux_ports", "IP Mux ports, 0 - TDC, 1 - Accoustics, 2 - Instruments"));
        // Same three-word layout as mac_addr. Per the description, a zero value asks the module to
        // resolve the server address itself.
        _VAR_INFO.put(NET_IPMUX_SRV_MAC, new VarInfo(NET_IPMUX_SRV_MAC, "ipmux_srv_mac", "Server MAC address, set to 00 to resolve. Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF"));
        _VAR_INFO.put(NET_SC_PORT, new VarInfo(NET_SC_PORT, "sc_port", "Slow control port"));
        _VAR_INFO.put(NET_WR_BITSLIDE, new VarInfo(NET_WR_BITSLIDE, "wr_bitslide", "White Rabbit Bitslide value"));
        // Each count is 0.1 µW, so a reading of 25 means 2.5 µW. tx_output_power uses the same
        // scale.
        _VAR_INFO.put(NET_RX_INPUT_POWER, new VarInfo(NET_RX_INPUT_POWER, "rx_input_power", "Receiver input power in steps of 0.1 uW per count"));
        _VAR_INFO.put(NET_TX_OUTPUT_POWER, new VarInfo(NET_TX_OUTPUT_POWER, "tx_output_power", "Receiver output power in steps of 0.1 uW per count"));
        _VAR_INFO.put(NET_WR_TEMP, new VarInfo(NET_WR_TEMP, "wr_temp", "White Rabbit temperature (DS18S20), in 1/100th of a degree"));
        _VAR_INFO.put(NET_SFP_TEMP, new VarInfo(NET_SFP_TEMP, "sfp_temp", "SFP module temperature, in 1/100th of a degree"));
        _VAR_INFO.put(NET_WR_ST_PTP, new VarInfo(NET_WR_ST_PTP, "wr_st_ptp", "White Rabbit PTP State"));
        _VAR_INFO.put(NET_WR_ST_GEN, new VarInfo(NET_WR_ST_GEN, "wr_st_gen", "White Rabbit general state"));
        // Holds one of the NET_WR_ST_SERV_* values, 1 to 6, or -1 when uninitialized. The PTP and
        // general state codes above also use -1 for uninitialized.
        _VAR_INFO.put(NET_WR_ST_SERV, new VarInfo(NET_WR_ST_SERV, "wr_st_serv", "White Rabbit servo state"));
        _VAR_INFO.put(OPT_PMT_ID, new VarInfo(OPT_PMT_ID, "pmt_id", "All PMT ID's, 0=PMT at location 0, 31=PMT at location 31"));
        _VAR_INFO.put(OPT_HR_VETO_THRES, new VarInfo(OPT_HR_VETO_THRES, "hr_veto_thres", "High-rate veto (hits per timeslice)"));
        // One bit per channel. Channel n is bit n, matching the PMT locations 0 to 31 used by the
        // per-channel arrays.
        _VAR_INFO.put(OPT_CHAN_ENABLE, new VarInfo(OPT_CHAN_ENABLE, "chan_enable", "Channel enable, bit per channel"));
        _VAR_INFO.put(OPT_HR_VETO_ENA_CH, new VarInfo(OPT_HR_VETO_ENA_CH, "hr_veto_ena_ch", "High-rate veto enable, bit per channel"));
        _VAR_INFO.put(OPT_MULHIT_ENA_CH, new VarInfo(OPT_MULHIT_ENA_CH, "mulhit_ena_ch", "Multi-hit enable, bit per channel"));
        // At 16 ns per tick, the default of 4 ticks is a 64 ns pulse.
        _VAR_INFO.put(OPT_NANO_LENGTH, new VarInfo(OPT_NANO_LENGTH, "nano_length", "Length of pulse in 16 ns ticks, default is 4 ticks"));
        // Worked check of the stated default: 0xC35 is 3125 ticks, and 3125 × 16 ns = 50,000 ns =
        // 50 µs.
        _VAR_INFO.put(OPT_NANO_PERIOD, new VarInfo(OPT_NANO_PERIOD, "nano_period", "Period of beacon in 16 ns ticks, default is 0xC35 ticks, or 50us"));
        _VAR_INFO.put(OPT_NANO_VOLT, new VarInfo(OPT_NANO_VOLT, "nano_volt", "Nano-beacon voltage in millivolts, 0-30000V"));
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
        // Index 0 is X, 1 is Y and 2 is Z. ahrs_g and ahrs_h use the same index order.
        _VAR_INFO.put(INS_AHRS_A, new VarInfo(INS_AHRS_A, "ahrs_a", "Acceleration projection, (Index 0=X, 1=Y, 2=Z)"));
        _VAR_INFO.put(INS_AHRS_G, new VarInfo(INS_AHRS_G, "ahrs_g", "Angular velocity projection, (Index 0=X, 1=Y, 2=Z)"));
        _VAR_INFO.put(INS_AHRS_H, new VarInfo(INS_AHRS_H, "ahrs_h", "Magnetic field projection, (Index 0=X, 1=Y, 2=Z)"));
        _VAR_INFO.put(INS_TEMP, new VarInfo(INS_TEMP, "temp", "Temperature in 1/100th of a degree"));
        // Hundredths of RH: 5525 means 55.25 %RH.
        _VAR_INFO.put(INS_HUMID, new VarInfo(INS_HUMID, "humid", "Humidity in 1/100th RH"));
        _VAR_INFO.put(INS_AHRS_ENABLE, new VarInfo(INS_AHRS_ENABLE, "ahrs_enable", "Compass enable (deprecated, see SYS_DISABLE)"));
        _VAR_INFO.put(INS_AHRS_VALID, new VarInfo(INS_AHRS_VALID, "ahrs_valid", "Compass data are valid"));
        // The value is version × 10, so 41 means version 4.1. 0 means not available, and 255 marks
        // one specific sensor type rather than version 25.5.
        _VAR_INFO.put(INS_COMPASS_VERSION, new VarInfo(INS_COMPASS_VERSION, "compass_version", "Compass version: 0 if not available or very old version. 255 for LSM303. Otherwise version * 10, e.g. version 4.1 would be value 41"));
        _VAR_INFO.put(ACS_ACOU_ENABLE, new VarInfo(ACS_ACOU_ENABLE, "acou_enable", "Acoustic enable (deprecated, see SYS_RUN_ENA)"));
        // Holds one of the ACS_ACOU_CHAN_* values: 0 both, 1 one, 2 two.
        _VAR_INFO.put(ACS_ACOU_CHAN, new VarInfo(ACS_ACOU_CHAN, "acou_chan", "Acoustics channel config"));
        // Holds one of the ACS_ACOU_RES_* values: 0 is 12 bits, 1 is 16 bits, 2 is 24 bits. The
        // stored value is not the bit count itself.
        _VAR_INFO.put(ACS_ACOU_RES, new VarInfo(ACS_ACOU_RES, "acou_res", "Acoustic resolution"));
        _VAR_INFO.put(BSE_EDFA_SETP_RD, new VarInfo(BSE_EDFA_SETP_RD, "edfa_setp_rd", "Monitored Power Setpoint for APC mode (in milli dBm)"));
        _VAR_INFO.put(BSE_EDFA_IOP, new VarInfo(BSE_EDFA_IOP, "edfa_iop", "Input Optical Power (in milli dBm)"));
        _VAR_INFO.put(BSE_EDFA_OOP, new VarInfo(BSE_EDFA_OOP, "edfa_oop", "Output Optical Power (in milli dBm)"));
        _VAR_INFO.put(BSE_EDFA_PUMPDC, new VarInfo(BSE_EDFA_PUMPDC, "edfa_pumpdc", "Diode Pump Current (in micro A)"));
        // Milli-degrees, unlike the hundredth-degree temperatures elsewhere in this table: 21500
        // means 21.5 degrees Celsius.
        _VAR_INFO.put(BSE_EDFA_TEMP, new VarInfo(BSE_EDFA_TEMP, "edfa_temp", "Temperature (in milli degrees celsius)"));
        // Whole dBm, while the read-back setpoint edfa_setp_rd is in milli dBm. A setpoint that
        // reads back as 3000 corresponds to 3 here, so a read value cannot be written back without
        // scaling.
        _VAR_INFO.put(BSE_EDFA_SETP_WR, new VarInfo(BSE_EDFA_SETP_WR, "edfa_setp_wr", "Settings for Power Setpoint (in dBm)"));
        // 0 to 1023 is the full range of a 10-bit converter. These five BPS readings are raw
        // counts, and this table applies no unit conversion.
        _VAR_INFO.put(BSE_BPS_IBACK, new VarInfo(BSE_BPS_IBACK, "bps_iback", "Backbone current (0 to 1023 ADC raw)"));
        _VAR_INFO.put(BSE_BPS_I12, new VarInfo(BSE_BPS_I12, "bps_i12", "Current of 12V line (0 to 1023 ADC raw)"));
        _VAR_INFO.put(BSE_BPS_V375, new VarInfo(BSE_BPS_V375, "bps_v375", "Voltage of 375V line (0 to 1023 ADC raw)"));
        _VAR_INFO.put(BSE_BPS_I375, new VarInfo(BSE_BPS_I375, "bps_i375", "Current of 375V line (0 to 1023 ADC raw)"));
        _VAR_INFO.put(BSE_BPS_V5, new VarInfo(BSE_BPS_V5, "bps_v5", "Voltage of 5V line (0 to 1023 ADC raw)"));
        _VAR_INFO.put(BSE_BPS_BREAKER, new VarInfo(BSE_BPS_BREAKER, "bps_breaker", "Breaker status"));
        _VAR_INFO.put(BSE_BPS_ALARM, new VarInfo(BSE_BPS_ALARM, "bps_alarm", "Alarm Status"));
        _VAR_INFO.put(BSE_ACDC_VOLT, new VarInfo(BSE_ACDC_VOLT, "acdc_volt", "ACDC Voltage, between 300 and 556"));
        _VAR_INFO.put(BSE_ACDC_CUR, new VarInfo(BSE_ACDC_CUR, "acdc_cur", "ACDC Current, between 0 and 2560A"));
        _VAR_INFO.put(BSE_EDFA_EMI, new VarInfo(BSE_EDFA_EMI, "edfa_emi", "Emission"));
        _VAR_INFO.put(BSE_EDFA_SN, new VarInfo(BSE_EDFA_SN, "edfa_sn", "Serial number (Ascii string)"));
        _VAR_INFO.put(BSE_ACDC_TEMP, new VarInfo(BSE_ACDC_TEMP, "acdc_temp", "ACDC Temperature in degrees Centigrade"));
        // The bits are the BSE_INST_FAIL_* constants: EDFA 1, BPS 2, ACDC 4. A value of 5 means
        // the EDFA and ACDC devices have failed and will not be read again until the bits are
        // cleared.
        _VAR_INFO.put(BSE_INST_FAIL, new VarInfo(BSE_INST_FAIL, "inst_fail", "Bitmask containing error devices. Once errored they will not be read again until cleared"));
        // There is one entry here for each top-level code in VAR_INFO, and each value here is a
        // key of VAR_INFO. Channel, bit and value constants such as SYS_PWR_MEAS_12V_CUR or
        // NET_SC_PORT_DEFAULT get no entry. A code added to VAR_INFO without a line here can be
        // looked up by number only.
        _NAME_ID.put("SYS_RUN_NUMBER", SYS_RUN_NUMBER);
        _NAME_ID.put("SYS_DOM_ID", SYS_DOM_ID);
        _NAME_ID.put("SYS_TIME_SLICE_DUR", SYS_TIME_SLICE_DUR);
        _NAME_ID.put("SYS_HW_DATE_REV", SYS_HW_DATE_REV);
        _NAME_ID.put("SYS_SW_DATE_REV", SYS_SW_DATE_REV);
        _NAME_ID.put("SYS_STMACH_PKTSIZE", SYS_STMACH_PKTSIZE);
        _NAME_ID.put("SYS_PWR_MEAS", SYS_PWR_MEAS);
        _NAME_ID.put("SYS_SYS_TEMP_HUM", SYS_SYS_TEMP_HUM);
        _NAME_ID.put("SYS_FPGA_TEMP", SYS_FPGA_TEMP);
        _NAME_ID.put("SYS_POWER_TEMP", SYS_POWER_TEMP);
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
        _NAME_ID.put("BSE_BPS_IBACK", BSE_BPS_IBACK);
        _NAME_ID.put("BSE_BPS_I12", BSE_BPS_I12);
        _NAME_ID.put("BSE_BPS_V375", BSE_BPS_V375);
        _NAME_ID.put("BSE_BPS_I375", BSE_BPS_I375);
        _NAME_ID.put("BSE_BPS_V5", BSE_BPS_V5);
        _NAME_ID.put("BSE_BPS_BREAKER", BSE_BPS_BREAKER);
        _NAME_ID.put("BSE_BPS_ALARM", BSE_BPS_ALARM);
        _NAME_ID.put("BSE_ACDC_VOLT", BSE_ACDC_VOLT);
        _NAME_ID.put("BSE_ACDC_CUR", BSE_ACDC_CUR);
        _NAME_ID.put("BSE_EDFA_EMI", BSE_EDFA_EMI);
        _NAME_ID.put("BSE_EDFA_SN", BSE_EDFA_SN);
        _NAME_ID.put("BSE_ACDC_TEMP", BSE_ACDC_TEMP);
        _NAME_ID.put("BSE_INST_FAIL", BSE_INST_FAIL);
        // unmodifiableMap wraps the HashMap rather than copying it, so the public maps are views
        // of the private ones. They stay fixed only because nothing writes to the private maps
        // after this block. Calling put, remove or clear on VAR_INFO or NAME_ID throws
        // UnsupportedOperationException. The JVM completes this static block before any other
        // class can read these fields, so callers always see the full tables.
        VAR_INFO = Collections.unmodifiableMap(_VAR_INFO);
        NAME_ID = Collections.unmodifiableMap(_NAME_ID);
    }
}
