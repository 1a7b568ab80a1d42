/*
 * Defines the numeric identifiers of process variables as int constants, together with companion
 * constants for values, positions or bit flags that go with some of those variables, and builds
 * two lookup tables over the identifiers. The static block fills a private map from each
 * registered identifier to a VarInfo built from that identifier, a lowercase short name and a
 * description. It fills a second private map from each constant's own upper-case name to its
 * identifier. It then publishes both maps as unmodifiable views in VAR_INFO and NAME_ID, so a
 * caller can go from a text name to an identifier through NAME_ID and from there to its metadata
 * through VAR_INFO. Only the top-level identifiers are registered; the companion constants appear
 * in neither map.
 */
package org.quanovik.clbv2.remote.pv;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The class holds only static members and, being abstract, cannot be instantiated directly, so
 * everything is read as ProcVar.NAME. Nothing builds the maps from the constants automatically, so
 * a new variable needs three edits kept in step: the constant, its VAR_INFO entry and its NAME_ID
 * entry.
 */
public abstract class ProcVar {

 /// The current run number
 public static final int SYS_RUN_NUMBER = 0x126000;
 /// DOM identifier
 public static final int SYS_DOM_ID = 0x224000;
 /// Timeslice duration in microseconds
 public static final int SYS_TIME_SLICE_DUR = 0x327000;
 /// Hardware revision (YYMMDDBB hex)
 public static final int SYS_HW_DATE_REV = 0x624000;
 /// Software revision (YYMMDDBB hex)
 public static final int SYS_SW_DATE_REV = 0x724000;
 /// Max packet size in bytes as chopped by the HW-StateMachine
 public static final int SYS_STMACH_PKTSIZE = 0x417000;
 /// Power measurement readings
 public static final int SYS_PWR_MEAS = 0x514011;
 /**
  * These eighteen values run consecutively from 0x0 to 0x11 and belong with SYS_PWR_MEAS. They are
  * plain ints in no map, so VAR_INFO.get on one of them returns null, and the same small numbers
  * recur in other groups, so a value only has meaning next to its parent variable.
  */
 public static final int SYS_PWR_MEAS_12V_CUR = 0x0;
 public static final int SYS_PWR_MEAS_1V_CUR = 0x1;
 public static final int SYS_PWR_MEAS_1V8_CUR = 0x2;
 public static final int SYS_PWR_MEAS_2V5_CUR = 0x3;
 public static final int SYS_PWR_MEAS_3V3_CUR = 0x4;
 public static final int SYS_PWR_MEAS_5V_CUR = 0x5;
 public static final int SYS_PWR_MEAS_3V3PMT_CUR = 0x6;
 public static final int SYS_PWR_MEAS_VLED_CUR = 0x7;
 public static final int SYS_PWR_MEAS_VLED_LVL = 0x8;
 public static final int SYS_PWR_MEAS_12V_LVL = 0x9;
 public static final int SYS_PWR_MEAS_TEMP_LVL = 0xa;
 public static final int SYS_PWR_MEAS_1V_LVL = 0xb;
 public static final int SYS_PWR_MEAS_1V8_LVL = 0xc;
 public static final int SYS_PWR_MEAS_2V5_LVL = 0xd;
 public static final int SYS_PWR_MEAS_3V3_LVL = 0xe;
 public static final int SYS_PWR_MEAS_5V_LVL = 0xf;
 public static final int SYS_PWR_MEAS_3V3PMT_LVL = 0x10;
 public static final int SYS_PWR_MEAS_DACCTL_LVL = 0x11;
 /// System temperatures and humidity summery All values in 1/100th of a degree or 1/100th of a percent
 public static final int SYS_SYS_TEMP_HUM = 0x854004;
 /**
  * Five consecutive values, 0x0 to 0x4, belonging with SYS_SYS_TEMP_HUM. The parent's description
  * puts readings in hundredths, so a reading of 2150 means 21.50.
  */
 public static final int SYS_SYS_TEMP_HUM_FPGA = 0x0;
 public static final int SYS_SYS_TEMP_HUM_CLB = 0x1;
 public static final int SYS_SYS_TEMP_HUM_CLB_HUM = 0x2;
 public static final int SYS_SYS_TEMP_HUM_PWR = 0x3;
 public static final int SYS_SYS_TEMP_HUM_WR = 0x4;
 /// Disable parts of the system, bits: Note: Not implemented yet
 public static final int SYS_SYS_DISABLE = 0x906000;
 /**
  * Each value is a single bit (1, 2, 4, 8), so several can be OR-ed into one mask. For example,
  * SYS_SYS_DISABLE_AHRS | SYS_SYS_DISABLE_HV gives 0x5, and a single flag is tested with a bitwise
  * AND.
  */
 public static final int SYS_SYS_DISABLE_AHRS = 0x1;
 public static final int SYS_SYS_DISABLE_TEMP_HUM = 0x2;
 public static final int SYS_SYS_DISABLE_HV = 0x4;
 public static final int SYS_SYS_DISABLE_NANO_STEP_UP = 0x8;
 /// Run-state Enable mask
 public static final int SYS_SYS_RUN_ENA = 0xA07000;
 /**
  * Also single bits. Enabling TDC and monitoring together gives 0x1 | 0x4 = 0x5, and a value v has
  * ACS enabled when (v & SYS_SYS_RUN_ENA_ACS) != 0.
  */
 public static final int SYS_SYS_RUN_ENA_TDC = 0x1;
 public static final int SYS_SYS_RUN_ENA_ACS = 0x2;
 public static final int SYS_SYS_RUN_ENA_MON = 0x4;
 public static final int SYS_SYS_RUN_ENA_NANO = 0x8;
 /// Currently running image type
 public static final int SYS_IMGTYPE = 0xB04000;
 /**
  * Image kinds are numbered 0x1 to 0x4 with no constant for 0x0. Unlike the flag groups above they
  * are distinct values and not bits to combine, so 0x3 is its own kind, not GOLDEN | DETECTOR.
  */
 public static final int SYS_IMGTYPE_GOLDEN = 0x1;
 public static final int SYS_IMGTYPE_DETECTOR = 0x2;
 public static final int SYS_IMGTYPE_BASE = 0x3;
 public static final int SYS_IMGTYPE_CALIBRATION = 0x4;
 /// White Rabbit Round-Trip time
 public static final int NET_WR_MU = 0x10834000;
 /// Server IP address (0xAABBCCDD = AA.BB.CC.DD)
 public static final int NET_IPMUX_SRV_IP = 0x10327000;
 /// White Rabbit Delta values, where each entry is a delta-value.
 public static final int NET_WR_DELTA = 0x10664003;
 /**
  * Four consecutive values, 0x0 to 0x3, belonging with NET_WR_DELTA, whose description says each
  * entry is a delta value.
  */
 public static final int NET_WR_DELTA_SLAVE_TX = 0x0;
 public static final int NET_WR_DELTA_SLAVE_RX = 0x1;
 public static final int NET_WR_DELTA_MASTER_TX = 0x2;
 public static final int NET_WR_DELTA_MASTER_RX = 0x3;
 /// Modules MAC address Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF
 public static final int NET_MAC_ADDR = 0x10114002;
 /// IP Mux ports, 0 - TDC, 1 - Accoustics, 2 - Instruments
 public static final int NET_IPMUX_PORTS = 0x10217003;
 /// Server MAC address, set to 00 to resolve. Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF
 public static final int NET_IPMUX_SRV_MAC = 0x10417002;
 /// Slow control port
 public static final int NET_SC_PORT = 0x10517000;
 /**
  * A default value for the slow control port, declared beside NET_SC_PORT but placed in neither
  * map. Nothing in this class applies it.
  */
 public static final int NET_SC_PORT_DEFAULT = 0xDACE;
 /// White Rabbit Bitslide value
 public static final int NET_WR_BITSLIDE = 0x10714000;
 /// White Rabbit PTP State
 public static final int NET_WR_ST_PTP = 0x10944000;
 /**
  * PTP states run from 0x0 to 0x8, while UNINITIALIZED is -1, outside that run. Code that uses
  * these values as array indices or in a non-negative range check must handle -1 on its own.
  */
 public static final int NET_WR_ST_PTP_INITIALIZING = 0x0;
 public static final int NET_WR_ST_PTP_FAULTY = 0x1;
 public static final int NET_WR_ST_PTP_DISABLED = 0x2;
 public static final int NET_WR_ST_PTP_LISTENING = 0x3;
 public static final int NET_WR_ST_PTP_PRE_MASTER = 0x4;
 public static final int NET_WR_ST_PTP_MASTER = 0x5;
 public static final int NET_WR_ST_PTP_PASSIVE = 0x6;
 public static final int NET_WR_ST_PTP_UNCALIBRATED = 0x7;
 public static final int NET_WR_ST_PTP_SLAVE = 0x8;
 public static final int NET_WR_ST_PTP_UNINITIALIZED = -1;
 /// White Rabbit general state
 public static final int NET_WR_ST_GEN = 0x10A44000;
 /**
  * General states run densely from 0x0 to 0x16, with -1 for UNINITIALIZED. Numbered variants get
  * their own values: S_LOCK_1 and S_LOCK_2 are 0xa and 0xb, separate from S_LOCK at 0x1.
  */
 public static final int NET_WR_ST_GEN_PRESENT = 0x0;
 public static final int NET_WR_ST_GEN_S_LOCK = 0x1;
 public static final int NET_WR_ST_GEN_M_LOCK = 0x2;
 public static final int NET_WR_ST_GEN_LOCKED = 0x3;
 public static final int NET_WR_ST_GEN_CALIBRATION = 0x4;
 public static final int NET_WR_ST_GEN_CALIBRATED = 0x5;
 public static final int NET_WR_ST_GEN_RESP_CALIB_REQ = 0x6;
 public static final int NET_WR_ST_GEN_WR_LINK_ON = 0x7;
 public static final int NET_WR_ST_GEN_TIMER_ARRAY_SIZE = 0x8;
 public static final int NET_WR_ST_GEN_IDLE = 0x9;
 public static final int NET_WR_ST_GEN_S_LOCK_1 = 0xa;
 public static final int NET_WR_ST_GEN_S_LOCK_2 = 0xb;
 public static final int NET_WR_ST_GEN_CALIBRATION_1 = 0xc;
 public static final int NET_WR_ST_GEN_CALIBRATION_2 = 0xd;
 public static final int NET_WR_ST_GEN_CALIBRATION_3 = 0xe;
 public static final int NET_WR_ST_GEN_CALIBRATION_4 = 0xf;
 public static final int NET_WR_ST_GEN_CALIBRATION_5 = 0x10;
 public static final int NET_WR_ST_GEN_CALIBRATION_6 = 0x11;
 public static final int NET_WR_ST_GEN_CALIBRATION_7 = 0x12;
 public static final int NET_WR_ST_GEN_CALIBRATION_8 = 0x13;
 public static final int NET_WR_ST_GEN_RESP_CALIB_REQ_1 = 0x14;
 public static final int NET_WR_ST_GEN_RESP_CALIB_REQ_2 = 0x15;
 public static final int NET_WR_ST_GEN_RESP_CALIB_REQ_3 = 0x16;
 public static final int NET_WR_ST_GEN_UNINITIALIZED = -1;
 /// White Rabbit servo state
 public static final int NET_WR_ST_SERV = 0x10B44000;
 /**
  * Servo states start at 0x1 and no constant has 0x0, so a reading of 0 matches none of them. As
  * in the groups above, -1 marks UNINITIALIZED.
  */
 public static final int NET_WR_ST_SERV_SYNC_NSEC = 0x1;
 public static final int NET_WR_ST_SERV_SYNC_TAI = 0x2;
 public static final int NET_WR_ST_SERV_SYNC_PHASE = 0x3;
 public static final int NET_WR_ST_SERV_TRACK_PHASE = 0x4;
 public static final int NET_WR_ST_SERV_WAIT_SYNC_IDLE = 0x5;
 public static final int NET_WR_ST_SERV_WAIT_OFFSET_STABLE = 0x6;
 public static final int NET_WR_ST_SERV_UNINITIALIZED = -1;
 /// All PMT ID's
 public static final int OPT_PMT_ID = 0x2052401E;
 /// High-rate veto (hits per timeslice)
 public static final int OPT_HR_VETO_THRES = 0x20627000;
 /// Channel enable
 public static final int OPT_CHAN_ENABLE = 0x20827000;
 /// Length of pulse in 16 ns ticks, default is 4 ticks
 public static final int OPT_NANO_LENGTH = 0x20917000;
 /// Period of beacon in 16 ns ticks, default is 0xC35 ticks, or 50us
 public static final int OPT_NANO_PERIOD = 0x20A17000;
 /// Nano-beacon voltage in millivolts, 0-30000V
 public static final int OPT_NANO_VOLT = 0x20B17000;
 /// Nano-beacon delay in 16 ns ticks
 public static final int OPT_NANO_DELAY = 0x20C17000;
 /// Nano-beacon pulse train count, each second
 public static final int OPT_NANO_PCOUNT = 0x20D17000;
 /// Channel configuration (depricated, use CHAN_ENABLE)
 public static final int OPT_CHAN_CONFIG = 0x2010701E;
 /// Channel status
 public static final int OPT_CHAN_STATUS = 0x2020401E;
 /// High voltage settings per channel Scaling: 0: -700V, 255: -1500V
 public static final int OPT_PMT_HIGHVOLT = 0x2030701E;
 /// Threshold settings per channel Scaling: 0: 800mV, 255: 2400mV
 public static final int OPT_PMT_THRESHOLD = 0x2040701E;
 /// Enable nano-beacon (deprecated, see SYS_RUN_ENA)
 public static final int OPT_NANO_ENABLE = 0x20787000;
 /// Pitch in degrees
 public static final int INS_AHRS_PITCH = 0x301A4000;
 /// Roll in degrees
 public static final int INS_AHRS_ROLL = 0x302A4000;
 /// Yaw in degrees
 public static final int INS_AHRS_YAW = 0x303A4000;
 /// Acceleration projection, (Index 0=X, 1=Y, 2=Z)
 public static final int INS_AHRS_A = 0x304A4002;
 /// Angular velocity projection, (Index 0=X, 1=Y, 2=Z)
 public static final int INS_AHRS_G = 0x305A4002;
 /// Magnetic field projection, (Index 0=X, 1=Y, 2=Z)
 public static final int INS_AHRS_H = 0x306A4002;
 /// Temperature in 1/100th of a degree
 public static final int INS_TEMP = 0x30754000;
 /// Humidity in 1/100th RH
 public static final int INS_HUMID = 0x30814000;
 /// Compass enable (deprecated, see SYS_DISABLE)
 public static final int INS_AHRS_ENABLE = 0x30987000;
 /// Compass data are valid
 public static final int INS_AHRS_VALID = 0x30A84000;
 /// Acoustic enable (deprecated, see SYS_RUN_ENA)
 public static final int ACS_ACOU_ENABLE = 0x40187000;
 /// Acoustics channel config
 public static final int ACS_ACOU_CHAN = 0x40207000;
 /**
  * Channel selection values for ACS_ACOU_CHAN. BOTH is 0x0, so a zeroed setting selects both
  * channels rather than none.
  */
 public static final int ACS_ACOU_CHAN_BOTH = 0x0;
 public static final int ACS_ACOU_CHAN_ONE = 0x1;
 public static final int ACS_ACOU_CHAN_TWO = 0x2;
 /// Acoustic resolution
 public static final int ACS_ACOU_RES = 0x40307000;
 /**
  * The stored value is a code from 0x0 to 0x2, not the bit count itself, so 16-bit resolution is
  * written as 0x1.
  */
 public static final int ACS_ACOU_RES_12_BITS = 0x0;
 public static final int ACS_ACOU_RES_16_BITS = 0x1;
 public static final int ACS_ACOU_RES_24_BITS = 0x2;
 /// Monitored Power Setpoint for APC mode (in milli dBm)
 public static final int BSE_EDFA_SETP_RD = 0x50264000;
 /// Input Optical Power (in milli dBm)
 public static final int BSE_EDFA_IOP = 0x50364000;
 /// Output Optical Power (in milli dBm)
 public static final int BSE_EDFA_OOP = 0x50464000;
 /// Doide Pump Current (in micro A)
 public static final int BSE_EDFA_PUMPDC = 0x50564000;
 /// Temperature (in milli degrees celsius)
 public static final int BSE_EDFA_TEMP = 0x50664000;
 /// Settings for Power Setpoint (in dBm)
 public static final int BSE_EDFA_SETP_WR = 0x508A2000;
 /// Backbone current (0 to 1023 ADC raw)
 public static final int BSE_BPS_IBACK = 0x50914000;
 /// Current of 12V line (0 to 1023 ADC raw)
 public static final int BSE_BPS_I12 = 0x50A14000;
 /// Voltage of 375V line (0 to 1023 ADC raw)
 public static final int BSE_BPS_V375 = 0x50B14000;
 /// Current of 375V line (0 to 1023 ADC raw)
 public static final int BSE_BPS_I375 = 0x50C14000;
 /// Voltage of 5V line (0 to 1023 ADC raw)
 public static final int BSE_BPS_V5 = 0x50D14000;
 /// Breaker status
 public static final int BSE_BPS_BREAKER = 0x50E14000;
 /// Alarm Status
 public static final int BSE_BPS_ALARM = 0x50F14000;
 /// ACDC Voltage, between 300 and 556
 public static final int BSE_ACDC_VOLT = 0x51014000;
 /// ACDC Current, between 0 and 2560A
 public static final int BSE_ACDC_CUR = 0x51114000;
 /// Emission
 public static final int BSE_EDFA_EMI = 0x50186000;
 /// Serial number (Ascii string)
 public static final int BSE_EDFA_SN = 0x5070401F;
 /// ACDC Temperature in degrees Centigrade
 public static final int BSE_ACDC_TEMP = 0x51244000;

 
 /**
  * Backing map from identifier to metadata, written only in the static block. It stays private so
  * the published VAR_INFO view cannot be changed through another reference. HashMap.put replaces
  * on a repeated key, so two constants sharing an identifier would leave only the later VarInfo.
  */
 private static final Map<Integer, VarInfo> _VAR_INFO = new HashMap<>();
 /**
  * Backing map from the exact upper-case constant name, group prefix included, to its identifier.
  * Lookups are case-sensitive String matches.
  */
 private static final Map<String, Integer> _NAME_ID = new HashMap<>();
  
 static {
  // Each entry passes the identifier twice, once as the key and once into VarInfo, so both must be
  // the same constant or the metadata would sit under the wrong key. The short name drops the
  // group prefix and lowercases the rest, as SYS_RUN_NUMBER becomes run_number.
  _VAR_INFO.put(SYS_RUN_NUMBER, new VarInfo(SYS_RUN_NUMBER, "run_number", "The current run number"));
  _VAR_INFO.put(SYS_DOM_ID, new VarInfo(SYS_DOM_ID, "dom_id", "DOM identifier"));
  _VAR_INFO.put(SYS_TIME_SLICE_DUR, new VarInfo(SYS_TIME_SLICE_DUR, "time_slice_dur", "Timeslice duration in microseconds"));
  _VAR_INFO.put(SYS_HW_DATE_REV, new VarInfo(SYS_HW_DATE_REV, "hw_date_rev", "Hardware revision (YYMMDDBB hex)"));
  _VAR_INFO.put(SYS_SW_DATE_REV, new VarInfo(SYS_SW_DATE_REV, "sw_date_rev", "Software revision (YYMMDDBB hex)"));
  _VAR_INFO.put(SYS_STMACH_PKTSIZE, new VarInfo(SYS_STMACH_PKTSIZE, "stmach_pktsize", "Max packet size in bytes as chopped by the HW-StateMachine"));
  _VAR_INFO.put(SYS_PWR_MEAS, new VarInfo(SYS_PWR_MEAS, "pwr_meas", "Power measurement readings"));
  // The constant carries a doubled prefix and only the first SYS_ is dropped, so the short name
  // here is sys_temp_hum, not temp_hum.
  _VAR_INFO.put(SYS_SYS_TEMP_HUM, new VarInfo(SYS_SYS_TEMP_HUM, "sys_temp_hum", "System temperatures and humidity summery All values in 1/100th of a degree or 1/100th of a percent"));
  _VAR_INFO.put(SYS_SYS_DISABLE, new VarInfo(SYS_SYS_DISABLE, "sys_disable", "Disable parts of the system, bits: Note: Not implemented yet"));
  _VAR_INFO.put(SYS_SYS_RUN_ENA, new VarInfo(SYS_SYS_RUN_ENA, "sys_run_ena", "Run-state Enable mask"));
  _VAR_INFO.put(SYS_IMGTYPE, new VarInfo(SYS_IMGTYPE, "imgtype", "Currently running image type"));
  _VAR_INFO.put(NET_WR_MU, new VarInfo(NET_WR_MU, "wr_mu", "White Rabbit Round-Trip time"));
  _VAR_INFO.put(NET_IPMUX_SRV_IP, new VarInfo(NET_IPMUX_SRV_IP, "ipmux_srv_ip", "Server IP address (0xAABBCCDD = AA.BB.CC.DD)"));
  _VAR_INFO.put(NET_WR_DELTA, new VarInfo(NET_WR_DELTA, "wr_delta", "White Rabbit Delta values, where each entry is a delta-value."));
  _VAR_INFO.put(NET_MAC_ADDR, new VarInfo(NET_MAC_ADDR, "mac_addr", "Modules MAC address Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF"));
  _VAR_INFO.put(NET_IPMUX_PORTS, new VarInfo(NET_IPMUX_PORTS, "ipmux_ports", "IP Mux ports, 0 - TDC, 1 - Accoustics, 2 - Instruments"));
  _VAR_INFO.put(NET_IPMUX_SRV_MAC, new VarInfo(NET_IPMUX_SRV_MAC, "ipmux_srv_mac", "Server MAC address, set to 00 to resolve. Encoding, [0xAABB,0xCCDD,0xEEFF] => AA:BB:CC:DD:EE:FF"));
  _VAR_INFO.put(NET_SC_PORT, new VarInfo(NET_SC_PORT, "sc_port", "Slow control port"));
  _VAR_INFO.put(NET_WR_BITSLIDE, new VarInfo(NET_WR_BITSLIDE, "wr_bitslide", "White Rabbit Bitslide value"));
  _VAR_INFO.put(NET_WR_ST_PTP, new VarInfo(NET_WR_ST_PTP, "wr_st_ptp", "White Rabbit PTP State"));
  _VAR_INFO.put(NET_WR_ST_GEN, new VarInfo(NET_WR_ST_GEN, "wr_st_gen", "White Rabbit general state"));
  _VAR_INFO.put(NET_WR_ST_SERV, new VarInfo(NET_WR_ST_SERV, "wr_st_serv", "White Rabbit servo state"));
  _VAR_INFO.put(OPT_PMT_ID, new VarInfo(OPT_PMT_ID, "pmt_id", "All PMT ID's"));
  _VAR_INFO.put(OPT_HR_VETO_THRES, new VarInfo(OPT_HR_VETO_THRES, "hr_veto_thres", "High-rate veto (hits per timeslice)"));
  _VAR_INFO.put(OPT_CHAN_ENABLE, new VarInfo(OPT_CHAN_ENABLE, "chan_enable", "Channel enable"));
  _VAR_INFO.put(OPT_NANO_LENGTH, new VarInfo(OPT_NANO_LENGTH, "nano_length", "Length of pulse in 16 ns ticks, default is 4 ticks"));
  // The figures in this description agree: 0xC35 is 3125 ticks, and 3125 × 16 ns = 50,000 ns = 50
  // µs.
  _VAR_INFO.put(OPT_NANO_PERIOD, new VarInfo(OPT_NANO_PERIOD, "nano_period", "Period of beacon in 16 ns ticks, default is 0xC35 ticks, or 50us"));
  _VAR_INFO.put(OPT_NANO_VOLT, new VarInfo(OPT_NANO_VOLT, "nano_volt", "Nano-beacon voltage in millivolts, 0-30000V"));
  _VAR_INFO.put(OPT_NANO_DELAY, new VarInfo(OPT_NANO_DELAY, "nano_delay", "Nano-beacon delay in 16 ns ticks"));
  _VAR_INFO.put(OPT_NANO_PCOUNT, new VarInfo(OPT_NANO_PCOUNT, "nano_pcount", "Nano-beacon pulse train count, each second"));
  _VAR_INFO.put(OPT_CHAN_CONFIG, new VarInfo(OPT_CHAN_CONFIG, "chan_config", "Channel configuration (depricated, use CHAN_ENABLE)"));
  _VAR_INFO.put(OPT_CHAN_STATUS, new VarInfo(OPT_CHAN_STATUS, "chan_status", "Channel status"));
  _VAR_INFO.put(OPT_PMT_HIGHVOLT, new VarInfo(OPT_PMT_HIGHVOLT, "pmt_highvolt", "High voltage settings per channel Scaling: 0: -700V, 255: -1500V"));
  _VAR_INFO.put(OPT_PMT_THRESHOLD, new VarInfo(OPT_PMT_THRESHOLD, "pmt_threshold", "Threshold settings per channel Scaling: 0: 800mV, 255: 2400mV"));
  _VAR_INFO.put(OPT_NANO_ENABLE, new VarInfo(OPT_NANO_ENABLE, "nano_enable", "Enable nano-beacon (deprecated, see SYS_RUN_ENA)"));
  _VAR_INFO.put(INS_AHRS_PITCH, new VarInfo(INS_AHRS_PITCH, "ahrs_pitch", "Pitch in degrees"));
  _VAR_INFO.put(INS_AHRS_ROLL, new VarInfo(INS_AHRS_ROLL, "ahrs_roll", "Roll in degrees"));
  _VAR_INFO.put(INS_AHRS_YAW, new VarInfo(INS_AHRS_YAW, "ahrs_yaw", "Yaw in degrees"));
  _VAR_INFO.put(INS_AHRS_A, new VarInfo(INS_AHRS_A, "ahrs_a", "Acceleration projection, (Index 0=X, 1=Y, 2=Z)"));
  _VAR_INFO.put(INS_AHRS_G, new VarInfo(INS_AHRS_G, "ahrs_g", "Angular velocity projection, (Index 0=X, 1=Y, 2=Z)"));
  _VAR_INFO.put(INS_AHRS_H, new VarInfo(INS_AHRS_H, "ahrs_h", "Magnetic field projection, (Index 0=X, 1=Y, 2=Z)"));
  // Because the prefix is dropped, this short name is just temp, while BSE_EDFA_TEMP and
  // BSE_ACDC_TEMP keep their second word as edfa_temp and acdc_temp. A short name alone does not
  // give the group, so finding an identifier from a short name means scanning the VarInfo values,
  // not NAME_ID.
  _VAR_INFO.put(INS_TEMP, new VarInfo(INS_TEMP, "temp", "Temperature in 1/100th of a degree"));
  _VAR_INFO.put(INS_HUMID, new VarInfo(INS_HUMID, "humid", "Humidity in 1/100th RH"));
  _VAR_INFO.put(INS_AHRS_ENABLE, new VarInfo(INS_AHRS_ENABLE, "ahrs_enable", "Compass enable (deprecated, see SYS_DISABLE)"));
  _VAR_INFO.put(INS_AHRS_VALID, new VarInfo(INS_AHRS_VALID, "ahrs_valid", "Compass data are valid"));
  _VAR_INFO.put(ACS_ACOU_ENABLE, new VarInfo(ACS_ACOU_ENABLE, "acou_enable", "Acoustic enable (deprecated, see SYS_RUN_ENA)"));
  _VAR_INFO.put(ACS_ACOU_CHAN, new VarInfo(ACS_ACOU_CHAN, "acou_chan", "Acoustics channel config"));
  _VAR_INFO.put(ACS_ACOU_RES, new VarInfo(ACS_ACOU_RES, "acou_res", "Acoustic resolution"));
  _VAR_INFO.put(BSE_EDFA_SETP_RD, new VarInfo(BSE_EDFA_SETP_RD, "edfa_setp_rd", "Monitored Power Setpoint for APC mode (in milli dBm)"));
  _VAR_INFO.put(BSE_EDFA_IOP, new VarInfo(BSE_EDFA_IOP, "edfa_iop", "Input Optical Power (in milli dBm)"));
  _VAR_INFO.put(BSE_EDFA_OOP, new VarInfo(BSE_EDFA_OOP, "edfa_oop", "Output Optical Power (in milli dBm)"));
  _VAR_INFO.put(BSE_EDFA_PUMPDC, new VarInfo(BSE_EDFA_PUMPDC, "edfa_pumpdc", "Doide Pump Current (in micro A)"));
  _VAR_INFO.put(BSE_EDFA_TEMP, new VarInfo(BSE_EDFA_TEMP, "edfa_temp", "Temperature (in milli degrees celsius)"));
  _VAR_INFO.put(BSE_EDFA_SETP_WR, new VarInfo(BSE_EDFA_SETP_WR, "edfa_setp_wr", "Settings for Power Setpoint (in dBm)"));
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
  // Registered like the numeric variables. The entry records only identifier, name and text, so
  // nothing in these maps marks this value as a string.
  _VAR_INFO.put(BSE_EDFA_SN, new VarInfo(BSE_EDFA_SN, "edfa_sn", "Serial number (Ascii string)"));
  // This is the last of 66 VarInfo entries. The 66 identifiers are all distinct and match
  // one-to-one the 66 top-level constants and the 66 NAME_ID entries below, which is what lets
  // every NAME_ID result be found in VAR_INFO.
  _VAR_INFO.put(BSE_ACDC_TEMP, new VarInfo(BSE_ACDC_TEMP, "acdc_temp", "ACDC Temperature in degrees Centigrade"));
  
  // Keys are the constant names written out as literals. Renaming a constant leaves the old text
  // here unless the string is changed too. NAME_ID.get on a short name such as run_number finds
  // nothing and returns null.
  _NAME_ID.put("SYS_RUN_NUMBER", SYS_RUN_NUMBER);
  _NAME_ID.put("SYS_DOM_ID", SYS_DOM_ID);
  _NAME_ID.put("SYS_TIME_SLICE_DUR", SYS_TIME_SLICE_DUR);
  _NAME_ID.put("SYS_HW_DATE_REV", SYS_HW_DATE_REV);
  _NAME_ID.put("SYS_SW_DATE_REV", SYS_SW_DATE_REV);
  _NAME_ID.put("SYS_STMACH_PKTSIZE", SYS_STMACH_PKTSIZE);
  _NAME_ID.put("SYS_PWR_MEAS", SYS_PWR_MEAS);
  _NAME_ID.put("SYS_SYS_TEMP_HUM", SYS_SYS_TEMP_HUM);
  _NAME_ID.put("SYS_SYS_DISABLE", SYS_SYS_DISABLE);
  _NAME_ID.put("SYS_SYS_RUN_ENA", SYS_SYS_RUN_ENA);
  _NAME_ID.put("SYS_IMGTYPE", SYS_IMGTYPE);
  _NAME_ID.put("NET_WR_MU", NET_WR_MU);
  _NAME_ID.put("NET_IPMUX_SRV_IP", NET_IPMUX_SRV_IP);
  _NAME_ID.put("NET_WR_DELTA", NET_WR_DELTA);
  _NAME_ID.put("NET_MAC_ADDR", NET_MAC_ADDR);
  _NAME_ID.put("NET_IPMUX_PORTS", NET_IPMUX_PORTS);
  _NAME_ID.put("NET_IPMUX_SRV_MAC", NET_IPMUX_SRV_MAC);
  // Worked lookup: NAME_ID.get("NET_SC_PORT") gives 0x10517000, and VAR_INFO.get(0x10517000) then
  // gives the VarInfo built with short name sc_port. NET_SC_PORT_DEFAULT has no key here, so
  // NAME_ID.get("NET_SC_PORT_DEFAULT") returns null.
  _NAME_ID.put("NET_SC_PORT", NET_SC_PORT);
  _NAME_ID.put("NET_WR_BITSLIDE", NET_WR_BITSLIDE);
  _NAME_ID.put("NET_WR_ST_PTP", NET_WR_ST_PTP);
  _NAME_ID.put("NET_WR_ST_GEN", NET_WR_ST_GEN);
  _NAME_ID.put("NET_WR_ST_SERV", NET_WR_ST_SERV);
  _NAME_ID.put("OPT_PMT_ID", OPT_PMT_ID);
  _NAME_ID.put("OPT_HR_VETO_THRES", OPT_HR_VETO_THRES);
  _NAME_ID.put("OPT_CHAN_ENABLE", OPT_CHAN_ENABLE);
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
  
  // Wrapping happens only after both backing maps are fully filled, so the published views never
  // show a partial table. Any put, remove or clear called through the view throws
  // UnsupportedOperationException.
  VAR_INFO = Collections.unmodifiableMap(_VAR_INFO);
  // Same wrapping for the name table. The backing map is private and no code here writes to it
  // after this point, so the view's contents are fixed once class initialization ends.
  NAME_ID = Collections.unmodifiableMap(_NAME_ID);
 } 
 
 /**
  * This is a blank final with no initializer. Java lets the earlier static block assign it by
  * simple name before this declaration and requires exactly one such assignment, which that block
  * makes. Looking up an unregistered identifier, including any companion value such as
  * SYS_PWR_MEAS_5V_CUR, returns null.
  */
 public static final Map<Integer, VarInfo> VAR_INFO;
 /**
  * Also assigned once in the static block. Its values are exactly the key set of VAR_INFO, so it
  * is the entry point for callers that start from a constant's text name rather than its number.
  */
 public static final Map<String, Integer> NAME_ID;

}
