/*
 * Holds the numeric message types used by the command groups, each made by packing a group number
 * and an id within that group into one int. The group sits above the low GROUP_SHIFT bits and the
 * id fills those six bits, so a type splits back into group (type >> 6) and id (type & 63). Being
 * abstract with a private constructor, the class serves only as a namespace of constants.
 */
package org.quanovik.clbv2.remote;

public abstract class MsgTypes {
    
    /**
     * Six id bits give each group 64 ids, 0 to 63; an id of 64 or more would spill into the group
     * bits and collide with another group's types.
     */
    static final int GROUP_SHIFT = 6;
    
    /**
     * Shifts the group left and ORs in the id; for example, MSG_TYPE(GROUP_DEBUG, 1) is (1 << 6) |
     * 1 = 65, and MSG_TYPE(GROUP_BSE, 32) is (7 << 6) | 32 = 480.
     */
    private static int MSG_TYPE(int group, int id) {
        return (group << GROUP_SHIFT) | id;
    }
    
    private MsgTypes() {}

    public static final int GROUP_DEBUG = 1;
    public static final int MSG_DBG_BUS_READ     = MSG_TYPE(GROUP_DEBUG, 1);
    public static final int MSG_DBG_BUS_WRITE    = MSG_TYPE(GROUP_DEBUG, 2);
    public static final int MSG_DBG_BUS_RMW      = MSG_TYPE(GROUP_DEBUG, 3);
    
    public static final int MSG_DBG_I2C_READ     = MSG_TYPE(GROUP_DEBUG, 4);
    public static final int MSG_DBG_I2C_WRITE    = MSG_TYPE(GROUP_DEBUG, 5);
    
    public static final int MSG_DBG_UART_TX      = MSG_TYPE(GROUP_DEBUG, 6);
    public static final int MSG_DBG_UART_RX      = MSG_TYPE(GROUP_DEBUG, 7);
    public static final int MSG_DBG_FLASH_READ   = MSG_TYPE(GROUP_DEBUG, 8);
    public static final int MSG_DBG_RXPKTLOG_READ = MSG_TYPE(GROUP_DEBUG, 9);
    public static final int MSG_DBG_RXPKTLOG_RESET = MSG_TYPE(GROUP_DEBUG, 10);

    /**
     * No message types are declared for this group here; its range is 384 to 447.
     */
    public static final int GROUP_ACS = 6;

    /**
     * CLB types start at 193 for id 1. The ids below are not declared in numeric order, and ids 10
     * to 15 are not used.
     */
    public static final int GROUP_CLB = 3;
    public static final int MSG_CLB_GET_STATE    = MSG_TYPE(GROUP_CLB, 1);
    public static final int EVT_CLB_STATE        = MSG_TYPE(GROUP_CLB, 3);
    public static final int MSG_CLB_ACTIVATE_CFG = MSG_TYPE(GROUP_CLB, 5);
    public static final int MSG_CLB_STORE_CFG    = MSG_TYPE(GROUP_CLB, 6);
    public static final int MSG_CLB_GET_VARS     = MSG_TYPE(GROUP_CLB, 7);
    public static final int MSG_CLB_SET_VARS     = MSG_TYPE(GROUP_CLB, 8);
    public static final int MSG_CLB_SUB_VARS     = MSG_TYPE(GROUP_CLB, 9);
    public static final int MSG_CLB_UNSUB_VARS   = MSG_TYPE(GROUP_CLB, 16);
    public static final int EVT_CLB_UPDATE_VARS  = MSG_TYPE(GROUP_CLB, 17);
    public static final int MSG_CLB_EXT_UPDATE   = MSG_TYPE(GROUP_CLB, 18);

    public static final int MSG_CLB_SUB_VARSRATE = MSG_TYPE(GROUP_CLB, 20);
    public static final int MSG_CLB_EVENT        = MSG_TYPE(GROUP_CLB, 2);
    public static final int EVT_CLB_UPDATE       = MSG_TYPE(GROUP_CLB, 4);
    public static final int MSG_CLB_CLR_ERR_STATE = MSG_TYPE(GROUP_CLB, 19);
    
    /**
     * Group 8 shifted by 6 starts at 512, so the INS types are 513 to 515.
     */
    public static final int GROUP_INS = 8;
    public static final int MSG_INS_AHRS_SET_REG = MSG_TYPE(GROUP_INS, 1);
    public static final int MSG_INS_AHRS_GET_REG = MSG_TYPE(GROUP_INS, 2);
    public static final int MSG_INS_AHRS_GET_REG_EX = MSG_TYPE(GROUP_INS, 3);
    
    public static final int GROUP_NET = 4;
    public static final int MSG_NET_MUX_DEST = MSG_TYPE(GROUP_NET, 1);
    public static final int MSG_NET_WL_TUNE_INFO = MSG_TYPE(GROUP_NET, 2);
    public static final int MSG_NET_WL_TUNE_SET = MSG_TYPE(GROUP_NET, 3);
    public static final int MSG_NET_WL_TUNE_ACK = MSG_TYPE(GROUP_NET, 4);


    /**
     * SYS types start at 128; for example, MSG_SYS_PING is (2 << 6) | 1 = 129.
     */
    public static final int GROUP_SYS       = 2;
    public static final int MSG_SYS_PING    = MSG_TYPE(GROUP_SYS,   1);
    public static final int MSG_SYS_DATEREV = MSG_TYPE(GROUP_SYS,   2);
    public static final int MSG_SYS_EVT_TARGET = MSG_TYPE(GROUP_SYS,3);
    public static final int MSG_SYS_RESET   = MSG_TYPE(GROUP_SYS,   4);
    public static final int MSG_SYS_UPDATE_START = MSG_TYPE(GROUP_SYS, 5);
    public static final int MSG_SYS_UPDATE  = MSG_TYPE(GROUP_SYS,   6);
    /**
     * EVT_SYS_UPDATE has the same id as MSG_SYS_UPDATE, so both equal 134 and cannot be told apart
     * by value alone.
     */
    public static final int EVT_SYS_UPDATE  = MSG_TYPE(GROUP_SYS,   6);
    public static final int MSG_SYS_UPDATE_END = MSG_TYPE(GROUP_SYS, 7);
    public static final int MSG_SYS_VERIFY  = MSG_TYPE(GROUP_SYS,   8);
    public static final int MSG_SYS_BOOT    = MSG_TYPE(GROUP_SYS,   9);
    public static final int MSG_SYS_GOLDEN_STOP  = MSG_TYPE(GROUP_SYS, 10);
    public static final int MSG_SYS_GOLDEN_UNLOCK = MSG_TYPE(GROUP_SYS, 11);
    public static final int MSG_SYS_LOG_GET    = MSG_TYPE(GROUP_SYS, 12);
    public static final int MSG_SYS_P_LOG_GET    = MSG_TYPE(GROUP_SYS, 13);
    public static final int MSG_SYS_IMG_GET    = MSG_TYPE(GROUP_SYS, 14);
    public static final int MSG_SYS_COREDUMP_CLR = MSG_TYPE(GROUP_SYS, 15);
    /**
     * This uses id 24, which leaves ids 19 to 23 unused in the SYS group.
     */
    public static final int MSG_SYS_RT_CONFIG    = MSG_TYPE(GROUP_SYS, 24);

    /**
     * Ids 16 to 18 are declared after id 24, but they fill the gap between MSG_SYS_COREDUMP_CLR
     * (15) and the unused ids 19 to 23.
     */
    public static final int MSG_SYS_CONTUN_INIT  = MSG_TYPE(GROUP_SYS, 16);
    public static final int MSG_SYS_CONTUN_SEND  = MSG_TYPE(GROUP_SYS, 17);
    public static final int EVT_SYS_CONTUN_RECV  = MSG_TYPE(GROUP_SYS, 18);

    public static final int GROUP_BSE = 7;
    public static final int MSG_BSE_CONFIGURE = MSG_TYPE(GROUP_BSE, 1);
    public static final int MSG_BSE_RESET = MSG_TYPE(GROUP_BSE, 2);
    public static final int MSG_BSE_EDFA_DBG_CMD = MSG_TYPE(GROUP_BSE, 17);
    /**
     * The BSE ids are not declared in order: id 19 (BPS) gives 467, and id 18 on the next line
     * gives 466.
     */
    public static final int MSG_BSE_BPS_DBG_CMDRPLY = MSG_TYPE(GROUP_BSE, 19);
    public static final int MSG_BSE_EDFA_DBG_CMDRPLY = MSG_TYPE(GROUP_BSE, 18);

    public static final int MSG_BSE_LPMI_CMDRPLY = MSG_TYPE(GROUP_BSE, 20);
    public static final int MSG_BSE_MLC_CMDRPLY = MSG_TYPE(GROUP_BSE, 21);
    public static final int MSG_BSE_EDFAX_CMDRPLY = MSG_TYPE(GROUP_BSE, 22);
    public static final int MSG_BSE_EDFAY_CMDRPLY = MSG_TYPE(GROUP_BSE, 23);
    public static final int MSG_BSE_MLCSTART_CMDRPLY = MSG_TYPE(GROUP_BSE, 26);
    public static final int MSG_BSE_LBL_CMDRPLY = MSG_TYPE(GROUP_BSE, 25);
    public static final int MSG_BSE_IU_CMDRPLY = MSG_TYPE(GROUP_BSE, 32);

}
