/*
 * Swing window that sends a reset datagram built from a typed MAC address to a host or to the
 * limited broadcast address on UDP port 4096. Each host-to-MAC pair that is used is stored in a
 * properties file in the user's home directory. Pressing Enter in the host field looks up that
 * file's entries to fill in the MAC. resetNode resolves the host, checks and parses the MAC,
 * builds the packet, saves the pair and then sends, reporting the outcome in the message label.
 */
package org.quanovik.clbv2.remote.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

/**
 * Application that sends a CLB reset packet to the CLB.
 */
public class ResetSender extends JFrame {

	private final JPanel _contentPanel = new JPanel();
	private JFormattedTextField _ftfMACAddress;
	private JTextField _tfHost;
	private JLabel _lblMsg;
	/**
	 * Keys are host field texts exactly as typed and values are the formatted MAC strings, loaded
	 * at startup and written back after each send attempt.
	 */
	private Properties _addressBook = new Properties();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			ResetSender dialog = new ResetSender();
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 * @throws SocketException 
	 */
	public ResetSender() throws SocketException {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setTitle("Send reset packet");
		setBounds(100, 100, 450, 196);
		getContentPane().setLayout(new BorderLayout());
		_contentPanel.setSize(new Dimension(0, 2));
		_contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(_contentPanel, BorderLayout.CENTER);
		_contentPanel.setLayout(new MigLayout("", "[][grow]", "[][][grow][fill][]"));
		{
			JLabel lblIpAddress = new JLabel("Host/IP Address");
			_contentPanel.add(lblIpAddress, "cell 0 0,alignx trailing");
		}
		{
			_tfHost = new JTextField();
			_tfHost.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String found = _addressBook.getProperty(_tfHost.getText());
					if(found != null)
					{
						_ftfMACAddress.setText(found);
						setMessage("MAC loaded from address book");
					} else {
						setError("Not in address book");
					}
				}
			});
			_contentPanel.add(_tfHost, "flowx,cell 1 0,growx");
			_tfHost.setColumns(10);
		}
		{
			JLabel lblMacAddress = new JLabel("MAC address");
			_contentPanel.add(lblMacAddress, "cell 0 1,alignx trailing");
		}
		{
			try {
				// Each H accepts one hex digit, and unfilled positions show '_', so the text
				// always keeps its 17-character shape.
				MaskFormatter mf = new MaskFormatter("HH:HH:HH:HH:HH:HH");
			    mf.setPlaceholderCharacter('_');
				_ftfMACAddress = new JFormattedTextField(mf);
				_contentPanel.add(_ftfMACAddress, "cell 1 1,growx");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		{
			JLabel lblpressenterIn = new JLabel("<html>Press [Enter] in the host/IP address field to load MAC address if previously used</html");
			_contentPanel.add(lblpressenterIn, "cell 1 2,aligny top");
		}
		{
			JSeparator separator = new JSeparator();
			separator.setSize(new Dimension(0, 2));
			separator.setMinimumSize(new Dimension(0, 2));
			_contentPanel.add(separator, "cell 0 3 2 1,grow");
		}
		{
			_lblMsg = new JLabel("");
			_contentPanel.add(_lblMsg, "flowx,cell 0 4 2 1");
		}
		{
			JButton btnSendReset = new JButton("Reset node");
			btnSendReset.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					resetNode();
				}
			});
			_contentPanel.add(btnSendReset, "cell 1 4,alignx right");
		}
		{
			JButton btnBroadcast = new JButton("Broadcast");
			btnBroadcast.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only fills the field. The reset button then takes the broadcast path in
					// resetNode because this address resolves to four 0xff bytes.
					_tfHost.setText("255.255.255.255");
				}
			});
			_contentPanel.add(btnBroadcast, "cell 1 0");
		}
		
		// Loading comes last because a load error is shown through _lblMsg, which must already
		// exist.
		loadAddressBook();
	}
	
	private void loadAddressBook() {
		File user = new File(System.getProperty("user.home"));
		File f = new File(user, ".clb_reset.addressbook");
		// A missing file leaves the book empty with no message, which is the normal case on the
		// first run.
		if (f.isFile()) {
			try {
				Reader r = new FileReader(f);
				try {
					_addressBook.load(r);
				} finally {
					r.close();
				}
			} catch (IOException e) {
				setError("Failed to load address book: " + e.getMessage());
			}
		}
	}
	
	private void saveAddressBook() {
		File user = new File(System.getProperty("user.home"));
		File f = new File(user, ".clb_reset.addressbook");
		try {
			Writer w = new FileWriter(f);
			try {
				_addressBook.store(w, "Reset Sender address book");
			} finally {
				w.close();
			}
		} catch (IOException e) {
			setError("Failed to save address book: " + e.getMessage());
		}
	}
	
	private void resetNode() {
		try {
			InetAddress address = InetAddress.getByName(_tfHost.getText());
			String macString = _ftfMACAddress.getText();
			// 17 characters are six two-digit pairs plus five colons. An incomplete entry still
			// has 17 characters with '_' in it, and the hex parse then throws
			// NumberFormatException, which the RuntimeException branch below shows.
			if(macString == null || macString.length() != 17) throw new RuntimeException("MAC address not ok");
			
			byte[] mac = macStringToBytes(macString);
			
			byte[] resetPacket = constructResetPacket(mac);
			
			// The pair is stored and saved before sending, so it is recorded even if the send then
			// fails.
			_addressBook.setProperty(_tfHost.getText(), macString);
			saveAddressBook();
			
			// 0x1000 is port 4096. In the broadcast branch this same packet is sent through every
			// bound socket.
			DatagramPacket sendPacket = new DatagramPacket(resetPacket, resetPacket.length, address, 0x1000);
			
			// For the limited broadcast address, one copy is sent from each local IPv4 address,
			// binding that address and port 0x1000 as source. IPv6 addresses (not 4 bytes long)
			// are skipped. An address that fails does not stop the others; the last failure is
			// reported after them.
			if (Arrays.equals(address.getAddress(), new byte[] {-1, -1, -1, -1})) {
				IOException failure = null;
				for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for (InetAddress j : Collections.list(i.getInetAddresses())) {
						if (j.getAddress().length != 4) continue;
						try (DatagramSocket clientSocket = new DatagramSocket(new InetSocketAddress(j, 0x1000))) {
							clientSocket.send(sendPacket);
						} catch (IOException e) {
							failure = e;
						}
					}
				}
				if (failure != null) throw failure;
			} else {
				try (DatagramSocket clientSocket = new DatagramSocket()) {
					clientSocket.send(sendPacket);
				}
			}
			
			setMessage("Packet send");
		} catch (UnknownHostException e) {
			setError("Can't resolve host: " + e.getMessage());
		} catch (RuntimeException re) {
			// Also catches the MAC length check and hex parse errors, showing their messages
			// without a prefix.
			setError(re.getMessage());
		} catch (IOException e) {
			setError("Send error: " + e.getMessage());
		} 
	}

	private byte[] constructResetPacket(byte[] mac) {
		// 6 marker bytes, 16 copies of the 6-byte MAC (96 bytes) and a 6-byte tail make 108 bytes.
		byte[] output = new byte[6 + 6 * 16 + 6];
		
		// Prepare broadcast sync marker
		output[0] = (byte) 0xff;
		output[1] = (byte) 0xff;
		output[2] = (byte) 0xff;
		output[3] = (byte) 0xff;
		output[4] = (byte) 0xff;
		output[5] = (byte) 0xff;

		// Repeat MAC address 16 times
		for ( int i = 0; i < 16; i++ ) {
			for (int j = 0; j < 6; j++) {
				// Copy i starts after the marker at 6 + 6i, e.g. copy 1 byte 0 lands at index 12
				// and copy 15 ends at index 101.
				output[ (i * 6) + 6 + j ] = mac[j];
			}
		}

		// Add the "DieCLB" string at the end of message
		output[ output.length - 6 ] = 'D';
		output[ output.length - 5 ] = 'i';
		output[ output.length - 4 ] = 'e';
		output[ output.length - 3 ] = 'C';
		output[ output.length - 2 ] = 'L';
		output[ output.length - 1 ] = 'B';
		
		return output;
	}

	private byte[] macStringToBytes(String macString) {
		byte[] mac = new byte[6];
		for (int i = 0; i < 6; i++) {
			// Pair i starts at character 3i, skipping the colons, e.g. in "0A:1B:..." pair 1 is
			// "1B", which gives 27. Values above 127 wrap in the byte cast, so "FF" becomes -1.
			mac[i] = (byte) Integer.parseInt(macString.substring(i*3, i*3+2),16);
		}
		return mac;
	}
	
	private void setError(String message) {
		_lblMsg.setForeground(Color.RED);
		_lblMsg.setText(message);
	}
	
	private void setMessage(String message) {
		// setError turns the label red, so a normal message must restore the look-and-feel's
		// default label color.
		_lblMsg.setForeground(UIManager.getColor("Label.foreground"));
		_lblMsg.setText(message);
	}
}
