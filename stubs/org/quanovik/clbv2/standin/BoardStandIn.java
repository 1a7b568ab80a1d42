/*
 * Stand-in for the CLB logic board, a device that is not rebuilt here. It serves the board's
 * UDP command port 56014 (SRP transport, MCF messages) and the reset port 4096 on each address
 * it is given, one board per address, so that the tools and screens of this project can run
 * against it on this machine. It keeps the board's state (process variables, subsystem states,
 * event target and subscriptions, flash images, logs, debug memories, AHRS registers, the
 * wavelength tuner and the base module) and computes every answer from that state and the
 * request. Start: BoardStandIn <address>...
 */
package org.quanovik.clbv2.standin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import org.quanovik.clbv2.remote.MsgTypes;
import org.quanovik.clbv2.remote.msg.MessageReader;
import org.quanovik.clbv2.remote.msg.MessageWriter;
import org.quanovik.clbv2.remote.pv.VarInfo;
import org.quanovik.clbv2.remote.stack.MCFClass;
import org.quanovik.clbv2.remote.stack.MCFMessage;
import org.quanovik.clbv2.remote.stack.MCFPacket;

public class BoardStandIn {

	public static final int PORT = 56014;
	public static final int RESET_PORT = 4096;
	public static final int MON_PORT = 56017;

	private static final int MAX_PAYLOAD = 1024;
	private static final int MAX_CONTENT = 1023;
	private static final int CHUNK_SIZE = 512;
	private static final int IMAGES = 4;
	private static final int SUBSYSTEMS = 6;
	private static final int IDLE = 1, RUNNING = 5;
	// Event id → {source state, target state}, as the client's ClbEvent lists them.
	private static final int[][] TRANSITIONS = { null, {1, 2}, {2, 3}, {3, 5}, {5, 4}, {4, 5}, {4, 2}, {3, 2}, {2, 1} };
	// Seconds between updates for the subscription rates FRAME, 1 s, 10 s and 60 s.
	private static final double[] RATE_SECONDS = {0.1, 1, 10, 60};
	private static final int HW_REV = 0x20140301;
	private static final int VAR_RUN_NUMBER = 0x00127000, VAR_DOM_ID = 0x00224000, VAR_MAC = 0x10114002,
			VAR_SRV_IP = 0x10327000, VAR_CHAN_ENABLE = 0x20827000, VAR_THRESHOLD = 0x2040701E,
			VAR_TEMP_HUM = 0x00854005;
	private static final Map<Integer, String> NAMES = new HashMap<>();

	static {
		// Names for the printed lines, taken from the client's own message type table.
		for (Field f : MsgTypes.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getName().matches("(MSG|EVT)_.*")) {
				try {
					NAMES.putIfAbsent(f.getInt(null), f.getName());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** A command the board cannot carry out; it goes back as an error reply. */
	static class BoardError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		BoardError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** SRP state kept for each client socket. */
	private static class Peer {
		int txId;
		// Received SRP ids with their arrival time, most recent last.
		final LinkedHashMap<Integer, Long> seen = new LinkedHashMap<>();
		Deque<String> persistentLog;
	}

	private final InetAddress _addr;
	private final DatagramSocket _sock;
	private final DatagramSocket _resetSock;
	private final Map<InetSocketAddress, Peer> _peers = new HashMap<>();
	private final Timer _timer = new Timer(true);
	private volatile boolean _closed;

	private final int[] _state = new int[SUBSYSTEMS];
	private final int[] _status = new int[SUBSYSTEMS];
	private final Map<Integer, byte[]> _vars = new HashMap<>();
	private final Map<Integer, Integer> _subscriptions = new LinkedHashMap<>();
	private long _ticks;
	private InetSocketAddress _target;
	private InetSocketAddress _tunnel;
	private final Map<Integer, Integer> _bus = new HashMap<>();
	private final Map<Integer, byte[]> _i2c = new HashMap<>();
	private final Map<Integer, Integer> _i2cPointer = new HashMap<>();
	private final Map<Integer, StringBuilder> _uart = new HashMap<>();
	private final Map<Integer, Float> _ahrs = new HashMap<>();
	private int _tuneWord = 1, _pendingWord, _tuneState;
	private final byte[][][] _images = new byte[IMAGES][][];
	private int _updateImage = -1;
	private boolean _goldenUnlocked;
	private int _rtImage = 1, _runningImage = 1;
	private InetAddress _muxDest;
	private final List<String> _log = new ArrayList<>();
	private int _monSeq;
	private final BaseModule _base = new BaseModule();

	public BoardStandIn(InetAddress addr) throws SocketException {
		_addr = addr;
		_sock = new DatagramSocket(new InetSocketAddress(addr, PORT));
		_resetSock = new DatagramSocket(new InetSocketAddress(addr, RESET_PORT));
		Arrays.fill(_state, IDLE);
		// The board's own identity comes from the address it serves.
		int ip = ByteBuffer.wrap(addr.getAddress()).getInt();
		setVar(VAR_DOM_ID, ByteBuffer.allocate(4).putInt(ip).array());
		setVar(VAR_MAC, ByteBuffer.allocate(6).putShort((short) 0x0800).putInt(ip).array());
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.out.println("run as: BoardStandIn <address>...");
			return;
		}
		for (String a : args) {
			BoardStandIn b = new BoardStandIn(InetAddress.getByName(a));
			b.start();
			System.out.printf("CLB stand-in serving %s:%d (reset port %d, MAC %s)%n", a, PORT, RESET_PORT, b.mac());
		}
	}

	public String mac() {
		StringBuilder sb = new StringBuilder();
		for (byte b : getVar(VAR_MAC)) {
			sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public void start() {
		thread("srp", this::receiveLoop);
		thread("reset", this::resetLoop);
		_timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				tick();
			}
		}, 100, 100);
	}

	public void close() {
		_closed = true;
		_timer.cancel();
		_sock.close();
		_resetSock.close();
	}

	private void thread(String name, Runnable r) {
		Thread t = new Thread(r, "standin-" + name + "-" + _addr.getHostAddress());
		t.start();
	}

	private void print(String fmt, Object... args) {
		say(true, String.format(fmt, args));
	}

	/** Prints a line, and adds it to the board log unless it tells of reading that log. */
	private void say(boolean toLog, String line) {
		System.out.printf("%s %s%n", _addr.getHostAddress(), line);
		if (toLog) {
			_log.add(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
		}
	}

	/* ******************************************************************************************
	 * SRP transport
	 * ******************************************************************************************/

	private void receiveLoop() {
		byte[] buf = new byte[1500];
		while (!_closed) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				_sock.receive(p);
				receive((InetSocketAddress) p.getSocketAddress(), Arrays.copyOf(p.getData(), p.getLength()));
			} catch (IOException e) {
				if (!_closed) {
					e.printStackTrace();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void receive(InetSocketAddress from, byte[] d) throws IOException {
		if (d.length < 4 || (d[0] & 0x01) == 0) {
			return; // acks of our own datagrams need no bookkeeping: nothing is resent
		}
		boolean ack = (d[0] & 0x02) == 0;
		int id = d[1] & 0xFF;
		Peer peer = _peers.computeIfAbsent(from, k -> new Peer());
		long now = System.currentTimeMillis();
		Long seenAt = peer.seen.remove(id);
		peer.seen.put(id, now);
		peer.seen.entrySet().removeIf(e -> now - e.getValue() > 5200);
		while (peer.seen.size() > 32) {
			peer.seen.remove(peer.seen.keySet().iterator().next());
		}
		byte[] payload = Arrays.copyOfRange(d, 4, d.length);
		if (seenAt != null && now - seenAt <= 5200) {
			if (ack) {
				send(from, null, id);
			}
			return;
		}
		List<MCFMessage> msgs = parse(payload);
		if (msgs == null) {
			send(from, payload, ack ? id : -1); // not an MCF packet: echoed unchanged
			return;
		}
		List<MCFMessage> replies = new ArrayList<>();
		for (MCFMessage m : msgs) {
			MCFMessage r = handle(from, m);
			if (r != null) {
				replies.add(r);
			}
		}
		int ackId = ack ? id : -1;
		for (byte[] pkt : pack(replies)) {
			send(from, pkt, ackId);
			ackId = -1;
		}
		if (ackId >= 0) {
			send(from, null, ackId);
		}
	}

	/** The messages of an MCF packet, or null where the payload is not one. */
	private static List<MCFMessage> parse(byte[] payload) {
		if (payload.length < 12) {
			return null;
		}
		int count = (payload[5] & 0xFF) + 1;
		int pos = 6;
		for (int i = 0; i < count && pos + 6 <= payload.length; i++) {
			int cls = (payload[pos + 2] & 0xF0) >> 4;
			if (cls > 3) {
				return null;
			}
			pos += 6 + ((((payload[pos + 4] & 0xFF) << 8) | (payload[pos + 5] & 0xFF)) >> 6);
			if (i == count - 1 && pos == payload.length) {
				List<MCFMessage> l = new ArrayList<>();
				new MCFPacket(payload).forEach(l::add);
				return l;
			}
		}
		return null;
	}

	private static List<byte[]> pack(List<MCFMessage> msgs) {
		List<byte[]> out = new ArrayList<>();
		MCFPacket p = new MCFPacket();
		int size = 6;
		for (MCFMessage m : msgs) {
			if (p.msgCount() > 0 && size + 6 + m.content.length > MAX_PAYLOAD) {
				out.add(p.toBytes());
				p = new MCFPacket();
				size = 6;
			}
			p.addMessage(m);
			size += 6 + m.content.length;
		}
		if (p.msgCount() > 0) {
			out.add(p.toBytes());
		}
		return out;
	}

	/** Sends one SRP datagram: a payload (or none for an ack alone) and an ack (or -1). */
	private void send(InetSocketAddress to, byte[] payload, int ackId) throws IOException {
		Peer peer = _peers.computeIfAbsent(to, k -> new Peer());
		int n = ackId >= 0 ? 1 : 0;
		byte[] d = new byte[4 + (payload == null ? 0 : payload.length)];
		d[0] = (byte) ((n << 4) | (payload == null ? 0 : 0x01));
		if (payload != null) {
			d[1] = (byte) peer.txId;
			peer.txId = (peer.txId + 1) & 0xFF;
			System.arraycopy(payload, 0, d, 4, payload.length);
		}
		d[2] = (byte) Math.max(ackId, 0);
		_sock.send(new DatagramPacket(d, d.length, to));
	}

	private void sendEvents(InetSocketAddress to, List<MCFMessage> events) {
		if (to == null || events.isEmpty()) {
			return;
		}
		try {
			for (byte[] pkt : pack(events)) {
				send(to, pkt, -1);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static MCFMessage event(int type, MessageWriter mw) {
		return new MCFMessage(MCFClass.event, 0, type, mw.toBytes());
	}

	/* ******************************************************************************************
	 * Commands
	 * ******************************************************************************************/

	private MCFMessage handle(InetSocketAddress from, MCFMessage m) {
		String name = NAMES.getOrDefault(m.type, String.format("type %d", m.type));
		if (m.clazz == MCFClass.event) {
			print("%s (event) from %s", name, from);
			if (m.type == MsgTypes.EVT_SYS_UPDATE) {
				MessageReader mr = new MessageReader(m.content);
				storeChunk(mr.readU16(), Arrays.copyOfRange(m.content, 2, m.content.length));
			}
			return null;
		}
		if (m.clazz != MCFClass.command) {
			return null;
		}
		MessageWriter mw = new MessageWriter();
		try {
			String note = command(from, m.type, new MessageReader(m.content), mw);
			byte[] content = mw.toBytes();
			if (content.length > MAX_CONTENT) {
				throw new BoardError(3, "Reply too long");
			}
			say(m.type != MsgTypes.MSG_SYS_LOG_GET && m.type != MsgTypes.MSG_SYS_P_LOG_GET,
					String.format("%s from %s%s", name, from, note == null ? "" : ": " + note));
			return new MCFMessage(MCFClass.reply, m.id, m.type, content);
		} catch (RuntimeException e) {
			int code = e instanceof BoardError ? ((BoardError) e).code : 2;
			String text = e instanceof BoardError ? e.getMessage() : "Invalid request: " + e;
			print("%s from %s failed: %s", name, from, text);
			MessageWriter err = new MessageWriter();
			err.writeI32(code);
			err.writeString(text);
			return new MCFMessage(MCFClass.error, m.id, m.type, err.toBytes());
		}
	}

	/** Carries out one command, writing its reply into mw; returns a note for the printed line. */
	private String command(InetSocketAddress from, int type, MessageReader mr, MessageWriter mw) {
		switch (type) {
		case 129: // PING
			return null;
		case 130: { // DATEREV
			mw.writeU32(HW_REV & 0xFFFFFFFFL);
			mw.writeU32(swRev(_runningImage) & 0xFFFFFFFFL);
			mw.writeU8((short) (_runningImage == 0 ? 1 : 2));
			return null;
		}
		case 131: // EVT_TARGET
			if (mr.length == 0) {
				_target = from;
			} else {
				_target = address(mr.readU32(), mr.readU16(), null);
			}
			return "events to " + _target;
		case 133: { // UPDATE_START
			int img = mr.readU16();
			int chunks = mr.readU16();
			checkImage(img);
			if (img == 0 && !_goldenUnlocked) {
				throw new BoardError(4, "Golden image is locked");
			}
			_updateImage = img;
			_images[img] = new byte[chunks][];
			return String.format("image %d, %d chunks", img, chunks);
		}
		case 134: // UPDATE
			storeChunk(mr.readU16(), Arrays.copyOfRange(readRest(mr), 0, mr.length - 2));
			return null;
		case 135: // UPDATE_END
			_updateImage = -1;
			_goldenUnlocked = false;
			return null;
		case 136: { // VERIFY
			int img = mr.readU8();
			int chunk = mr.readU16();
			byte[] data = readRest(mr);
			checkImage(img);
			byte[][] image = _images[img];
			mw.writeBoolean(image != null && chunk < image.length && Arrays.equals(image[chunk], data));
			return null;
		}
		case 137: { // BOOT
			int img = mr.readU8();
			checkImage(img);
			_runningImage = img;
			Arrays.fill(_state, IDLE);
			Arrays.fill(_status, 0);
			sendEvents(_target, List.of(stateEvent()));
			return "image " + img;
		}
		case 138: // GOLDEN_STOP
			return null;
		case 139: // GOLDEN_UNLOCK
			_goldenUnlocked = true;
			return null;
		case 140: { // LOG_GET
			long lastId = mr.readU32();
			int size = 6;
			long id = lastId;
			for (int i = (int) Math.min(lastId, _log.size()); i < _log.size(); i++) {
				size += utfLength(_log.get(i)) + 2;
				if (size > MAX_CONTENT) {
					break;
				}
				mw.writeString(_log.get(i));
				id = i + 1;
			}
			mw.writeString("");
			mw.writeU32(id);
			return null;
		}
		case 141: { // P_LOG_GET
			Peer peer = _peers.get(from);
			if (mr.length > 0) {
				int n = mr.readI32();
				peer.persistentLog = new ArrayDeque<>(_log.subList(Math.max(0, _log.size() - n), _log.size()));
			}
			Deque<String> q = peer.persistentLog == null ? new ArrayDeque<>() : peer.persistentLog;
			int size = 2;
			while (!q.isEmpty() && size + utfLength(q.peek()) + 2 <= MAX_CONTENT) {
				size += utfLength(q.peek()) + 2;
				mw.writeString(q.poll());
			}
			if (q.isEmpty()) {
				mw.writeString("");
				peer.persistentLog = null;
			}
			return null;
		}
		case 142: // IMG_GET
			mw.writeU8((short) IMAGES);
			for (int i = 0; i < IMAGES; i++) {
				mw.writeI32(HW_REV);
				mw.writeI32(swRev(i));
				mw.writeI8(_images[i] == null ? -1 : i == 0 ? 1 : 2);
			}
			return null;
		case 143: // COREDUMP_CLR
			return null;
		case 144: // CONTUN_INIT
			_tunnel = mr.length == 0 ? null : address(mr.readU32(), mr.readU16(), from);
			return _tunnel == null ? "tunnel closed" : "tunnel to " + _tunnel;
		case 145: { // CONTUN_SEND
			String ptp = mr.readString();
			String secLm = mr.readString();
			if (_tunnel == null) {
				throw new BoardError(5, "Console tunnel not initialised");
			}
			// The consoles echo what is typed.
			MessageWriter ev = new MessageWriter();
			ev.writeString(ptp);
			ev.writeString(secLm);
			sendEvents(_tunnel, List.of(event(MsgTypes.EVT_SYS_CONTUN_RECV, ev)));
			return null;
		}
		case 152: // RT_CONFIG
			if (mr.length > 0) {
				if (mr.readU8() != 1) {
					throw new BoardError(2, "Unknown configuration version");
				}
				int img = mr.readI8();
				if (img < 1 || img >= IMAGES) {
					throw new BoardError(2, "No runtime image " + img);
				}
				_rtImage = img;
			}
			mw.writeU8((short) 1);
			mw.writeI8(_rtImage);
			return "runtime image " + _rtImage;
		case 194: { // CLB EVENT
			int sub = mr.readU8();
			int ev = mr.readI8();
			if (ev < 1 || ev >= TRANSITIONS.length) {
				throw new BoardError(2, "Unknown event " + ev);
			}
			for (int s = 0; s < SUBSYSTEMS; s++) {
				if ((sub == 255 || sub == s) && _state[s] == TRANSITIONS[ev][0]) {
					_state[s] = TRANSITIONS[ev][1];
				}
			}
			sendEvents(_target, List.of(stateEvent()));
			return String.format("event %d to %d", ev, sub);
		}
		case 199: { // GET_VARS
			int n = mr.readU16();
			MessageWriter vals = new MessageWriter();
			int count = 0, size = 2;
			for (int i = 0; i < n; i++) {
				int id = mr.readI32();
				byte[] v = getVar(id);
				if (size + 4 + v.length <= MAX_CONTENT) {
					size += 4 + v.length;
					count++;
					vals.writeI32(id);
					vals.writeFixedArrayI8(v);
				}
			}
			mw.writeU16(count);
			mw.writeFixedArrayI8(vals.toBytes());
			return count + " variables";
		}
		case 200: { // SET_VARS
			int n = mr.readU16();
			for (int i = 0; i < n; i++) {
				int id = mr.readI32();
				byte[] v = new byte[varInfo(id).varSize()];
				for (int k = 0; k < v.length; k++) {
					v[k] = mr.readI8();
				}
				setVar(id, v);
			}
			return n + " variables";
		}
		case 201: // SUB_VARS
		case 212: { // SUB_VARSRATE
			int rate = type == 212 ? mr.readI8() : 1;
			if (rate < 0 || rate >= RATE_SECONDS.length) {
				throw new BoardError(2, "Unknown rate " + rate);
			}
			for (int id : readIds(mr)) {
				_subscriptions.put(id, rate);
			}
			_target = from; // the updates go to the client that subscribed
			return _subscriptions.size() + " subscribed";
		}
		case 208: // UNSUB_VARS
			for (int id : readIds(mr)) {
				_subscriptions.remove(id);
			}
			return _subscriptions.size() + " subscribed";
		case 210: // EXT_UPDATE
			mw.writeU8((short) SUBSYSTEMS);
			for (int s = 0; s < SUBSYSTEMS; s++) {
				mw.writeU8((short) s);
				mw.writeU8((short) _state[s]);
				mw.writeU8((short) _status[s]);
				mw.writeI32(0);
			}
			return null;
		case 211: { // CLR_ERR_STATE
			int sub = mr.readU8();
			for (int s = 0; s < SUBSYSTEMS; s++) {
				if (sub == 255 || sub == s) {
					_status[s] &= ~2;
				}
			}
			return null;
		}
		case 65: { // BUS_READ
			int addr = mr.readI32();
			int n = mr.readI16();
			mw.writeU16(n);
			for (int i = 0; i < n; i++) {
				mw.writeI32(_bus.getOrDefault(addr + 4 * i, 0));
			}
			return String.format("%d words at %08x", n, addr);
		}
		case 66: { // BUS_WRITE
			int addr = mr.readI32();
			int n = mr.readU16();
			for (int i = 0; i < n; i++) {
				_bus.put(addr + 4 * i, mr.readI32());
			}
			return String.format("%d words at %08x", n, addr);
		}
		case 67: { // BUS_RMW: data, then a mask of the bits to change
			int addr = mr.readI32();
			int[] data = new int[mr.readU16()];
			for (int i = 0; i < data.length; i++) {
				data[i] = mr.readI32();
			}
			mr.readU16();
			mw.writeU16(data.length);
			for (int i = 0; i < data.length; i++) {
				int mask = mr.readI32();
				int old = _bus.getOrDefault(addr + 4 * i, 0);
				_bus.put(addr + 4 * i, old & ~mask | data[i] & mask);
				mw.writeI32(old);
			}
			return String.format("%d words at %08x", data.length, addr);
		}
		case 68: { // I2C_READ
			int dev = i2cDevice(mr.readU8(), mr.readU8());
			mr.readU16();
			int len = mr.readU16();
			byte[] regs = _i2c.computeIfAbsent(dev, k -> new byte[256]);
			int ptr = _i2cPointer.getOrDefault(dev, 0);
			mw.writeU16(len);
			for (int i = 0; i < len; i++) {
				mw.writeI8(regs[(ptr + i) & 0xFF]);
			}
			return String.format("%d bytes from device %04x", len, dev);
		}
		case 69: { // I2C_WRITE
			int dev = i2cDevice(mr.readU8(), mr.readU8());
			mr.readI16();
			int n = mr.readI16();
			byte[] regs = _i2c.computeIfAbsent(dev, k -> new byte[256]);
			// The first byte selects the register, the rest is written from there on.
			int ptr = n > 0 ? mr.readU8() : 0;
			for (int i = 1; i < n; i++) {
				regs[(ptr + i - 1) & 0xFF] = mr.readI8();
			}
			_i2cPointer.put(dev, ptr);
			return String.format("%d bytes to device %04x", n, dev);
		}
		case 70: // UART_TX
			_uart.computeIfAbsent((int) mr.readU8(), k -> new StringBuilder()).append(mr.readString());
			return null;
		case 71: { // UART_RX: the UARTs are looped back
			StringBuilder sb = _uart.computeIfAbsent((int) mr.readU8(), k -> new StringBuilder());
			mw.writeString(sb.toString());
			sb.setLength(0);
			return null;
		}
		case 72: { // FLASH_READ: the images lie one after another, 16 MiB apart
			int chip = mr.readU8();
			long addr = mr.readU32();
			for (int i = 0; i < 256; i++) {
				mw.writeI8(flashByte(chip, addr + i));
			}
			return String.format("chip %d at %08x", chip, addr);
		}
		case 257: { // MUX_DEST
			byte[] ip = new byte[4];
			for (int i = 0; i < 4; i++) {
				ip[i] = mr.readI8();
			}
			try {
				_muxDest = InetAddress.getByAddress(ip);
			} catch (IOException e) {
				throw new BoardError(2, e.getMessage());
			}
			return "mux destination " + _muxDest.getHostAddress();
		}
		case 258: // WL_TUNE_INFO
			mw.writeI8(3); // simulated tunable SFP
			mw.writeI8(_tuneState);
			mw.writeU16(2500 + 10 * _tuneWord);
			mw.writeU32(_tuneWord);
			return null;
		case 259: { // WL_TUNE_SET
			boolean relative = mr.readBool();
			int word = relative ? _tuneWord + mr.readI32() : (int) mr.readU32();
			if (word < 1 || word > 96) {
				_tuneState = 7;
				throw new BoardError(6, "Tune word out of range: " + word);
			}
			_pendingWord = word;
			_tuneState = 2;
			return "tuning to " + word;
		}
		case 260: // WL_TUNE_ACK
			if (_tuneState == 2) {
				_tuneWord = _pendingWord;
				_tuneState = 0;
			}
			return "tune word " + _tuneWord;
		case 513: { // AHRS_SET_REG
			int reg = mr.readU8();
			float v = mr.readF32();
			_ahrs.put(reg, v);
			return String.format("register %d = %s", reg, v);
		}
		case 514: // AHRS_GET_REG
			mw.writeF32(_ahrs.getOrDefault((int) mr.readU8(), 0f));
			return null;
		case 449: // BSE CONFIGURE
		case 450: // BSE RESET
		case 465: // EDFA_DBG_CMD
			return null;
		case 466: // EDFA_DBG_CMDRPLY
		case 468: // LPMI
		case 469: // MLC
		case 470: // EDFAX
		case 471: // EDFAY
		case 473: // LBL
		case 474: // MLCSTART
		case 480: { // IU
			String cmd = mr.readString();
			String reply = _base.command(type, cmd, this);
			mw.writeString(reply);
			return String.format("'%s' -> '%s'", cmd.trim(), reply.trim());
		}
		default:
			throw new BoardError(1, "Unsupported message type " + type);
		}
	}

	private static byte[] readRest(MessageReader mr) {
		byte[] b = new byte[mr.available()];
		for (int i = 0; i < b.length; i++) {
			b[i] = mr.readI8();
		}
		return b;
	}

	private static List<Integer> readIds(MessageReader mr) {
		int n = mr.readU16();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			ids.add(mr.readI32());
		}
		return ids;
	}

	private static int utfLength(String s) {
		MessageWriter mw = new MessageWriter();
		mw.writeString(s);
		return mw.toBytes().length - 2;
	}

	private static InetSocketAddress address(long ip, int port, InetSocketAddress ifZero) {
		if (ip == 0 && port == 0) {
			return ifZero;
		}
		try {
			return new InetSocketAddress(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt((int) ip).array()), port);
		} catch (IOException e) {
			throw new BoardError(2, e.getMessage());
		}
	}

	private static int i2cDevice(int ifc, int addr) {
		return ifc << 8 | addr;
	}

	private static void checkImage(int img) {
		if (img < 0 || img >= IMAGES) {
			throw new BoardError(2, "No image " + img);
		}
	}

	private void storeChunk(int chunk, byte[] data) {
		if (_updateImage < 0) {
			throw new BoardError(4, "No update started");
		}
		byte[][] image = _images[_updateImage];
		if (chunk >= image.length) {
			throw new BoardError(2, "Chunk " + chunk + " beyond the image");
		}
		image[chunk] = data;
	}

	private int swRev(int img) {
		if (_images[img] == null) {
			return 0;
		}
		CRC32 crc = new CRC32();
		for (byte[] chunk : _images[img]) {
			if (chunk != null) {
				crc.update(chunk);
			}
		}
		return (int) crc.getValue();
	}

	private byte flashByte(int chip, long addr) {
		int img = (int) (addr >> 24) + chip * IMAGES;
		int off = (int) (addr & 0xFFFFFF);
		if (img >= IMAGES || _images[img] == null || off / CHUNK_SIZE >= _images[img].length
				|| _images[img][off / CHUNK_SIZE] == null) {
			return (byte) 0xFF; // erased
		}
		byte[] chunk = _images[img][off / CHUNK_SIZE];
		return off % CHUNK_SIZE < chunk.length ? chunk[off % CHUNK_SIZE] : (byte) 0xFF;
	}

	/* ******************************************************************************************
	 * Variables
	 * ******************************************************************************************/

	private static VarInfo varInfo(int id) {
		try {
			return new VarInfo(id, null, null);
		} catch (IllegalArgumentException e) {
			throw new BoardError(7, String.format("Unknown variable %08x", id));
		}
	}

	byte[] getVar(int id) {
		byte[] v = _vars.get(id);
		return v != null ? v : new byte[varInfo(id).varSize()];
	}

	void setVar(int id, byte[] value) {
		_vars.put(id, value);
	}

	int getInt(int id, int index) {
		ByteBuffer bb = ByteBuffer.wrap(getVar(id));
		switch (varInfo(id).scalarType.size) {
		case 1:
			return bb.get(index);
		case 2:
			return bb.getShort(2 * index);
		case 4:
			return bb.getInt(4 * index);
		default:
			return (int) bb.getLong(8 * index);
		}
	}

	/* ******************************************************************************************
	 * Periodic work: state events, updates, subscriptions, monitoring data
	 * ******************************************************************************************/

	private MCFMessage stateEvent() {
		MessageWriter mw = new MessageWriter();
		for (int s = 0; s < SUBSYSTEMS; s++) {
			mw.writeU8((short) _state[s]);
			mw.writeU8((short) _status[s]);
		}
		for (int s = 0; s < SUBSYSTEMS; s++) {
			mw.writeU8((short) s);
		}
		return event(MsgTypes.EVT_CLB_STATE, mw);
	}

	private synchronized void tick() {
		_ticks++;
		List<MCFMessage> events = new ArrayList<>();
		// The variables that are due go out together, in as few updates as they fit in.
		MessageWriter vals = new MessageWriter();
		int count = 0;
		for (Map.Entry<Integer, Integer> s : _subscriptions.entrySet()) {
			byte[] v = getVar(s.getKey());
			if (_ticks % Math.round(RATE_SECONDS[s.getValue()] * 10) != 0) {
				continue;
			}
			if (count > 0 && 2 + vals.toBytes().length + 4 + v.length > MAX_CONTENT) {
				events.add(varUpdate(count, vals));
				vals = new MessageWriter();
				count = 0;
			}
			vals.writeI32(s.getKey());
			vals.writeFixedArrayI8(v);
			count++;
		}
		if (count > 0) {
			events.add(varUpdate(count, vals));
		}
		if (_ticks % 10 == 0) {
			// Load from this machine's processor; board temperature from the CLB sensor value.
			double load = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
			int busy = (int) Math.max(0, Math.min(100, 100 * load / Runtime.getRuntime().availableProcessors()));
			int temp = getInt(VAR_TEMP_HUM, 1);
			MessageWriter mw = new MessageWriter();
			mw.writeI8(100 - busy);
			mw.writeI8(busy);
			mw.writeI8(0);
			mw.writeU16(temp / 100);
			mw.writeU16(temp % 100);
			events.add(event(MsgTypes.EVT_CLB_UPDATE, mw));
			if (_state[2] == RUNNING) {
				sendMonitoring();
			}
		}
		sendEvents(_target, events);
	}

	private static MCFMessage varUpdate(int count, MessageWriter vals) {
		MessageWriter mw = new MessageWriter();
		mw.writeU16(count);
		mw.writeFixedArrayI8(vals.toBytes());
		return event(MsgTypes.EVT_CLB_UPDATE_VARS, mw);
	}

	/** One monitoring datagram ('TMCH') to the data server that ipmux_srv_ip names. */
	private void sendMonitoring() {
		int ip = getInt(VAR_SRV_IP, 0);
		if (ip == 0) {
			return;
		}
		long ms = System.currentTimeMillis();
		ByteBuffer bb = ByteBuffer.allocate(40 + 31 * 4);
		bb.putInt(0x544D4348).putInt(getInt(VAR_RUN_NUMBER, 0)).putInt(_monSeq++).putInt((int) (ms / 1000))
				.putInt((int) (ms % 1000) * 62500).putInt(getInt(VAR_DOM_ID, 0)).putInt(0).putInt(0).putLong(0);
		int enabled = getInt(VAR_CHAN_ENABLE, 0);
		for (int ch = 0; ch < 31; ch++) {
			// An enabled channel counts more hits the lower its threshold is.
			bb.putInt((enabled >> ch & 1) == 0 ? 0 : 100 * (256 - (getInt(VAR_THRESHOLD, ch) & 0xFF)));
		}
		try {
			InetAddress srv = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ip).array());
			_sock.send(new DatagramPacket(bb.array(), bb.capacity(), srv, MON_PORT));
		} catch (IOException e) {
			print("monitoring data not sent: %s", e.getMessage());
		}
	}

	/* ******************************************************************************************
	 * Reset packet
	 * ******************************************************************************************/

	private void resetLoop() {
		byte[] buf = new byte[256];
		while (!_closed) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				_resetSock.receive(p);
				reset(Arrays.copyOf(p.getData(), p.getLength()));
			} catch (IOException e) {
				if (!_closed) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized void reset(byte[] d) {
		byte[] mac = Arrays.copyOf(getVar(VAR_MAC), 6);
		boolean ok = d.length == 108 && new String(d, 102, 6).equals("DieCLB");
		for (int i = 0; ok && i < 6; i++) {
			ok = d[i] == (byte) 0xFF;
		}
		for (int i = 0; ok && i < 16; i++) {
			ok = Arrays.equals(Arrays.copyOfRange(d, 6 + 6 * i, 12 + 6 * i), mac);
		}
		if (!ok) {
			print("ignored a packet on the reset port that is no reset packet for this board");
			return;
		}
		Arrays.fill(_state, IDLE);
		Arrays.fill(_status, 0);
		print("RESET packet received: board back to IDLE");
		sendEvents(_target, List.of(stateEvent()));
	}
}
