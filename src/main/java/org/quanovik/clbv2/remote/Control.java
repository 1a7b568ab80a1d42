/*
 * Opens one MessageProcessor for an IPv4 address and hands that same processor to six
 * command-group objects exposed as public fields. Every group therefore sends through, and shares
 * the state of, a single processor. Batch mode, flush and close are passed straight to it.
 */
package org.quanovik.clbv2.remote;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.quanovik.clbv2.remote.msg.MessageProcessor;

public class Control 
{
    public final CmdDebug dbg;
    public final CmdSystem sys;
    public final CmdLogicBoard clb;
    public final CmdNetwork net;
    public final CmdInstrumentation ins;
    public final CmdBase bse;
    
    private final MessageProcessor _mp;
    
    /**
     * Base for the command groups: each keeps the shared processor it sends with and a reference
     * to the Control that created it.
     */
    public static abstract class CommandGroup
    {
        protected final MessageProcessor msg;
        protected final Control ctl;
        
        protected CommandGroup(Control ctl, MessageProcessor msg)
        {
            this.msg = msg;
            this.ctl = ctl;
        }
    }
    
    public Control(Inet4Address addr) throws IOException
    {
        // The processor must exist before the groups, since each group constructor receives it.
        this._mp = new MessageProcessor(addr);
        this.dbg = new CmdDebug(this, this._mp);
        this.sys = new CmdSystem(this, this._mp);
        this.clb = new CmdLogicBoard(this, this._mp);
        this.net = new CmdNetwork(this, this._mp);
        this.ins = new CmdInstrumentation(this, this._mp);
        this.bse = new CmdBase(this, this._mp);
    }
    
    public Control(int octet1, int octet2, int octet3, int octet4) 
        throws IOException
    {
        // getByAddress with four bytes returns an Inet4Address, so the cast holds; octets above
        // 127 wrap to negative bytes with the same bit pattern, e.g. 192 becomes -64.
        this((Inet4Address)InetAddress.getByAddress(new byte[] {
            (byte)octet1,
            (byte)octet2,
            (byte)octet3,
            (byte)octet4
        }));
    }
    
    public Control(String text) 
        throws UnknownHostException, IOException
    {
        // If the name resolves to an IPv6 address, Class.cast throws ClassCastException.
        this(Inet4Address.class.cast(InetAddress.getByName(text)));
    }
    
    public void setBatchMode(boolean value)
    {
        this._mp.setBatchMode(value);
    }
    
    public MessageProcessor getProcessor()
    {
        return this._mp;
    }
    
    public void flush()
    {
        this._mp.flush();
    }
    
    public boolean isBatchMode()
    {
        return this._mp.isBatchMode();
    }
    
    public void close() throws InterruptedException
    {
        this._mp.close();
    }
}
