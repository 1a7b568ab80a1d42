package org.quanovik.clbv2.tools;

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
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

/**
 * CLI program to reset nodes with the reset-packet.
 * 
 */
public class ResetSenderCLI
{
	private Properties _addressBook = new Properties();
	
	private static void printUsage()
	{
		System.out.println("resetsendercli <ip> [<mac>]");
	}
	
	public static void main(String[] args)
	{
		if(args.length == 0) {
			printUsage();
			return;
		}

		if(args.length != 1 && args.length != 2) {
			printUsage();
		}
		else {
			final String host = args[0];
			final String mac;

			if(args.length == 2)
				mac = args[1];
			else
				mac = null;			

			ResetSenderCLI cli = new ResetSenderCLI();
			cli.loadAddressBook();
			cli.resetNode(host, mac);
			cli.saveAddressBook();
		}
	}
	
	/**
	 * Reads-in the MAC address book file.
	 * The file should be in the home-folder called ~/.clb_reset.addressbook.
	 */
	public void loadAddressBook()
	{
		File user = new File(System.getProperty("user.home"));
		File f = new File(user, ".clb_reset.addressbook");
		
		// A missing file just leaves the address book empty.
		if(!f.isFile())
			return;
		
		try {
			Reader r = new FileReader(f);
			
			try {
				_addressBook.load(r);
			}
			finally {
				r.close();
			}
		}
		catch(IOException ioe) {
			System.err.println(ioe.getMessage());
		}
	}
	
	/**
	 * Writes the MAC address book file.
	 */
	public void saveAddressBook()
	{
		File user = new File(System.getProperty("user.home"));
		File f = new File(user, ".clb_reset.addressbook");
		
		try {
			Writer w = new FileWriter(f);
			
			try {
				_addressBook.store(w, "Reset Sender address book");
			}
			finally {
				w.close();
			}
		}
		catch(IOException ioe) {
			System.err.println(ioe.getMessage());
		}
	}
	
	/**
	 * Called to send the reset-packet.
	 * Do a reset:
	 *   - Get the MAC from the <code>macString</code> arg
	 *   - Get the MAC from the address book file (based on the host name/IP)
	 *   - Send a broadcast reset (indicated by host = 255.255.255.255)
	 * @param host The host name/IP to reset.
	 * @param macString The MAC address (may be null to get from the address book)
	 */
	public void resetNode(String host, String macString)
	{
		try {
			if(macString == null) {
				// Without a MAC argument, the host string must match an address-book key exactly,
				// so a name and its IP are separate entries.
				if(!_addressBook.containsKey(host)) {
					throw new RuntimeException("IP has no known MAC, please specify");
				}
				
				macString = _addressBook.getProperty(host);
			}
			
			InetAddress address = InetAddress.getByName(host);

			// Only the length is checked, for the "aa:bb:cc:dd:ee:ff" form. The separator
			// characters are never looked at, and bad hex digits throw NumberFormatException,
			// which is reported as a RuntimeException.
			if(macString ==  null || macString.length() != 17) {
				throw new RuntimeException("MAC address not ok");
			}
			
			byte[] mac = macStringToBytes(macString);

			// The packet is 108 bytes: 6 bytes of 0xFF, the 6-byte MAC repeated 16 times (96
			// bytes, offsets 6 to 101), then 6 ASCII marker bytes at offsets 102 to 107.
			byte resetPacket[] = constructResetPacket(mac);
			
			// The MAC is stored before anything is sent, so a MAC given on the command line is
			// remembered even if the send then fails.
			_addressBook.setProperty(host, macString);
			saveAddressBook();
			
			DatagramPacket sendPacket = new DatagramPacket(resetPacket, 
					   resetPacket.length, 
					   address, 
					   4096);
			
			if(Arrays.equals(address.getAddress(), new byte[] { -1, -1, -1, -1} )) {
				// Send reset on all IPv4 interfaces; one that fails does not stop the others, and
				// the last failure is reported after them
				IOException failure = null;
				for(NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for(InetAddress j : Collections.list(i.getInetAddresses())) {
						if(j.getAddress().length != 4) continue;
						// Send a reset packet on each interface
						try(DatagramSocket clientSocket = new DatagramSocket(new InetSocketAddress(j, 4096))) {
							clientSocket.send(sendPacket);
						}
						catch(IOException e) {
							failure = e;
						}
					}
				}
				if(failure != null) throw failure;
			}
			else {
				// Send reset on OS determined interface
				try(DatagramSocket clientSocket = new DatagramSocket()) {
					clientSocket.send(sendPacket);
				}
			}
			
			System.out.println("Packet sent");
		}
		catch(UnknownHostException uhe) {
			System.err.println("Can't resolve host: " + uhe.getMessage());
		}
		catch(RuntimeException re) {
			System.err.println(re.getMessage());
		}
		catch(IOException ioe) {
			System.err.println("Send error: " + ioe.getMessage());
		}
	}
	
	private byte[] constructResetPacket(byte[] mac)
	{
		byte[] output = new byte[108];
		
		// Broadcast prefix, 16 times the MAC, + text
		output[0] = -1; output[1] = -1; output[2] = -1;	output[3] = -1; output[4] = -1;	output[5] = -1;

		for(int i = 0; i < 16; i++)
		{
			for(int j = 0; j < 6; j++)
			{
				// Copy i starts at offset 6 + 6*i, so the 16th copy ends at offset 101.
				output[i * 6 + 6 + j] = mac[j];
			}
		}
		
		// ASCII for reset (magic)
		output[output.length - 6] = 'D'; 
		output[output.length - 5] = 'i';
		output[output.length - 4] = 'e';
		output[output.length - 3] = 'C';
		output[output.length - 2] = 'L';
		output[output.length - 1] = 'B';

		return output;		
	}
	
	private byte[] macStringToBytes(String macString)
	{
		byte mac[] = new byte[6];

		for (int i = 0; i < 6; i++)
			mac[i] = (byte)Integer.parseInt(macString.substring(i*3, i*3+2), 16);

		return mac;
	}

}
