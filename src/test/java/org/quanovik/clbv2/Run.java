package org.quanovik.clbv2;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.standin.BoardStandIn;

/** Test helper: the board stand-in on a loopback address, and tools run as their own process. */
public class Run {

	private static final Map<String, BoardStandIn> BOARDS = new HashMap<>();

	/** Something done with a Control. */
	public interface WithControl<T> {
		T apply(Control c) throws Exception;
	}

	/** Opens a Control to the board, does f with it and closes it again. */
	public static <T> T control(String ip, WithControl<T> f) throws Exception {
		Control c = new Control(ip);
		try {
			return f.apply(c);
		} finally {
			c.close();
		}
	}

	/** The stand-in serving the address, started on first use and kept for the whole run. */
	public static synchronized BoardStandIn board(String addr) throws IOException {
		BoardStandIn b = BOARDS.get(addr);
		if (b == null) {
			b = new BoardStandIn(InetAddress.getByName(addr));
			b.start();
			BOARDS.put(addr, b);
		}
		return b;
	}

	/**
	 * Runs a main class in a new JVM and returns what it printed; a tool that is still running
	 * after the given seconds is stopped.
	 */
	public static String main(int seconds, Class<?> main, String... args) throws Exception {
		return java(seconds, List.of(), main, args);
	}

	/** As main, with options for the new JVM such as -Duser.home=DIR. */
	public static String java(int seconds, List<String> options, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(options);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		cmd.addAll(List.of(args));
		File out = File.createTempFile("tool", ".out");
		out.deleteOnExit();
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.destroy();
			p.waitFor(5, TimeUnit.SECONDS);
		}
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
