/*
 * Reads and sets the wavelength of a tunable SFP module on a remote board. The constructor
 * connects, reads the module's tuning info and picks a Tunable converter from the reported tuning
 * procedure. main runs one command (info, wl or ch) and then closes the connection. A Tunable maps
 * between tune words, ITU channels and wavelengths in nm. tune writes a word, waits for the module
 * to ask for an acknowledge, sends it and reads the result back. _info holds the last tuning info
 * that was read and is refreshed by tune.
 */
package org.quanovik.clbv2.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quanovik.clbv2.remote.CmdNetwork;
import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.msg.CommandException;

/**
 * Tunable SFP Module Tuning tool.
 * 
 */
public class TSFP 
{
	private Control _ctrl;
	private CmdNetwork.WlTuneInfo _info;
	/**
	 * Used as c in m/s with wavelengths in nm, so SPEED_OF_LIGHT / wl gives the frequency in GHz
	 * directly.
	 */
	private static int SPEED_OF_LIGHT = 299792458;
	/**
	 * Keyed by the module's tuneProc value: 3 and 4 use LumentumTunable and 5 uses JDSUTunable;
	 * any other value leaves _tunable null.
	 */
	private static Map<Integer, Tunable> METHODS = new HashMap<Integer, Tunable>();
	private Tunable _tunable;
	
	static {
		METHODS.put(3, new LumentumTunable());
		METHODS.put(4, new LumentumTunable());
		METHODS.put(5, new JDSUTunable());
	}
	
	/**
	 * Converts between tune word, ITU channel and wavelength in nm; tune words lie 50 GHz apart,
	 * two for each whole channel.
	 */
	private interface Tunable
	{
		public long maxTuneWord();
		public long minTuneWord();
		public long ituChannelToTuneWord(float ch);
		public float tuneWordToItuChannel(long tw);
		public long waveLengthToTuneWord(float wl);
		public float tuneWordToWavelength(long tw);
	}
	
	private static class LumentumTunable implements Tunable
	{
		public long maxTuneWord() { return 96; }
		public long minTuneWord() { return 1; }
		/**
		 * The two channel methods are inverses: channel 55.5 (55H) gives 2*55.5-26 = 85, and word
		 * 85 gives 13+42.5 = 55.5.
		 */
		public long ituChannelToTuneWord(float ch) { return Math.round(2.0f * ch - 26); }
		public float tuneWordToItuChannel(long tw) { return 13.0f + 0.5f * tw; }

		public long waveLengthToTuneWord(float wl) {
			// Converts nm to GHz, then counts 50 GHz steps above 191300 GHz; 1532.29 nm gives
			// about 195650 GHz, so (195650-191300)/50 = 87.
			float fGHz = 1.0f / ( wl / SPEED_OF_LIGHT );
			return Math.round((fGHz - 191300.0f) / 50.0f);			
		}

		public float tuneWordToWavelength(long tw) {
			float fGHz = 191300.0f + tw * 50.0f;
			return (1.0f / fGHz * SPEED_OF_LIGHT);
		}		
	}
	
	private static class JDSUTunable implements Tunable
	{
		public long maxTuneWord() { return 102; }
		public long minTuneWord() { return 1; }
		/**
		 * Same 50 GHz grid as LumentumTunable but with another offset: channel 55.5 gives
		 * 2*55.5-21 = 90, and word 90 maps back to 10.5+45 = 55.5.
		 */
		public long ituChannelToTuneWord(float ch) { return Math.round(2.0f * ch - 21); }
		public float tuneWordToItuChannel(long tw) { return 10.5f + 0.5f * tw; }

		public long waveLengthToTuneWord(float wl) {
			float fGHz = 1.0f / ( wl / SPEED_OF_LIGHT );
			// The base of 191050 GHz lies 250 GHz, five words, below LumentumTunable's base.
			return Math.round((fGHz - 191050.0f) / 50.0f);			
		}

		public float tuneWordToWavelength(long tw) {
			float fGHz = 191050.0f + tw * 50.0f;
			return (1.0f / fGHz * SPEED_OF_LIGHT);
		}		
	}
	
	public TSFP(String ip) throws IOException, CommandException {
		_ctrl = new Control(ip);
		_ctrl.setBatchMode(false);
		// checkTunable and printInfo rely on this first read of the tuning info.
		_info = _ctrl.net.getWlInfo().get();
		
		// An unknown procedure leaves _tunable null; info still works, but wl and ch fail in
		// checkTunable.
		if(METHODS.containsKey((int)_info.tuneProc)) {
			_tunable = METHODS.get((int)_info.tuneProc);
		}
	}

	public static void main(String[] args) {
		
		if(args.length == 0 || (args.length == 1 && args[0].equals("--help"))) {
			printUsage();
			System.exit(0);
		}

		int status = 0;
		
		if(args.length >= 2 && args.length <= 3) {
			String ip = args[0];
			String cmd = args[1];
			String arg = args.length == 3 ? args[2] : null;

			try {
				TSFP tune = new TSFP(ip);
				try {
					if(arg == null && cmd.equals("info")) {
						tune.printInfo();
					}
					else if (arg != null && cmd.equals("wl")) {
						tune.tuneNm(Float.parseFloat(arg));
					}
					else if (arg != null && cmd.equals("ch")) {
						tune.tuneCh(arg);
					}
					else {
						System.err.printf("Unknown command or argument '%s'\n", cmd);
						status = 1;
					}
				}
				finally {
					try {
						tune.close();
					}
					catch(InterruptedException ie) {
						// ignore
					}
				}
			}
			catch (IOException | CommandException | RuntimeException e) {
				System.err.printf("Error: %s\n", e.getMessage());
				status = 1;
			}
		}
		else {
			System.err.println("No command");
			status = 1;
		}
		
		// Success returns normally; System.exit is called only on failure.
		if(status != 0) System.exit(status);
	}
	
	private void close() throws InterruptedException
	{
		_ctrl.close();
	}
	
	private void checkTunable()
	{
		if(_tunable == null) {
			throw new RuntimeException("Tuning not supported for this transceiver");
		}
		
		// Uses the state read at construction; tuning is refused unless the module reported idle.
		if(_info.tuneState != CmdNetwork.WL_TUNE_STATE_IDLE) {
			throw new RuntimeException(String.format("Tuning not in correct state: %d", _info.tuneState));
		}
	}
	
	private void tune(long tw)
	throws CommandException
	{
		// Also rejects words from wavelengths or channels off the module's grid, such as channel
		// 00, which gives -26.
		if(tw < _tunable.minTuneWord() || tw > _tunable.maxTuneWord()) {
			throw new RuntimeException(String.format("Tuning outside of range of module (%d)", tw));
		}
		
		System.out.printf("Writing tune-word %d\n", tw);
		_ctrl.net.setWLTuneWord(tw);
		
		// The module gets two seconds before its state is read back; a failed read counts the same
		// as a non-idle state.
		try { Thread.sleep(2000); } catch(InterruptedException e) { System.exit(1); }
		
		try {
			_info = _ctrl.net.getWlInfo().get();
		}
		catch(Exception e) {
			_info = null;
		}
		
		// Idle right after the write means the word changed nothing; otherwise the state is polled
		// every 500 ms for WAITACK, up to 29 more reads, before the acknowledge is sent.
		if(_info == null || _info.tuneState != CmdNetwork.WL_TUNE_STATE_IDLE) {
			System.out.println("Waiting for tuning confirmation...");
			int to = 30;
			while((_info == null || _info.tuneState != CmdNetwork.WL_TUNE_STATE_WAITACK) && --to != 0) {
				try { Thread.sleep(500); } catch(InterruptedException e) { System.err.println("Interrupted!"); System.exit(1); }
				try {
					_info = _ctrl.net.getWlInfo().get();
				}
				catch(Exception e) {
					_info = null;
				}				
			}
			// to reaches 0 only when the polls run out without seeing WAITACK; if WAITACK is
			// already set, the loop body never runs.
			if(to == 0) throw new RuntimeException("Failed to set wavelength, no acknowledge");
			_ctrl.net.sendWlAck().get();
		}
		else {
			System.out.println("Module already at this wavelength");
		}
		
		// Read again after the acknowledge, so the printed wavelength and channel come from the
		// module, not from the requested word.
		_info = _ctrl.net.getWlInfo().get();

		float wl = _tunable.tuneWordToWavelength(_info.tuneWord);
		float ch = _tunable.tuneWordToItuChannel(_info.tuneWord);

		System.out.printf("Tuning complete, readback: wavelength=%.2f nm, channel=%.1f\n", wl, ch);
	}
	
	private void tuneNm(float wl)
	throws CommandException
	{
		checkTunable();
		tune(_tunable.waveLengthToTuneWord(wl));
	}

	private void tuneCh(String sch)
	throws CommandException
	{
		checkTunable();

		// Takes exactly two digits with an optional C or H; C or no suffix keeps the whole
		// channel, and H adds a half, so 55H becomes 55.5.
		Pattern p = Pattern.compile("^(\\d{2})([CH]?)$");
        Matcher m = p.matcher(sch);
        
        if(!m.find()) 
        	throw new RuntimeException(String.format("Channel format not correct: %s", sch));
        
        float ch = Float.parseFloat(m.group(1));
        if(m.group(2).length() == 1 && m.group(2).charAt(0) == 'H') ch += 0.5;
        
        tune(_tunable.ituChannelToTuneWord(ch));
	}
	
	public String getTuningMethod()
	{
		switch(_info.tuneProc) {
		case CmdNetwork.WL_TUNE_PROC_NONE:
			return "None";
		case CmdNetwork.WL_TUNE_PROC_EOPTOLINK:
			return "EOPTOLink";
		case CmdNetwork.WL_TUNE_PROC_OESOLUTIONS:
			return "EOSolutions";
		case CmdNetwork.WL_TUNE_PROC_SIMULATION:
			return "Simulated";
		case CmdNetwork.WL_TUNE_PROC_LUMENTUM:
			return "Lumentum";
		case CmdNetwork.WL_TUNE_PROC_JDSU:
			return "JDSU";
		default:
			return String.format("Unknown <%d>", _info.tuneProc);
		}
	}
	
	public String getTuningState()
	{
		switch(_info.tuneState) {
		case CmdNetwork.WL_TUNE_STATE_IDLE:
			return "Idle";
		case CmdNetwork.WL_TUNE_STATE_BUSY:
			return "Busy";
		case CmdNetwork.WL_TUNE_STATE_WAITACK:
			return "Wait/Ack";
		case CmdNetwork.WL_TUNE_STATE_ERROR:
			return "Error";
		default:
			return String.format("Unknown<%d>", _info.tuneState);
		}
	}

	private void printInfo() {
		System.out.printf("Procedure  : %s\n", getTuningMethod());
		System.out.printf("State      : %s\n", getTuningState());
		System.out.printf("Tune-word  : %d (value placed in the register of the module)\n", _info.tuneWord);
		
		if(_tunable == null) {
			System.out.println("Note       : Not supported by this tool!");
		}
		else {
			float wl = _tunable.tuneWordToWavelength(_info.tuneWord);
			float ch = _tunable.tuneWordToItuChannel(_info.tuneWord);
			System.out.printf("Tuned to   : Wavelength=%.2f nm, Channel=%.1f\n", wl, ch);
		}
		// laserTemp is scaled by 0.001 for the printed degrees.
		System.out.printf("Temperature: %.2f C\n", (_info.laserTemp * 0.001));
	}
	
	private static void printUsage()
	{
		System.out.println("Usage: tsfp <ip> <operation> <parameters>");
		System.out.println("       tsfp --help     for this help");
		System.out.println();
		System.out.println("Where <operation> may be");
		System.out.println(" * info       - Gets information about module, tuning and current wavelength");
		System.out.println(" * wl <wl>    - Tune using wavelength in nm (format nnnnn.nn, e.g. 1532.29)");
		System.out.println(" * ch <ch>    - Tune using ITU channel (format: nn[C/H], e.g. 55H)");
	}
}
