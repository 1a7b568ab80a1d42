/*
 * Defines the numeric message type codes of the remote protocol. MSG_TYPE builds each code from a
 * group number placed above the low six bits and a per-group id held in those bits. The group
 * values are plain compile-time constants. Every message code comes from a method call, so it is
 * set during class initialization, is not a constant expression, and cannot be used as a switch
 * case label.
 */
package org.quanovik.clbv2.remote;

public abstract class MsgTypes 
{
    /**
     * Six bits are left for the id, so ids 0 to 63 stay clear of the group bits; a larger id would
     * be ORed into them.
     */
    final static int GROUP_SHIFT = 6;
    
    /**
     * Shift binds tighter than OR, so this is (group << 6) | id; for example GROUP_DEBUG 1 with id
     * 3 gives 64 | 3 = 67.
     */
    private static int MSG_TYPE(int group, int id)
    {
        return group << GROUP_SHIFT | id;
    }
    
    private MsgTypes()
    {
        
    }
    
    public final static int GROUP_DEBUG = 1;
    
    public final static int MSG_DBG_BUS_RMW = MSG_TYPE(GROUP_DEBUG, 3);
    public final static int MSG_DBG_I2C_READ = MSG_TYPE(GROUP_DEBUG, 4);
    public final static int MSG_DBG_I2C_WRITE = MSG_TYPE(GROUP_DEBUG, 5);
    public final static int MSG_DBG_BUS_WRITE = MSG_TYPE(GROUP_DEBUG, 2);
    public final static int MSG_DBG_BUS_READ = MSG_TYPE(GROUP_DEBUG, 1);
    
    public final static int GROUP_ACS = 6;
    
    public final static int GROUP_CLB = 3;
    
    /**
     * GROUP_CLB 3 shifted by six is 192, so this code is 192 | 9 = 201.
     */
    public final static int MSG_CLB_SUB_VARS = MSG_TYPE(GROUP_CLB, 9);
    public final static int MSG_CLB_EVENT = MSG_TYPE(GROUP_CLB, 2);
    public final static int EVT_CLB_UPDATE_VARS = MSG_TYPE(GROUP_CLB, 17);
    public final static int MSG_CLB_GET_VARS = MSG_TYPE(GROUP_CLB, 7);
    public final static int MSG_CLB_EXT_UPDATE = MSG_TYPE(GROUP_CLB, 18);
    public final static int MSG_CLB_ACTIVATE_CFG = MSG_TYPE(GROUP_CLB, 5);
    public final static int MSG_CLB_GET_STATE = MSG_TYPE(GROUP_CLB, 1);
    public final static int MSG_CLB_UNSUB_VARS = MSG_TYPE(GROUP_CLB, 16);
    public final static int MSG_CLB_SET_VARS = MSG_TYPE(GROUP_CLB, 8);
    public final static int EVT_CLB_STATE = MSG_TYPE(GROUP_CLB, 3);
    public final static int MSG_CLB_STORE_CFG = MSG_TYPE(GROUP_CLB, 6);
    public final static int EVT_CLB_UPDATE = MSG_TYPE(GROUP_CLB, 4);
    
    public final static int GROUP_INS = 8;
    
    public final static int MSG_INS_AHRS_SET_REG = MSG_TYPE(GROUP_INS, 1);
    public final static int MSG_INS_AHRS_GET_REG = MSG_TYPE(GROUP_INS, 2);
    
    public final static int GROUP_SYS = 2;
    
    public final static int MSG_SYS_GOLDEN_UNLOCK = MSG_TYPE(GROUP_SYS, 0xB);
    public final static int MSG_SYS_GOLDEN_STOP = MSG_TYPE(GROUP_SYS, 0xA);
    /**
     * This and MSG_SYS_UPDATE are both group 2, id 6, so both hold 128 | 6 = 134.
     */
    public final static int EVT_SYS_UPDATE = MSG_TYPE(GROUP_SYS, 6);
    public final static int MSG_SYS_DATEREV = MSG_TYPE(GROUP_SYS, 2);
    public final static int MSG_SYS_VERIFY = MSG_TYPE(GROUP_SYS, 8);
    public final static int MSG_SYS_UPDATE_START = MSG_TYPE(GROUP_SYS, 5);
    public final static int MSG_SYS_PING = MSG_TYPE(GROUP_SYS, 1);
    public final static int MSG_SYS_UPDATE = MSG_TYPE(GROUP_SYS, 6);
    public final static int MSG_SYS_RESET = MSG_TYPE(GROUP_SYS, 4);
    public final static int MSG_SYS_BOOT = MSG_TYPE(GROUP_SYS, 9);
    public final static int MSG_SYS_UPDATE_END = MSG_TYPE(GROUP_SYS, 7);
    public final static int MSG_SYS_EVT_TARGET = MSG_TYPE(GROUP_SYS, 3);
    
    public final static int GROUP_NET = 4;
    
    public final static int MSG_NET_MUX_DEST = MSG_TYPE(GROUP_NET, 1);
    public final static int GROUP_OPT = 5;
}
