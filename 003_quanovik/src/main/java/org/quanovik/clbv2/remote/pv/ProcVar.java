/*
 * Holds the integer identifiers of process variables in six registries (SYS, NET, optical, INS,
 * ACS and BSE), along with the small values some of them carry: positions within a multi-valued
 * reading, single-bit flags and state codes. When the class loads, its static initializer fills
 * two private hash maps. One maps each identifier to a VarInfo built from the identifier, a short
 * lower-case name and a description. The other maps the upper-case constant name to the
 * identifier. Both maps are then published as read-only views, so callers can go from a name to an
 * identifier, and from an identifier to its metadata, without touching the tables themselves.
 */
package org.quanovik.clbv2.remote.pv;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Declared abstract and holds only static members, so it is never instantiated and only used for
 * its constants and the two lookup maps at the end.
 */
public abstract class ProcVar {

	/*
	 * SYS registry
	 */

	public static final int SYS_RUN_NUMBER = 0x127000;
	/**
	 * Top-level identifiers such as this one are the keys of VAR_INFO and the values of NAME_ID;
	 * the plainer constants that follow a top-level one belong to it and are not registered
	 * anywhere.
	 */
	public static final int SYS_DOM_ID = 0x224000;
	public static final int SYS_TIME_SLICE_DUR = 0x327000;
	public static final int SYS_HW_DATE_REV = 0x624000;
	public static final int SYS_SW_DATE_REV = 0x724000;
	public static final int SYS_STMACH_PKTSIZE = 0x417000;
	public static final int SYS_PWR_MEAS = 0x514011;
	/**
	 * Values 0 to 17 run without a gap, one per current or level reading, so each can be used as
	 * an offset into the readings of SYS_PWR_MEAS; keep them contiguous if a reading is added.
	 */
	public static final int SYS_PWR_MEAS_12V_CUR = 0;
	public static final int SYS_PWR_MEAS_1V_CUR = 1;
	public static final int SYS_PWR_MEAS_1V8_CUR = 2;
	public static final int SYS_PWR_MEAS_2V5_CUR = 3;
	public static final int SYS_PWR_MEAS_3V3_CUR = 4;
	public static final int SYS_PWR_MEAS_5V_CUR = 5;
	public static final int SYS_PWR_MEAS_3V3PMT_CUR = 6;
	public static final int SYS_PWR_MEAS_VLED_CUR = 7;
	public static final int SYS_PWR_MEAS_VLED_LVL = 8;
	public static final int SYS_PWR_MEAS_12V_LVL = 9;
	public static final int SYS_PWR_MEAS_TEMP_LVL = 10;
	public static final int SYS_PWR_MEAS_1V_LVL = 11;
	public static final int SYS_PWR_MEAS_1V8_LVL = 12;
	public static final int SYS_PWR_MEAS_2V5_LVL = 13;
	public static final int SYS_PWR_MEAS_3V3_LVL = 14;
	public static final int SYS_PWR_MEAS_5V_LVL = 15;
	public static final int SYS_PWR_MEAS_3V3PMT_LVL = 16;
	public static final int SYS_PWR_MEAS_DACCTL_LVL = 17;
	public static final int SYS_SYS_TEMP_HUM = 0x854005;
	/**
	 * Offsets 0 to 5 into the readings of SYS_SYS_TEMP_HUM. Its registered description gives the
	 * scale as hundredths, so a raw 2534 at the FPGA slot reads as 25.34 degrees.
	 */
	public static final int SYS_SYS_TEMP_HUM_FPGA = 0;
	public static final int SYS_SYS_TEMP_HUM_CLB = 1;
	public static final int SYS_SYS_TEMP_HUM_CLB_HUM = 2;
	public static final int SYS_SYS_TEMP_HUM_PWR = 3;
	public static final int SYS_SYS_TEMP_HUM_WR = 4;
	public static final int SYS_SYS_TEMP_HUM_SFP = 5;
	public static final int SYS_FPGA_TEMP = 0xd54000;
	public static final int SYS_POWER_TEMP = 0xe54000;
	public static final int SYS_TDC_TS_FIFOC = 0xf14000;
	public static final int SYS_AES_TS_FIFOC = 0x1014000;
	public static final int SYS_SYS_DISABLE = 0x906000;
	/**
	 * Single-bit flags for SYS_SYS_DISABLE, so several can be OR'ed into one mask. For example 1 |
	 * 4 = 5 sets the AHRS and HV bits, and a mask tests one part with (value & SYS_SYS_DISABLE_HV)
	 * != 0.
	 */
	public static final int SYS_SYS_DISABLE_AHRS = 1;
	public static final int SYS_SYS_DISABLE_TEMP_HUM = 2;
	public static final int SYS_SYS_DISABLE_HV = 4;
	public static final int SYS_SYS_DISABLE_NANO_STEP_UP = 8;
	public static final int SYS_SYS_DISABLE_PWR_MEAS = 0x10;
	public static final int SYS_SYS_RUN_ENA = 0xa07000;
	/**
	 * Bits of the run-enable mask, also OR'ed together. TDC plus monitoring gives 1 | 4 = 5, and
	 * all four give 0xF.
	 */
	public static final int SYS_SYS_RUN_ENA_TDC = 1;
	public static final int SYS_SYS_RUN_ENA_ACS = 2;
	public static final int SYS_SYS_RUN_ENA_MON = 4;
	public static final int SYS_SYS_RUN_ENA_NANO = 8;
	public static final int SYS_IMGTYPE = 0xb04000;
	/**
	 * Unlike the masks above, these are distinct codes compared for equality, not bits. BASE is 3,
	 * which equals GOLDEN | DETECTOR, so testing it with a bitwise AND would give wrong answers.
	 */
	public static final int SYS_IMGTYPE_GOLDEN = 0x01;
	public static final int SYS_IMGTYPE_DETECTOR = 0x02;
	public static final int SYS_IMGTYPE_BASE = 0x03;
	public static final int SYS_IMGTYPE_CALIBRATION = 0x04;
	public static final int SYS_SYS_FAIL = 0xc06000;
	/**
	 * These share the bit values of the matching SYS_SYS_DISABLE flags, which lets one mask value
	 * be compared across the two variables. A failure mask of 0x12 means the TEMP_HUM bit (2) and
	 * the PWR_MEAS bit (0x10) are set.
	 */
	public static final int SYS_SYS_FAIL_AHRS = 1;
	public static final int SYS_SYS_FAIL_TEMP_HUM = 2;
	public static final int SYS_SYS_FAIL_NANO_STEP_UP = 8;
	public static final int SYS_SYS_FAIL_PWR_MEAS = 0x10;

	/*
	 * NET registry
	 */
	
	public static final int NET_WR_MU = 0x10834000;
	public static final int NET_CABLE_RTT = 0x10c74000;
	public static final int NET_IPMUX_SRV_IP = 0x10327000;
	public static final int NET_WR_DELTA = 0x10664003;
	/**
	 * Offsets 0 to 3 into the four entries of NET_WR_DELTA: slave then master, each with transmit
	 * then receive.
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
	 * This is a port number to use as the value of NET_SC_PORT, not a registry identifier, so it
	 * never appears in VAR_INFO or NAME_ID.
	 */
	public static final int NET_SC_PORT_DEFAULT = 56014; // default slow control port
	public static final int NET_WR_BITSLIDE = 0x10714000;
	public static final int NET_RX_INPUT_POWER = 0x10d14000;
	public static final int NET_TX_OUTPUT_POWER = 0x10e14000;
	public static final int NET_WR_TEMP = 0x10f54000;
	public static final int NET_SFP_TEMP = 0x11054000;
	public static final int NET_WR_ST_PTP = 0x10944000;
	/**
	 * PTP state codes from 0 to 8, compared for equality. A reading of 8 means the slave state.
	 */
	public static final int NET_WR_ST_PTP_INITIALIZING = 0; // White Rabbit specific state description
	public static final int NET_WR_ST_PTP_FAULTY = 1;
	public static final int NET_WR_ST_PTP_DISABLED = 2;
	public static final int NET_WR_ST_PTP_LISTENING = 3;
	public static final int NET_WR_ST_PTP_PRE_MASTER = 4;
	public static final int NET_WR_ST_PTP_MASTER = 5;
	public static final int NET_WR_ST_PTP_PASSIVE = 6;
	public static final int NET_WR_ST_PTP_UNCALIBRATED = 7;
	public static final int NET_WR_ST_PTP_SLAVE = 8;
	/**
	 * A negative value outside every real state code, so a caller can tell that no state has been
	 * read yet. The general and servo states end with the same -1 value.
	 */
	public static final int NET_WR_ST_PTP_UNINITIALIZED = -1;
	public static final int NET_WR_ST_GEN = 0x10a44000;
	/**
	 * General-state codes run from 0 to 22. The numbered CALIBRATION and RESP_CALIB_REQ variants
	 * take the values above the base states, so a range check such as code >= 12 && code <= 19
	 * picks out the calibration sub-steps 1 to 8.
	 */
	public static final int NET_WR_ST_GEN_PRESENT = 0; // White Rabbit specific state description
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
	public static final int NET_WR_ST_SERV = 0x10b44000;
	/**
	 * Servo-state codes start at 1; no constant is defined for 0.
	 */
	public static final int NET_WR_ST_SERV_SYNC_NSEC = 1;
	public static final int NET_WR_ST_SERV_SYNC_TAI = 2;
	public static final int NET_WR_ST_SERV_SYNC_PHASE = 3;
	public static final int NET_WR_ST_SERV_TRACK_PHASE = 4;
	public static final int NET_WR_ST_SERV_WAIT_SYNC_IDLE = 5;
	public static final int NET_WR_ST_SERV_WAIT_OFFSET_STABLE = 6;
	/**
	 * This -1 sentinel matches the PTP and general uninitialized values, so one check can handle
	 * all three state variables.
	 */
	public static final int NET_WR_ST_SERV_UNINITIALIZED = -1;

	/*
	 * OPTICAL registry
	 */

	public static final int OPT_PMT_ID = 0x2052401e;
	/**
	 * Optical identifiers. The channel masks among them hold one bit per channel; bit 0 is the PMT
	 * at location 0.
	 */
	public static final int OPT_HR_VETO_THRES = 0x20627000;
	public static final int OPT_CHAN_ENABLE = 0x20827000;
	public static final int OPT_HR_VETO_ENA_CH = 0x20e27000;
	public static final int OPT_MULHIT_ENA_CH = 0x20f27000;
	public static final int OPT_MIN_TOT = 0x21027000;
	public static final int OPT_NANO_LENGTH = 0x20917000;
	public static final int OPT_NANO_PERIOD = 0x20a17000;
	public static final int OPT_NANO_VOLT = 0x20b17000;
	public static final int OPT_NANO_DELAY = 0x20c17000;
	public static final int OPT_NANO_PCOUNT = 0x20d17000;
	/**
	 * Per the registered descriptions, these per-channel settings index PMTs from location 0 to
	 * 31. The high-voltage and threshold values use 0 to 255 between the two endpoints stated
	 * there.
	 */
	public static final int OPT_CHAN_CONFIG = 0x2010701e;
	public static final int OPT_CHAN_STATUS = 0x2020401e;
	public static final int OPT_PMT_HIGHVOLT = 0x2030701e;
	public static final int OPT_PMT_THRESHOLD = 0x2040701e;
	public static final int OPT_NANO_ENABLE = 0x20787000;
	
	/*
	 * INS registry
	 */

	public static final int INS_AHRS_PITCH = 0x301a4000;
	public static final int INS_AHRS_ROLL = 0x302a4000;
	public static final int INS_AHRS_YAW = 0x303a4000;
	public static final int INS_AHRS_A = 0x304a4002;
	public static final int INS_AHRS_G = 0x305a4002;
	public static final int INS_AHRS_H = 0x306a4002;
	/**
	 * Hundredths of a degree, so a raw 1850 is 18.50 degrees; INS_HUMID uses hundredths of RH the
	 * same way.
	 */
	public static final int INS_TEMP = 0x30754000;
	public static final int INS_HUMID = 0x30814000;
	public static final int INS_AHRS_ENABLE = 0x30987000;
	public static final int INS_AHRS_VALID = 0x30a84000;
	/**
	 * Holds 0 when unavailable, 255 for one fixed part, and otherwise ten times the version; 41
	 * means version 4.1 and 40 means 4.0.
	 */
	public static final int INS_COMPASS_VERSION = 0x30b04000;

	/*
	 * ACS registry
	 */

	public static final int ACS_ACOU_ENABLE = 0x40187000;
	/**
	 * Acoustic channel selection. The codes below choose both channels (0) or a single one (1 or
	 * 2) and are compared for equality.
	 */
	public static final int ACS_ACOU_CHAN = 0x40207000;
	public static final int ACS_ACOU_CHAN_BOTH = 0;
	public static final int ACS_ACOU_CHAN_ONE = 1;
	public static final int ACS_ACOU_CHAN_TWO = 2;
	public static final int ACS_ACOU_RES = 0x40307000;
	/**
	 * Resolution codes 0, 1 and 2 select 12, 16 or 24 bits; the stored value is the code, not the
	 * bit count.
	 */
	public static final int ACS_ACOU_RES_12_BITS = 0;
	public static final int ACS_ACOU_RES_16_BITS = 1;
	public static final int ACS_ACOU_RES_24_BITS = 2;
	
	/*
	 * BSE registry
	 */
	public static final int BSE_EDFA_SETP_RD      = 0x50264000;
	public static final int BSE_EDFA_IOP          = 0x50364000;
	public static final int BSE_EDFA_OOP          = 0x50464000;
	public static final int BSE_EDFA_PUMPDC       = 0x50564000;
	public static final int BSE_EDFA_TEMP         = 0x50664000;
	public static final int BSE_EDFA_SETP_WR      = 0x508a2000;
	/**
	 * Declared apart from the other BPS alarm values but registered the same way as every other
	 * base identifier.
	 */
	public static final int BSE_BPS_ALARM_FIRED   = 0x52524000;

	/**
	 * Per the registered descriptions, the raw BPS and ACDC readings cover 0 to 1023 ADC counts;
	 * converting them to volts or amps happens outside this class.
	 */
	public static final int BSE_BPS_IBACK         = 0x50914000;
	public static final int BSE_BPS_I12           = 0x50a14000;
	public static final int BSE_BPS_V375          = 0x50b14000;
	public static final int BSE_BPS_I375          = 0x50c14000;
	public static final int BSE_BPS_V5            = 0x50d14000;
	public static final int BSE_BPS_BREAKER       = 0x50e14000;
	public static final int BSE_BPS_ALARM         = 0x50f14000;
	public static final int BSE_ACDC_VOLT         = 0x51014000;
	public static final int BSE_ACDC_CUR          = 0x51114000;

	/**
	 * Monitored BPS values, each with a maximum counterpart in the next group that carries _MAX
	 * instead of _M.
	 */
	public static final int BSE_BPS_5V_I_M        = 0x51414000;
	public static final int BSE_BPS_LBL_I_M       = 0x51514000;
	public static final int BSE_BPS_DU_I_M        = 0x51614000;
	public static final int BSE_BPS_DU_IRTN_M     = 0x51714000;
	public static final int BSE_BPS_V_M           = 0x51814000;
	public static final int BSE_BPS_HYDRO_I_M     = 0x51914000;
	public static final int BSE_BPS_MON_THEATSINK_M = 0x51a14000;
	public static final int BSE_BPS_TBOARD_M      = 0x51b14000;

	/**
	 * Maximum counterparts of the monitored values above. BSE_BPS_ALARM_MAX has no _M partner and
	 * is described as a four-field alarm status.
	 */
	public static final int BSE_BPS_5V_I_MAX        = 0x51c14000;
	public static final int BSE_BPS_LBL_I_MAX       = 0x51d14000;
	public static final int BSE_BPS_DU_I_MAX        = 0x51e14000;
	public static final int BSE_BPS_DU_IRTN_MAX     = 0x51f14000;
	public static final int BSE_BPS_V_MAX           = 0x52014000;
	public static final int BSE_BPS_HYDRO_I_MAX     = 0x52114000;
	public static final int BSE_BPS_MON_THEATSINK_MAX = 0x52214000;
	public static final int BSE_BPS_TBOARD_MAX      = 0x52314000;
	public static final int BSE_BPS_ALARM_MAX       = 0x52414000;
	
	public static final int BSE_EDFA_EMI          = 0x50186000;
	/**
	 * The registered description marks this one as an ASCII string, unlike the numeric base
	 * readings around it.
	 */
	public static final int BSE_EDFA_SN           = 0x5070401f;
	
	public static final int BSE_ACDC_TEMP         = 0x51244000;
	
	/**
	 * One example: a value of 0x5 means the EDFA and ACDC bits are set and the BPS bit is not.
	 */
	public static final int BSE_INST_FAIL         = 0x51306000; // bitmask, 0x1: EDFA, 0x2: BPS, 0x4: ACDC
	
	/**
	 * Masks for testing BSE_INST_FAIL, for example (value & BSE_INST_FAIL_BPS) != 0.
	 */
	public static final int BSE_INST_FAIL_EDFA    = 0x1; 
	public static final int BSE_INST_FAIL_BPS     = 0x2; 
	public static final int BSE_INST_FAIL_ACDC    = 0x4; 

	/**
	 * Private table that the static initializer fills, keyed by identifier. A second put with the
	 * same key replaces the earlier VarInfo without warning, so each identifier must be registered
	 * once.
	 */
	private static final Map<Integer, VarInfo> _VAR_INFO = new HashMap<Integer, VarInfo>();
	/**
	 * Private name table keyed by the upper-case constant name, such as "SYS_RUN_NUMBER". These
	 * keys differ from the lower-case names stored in VarInfo, such as "run_number", so one cannot
	 * be used to look up the other.
	 */
	private static final Map<String, Integer> _NAME_ID = new HashMap<String, Integer>();
	
	static {

		// Both fields above must be declared before this initializer. A put by simple name on a
		// static field declared further down would be an illegal forward reference and would not
		// compile.
		_VAR_INFO.put(SYS_RUN_NUMBER, new VarInfo(SYS_RUN_NUMBER, "run_number", "The current run number 20160704 Made run number configurable"));
		_VAR_INFO.put(SYS_DOM_ID, new VarInfo(SYS_DOM_ID, "dom_id", "DOM identifier"));
		_VAR_INFO.put(SYS_TIME_SLICE_DUR, new VarInfo(SYS_TIME_SLICE_DUR, "time_slice_dur",
				"Timeslice duration in microseconds"));
		_VAR_INFO.put(SYS_HW_DATE_REV, new VarInfo(SYS_HW_DATE_REV, "hw_date_rev",
				"Hardware revision (YYMMDDBB hex)"));
		_VAR_INFO.put(SYS_SW_DATE_REV, new VarInfo(SYS_SW_DATE_REV, "sw_date_rev",
				"Software revision (YYMMDDBB hex)"));
		_VAR_INFO.put(SYS_STMACH_PKTSIZE, new VarInfo(SYS_STMACH_PKTSIZE, "stmach_pktsize",
				"Max packet size in bytes as chopped by the HW-StateMachine"));
		// This entry and SYS_SYS_TEMP_HUM are the multi-valued SYS variables; their offset
		// constants above are not registered, only the parent identifier.
		_VAR_INFO.put(SYS_PWR_MEAS, new VarInfo(SYS_PWR_MEAS, "pwr_meas",
				"Power measurement readings."));
		_VAR_INFO.put(SYS_SYS_TEMP_HUM, new VarInfo(SYS_SYS_TEMP_HUM, "sys_temp_hum",
				"System temperatures and humidity summery, depreciated All values in 1/100th of a degree or 1/100th of a percent"));
		_VAR_INFO.put(SYS_FPGA_TEMP, new VarInfo(SYS_FPGA_TEMP, "fpga_temp",
				"FPGA core temperature in 1/100th of a degree"));
		_VAR_INFO.put(SYS_POWER_TEMP, new VarInfo(SYS_POWER_TEMP, "power_temp",
				"Power board temperature in 1/100th of a degree"));
		_VAR_INFO.put(SYS_TDC_TS_FIFOC, new VarInfo(SYS_TDC_TS_FIFOC, "tdc_ts_fifoc",
				"TDC timestamp fifo count"));
		_VAR_INFO.put(SYS_AES_TS_FIFOC, new VarInfo(SYS_AES_TS_FIFOC, "aes_ts_fifoc",
				"AES timestamp fifo count"));
		_VAR_INFO.put(SYS_SYS_DISABLE, new VarInfo(SYS_SYS_DISABLE, "sys_disable",
				"Disable parts of the system"));
		_VAR_INFO.put(SYS_SYS_RUN_ENA, new VarInfo(SYS_SYS_RUN_ENA, "sys_run_ena",
				"Run-state Enable mask"));
		_VAR_INFO.put(SYS_IMGTYPE, new VarInfo(SYS_IMGTYPE, "imgtype",
				"Currently running image type"));
		_VAR_INFO.put(SYS_SYS_FAIL, new VarInfo(SYS_SYS_FAIL, "sys_fail",
				"Failure bitmask, same bits as SYS_DISABLE"));

		_VAR_INFO.put(NET_WR_MU, new VarInfo(NET_WR_MU, "wr_mu",
				"White Rabbit Round-Trip time"));
		_VAR_INFO.put(NET_CABLE_RTT, new VarInfo(NET_CABLE_RTT, "cable_rtt",
				"Cable roundtrip time in ps"));
		_VAR_INFO.put(NET_IPMUX_SRV_IP, new VarInfo(NET_IPMUX_SRV_IP, "ipmux_srv_ip",
				"Server IP address (0xAABBCCDD = AA.BB.CC.DD)"));
		_VAR_INFO.put(NET_WR_DELTA, new VarInfo(NET_WR_DELTA, "wr_delta",
				"White Rabbit Delta values, where each entry is a delta-value."));
		// Three 16-bit entries carry the six address bytes, two per entry. The same layout is used
		// for NET_IPMUX_SRV_MAC below.
		_VAR_INFO.put(NET_MAC_ADDR, new VarInfo(NET_MAC_ADDR, "mac_addr",
				"Modules MAC address Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF"));
		_VAR_INFO.put(NET_IPMUX_PORTS, new VarInfo(NET_IPMUX_PORTS, "ipmux_ports",
				"IP Mux ports, 0 - TDC, 1 - Accoustics, 2 - Instruments"));
		_VAR_INFO.put(NET_IPMUX_SRV_MAC, new VarInfo(NET_IPMUX_SRV_MAC, "ipmux_srv_mac",
				"Server MAC address, set to 00 to resolve. Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF"));
		_VAR_INFO.put(NET_SC_PORT, new VarInfo(NET_SC_PORT, "sc_port",
				"Slow control port"));
		_VAR_INFO.put(NET_WR_BITSLIDE, new VarInfo(NET_WR_BITSLIDE, "wr_bitslide",
				"White Rabbit Bitslide value"));
		// At 0.1 uW per count, a raw 150 is 15 uW; NET_TX_OUTPUT_POWER uses the same scale.
		_VAR_INFO.put(NET_RX_INPUT_POWER, new VarInfo(NET_RX_INPUT_POWER, "rx_input_power",
				"Receiver input power in steps of 0.1 uW per count"));
		_VAR_INFO.put(NET_TX_OUTPUT_POWER, new VarInfo(NET_TX_OUTPUT_POWER, "tx_output_power",
				"Receiver output power in steps of 0.1 uW per count"));
		_VAR_INFO.put(NET_WR_TEMP, new VarInfo(NET_WR_TEMP, "wr_temp",
				"White Rabbit temperature (DS18S20), in 1/100th of a degree"));
		_VAR_INFO.put(NET_SFP_TEMP, new VarInfo(NET_SFP_TEMP, "sfp_temp",
				"SFP module temperature, in 1/100th of a degree"));
		_VAR_INFO.put(NET_WR_ST_PTP, new VarInfo(NET_WR_ST_PTP, "wr_st_ptp",
				"White Rabbit PTP State"));
		_VAR_INFO.put(NET_WR_ST_GEN, new VarInfo(NET_WR_ST_GEN, "wr_st_gen",
				"White Rabbit general state"));
		_VAR_INFO.put(NET_WR_ST_SERV, new VarInfo(NET_WR_ST_SERV, "wr_st_serv",
				"White Rabbit servo state"));
		// Per the description, this is a per-PMT variable indexed 0 to 31, like the channel
		// configuration, status, high-voltage and threshold entries below.
		_VAR_INFO.put(OPT_PMT_ID, new VarInfo(OPT_PMT_ID, "pmt_id",
				"All PMT ID's, 0=PMT at location 0, 31=PMT at location 31"));
		_VAR_INFO.put(OPT_HR_VETO_THRES, new VarInfo(OPT_HR_VETO_THRES, "hr_veto_thres",
				"High-rate veto (hits per timeslice)"));
		_VAR_INFO.put(OPT_CHAN_ENABLE, new VarInfo(OPT_CHAN_ENABLE, "chan_enable",
				"Channel enable, bit per channel"));
		_VAR_INFO.put(OPT_HR_VETO_ENA_CH, new VarInfo(OPT_HR_VETO_ENA_CH, "hr_veto_ena_ch",
				"High-rate veto enable, bit per channel"));
		_VAR_INFO.put(OPT_MULHIT_ENA_CH, new VarInfo(OPT_MULHIT_ENA_CH, "mulhit_ena_ch",
				"Multi-hit enable, bit per channel"));
		_VAR_INFO.put(OPT_MIN_TOT, new VarInfo(OPT_MIN_TOT, "min_tot",
				"Min ToT"));
		_VAR_INFO.put(OPT_NANO_LENGTH, new VarInfo(OPT_NANO_LENGTH, "nano_length",
				"Length of pulse in 16 ns ticks, default is 4 ticks"));
		// Worked check of the stated default: 0xC35 is 3125 ticks, and 3125 × 16 ns = 50,000 ns =
		// 50 us.
		_VAR_INFO.put(OPT_NANO_PERIOD, new VarInfo(OPT_NANO_PERIOD, "nano_period",
				"Period of beacon in 16 ns ticks, default is 0xC35 ticks, or 50us"));
		_VAR_INFO.put(OPT_NANO_VOLT, new VarInfo(OPT_NANO_VOLT, "nano_volt",
				"Nano-beacon voltage in millivolts, 0-30000V"));
		_VAR_INFO.put(OPT_NANO_DELAY, new VarInfo(OPT_NANO_DELAY, "nano_delay",
				"Nano-beacon delay in 16 ns ticks"));
		_VAR_INFO.put(OPT_NANO_PCOUNT, new VarInfo(OPT_NANO_PCOUNT, "nano_pcount",
				"Nano-beacon pulse train count, each second"));
		_VAR_INFO.put(OPT_CHAN_CONFIG, new VarInfo(OPT_CHAN_CONFIG, "chan_config",
				"Channel configuration (depricated, use CHAN_ENABLE),  0=PMT at location 0, 31=PMT at location 31"));
		_VAR_INFO.put(OPT_CHAN_STATUS, new VarInfo(OPT_CHAN_STATUS, "chan_status",
				"Channel status, 0=PMT at location 0, 31=PMT at location 31"));
		// The description gives only the endpoints, 0 for -700V and 255 for -1500V, so values in
		// between should not be assumed to map linearly without further information.
		_VAR_INFO.put(OPT_PMT_HIGHVOLT, new VarInfo(OPT_PMT_HIGHVOLT, "pmt_highvolt",
				"High voltage settings per channel,  0=PMT at location 0, 31=PMT at location 31 Scaling: 0: -700V, 255: -1500V"));
		// As with the high voltage, only the endpoints are given: 0 for 800mV and 255 for 2400mV.
		_VAR_INFO.put(OPT_PMT_THRESHOLD, new VarInfo(OPT_PMT_THRESHOLD, "pmt_threshold",
				"Threshold settings per channel,  0=PMT at location 0, 31=PMT at location 31 Scaling: 0: 800mV, 255: 2400mV"));
		_VAR_INFO.put(OPT_NANO_ENABLE, new VarInfo(OPT_NANO_ENABLE, "nano_enable",
				"Enable nano-beacon (deprecated, see SYS_RUN_ENA)"));

		_VAR_INFO.put(INS_AHRS_PITCH, new VarInfo(INS_AHRS_PITCH, "ahrs_pitch",
				"Pitch in degrees"));
		_VAR_INFO.put(INS_AHRS_ROLL, new VarInfo(INS_AHRS_ROLL, "ahrs_roll",
				"Roll in degrees"));
		_VAR_INFO.put(INS_AHRS_YAW, new VarInfo(INS_AHRS_YAW, "ahrs_yaw",
				"Yaw in degrees"));
		_VAR_INFO.put(INS_AHRS_A, new VarInfo(INS_AHRS_A, "ahrs_a",
				"Acceleration projection, (Index 0=X, 1=Y, 2=Z)"));
		_VAR_INFO.put(INS_AHRS_G, new VarInfo(INS_AHRS_G, "ahrs_g",
				"Angular velocity projection, (Index 0=X, 1=Y, 2=Z)"));
		_VAR_INFO.put(INS_AHRS_H, new VarInfo(INS_AHRS_H, "ahrs_h",
				"Magnetic field projection, (Index 0=X, 1=Y, 2=Z)"));
		_VAR_INFO.put(INS_TEMP, new VarInfo(INS_TEMP, "temp",
				"Temperature in 1/100th of a degree"));
		_VAR_INFO.put(INS_HUMID, new VarInfo(INS_HUMID, "humid",
				"Humidity in 1/100th RH"));
		_VAR_INFO.put(INS_AHRS_ENABLE, new VarInfo(INS_AHRS_ENABLE, "ahrs_enable",
				"Compass enable (deprecated, see SYS_DISABLE)"));
		_VAR_INFO.put(INS_AHRS_VALID, new VarInfo(INS_AHRS_VALID, "ahrs_valid",
				"Compass data are valid"));
		// The 0, 255 and times-ten cases described here match the comment on INS_COMPASS_VERSION
		// above.
		_VAR_INFO.put(INS_COMPASS_VERSION, new VarInfo(INS_COMPASS_VERSION, "compass_version",
				"Compass version: 0 if not available or very old version. 255 for LSM303. Otherwise version * 10, e.g. version 4.1 would be value 41"));

		_VAR_INFO.put(ACS_ACOU_ENABLE, new VarInfo(ACS_ACOU_ENABLE, "acou_enable",
				"Acoustic enable (deprecated, see SYS_RUN_ENA)"));
		_VAR_INFO.put(ACS_ACOU_CHAN, new VarInfo(ACS_ACOU_CHAN, "acou_chan",
				"Acoustics channel config"));
		_VAR_INFO.put(ACS_ACOU_RES, new VarInfo(ACS_ACOU_RES, "acou_res",
				"Acoustic resolution"));
		// The readings on this and the next four lines are in milli dBm, micro A and milli
		// degrees; the write setpoint further down is in whole dBm.
		_VAR_INFO.put(BSE_EDFA_SETP_RD, new VarInfo(BSE_EDFA_SETP_RD, "edfa_setp_rd",
				"Monitored Power Setpoint for APC mode (in milli dBm)"));
		_VAR_INFO.put(BSE_EDFA_IOP, new VarInfo(BSE_EDFA_IOP, "edfa_iop",
				"Input Optical Power (in milli dBm)"));
		_VAR_INFO.put(BSE_EDFA_OOP, new VarInfo(BSE_EDFA_OOP, "edfa_oop",
				"Output Optical Power (in milli dBm)"));
		_VAR_INFO.put(BSE_EDFA_PUMPDC, new VarInfo(BSE_EDFA_PUMPDC, "edfa_pumpdc",
				"Diode Pump Current (in micro A)"));
		_VAR_INFO.put(BSE_EDFA_TEMP, new VarInfo(BSE_EDFA_TEMP, "edfa_temp",
				"Temperature (in milli degrees celsius)"));
		_VAR_INFO.put(BSE_EDFA_SETP_WR, new VarInfo(BSE_EDFA_SETP_WR, "edfa_setp_wr",
				"Settings for Power Setpoint (in dBm)"));
		
		_VAR_INFO.put(BSE_BPS_ALARM_FIRED, new VarInfo(BSE_BPS_ALARM_FIRED, "bps_alarm_fired",
				"Alarm Fired"));
		
		// Each BPS raw reading here is registered with a 0 to 1023 ADC range in its description.
		_VAR_INFO.put(BSE_BPS_IBACK, new VarInfo(BSE_BPS_IBACK, "bps_iback",
				"Backbone current (0 to 1023 ADC raw)"));
		_VAR_INFO.put(BSE_BPS_I12, new VarInfo(BSE_BPS_I12, "bps_i12",
				"Current of 12V line (0 to 1023 ADC raw)"));
		_VAR_INFO.put(BSE_BPS_V375, new VarInfo(BSE_BPS_V375, "bps_v375",
				"Voltage of 375V line (0 to 1023 ADC raw)"));
		_VAR_INFO.put(BSE_BPS_I375, new VarInfo(BSE_BPS_I375, "bps_i375",
				"Current of 375V line (0 to 1023 ADC raw)"));
		_VAR_INFO.put(BSE_BPS_V5, new VarInfo(BSE_BPS_V5, "bps_v5",
				"Voltage of 5V line (0 to 1023 ADC raw)"));
		_VAR_INFO.put(BSE_BPS_BREAKER, new VarInfo(BSE_BPS_BREAKER, "bps_breaker",
				"Breaker status"));
		_VAR_INFO.put(BSE_BPS_ALARM, new VarInfo(BSE_BPS_ALARM, "bps_alarm",
				"Alarm Status"));
		
		// Voltage and current are described with their value ranges but no scaling factor.
		_VAR_INFO.put(BSE_ACDC_VOLT, new VarInfo(BSE_ACDC_VOLT, "acdc_volt",
				"ACDC Voltage, between 300 and 556"));
		_VAR_INFO.put(BSE_ACDC_CUR, new VarInfo(BSE_ACDC_CUR, "acdc_cur",
				"ACDC Current, between 0 and 2560A"));
		
		_VAR_INFO.put(BSE_BPS_5V_I_M, new VarInfo(BSE_BPS_5V_I_M, "bps_5v_i_m",
				"MON_5V_I_VALUE  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_LBL_I_M, new VarInfo(BSE_BPS_LBL_I_M, "bps_lbl_i_m",
				"MON_LBL_I_VALUE line  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_DU_I_M, new VarInfo(BSE_BPS_DU_I_M, "bps_du_i_m",
				"MON_DU_I_VALUE from  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_DU_IRTN_M, new VarInfo(BSE_BPS_DU_IRTN_M, "bps_du_irtn_m",
				"MON_DU_IRTN_VALUE"));
		_VAR_INFO.put(BSE_BPS_V_M, new VarInfo(BSE_BPS_V_M, "bps_v_m",
				"MON_BPS_V_VALUE 375V line from  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_HYDRO_I_M, new VarInfo(BSE_BPS_HYDRO_I_M, "bps_hydro_i_m",
				"MON_HYDRO_I_VALUE from  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_MON_THEATSINK_M, new VarInfo(BSE_BPS_MON_THEATSINK_M, "bps_mon_theatsink_m",
				"MON_THEATSINK_VALUE"));
		_VAR_INFO.put(BSE_BPS_TBOARD_M, new VarInfo(BSE_BPS_TBOARD_M, "bps_tboard_m",
				"MON_TBOARD_VALUE"));

		_VAR_INFO.put(BSE_BPS_5V_I_MAX, new VarInfo(BSE_BPS_5V_I_MAX, "bps_5v_i_max",
				"MON_5V_I_MAX_VALUE  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_LBL_I_MAX, new VarInfo(BSE_BPS_LBL_I_MAX, "bps_lbl_i_max",
				"MON_LBL_I_MAX_VALUE line  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_DU_I_MAX, new VarInfo(BSE_BPS_DU_I_MAX, "bps_du_i_max",
				"MON_DU_I_MAX_VALUE from  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_DU_IRTN_MAX, new VarInfo(BSE_BPS_DU_IRTN_MAX, "bps_du_irtn_max",
				"MON_DU_IRTN_MAX_VALUE"));
		_VAR_INFO.put(BSE_BPS_V_MAX, new VarInfo(BSE_BPS_V_MAX, "bps_v_max",
				"MON_BPS_V_MAX_VALUE 375V line from  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_HYDRO_I_MAX, new VarInfo(BSE_BPS_HYDRO_I_MAX, "bps_hydro_i_max",
				"MON_HYDRO_I_MAX_VALUE from  0 to 1023 ADC raw"));
		_VAR_INFO.put(BSE_BPS_MON_THEATSINK_MAX, new VarInfo(BSE_BPS_MON_THEATSINK_MAX, "bps_mon_theatsink_max",
				"MON_THEATSINK_MAX_VALUE"));
		_VAR_INFO.put(BSE_BPS_TBOARD_MAX, new VarInfo(BSE_BPS_TBOARD_MAX, "bps_tboard_max",
				"MON_TBOARD_MAX_VALUE"));
		// A status with four alarm fields, unlike the other _MAX entries, which hold maximum
		// monitored values.
		_VAR_INFO.put(BSE_BPS_ALARM_MAX, new VarInfo(BSE_BPS_ALARM_MAX, "bps_alarm_max",
				"Alarm Status: ALRMNEG2 ALRMNEG1 ALRMPOS2 ALRMPOS1"));
		
		_VAR_INFO.put(BSE_EDFA_EMI, new VarInfo(BSE_EDFA_EMI, "edfa_emi",
				"Emission"));
		// The only base entry described as an ASCII string rather than a number.
		_VAR_INFO.put(BSE_EDFA_SN, new VarInfo(BSE_EDFA_SN, "edfa_sn",
				"Serial number (Ascii string)"));
		
		_VAR_INFO.put(BSE_ACDC_TEMP, new VarInfo(BSE_ACDC_TEMP, "acdc_temp",
				"ACDC Temperature in degrees Centigrade"));		
		// Per this description, a device whose bit is set stays unread until the bit is cleared,
		// so a set bit can persist after the cause is gone.
		_VAR_INFO.put(BSE_INST_FAIL, new VarInfo(BSE_INST_FAIL, "inst_fail",
				"Bitmask containing error devices. Once errored they will not be read again until cleared"));		
		// Name entries are added after all VarInfo entries. Each registered identifier gets a
		// matching name spelled exactly as its constant, for 99 pairs in all. A lookup by any
		// other spelling, or by a sub-value name, returns null, and unboxing that null into an int
		// throws NullPointerException.
		_NAME_ID.put("SYS_RUN_NUMBER" , SYS_RUN_NUMBER);
		_NAME_ID.put("SYS_DOM_ID" , SYS_DOM_ID);
		_NAME_ID.put("SYS_TIME_SLICE_DUR" , SYS_TIME_SLICE_DUR);
		_NAME_ID.put("SYS_HW_DATE_REV" , SYS_HW_DATE_REV);
		_NAME_ID.put("SYS_SW_DATE_REV" , SYS_SW_DATE_REV);
		_NAME_ID.put("SYS_STMACH_PKTSIZE" , SYS_STMACH_PKTSIZE);
		_NAME_ID.put("SYS_PWR_MEAS" , SYS_PWR_MEAS);
		_NAME_ID.put("SYS_SYS_TEMP_HUM" , SYS_SYS_TEMP_HUM);
		_NAME_ID.put("SYS_FPGA_TEMP" , SYS_FPGA_TEMP);
		_NAME_ID.put("SYS_POWER_TEMP" , SYS_POWER_TEMP);
		_NAME_ID.put("SYS_TDC_TS_FIFOC" , SYS_TDC_TS_FIFOC);
		_NAME_ID.put("SYS_AES_TS_FIFOC" , SYS_AES_TS_FIFOC);
		_NAME_ID.put("SYS_SYS_DISABLE" , SYS_SYS_DISABLE);
		_NAME_ID.put("SYS_SYS_RUN_ENA" , SYS_SYS_RUN_ENA);
		_NAME_ID.put("SYS_IMGTYPE" , SYS_IMGTYPE);
		_NAME_ID.put("SYS_SYS_FAIL" , SYS_SYS_FAIL);
		_NAME_ID.put("NET_WR_MU" , NET_WR_MU);
		_NAME_ID.put("NET_CABLE_RTT" , NET_CABLE_RTT);
		_NAME_ID.put("NET_IPMUX_SRV_IP" , NET_IPMUX_SRV_IP);
		_NAME_ID.put("NET_WR_DELTA" , NET_WR_DELTA);
		_NAME_ID.put("NET_MAC_ADDR" , NET_MAC_ADDR);
		_NAME_ID.put("NET_IPMUX_PORTS" , NET_IPMUX_PORTS);
		_NAME_ID.put("NET_IPMUX_SRV_MAC" , NET_IPMUX_SRV_MAC);
		_NAME_ID.put("NET_SC_PORT" , NET_SC_PORT);
		_NAME_ID.put("NET_WR_BITSLIDE" , NET_WR_BITSLIDE);
		_NAME_ID.put("NET_RX_INPUT_POWER" , NET_RX_INPUT_POWER);
		_NAME_ID.put("NET_TX_OUTPUT_POWER" , NET_TX_OUTPUT_POWER);
		_NAME_ID.put("NET_WR_TEMP" , NET_WR_TEMP);
		_NAME_ID.put("NET_SFP_TEMP" , NET_SFP_TEMP);
		_NAME_ID.put("NET_WR_ST_PTP" , NET_WR_ST_PTP);
		_NAME_ID.put("NET_WR_ST_GEN" , NET_WR_ST_GEN);
		_NAME_ID.put("NET_WR_ST_SERV" , NET_WR_ST_SERV);
		_NAME_ID.put("OPT_PMT_ID" , OPT_PMT_ID);
		_NAME_ID.put("OPT_HR_VETO_THRES" , OPT_HR_VETO_THRES);
		_NAME_ID.put("OPT_CHAN_ENABLE" , OPT_CHAN_ENABLE);
		_NAME_ID.put("OPT_HR_VETO_ENA_CH" , OPT_HR_VETO_ENA_CH);
		_NAME_ID.put("OPT_MULHIT_ENA_CH" , OPT_MULHIT_ENA_CH);
		_NAME_ID.put("OPT_MIN_TOT" , OPT_MIN_TOT);
		_NAME_ID.put("OPT_NANO_LENGTH" , OPT_NANO_LENGTH);
		_NAME_ID.put("OPT_NANO_PERIOD" , OPT_NANO_PERIOD);
		_NAME_ID.put("OPT_NANO_VOLT" , OPT_NANO_VOLT);
		_NAME_ID.put("OPT_NANO_DELAY" , OPT_NANO_DELAY);
		_NAME_ID.put("OPT_NANO_PCOUNT" , OPT_NANO_PCOUNT);
		_NAME_ID.put("OPT_CHAN_CONFIG" , OPT_CHAN_CONFIG);
		_NAME_ID.put("OPT_CHAN_STATUS" , OPT_CHAN_STATUS);
		_NAME_ID.put("OPT_PMT_HIGHVOLT" , OPT_PMT_HIGHVOLT);
		_NAME_ID.put("OPT_PMT_THRESHOLD" , OPT_PMT_THRESHOLD);
		_NAME_ID.put("OPT_NANO_ENABLE" , OPT_NANO_ENABLE);
		_NAME_ID.put("INS_AHRS_PITCH" , INS_AHRS_PITCH);
		_NAME_ID.put("INS_AHRS_ROLL" , INS_AHRS_ROLL);
		_NAME_ID.put("INS_AHRS_YAW" , INS_AHRS_YAW);
		_NAME_ID.put("INS_AHRS_A" , INS_AHRS_A);
		_NAME_ID.put("INS_AHRS_G" , INS_AHRS_G);
		_NAME_ID.put("INS_AHRS_H" , INS_AHRS_H);
		_NAME_ID.put("INS_TEMP" , INS_TEMP);
		_NAME_ID.put("INS_HUMID" , INS_HUMID);
		_NAME_ID.put("INS_AHRS_ENABLE" , INS_AHRS_ENABLE);
		_NAME_ID.put("INS_AHRS_VALID" , INS_AHRS_VALID);
		_NAME_ID.put("INS_COMPASS_VERSION" , INS_COMPASS_VERSION);
		_NAME_ID.put("ACS_ACOU_ENABLE" , ACS_ACOU_ENABLE);
		_NAME_ID.put("ACS_ACOU_CHAN" , ACS_ACOU_CHAN);
		_NAME_ID.put("ACS_ACOU_RES" , ACS_ACOU_RES);
		_NAME_ID.put("BSE_EDFA_SETP_RD" , BSE_EDFA_SETP_RD);
		_NAME_ID.put("BSE_EDFA_IOP" , BSE_EDFA_IOP);
		_NAME_ID.put("BSE_EDFA_OOP" , BSE_EDFA_OOP);
		_NAME_ID.put("BSE_EDFA_PUMPDC" , BSE_EDFA_PUMPDC);
		_NAME_ID.put("BSE_EDFA_TEMP" , BSE_EDFA_TEMP);
		_NAME_ID.put("BSE_EDFA_SETP_WR" , BSE_EDFA_SETP_WR);
		_NAME_ID.put("BSE_BPS_ALARM_FIRED" , BSE_BPS_ALARM_FIRED);
		_NAME_ID.put("BSE_BPS_IBACK" , BSE_BPS_IBACK);
		_NAME_ID.put("BSE_BPS_I12" , BSE_BPS_I12);
		_NAME_ID.put("BSE_BPS_V375" , BSE_BPS_V375);
		_NAME_ID.put("BSE_BPS_I375" , BSE_BPS_I375);
		_NAME_ID.put("BSE_BPS_V5" , BSE_BPS_V5);
		_NAME_ID.put("BSE_BPS_BREAKER" , BSE_BPS_BREAKER);
		_NAME_ID.put("BSE_BPS_ALARM" , BSE_BPS_ALARM);
		_NAME_ID.put("BSE_ACDC_VOLT" , BSE_ACDC_VOLT);
		_NAME_ID.put("BSE_ACDC_CUR" , BSE_ACDC_CUR);
		_NAME_ID.put("BSE_BPS_5V_I_M" , BSE_BPS_5V_I_M);
		_NAME_ID.put("BSE_BPS_LBL_I_M" , BSE_BPS_LBL_I_M);
		_NAME_ID.put("BSE_BPS_DU_I_M" , BSE_BPS_DU_I_M);
		_NAME_ID.put("BSE_BPS_DU_IRTN_M" , BSE_BPS_DU_IRTN_M);
		_NAME_ID.put("BSE_BPS_V_M" , BSE_BPS_V_M);
		_NAME_ID.put("BSE_BPS_HYDRO_I_M" , BSE_BPS_HYDRO_I_M);
		_NAME_ID.put("BSE_BPS_MON_THEATSINK_M" , BSE_BPS_MON_THEATSINK_M);
		_NAME_ID.put("BSE_BPS_TBOARD_M" , BSE_BPS_TBOARD_M);
		_NAME_ID.put("BSE_BPS_5V_I_MAX" , BSE_BPS_5V_I_MAX);
		_NAME_ID.put("BSE_BPS_LBL_I_MAX" , BSE_BPS_LBL_I_MAX);
		_NAME_ID.put("BSE_BPS_DU_I_MAX" , BSE_BPS_DU_I_MAX);
		_NAME_ID.put("BSE_BPS_DU_IRTN_MAX" , BSE_BPS_DU_IRTN_MAX);
		_NAME_ID.put("BSE_BPS_V_MAX" , BSE_BPS_V_MAX);
		_NAME_ID.put("BSE_BPS_HYDRO_I_MAX" , BSE_BPS_HYDRO_I_MAX);
		_NAME_ID.put("BSE_BPS_MON_THEATSINK_MAX" , BSE_BPS_MON_THEATSINK_MAX);
		_NAME_ID.put("BSE_BPS_TBOARD_MAX" , BSE_BPS_TBOARD_MAX);
		_NAME_ID.put("BSE_BPS_ALARM_MAX" , BSE_BPS_ALARM_MAX);
		_NAME_ID.put("BSE_EDFA_EMI" , BSE_EDFA_EMI);
		_NAME_ID.put("BSE_EDFA_SN" , BSE_EDFA_SN);
		_NAME_ID.put("BSE_ACDC_TEMP" , BSE_ACDC_TEMP);
		// Last name entry. A new identifier needs both a VAR_INFO put and a NAME_ID put, or the
		// two tables stop matching.
		_NAME_ID.put("BSE_INST_FAIL" , BSE_INST_FAIL);		
	}

	/**
	 * This view is created after the static initializer has run. It is a wrapper over the private
	 * map, not a copy, and any put or remove through it throws UnsupportedOperationException.
	 */
	public static final Map<Integer, VarInfo> VAR_INFO = Collections.unmodifiableMap(_VAR_INFO);
	/**
	 * Read-only view of the name table, created after it is filled; callers get identifiers by
	 * constant name here and then look up their metadata in VAR_INFO.
	 */
	public static final Map<String, Integer> NAME_ID = Collections.unmodifiableMap(_NAME_ID);
}
