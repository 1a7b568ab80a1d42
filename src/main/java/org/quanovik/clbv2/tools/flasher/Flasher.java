/*
 * Writes or verifies one firmware image on a board from the command line. update and verify hand
 * the file to FWUpdate with this object as listener, then block on its monitor until a completion
 * or failure callback calls done(), which sets _done and wakes them. Progress lines print at most
 * about once a second, timed by _to. Only the word golden selects image 0, which is unlocked
 * first.
 */
package org.quanovik.clbv2.tools.flasher;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.quanovik.clbv2.remote.Control;
import org.quanovik.clbv2.remote.FWUpdate;
import org.quanovik.clbv2.remote.msg.CommandException;

public class Flasher implements FWUpdate.FWUpdateListener {

	private Control _ctrl;
	private boolean _done;
	/**
	 * Time after which the next progress line may print; each printed line moves it 1000 ms on.
	 */
	private long _to;
	
	public Flasher(String ip) throws Exception {
		
		_ctrl = new Control(ip);
		_ctrl.sys.ping().get();
	}
	
	private void close() {
		
		try {
			_ctrl.close();
		} catch (InterruptedException e) {
		}
	}
	
	private void update(int imgIdx, File f) throws IOException, InterruptedException, CommandException {

		if (!f.isFile())
			throw new IOException(String.format("File: %s does not exist", f.getName()));
		
		if (imgIdx < 0 || imgIdx > 3)
			throw new IllegalArgumentException("Image must be 1 to 3 or golden");
		
		if (imgIdx == 0) {
			try {
				// A failed unlock is only reported; the update still goes ahead.
				_ctrl.sys.unlockGolden().get();
			} catch (CommandException e) {
				System.out.println("Could not unlock golden image, old version?");
			}
		}
			
		// Reset before the update starts, so a done() that comes before updateImage returns is
		// kept. Set to now so the first progress line prints at once.
		_done = false;
		_to = System.currentTimeMillis();

		FWUpdate.updateImage(_ctrl, f, imgIdx, this);

		// Checking _done under the same monitor that done() locks means a callback that fires
		// before wait() begins is not missed.
		synchronized (this) {
			
			while (!_done)
				wait();
		}
	}

	private void verify(int imgIdx, File f) throws IOException, InterruptedException, CommandException {

		if (!f.isFile())
			throw new IOException(String.format("File: %s does not exist", f.getName()));
		
		if (imgIdx < 0 || imgIdx > 3)
			throw new IllegalArgumentException("Image must be 0 to 3");
		
		_done = false;
		_to = System.currentTimeMillis();

		FWUpdate.verifyImage(_ctrl, f, imgIdx, this);
		
		synchronized(this) {
			while (!_done)
				wait();
		}
	}

	public static void main(String[] args) {

		if (args.length != 4) {
			System.out.println("flasher <ip> [update|verify] <imgno> <image-file>");
			return;
		}
		
		Flasher f = null;		
		int imgNo;
		if (args[2].equals("golden"))
			imgNo = 0;
		else {
			imgNo = Integer.parseInt(args[2]);
			// A numeric 0 becomes -1 so update and verify reject it with IllegalArgumentException.
			if (imgNo == 0)
				imgNo = -1;
		}
		
		try {
			f = new Flasher(args[0]);

			if (args[1].equals("update")) 
				f.update(imgNo, new File(args[3]));
			else if (args[1].equals("verify"))
				f.verify(imgNo, new File(args[3]));
			
		} catch (Exception e) {
			e.printStackTrace();
			// Exits at once on any failure, so the connection is closed only after a successful
			// run.
			System.exit(1);
		}
		
		if (f != null)
			f.close();
	}

	@Override
	public void updateVerifyProgress(int chunk, int chunkMax) {

		float f = 100.0f * chunk / chunkMax;
		// The last chunk always prints, so 100% shows even inside the one-second window.
		if (_to < System.currentTimeMillis() || chunk == chunkMax) {
			_to += 1000;
			System.out.printf("Chunk %5d of %5d: %5.1f%%\n", chunk, chunkMax, f);
		}
	}

	@Override
	public void updateComplete() {
		System.out.println("Completed!");
		done();
	}

	@Override
	public void verifyComplete(int chunkMax, List<Integer> failedChunks) {

		if (failedChunks.size() == 0) 
			System.out.println("Verify complete, No errors detected");
		else {
			System.out.println("Verify complete, image is not the same");
			
			if (failedChunks.size() < 10) {
				for (int i = 0; i < failedChunks.size(); i++) 
					System.out.printf("%5d: %08x\n", i+1, failedChunks.get(i));
			} else {
				
				// With 10 or more mismatches only the first five and last four are listed; e.g.
				// with 12, entries 1 to 5 and 9 to 12.
				for (int i = 0; i < 5; i++) 
					System.out.printf("%5d: %08x\n", i+1, failedChunks.get(i));

				System.out.println("...");
				for (int i = -4; i < 0; i++) 
					System.out.printf("%d: %08x\n", failedChunks.size() + i + 1, failedChunks.get(failedChunks.size() + i));
							
			}
			System.out.printf("Total mismatches: %d of %d\n", failedChunks.size(), chunkMax);
		}
		
		done();
	}

	@Override
	public void updateVerifyFailed(Exception e) {

		System.out.printf("Failed! %s\n", e.getMessage());
		done();
	}

	private synchronized void done() {
		
		_done = true;
		notifyAll();
	}

}
