/*
 * Part of the CLB board stand-in (see BoardStandIn): the base module's instruments behind the
 * text command channels (LPMI power interface, MLC laser controller and its start-up output,
 * EDFA X and Y amplifiers, LBL acoustic beacon, IU console). Each answer is computed from the
 * command text and the instrument state that earlier commands changed, in the forms that the
 * main window's handlers read.
 */
package org.quanovik.clbv2.standin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class BaseModule {

	private static final String[] LPMI_OUTPUTS = {"LED3", "LED4", "19V", "CHARGE", "PSLASER"};
	private static final int DCDC19V = 2, CHARGE = 3, PSLASER = 4;
	private static final int VAR_TEMP_HUM = 0x00854005;

	// LPMI
	private final boolean[] _outputs = new boolean[LPMI_OUTPUTS.length];
	private double _batteryV = 12.5;
	private long _chargeSince;
	private String _attenuator = "000";
	// MLC
	private int _ssd, _tco;
	private long _diodeMs, _laserMs, _diodeSince, _laserSince;
	private final Deque<String> _startup = new ArrayDeque<>();
	// EDFA X (0) and Y (1)
	private final String[] _edfaMode = {"APC", "APC"};
	private final double[] _powerSp = {-3.0, 3.0};
	private final double[] _gainSp = {10.0, 10.0};
	private final double[] _inPower = {-12.0, -6.0};
	private final boolean[] _emission = new boolean[2];
	private final long[] _emissionSince = new long[2];
	// LBL
	private String _signal;
	private int _capacitorV;
	private boolean _trigger;
	private String _time = "00:00:00";
	private String _script = "";
	private final Map<String, String> _files = new TreeMap<>();
	// IU
	private final StringBuilder _iuOut = new StringBuilder();

	String command(int type, String text, BoardStandIn board) {
		String cmd = text.trim();
		switch (type) {
		case 468:
			return lpmi(cmd);
		case 469:
			return _outputs[PSLASER] ? mlc(cmd) : "";
		case 474:
			return _outputs[PSLASER] ? (_startup.isEmpty() ? ">" : _startup.poll()) : "";
		case 466:
		case 470:
			return edfa(0, cmd);
		case 471:
			return edfa(1, cmd);
		case 473:
			return lbl(cmd, board);
		default:
			return iu(text);
		}
	}

	/* LPMI: "0".."4" toggle an output, "5".."8" read a converter (first character is a tag), "9"
	 * sets the optical attenuator. */
	private String lpmi(String cmd) {
		long now = System.currentTimeMillis();
		updateBattery(now);
		if (cmd.matches("[0-4]")) {
			int o = cmd.charAt(0) - '0';
			_outputs[o] = !_outputs[o];
			if (o == CHARGE) {
				_chargeSince = now;
			}
			if (o == PSLASER) {
				switchLaserSupply(now);
			}
			return LPMI_OUTPUTS[o] + (_outputs[o] ? " ON" : " OFF");
		}
		switch (cmd) {
		case "5": // laser head temperature: 25 °C with the supply on, 20 °C off
			return "T" + Math.round(((_outputs[PSLASER] ? 25 : 20) * 0.028 + 0.25) * 10230 / 3.3);
		case "6": // laser supply voltage, 12 V when on
			return "V" + (_outputs[PSLASER] ? Math.round(12.0 * 1000 / 1.933221) : 0);
		case "7": // laser current: 1.2 A while emitting, 0.3 A on standby
			return "I" + (_outputs[PSLASER] ? Math.round((_ssd == 1 ? 1.2 : 0.3) * 1000 / 0.4535) : 0);
		case "8":
			return "B" + Math.round(_batteryV * 1000 / 1.933221);
		default:
			if (cmd.matches("9[-0-9a-fA-F]{3}")) {
				_attenuator = cmd.substring(1).toUpperCase();
				return "ATT " + _attenuator;
			}
			return "ERR unknown command " + cmd;
		}
	}

	/** While charging, the battery gains 0.1 V a second up to 14.4 V. */
	private void updateBattery(long now) {
		if (_outputs[CHARGE]) {
			_batteryV = Math.min(14.4, _batteryV + (now - _chargeSince) / 10000.0);
			_chargeSince = now;
		}
	}

	private void switchLaserSupply(long now) {
		_startup.clear();
		if (_outputs[PSLASER]) {
			_diodeSince = now;
			_startup.add("MLC boot");
			_startup.add("Self test: laser head detected");
			// The controller's DC-DC stage feeds on the 19 V supply.
			_startup.add(_outputs[DCDC19V] ? "19V supply OK" : "19V supply missing: FAILED");
			_startup.add("TEC init done");
		} else {
			_diodeMs += now - _diodeSince;
			setSsd(0, now);
		}
	}

	private void setSsd(int ssd, long now) {
		if (_ssd == 1 && ssd != 1) {
			_laserMs += now - _laserSince;
		} else if (_ssd != 1 && ssd == 1) {
			_laserSince = now;
		}
		_ssd = ssd;
	}

	/* MLC: four-letter commands; an unknown one gets the bare prompt ">". */
	private String mlc(String cmd) {
		long now = System.currentTimeMillis();
		String[] w = cmd.split("\\s+");
		switch (w[0]) {
		case "GSEN":
			return "GSEN MLC-" + Integer.toHexString(System.identityHashCode(this)).toUpperCase();
		case "GFVE":
			return "GFVE P02C3.1.4";
		case "GEMT": {
			long diode = (_diodeMs + now - _diodeSince) / 60000;
			long laser = (_laserMs + (_ssd == 1 ? now - _laserSince : 0)) / 60000;
			return String.format("GEMT %05d%03d%07d%02d", diode / 60, diode % 60, laser / 60, laser % 60);
		}
		case "GMTE": // diode and crystal in 1/100 °C follow their TECs; electronics and head in °C
			return String.format("GMTE %5d%5d%3d%d", (_tco & 2) != 0 ? 2500 : 2800,
					(_tco & 1) != 0 ? 3000 : 2800, 30, 27);
		case "GSSD":
			return "GSSD " + _ssd;
		case "GTCO":
			return "GTCO " + _tco;
		case "SSSD":
		case "STCO":
			if (w.length != 2 || !w[1].matches("[0-3]") || (w[0].equals("SSSD") && w[1].compareTo("1") > 0)) {
				return ">";
			}
			if (w[0].equals("SSSD")) {
				setSsd(Integer.parseInt(w[1]), now);
			} else {
				_tco = Integer.parseInt(w[1]);
			}
			return w[0] + " " + w[1];
		case "GSER": {
			// 48 status bits, bit 0 first; positions as the main window's status table lists them.
			long bits = 0;
			boolean tempsOk = _tco == 3;
			bits |= bit(tempsOk ? 28 : 24) | bit(tempsOk ? 29 : 26) | bit(32) | bit(33);
			bits |= tempsOk ? bit(37) : 0;
			bits |= _ssd == 1 ? bit(39) | bit(43) : 0;
			bits |= (_tco & 1) != 0 ? bit(44) | bit(46) : 0;
			bits |= (_tco & 2) != 0 ? bit(45) | bit(47) : 0;
			StringBuilder sb = new StringBuilder("GSER ");
			for (int reg = 0; reg < 6; reg++) {
				sb.append(String.format("%02X ", (bits >> (40 - 8 * reg)) & 0xFF));
			}
			return sb.toString().trim();
		}
		default:
			return ">";
		}
	}

	private static long bit(int position) {
		return 1L << (47 - position);
	}

	/* EDFA: three-letter reads answer "XXX value"; mode and set points change the state. */
	private String edfa(int a, String text) {
		String[] w = text.toUpperCase(Locale.ROOT).split("\\s+");
		double out = !_emission[a] ? -40.0 : _edfaMode[a].equals("APC") ? _powerSp[a] : _inPower[a] + _gainSp[a];
		int pump = _emission[a] ? (int) Math.round(100 + 20 * (out + 10)) : 0;
		switch (w[0]) {
		case "ROP":
			return fmt("ROP %.1f", out);
		case "RIP":
			return fmt("RIP %.1f", _inPower[a]);
		case "RDC":
			return "RDC " + pump;
		case "RCT":
			return fmt("RCT %.1f", 25 + pump / 100.0);
		case "RGS":
			return fmt("RGS %.1f", _gainSp[a]);
		case "RPS":
			return fmt("RPS %.1f", _powerSp[a]);
		case "RMP":
			return "RMP 17.0";
		case "RMG":
			return "RMG 30.0";
		case "RNG":
			return "RNG 5.0";
		case "RMT":
			return "RMT 65.0";
		case "RMC":
			return "RMC 600";
		case "RPN":
			return "RPN EDFA-" + (a == 0 ? "X" : "Y");
		case "RFV":
			return "RFV 2.1.0";
		case "RDATE":
			return "RDATE 2014-03-01";
		case "RSN":
			return "RSN E" + (1000 + a);
		case "APC":
		case "AGC":
			_edfaMode[a] = w[0];
			return w[0];
		case "SPS":
		case "SGS": {
			double v;
			try {
				v = Double.parseDouble(w[1]);
			} catch (RuntimeException e) {
				return "ERR bad value";
			}
			if (w[0].equals("SPS") ? v > 17.0 : v < 5.0 || v > 30.0) {
				return "ERR out of range";
			}
			if (w[0].equals("SPS")) {
				_powerSp[a] = v;
			} else {
				_gainSp[a] = v;
			}
			switchEmission(a, true);
			return w[0] + " " + w[1];
		}
		case "SET": // "set optest": emission for an output power test
			switchEmission(a, true);
			return "OPTEST ON";
		case "STA": {
			boolean startup = System.currentTimeMillis() - _emissionSince[a] < 2000;
			return "STA: " + ((_emission[a] ? 4 : 0) | (_emission[a] && startup ? 0x8000 : 0));
		}
		default:
			return "ERR unknown command " + w[0];
		}
	}

	private void switchEmission(int a, boolean on) {
		if (on && !_emission[a]) {
			_emissionSince[a] = System.currentTimeMillis();
		}
		_emission[a] = on;
	}

	private static String fmt(String f, double v) {
		return String.format(Locale.ROOT, f, v);
	}

	/* LBL: the beacon's command line. */
	private String lbl(String cmd, BoardStandIn board) {
		String[] w = cmd.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "sin":
		case "sweep":
		case "mls":
			_signal = cmd;
			return "Signal ready: " + cmd;
		case "upload":
		case "download":
			return _signal == null ? "ERROR: no signal" : w[0] + " done: " + _signal;
		case "scv":
			_capacitorV = Integer.parseInt(arg);
			return "Capacitor set to " + _capacitorV + " V";
		case "gcv":
			return "Capacitor voltage: " + _capacitorV + " V";
		case "save":
			if (_signal == null) {
				return "ERROR: no signal";
			}
			_files.put(arg, _signal);
			return "Saved " + arg;
		case "load":
			if (!_files.containsKey(arg)) {
				return "ERROR: no file " + arg;
			}
			_signal = _files.get(arg);
			return "Loaded " + arg + ": " + _signal;
		case "rm":
			return _files.remove(arg) == null ? "ERROR: no file " + arg : "Removed " + arg;
		case "ls":
			return _files.isEmpty() ? "No files" : String.join("\n", _files.keySet());
		case "ent":
		case "dist":
			_trigger = w[0].equals("ent");
			return "Trigger " + (_trigger ? "enabled" : "disabled");
		case "go":
			return _signal == null ? "ERROR: no signal" : "Emitting in " + arg + " s: " + _signal;
		case "time":
			_time = arg;
			return "Time set to " + _time;
		case "ith":
			return String.format(Locale.ROOT, "Temperature %.2f C, humidity %.2f %%",
					board.getInt(VAR_TEMP_HUM, 1) / 100.0, board.getInt(VAR_TEMP_HUM, 2) / 100.0);
		case "gsc":
			return "Commands: " + _script;
		case "ssc":
			_script = arg;
			return "Commands set: " + _script;
		case "reboot":
			_signal = null;
			_trigger = false;
			return "Rebooting";
		case "ver":
			return "LBL firmware 1.4";
		default:
			return "ERROR: unknown command " + w[0];
		}
	}

	/* IU: a console; each reply carries what it printed since the last one. */
	private String iu(String text) {
		String cmd = text.trim();
		if (!text.isEmpty()) {
			_iuOut.append(cmd.isEmpty() ? "\r\n" : cmd + "\r\nOK " + cmd + "\r\n").append("IU> ");
		}
		String out = _iuOut.toString();
		_iuOut.setLength(0);
		return out;
	}
}
