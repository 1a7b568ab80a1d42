package org.quanovik.clbv2.standin;

/** Test helper: sets a variable that the client cannot write (floats) on a stand-in board. */
public class Boards {

	public static void setFloats(BoardStandIn board, int id, float... values) {
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(4 * values.length);
		for (float v : values) {
			bb.putFloat(v);
		}
		board.setVar(id, bb.array());
	}
}
