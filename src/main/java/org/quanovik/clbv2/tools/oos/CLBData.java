/*
 * Parses one board packet from a big-endian stream. The fixed header is eight ints followed by 8
 * skipped bytes, 40 bytes in all. The body then depends on dType: monitoring packets carry 31
 * per-channel counts, while TDC packets carry 6-byte hits whose first byte is counted as the
 * channel in hitCounts. Unknown types leave every count at zero, and a stream that ends early
 * throws EOFException.
 */
package org.quanovik.clbv2.tools.oos;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class CLBData {
	public static final int TDC_DATA = 0x54544443; //'TTDC';
	public static final int MON_DATA = 0x544d4348; //'TMCH';
	
	public int dType;
	public int runNo;
	public int udpSeq;
	public int tsUTC;
	public int tsFine;
	public int domId;
	public int hrVetoTimeValid;
	public int fifoFullTrailer;
	public int[] hitCounts;
	
	public CLBData(DataInputStream dis) throws IOException {
		hitCounts = new int[31];
				
		dType = dis.readInt();
		runNo = dis.readInt();
		udpSeq = dis.readInt();
		tsUTC = dis.readInt();
		tsFine = dis.readInt();
		domId = dis.readInt();
		hrVetoTimeValid = dis.readInt();
		fifoFullTrailer = dis.readInt();				
		dis.skip(8);
		
		switch (dType) {
			case MON_DATA: {
				processMonData(dis);
				break;
			}
			
			case TDC_DATA: {
				processTDCData(dis);
				break;
			}
			
			default:
				break;
		}
	}

	public String toString() {
		return String.format("Dtype=%08x, DomId=%06x, Run=%d, HitCounts=%d", dType, domId, runNo, Arrays.stream(hitCounts).sum());
	}
	
	private void processMonData(DataInputStream dis) throws IOException {
		// Reads 31 ints, which is 124 bytes after the header.
		for(int i = 0; i < hitCounts.length; i++)
			hitCounts[i] = dis.readInt();
	}
	
	private void processTDCData(DataInputStream dis) throws IOException {
		// Relies on available() returning all remaining bytes, which the in-memory stream from the
		// receiver does; integer division drops a partial trailing hit, so 100 remaining bytes
		// give 16 hits and 4 bytes are ignored.
		int hits = dis.available()/6; //Each hit takes 6 bytes
		
		for(int i = 0; i < hits; i++) {
			int ch = dis.read();
			
			// Channel bytes of 31 or more are not counted; at end of stream read() returns -1,
			// which also fails this test.
			if(ch >= 0 && ch < hitCounts.length) {
				hitCounts[ch]++;
			}
			dis.skipBytes(5); //skip the remainder
		}
	}
}
