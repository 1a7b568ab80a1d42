/*
 * Exposes two console channels of the controller as TCP listeners and relays bytes both ways
 * through its console tunnel. Each Bridge thread accepts one client at a time and passes what the
 * client types to proxySend. proxySend fills only its own slot of the two-slot tunnel message.
 * Tunnel data arrives through _msgHandler, and proxyRecv splits it back to the matching bridge's
 * client. The constructor starts both listeners before it registers the handler and opens the
 * tunnel, and shutdown undoes these steps in reverse.
 */
package org.quanovik.clbv2.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.MessageContext;
import org.quanovik.clbv2.remote.msg.MessageEventHandler;
import org.quanovik.tools.Logger;

public class ConsoleBridge {
	private final static Logger LOG = Logger.get(ConsoleBridge.Bridge.class);
	private Control _ctrl;
	
	private class Bridge extends Thread {
		private ServerSocket _servsock;
		private volatile OutputStream _os;
		private volatile Socket _sock;
		private volatile boolean _running = true;
		private int _idx;
		
		private Bridge(InetAddress iface, int port, int idx) throws IOException {
			// A null interface binds the wildcard address, so the listener accepts on every IPv4
			// interface.
			if (iface == null) iface = InetAddress.getByName("0.0.0.0");
			
			_servsock = new ServerSocket(port, 1, iface);
			_idx = idx;
			
			// The thread starts only once the fields are set, so run sees a bound server socket.
			start();
		}
		
		@Override
		public void run() {
		
			byte [] buf = new byte[16];
			while (_running) {
				try {
					LOG.info("Consolse bridge %d on %s:%d now listening", _idx, _servsock.getInetAddress(), _servsock.getLocalPort());
					_sock = _servsock.accept();
					// The 100 ms read timeout keeps the loop turning when the client is idle, so
					// it can send a keep-alive and check _running.
					_sock.setSoTimeout(100);
					LOG.info("Socket now connected from %s", _sock.getRemoteSocketAddress());

					InputStream is = _sock.getInputStream();
					_os = _sock.getOutputStream();
					
					try {
						while(!_sock.isClosed() && _running) {
							try {
								int r = is.read(buf);
								if (r > 0) {
									proxySend(_idx, new String(buf, 0, r));
								}
							} catch (SocketTimeoutException e) {}
							
							try {
								// Sending a telnet no-op on every turn finds a client that has
								// gone silently, because the write fails and the socket is then
								// closed.
								_os.write(255); // telnet IAC
								_os.write(241); // telnet NOP
							} catch (Exception e) {
								try {
									_sock.close();
								} catch (IOException e1) { }

							}
						}
					} catch (IOException e) {
	
					}
					LOG.info("Socket closing");
					try { _sock.close(); } catch(IOException e) {}
				} catch (IOException e) {
					// accept also fails once shutdown has closed the server socket, which ends
					// this bridge for good.
					_running = false; // server down
				}
				// Clearing these makes send drop output until the next client connects.
				_os = null;
				_sock = null;
			}
			
			LOG.info("Bridge %d stopping",_idx);
		}
		
		public void send(String msg) {
			if (!_running) return;
			// Output is dropped while no client is connected. The stream and socket are read once,
			// as the bridge thread clears them when the client goes.
			OutputStream os = _os;
			Socket sock = _sock;
			if (os == null) return;
			
			try {
				os.write(msg.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				// The client is gone: its socket is closed and the bridge waits for the next one.
				try {
					if (sock != null) sock.close();
				} catch (IOException e1) { }
			}
		}
		
		private void shutdown() {
			if (!_running) return;
			
			_running = false;
			
			 try {
				if(_sock != null) _sock.close();
			 } catch (IOException e) {}
			 try { _servsock.close(); } catch(IOException e) {}
		}
	}
	
	private Bridge [] _bridges = new Bridge[2];
	
	private MessageEventHandler<String[]> _msgHandler = new MessageEventHandler<String[]>() {
		@Override
		public void handleEvent(MessageContext context, String[] value) {
			proxyRecv(value);
		}
	};
	
	public ConsoleBridge(Control ctrl, InetAddress iface, int ptpPort, int secPort) throws IOException, CommandException {
		_ctrl = ctrl;
		try {
			_bridges[0] = new Bridge(iface, ptpPort, 0);
			_bridges[1] = new Bridge(iface, secPort, 1);
			_ctrl.sys.consoleTunnelSetRecvHandler(_msgHandler);
			_ctrl.sys.consoleTunnelInit(null).get();
		} catch(Exception e) {
			// On failure, undo the handler, close any bridge already started and rethrow.
			_ctrl.sys.consoleTunnelSetRecvHandler(null);
			if (_bridges[0]!= null) _bridges[0].shutdown();
			if (_bridges[1]!= null) _bridges[1].shutdown();
			throw e;
		}
	}
	
	/**
	 * For idx 1 and "ls", s becomes {"", "ls"}, so the tunnel always gets both channels and the
	 * other one empty.
	 */
	private void proxySend(int idx, String chars) {
		String [] s = new String[2];
		s[idx] = chars;
		s[1-idx] = "";
		
		_ctrl.sys.consoleTunnelSend(s[0], s[1]);
	}
	
	/**
	 * chars must hold at least two entries, and index i goes to bridge i. Null or empty entries
	 * are skipped.
	 */
	private void proxyRecv(String [] chars) {
		for(int i=0; i< 2; i++) {
			if(chars[i] != null && !chars[i].isEmpty()) {
				_bridges[i].send(chars[i]);
			}
		}
	}
	
	public void shutdown() {
		// _ctrl is set to null at the end, so a second call does nothing. A failed deinit is
		// ignored so both bridges still close.
		if(_ctrl == null) return;
		_ctrl.sys.consoleTunnelSetRecvHandler(null);
		try {
			_ctrl.sys.consoleTunnelDeinit().get();
		} catch (Exception e) { }
		_bridges[0].shutdown();
		_bridges[1].shutdown();
		_ctrl=null;
	}
}
