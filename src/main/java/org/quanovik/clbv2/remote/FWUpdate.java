/*
 * Writes or checks one firmware image slot in 512-byte chunks, going from the highest chunk number
 * down to chunk 0. The file is read whole into a zero-padded array, and start issues the first
 * request. Each reply then reaches UpdateHandler or VerifyHandler, which sends the next lower
 * chunk, resends the same one after a failure, or ends the run. _chunkNo, _retries, _buf and _done
 * carry this state between replies. Results reach the caller only through FWUpdateListener.
 */
package org.quanovik.clbv2.remote;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.quanovik.clbv2.remote.msg.CommandException;
import org.quanovik.clbv2.remote.msg.Response;
import org.quanovik.clbv2.remote.msg.ResponseHandler;

public class FWUpdate 
{
    /**
     * A chunk is sent at most this many times in a row: the counter resets on each success, and
     * the run stops when the tenth consecutive failure arrives.
     */
    private final static int MAX_RETRIES = 10;
    private final static int CHUNK_SIZE = 512;
    
    public interface FWUpdateListener
    {
        public void updateVerifyProgress(int done, int total);
        public void updateComplete();
        public void verifyComplete(int chunks, List<Integer> failedChunks);
        public void updateVerifyFailed(Exception ex);
    }
    
    private final int _chunks;
    /**
     * Holds the chunk currently in flight, so a retry resends the same bytes without copying
     * again.
     */
    private final byte[] _buf = new byte[CHUNK_SIZE];
    private byte[] _data;
    private final Control _ctrl;
    private final FWUpdateListener _lst;
    private final int _imgIdx;
    private int _chunkNo;
    private int _retries;
    private boolean _done;
    private List<Integer> _failedChunks;
    
    private class VerifyHandler implements ResponseHandler<Boolean>
    {
        @Override
        public void responseValue(Response<Boolean> r, Boolean value)
        {
            _retries = 0;
            // Failed chunk numbers are collected in descending order, because chunks are visited
            // from the top down.
            if (!value)
                _failedChunks.add(_chunkNo);
            if (_chunkNo > 0)
            {
                // Progress lags one chunk behind: with 4 chunks, acknowledging chunk 3 reports 0
                // of 4, chunk 1 reports 2 of 4, and chunk 0 takes the else branch and reports 4 of
                // 4.
                _lst.updateVerifyProgress(_chunks - 1 - _chunkNo, _chunks);
                try
                {
                    doBlock(true, true);
                }
                catch (Exception e)
                {
                    doFinish(true);
                    _lst.updateVerifyFailed(e);
                }
            }
            else
            {
                _lst.updateVerifyProgress(_chunks, _chunks);
                doFinish(true);
                _lst.verifyComplete(_chunks, _failedChunks);
            }
        }

        @Override
        public void responseException(Response<Boolean> r, Exception e)
        {
            _retries++;
            if (_retries < MAX_RETRIES)
            {
                try
                {
                    // next=false leaves _chunkNo and _buf unchanged, so the failed chunk is sent
                    // again.
                    doBlock(false, true);
                }
                catch (Exception e2)
                {
                    doFinish(true);
                    _lst.updateVerifyFailed(e2);
                }
            }
            else
            {
                doFinish(true);
                _lst.updateVerifyFailed(e);
            }
        }
    }
    
    private class UpdateHandler implements ResponseHandler<Void>
    {
        @Override
        public void responseValue(Response<Void> r, Void value)
        {
            _retries = 0;
            if (_chunkNo > 0)
            {
                _lst.updateVerifyProgress(_chunks - 1 - _chunkNo, _chunks);
                try
                {
                    doBlock(true, false);
                }
                catch (Exception e)
                {
                    doFinish(false);
                    _lst.updateVerifyFailed(e);
                }
            }
            else
            {
                _lst.updateVerifyProgress(_chunks, _chunks);
                doFinish(false);
                _lst.updateComplete();
            }
        }

        @Override
        public void responseException(Response<Void> r, Exception e)
        {
            _retries++;
            if (_retries < MAX_RETRIES)
            {
                try
                {
                    doBlock(false, false);
                }
                catch (Exception e2)
                {
                    doFinish(false);
                    _lst.updateVerifyFailed(e2);
                }
            }
            else
            {
                doFinish(false);
                _lst.updateVerifyFailed(e);
            }
        }
    }
    
    private final UpdateHandler _updateHandler = new UpdateHandler();
    private final VerifyHandler _verifyHandler = new VerifyHandler();
    
    private FWUpdate(Control ctrl, File bitFile, int imgIdx, FWUpdateListener lst) 
        throws IOException
    {
        if (ctrl == null) throw new NullPointerException("ctrl");
        if (bitFile == null) throw new NullPointerException("bitFile");
        if (lst == null) throw new NullPointerException("lst");
        if (imgIdx < 0 || imgIdx > 3) throw new IllegalArgumentException("imgIdx must be 0 to 3");
        
        
        // Rounds up to whole chunks: a 1300-byte file gives (1300 + 511) / 512 = 3 chunks and a
        // 1536-byte _data whose last 236 bytes stay zero.
        this._chunks = (int)((bitFile.length() + CHUNK_SIZE - 1) / CHUNK_SIZE);
        this._data = new byte[this._chunks * CHUNK_SIZE];
        this._ctrl = ctrl;
        
        readFile(bitFile);
        
        this._imgIdx = imgIdx;
        this._lst = lst;
        this._done = false;
    }
    
    private void readFile(File file) throws IOException
    {
        DataInputStream dis = new DataInputStream(
            new BufferedInputStream(new FileInputStream(file)));
        
        // Fills only the file's length; readFully throws EOFException if fewer bytes can be read.
        dis.readFully(this._data, 0, (int)file.length());
        
        dis.close();
    }
    
    private void start(boolean verify) throws IOException, CommandException
    {        
        this._ctrl.setBatchMode(false);
        
        try
        {
            // A CommandException from this request is ignored and the run continues; other
            // exceptions reach the caller.
            this._ctrl.sys.stopGolden().get();
        }
        catch (CommandException e)
        {
            // ignore
        }
        
        if (!verify)
        {
            this._ctrl.sys.startUpdate(_imgIdx, _chunks).get();
            // _buf has not been filled yet, so this sends chunk 0 as all zeros; the real chunk 0
            // is sent last, when _chunkNo reaches 0.
            this._ctrl.sys.sendUpdate(0, _buf).get();
        }
        
        // Starting one past the last chunk lets the first doBlock(true, ...) decrement to _chunks
        // - 1 and load that chunk.
        _chunkNo = this._chunks;
        _retries = 0;
        if (verify)
        {
            _failedChunks = new ArrayList<>();
            doBlock(true, true);
        }
        else
        {
            doBlock(true, false);
        }
    }
    
    private void doBlock(boolean next, boolean verify) throws IOException
    {
        // Once doFinish has set _done, further calls from the handlers send nothing.
        if (_done) return;
        
        if (next)
        {
            this._chunkNo--;
            // With a zero-length file _chunks is 0, so this first decrement gives -1 and arraycopy
            // throws IndexOutOfBoundsException back to start's caller.
            System.arraycopy(this._data, CHUNK_SIZE * this._chunkNo, 
                this._buf, 0, CHUNK_SIZE);
        }
        
        
        if (verify)
        {
            this._ctrl.sys.verify(this._imgIdx, this._chunkNo, this._buf)
                .setHandler(this._verifyHandler);
        }
        else
        {
            this._ctrl.sys.sendUpdate(this._chunkNo, this._buf)
                .setHandler(this._updateHandler);
        }
    }
    
    private void doFinish(boolean verify)
    {
        try
        {
            _done = true;
            // Only an update run is closed with endUpdate; its failure is ignored like any other
            // here, so the handler still notifies the listener after doFinish.
            if (!verify)
            {
                try
                {
                    this._ctrl.sys.endUpdate();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
            this._ctrl.setBatchMode(false);
        }
        catch (Exception e) 
        {
            
        }
    }
    
    public static void updateImage(Control ctrl, File bitFile, int imgIdx, FWUpdateListener lst) 
        throws IOException, CommandException
    {
        FWUpdate fwu = new FWUpdate(ctrl, bitFile, imgIdx, lst);
        
        fwu.start(false);
    }
    
    public static void verifyImage(Control ctrl, File bitFile, int imgIdx, FWUpdateListener lst) 
        throws IOException, CommandException
    {
        FWUpdate fwu = new FWUpdate(ctrl, bitFile, imgIdx, lst);
        
        fwu.start(true);
    }
}
