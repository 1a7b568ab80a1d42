/*
 * Defines the integer codes for message types, grouped by subsystem. MSG_TYPE builds each code by
 * putting the group number above the lowest GROUP_SHIFT bits and the per-group number in those
 * bits. Codes from different groups therefore differ as long as each number stays below 64. The
 * codes come from a method call, so they are not compile-time constants and cannot be used as case
 * labels in a switch; compare them with if statements or use them as map keys.
 */
package org.quanovik.clbv2.remote;

/**
 * Lists the available message types.
 */
public abstract class MsgTypes {
	
	/**
	 * Six low bits hold the message number, which gives 64 numbers (0..63) per group; a larger
	 * number would spill into the group bits.
	 */
	static final int GROUP_SHIFT = 6;
	
	/**
	 * Packs group and number; for example, GROUP_CLB 3 with number 20 gives (3 << 6) | 20 = 192 +
	 * 20 = 212.
	 */
	private static int MSG_TYPE(int grp, int num) {
		return (grp << GROUP_SHIFT) | num;
	}
	
	// No instantiation
	private MsgTypes() {}
	
	// System
	public static final int GROUP_SYS = 2;
	/**
	 * (2 << 6) | 1 = 129, so the system codes start at 129.
	 */
	public static final int MSG_SYS_PING = MSG_TYPE(GROUP_SYS, 1);
	public static final int MSG_SYS_DATEREV = MSG_TYPE(GROUP_SYS, 2);
	public static final int MSG_SYS_EVT_TARGET = MSG_TYPE(GROUP_SYS, 3);
	public static final int MSG_SYS_RESET = MSG_TYPE(GROUP_SYS, 4);
	public static final int MSG_SYS_UPDATE_START = MSG_TYPE(GROUP_SYS, 5);
	public static final int EVT_SYS_UPDATE = MSG_TYPE(GROUP_SYS, 6);
	/**
	 * Has the same value as EVT_SYS_UPDATE, (2 << 6) | 6 = 134, so a check for one also matches
	 * the other.
	 */
	public static final int MSG_SYS_UPDATE = EVT_SYS_UPDATE;
	public static final int MSG_SYS_UPDATE_END = MSG_TYPE(GROUP_SYS, 7);
	public static final int MSG_SYS_VERIFY = MSG_TYPE(GROUP_SYS, 8);
	public static final int MSG_SYS_BOOT = MSG_TYPE(GROUP_SYS, 9);
	public static final int MSG_SYS_GOLDEN_STOP = MSG_TYPE(GROUP_SYS, 10);
	public static final int MSG_SYS_GOLDEN_UNLOCK = MSG_TYPE(GROUP_SYS, 11);
	public static final int MSG_SYS_LOG_GET = MSG_TYPE(GROUP_SYS, 12);
	public static final int MSG_SYS_P_LOG_GET = MSG_TYPE(GROUP_SYS, 13);
	public static final int MSG_SYS_IMG_GET = MSG_TYPE(GROUP_SYS, 14);
	public static final int MSG_SYS_CONTUN_SEND = MSG_TYPE(GROUP_SYS, 17);
	public static final int EVT_SYS_CONTUN_RECV = MSG_TYPE(GROUP_SYS, 18);
	/**
	 * Declaration order has no effect, because only the number sets the code; here 16 gives 128 +
	 * 16 = 144.
	 */
	public static final int MSG_SYS_CONTUN_INIT = MSG_TYPE(GROUP_SYS, 16);
	public static final int MSG_SYS_RT_CONFIG = MSG_TYPE(GROUP_SYS, 24);
	
	// Centralised Logic Board
	public static final int GROUP_CLB = 3;
	public static final int MSG_CLB_GET_STATE = MSG_TYPE(GROUP_CLB, 1);
	public static final int MSG_CLB_EVENT = MSG_TYPE(GROUP_CLB, 2);
	public static final int EVT_CLB_STATE = MSG_TYPE(GROUP_CLB, 3);
	public static final int MSG_CLB_ACTIVATE_CFG = MSG_TYPE(GROUP_CLB, 5);
	public static final int MSG_CLB_STORE_CFG = MSG_TYPE(GROUP_CLB, 6);
	public static final int MSG_CLB_GET_VARS = MSG_TYPE(GROUP_CLB, 7);
	public static final int MSG_CLB_SET_VARS = MSG_TYPE(GROUP_CLB, 8);
	public static final int MSG_CLB_SUB_VARS = MSG_TYPE(GROUP_CLB, 9);
	public static final int EVT_CLB_UPDATE = MSG_TYPE(GROUP_CLB, 4);
	public static final int EVT_CLB_UPDATE_VARS = MSG_TYPE(GROUP_CLB, 17);
	public static final int MSG_CLB_UNSUB_VARS = MSG_TYPE(GROUP_CLB, 16);
	public static final int MSG_CLB_EXT_UPDATE = MSG_TYPE(GROUP_CLB, 18);
	public static final int MSG_CLB_SUB_VARSRATE = MSG_TYPE(GROUP_CLB, 20);
	public static final int MSG_CLB_CLR_ERR_STATE = MSG_TYPE(GROUP_CLB, 19);
	
	// Network
	public static final int GROUP_NET = 4;
	public static final int MSG_NET_MUX_DEST = MSG_TYPE(GROUP_NET, 1);
	
	// Optical
	public static final int GROUP_OPT = 5;
	
	// Acoustic
	public static final int GROUP_ACS = 6;
	
	// BSE
	public static final int GROUP_BSE = 7;
	public static final int MSG_BSE_CONFIGURE = MSG_TYPE(GROUP_BSE, 1);
	public static final int MSG_BSE_RESET = MSG_TYPE(GROUP_BSE, 2);
	public static final int MSG_BSE_EDFA_DBG_CMD = MSG_TYPE(GROUP_BSE, 17);
	public static final int MSG_BSE_EDFA_DBG_CMDRPLY = MSG_TYPE(GROUP_BSE, 18);
	public static final int MSG_BSE_BPS_DBG_CMDRPLY = MSG_TYPE(GROUP_BSE, 19);
	
	// INS Sensors
	public static final int GROUP_INS = 8;
	public static final int MSG_INS_AHRS_SET_REG = MSG_TYPE(GROUP_INS, 1);
	public static final int MSG_INS_AHRS_GET_REG = MSG_TYPE(GROUP_INS, 2);
	
	// Debug
	public static final int GROUP_DEBUG = 1;
	/**
	 * Debug codes start at (1 << 6) | 1 = 65, below every other group shown.
	 */
	public static final int MSG_DBG_BUS_READ = MSG_TYPE(GROUP_DEBUG, 1);
	public static final int MSG_DBG_BUS_WRITE = MSG_TYPE(GROUP_DEBUG, 2);
	public static final int MSG_DBG_BUS_RMW = MSG_TYPE(GROUP_DEBUG, 3);
	public static final int MSG_DBG_I2C_READ = MSG_TYPE(GROUP_DEBUG, 4);
	public static final int MSG_DBG_I2C_WRITE = MSG_TYPE(GROUP_DEBUG, 5);
}
