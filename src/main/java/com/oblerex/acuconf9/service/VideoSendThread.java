/*
 * Runs a background loop that takes frames from a blocking queue and passes each to the activity's
 * SendVideo, together with the stored buffer size, dimensions and color space. SetVideoInfo and
 * the loop share mLock, so the settings cannot change partway through one send. Until SetVideoInfo
 * runs, frames go out with zero sizes. Start launches the thread once, and Stop clears the running
 * flag and interrupts a blocked take so the loop can exit.
 */
package com.oblerex.acuconf9.service;

import android.graphics.ImageFormat;

import com.oblerex.acuconf9.MainActivity;

import java.util.concurrent.ArrayBlockingQueue;

public class VideoSendThread implements Runnable {

    private boolean mRunning = false;
    private ArrayBlockingQueue<byte[]> m_queue = null;
    private ArrayBlockingQueue<byte[]> mPendingLinkeQueue = null;
    private ArrayBlockingQueue<byte[]> mFreeLinkeQueue = null;
    private Thread mThread = null;
    private ConferenceMediator mMediator = null;
    private MainActivity mContext = null;

    private int m_video_width = 0;
    private int m_video_height = 0;
    private int m_buffer_size = 0;
    private int m_preview_fmt = ImageFormat.NV21;

    private final Object mLock  = new Object();

    public VideoSendThread(ArrayBlockingQueue<byte[]> queue, ConferenceMediator mediator, MainActivity context) {
        m_queue = queue;
        mMediator = mediator;
        mContext = context;
    }

    public VideoSendThread(ArrayBlockingQueue<byte[]> emptyQueue, ArrayBlockingQueue<byte[]> pendingQueue, ConferenceMediator mediator, MainActivity context) {
        mFreeLinkeQueue = emptyQueue;
        mPendingLinkeQueue = pendingQueue;
        // Frames are taken from the pending queue.
        m_queue = pendingQueue;
        mMediator = mediator;
        mContext = context;
    }

    public void SetVideoInfo(int video_width, int video_height, int buffer_size, int preview_fmt) {
        synchronized (mLock) {
            m_video_width = video_width;
            m_video_height = video_height;
            m_buffer_size = buffer_size;
            m_preview_fmt = preview_fmt;
        }
    }

    /**
     * Maps the preview format to a VideoUtil color-space code. NV21 and any unrecognised format
     * give CSP_NV21, and YV12 gives CSP_YV12. Every branch assigns, so the CSP_I420 starting value
     * is never returned.
     */
    public int GetOutputColorSpace() {
        int color_space = VideoUtil.CSP_I420;

        switch (m_preview_fmt) {
            case ImageFormat.NV21:
                color_space = VideoUtil.CSP_NV21;
                break;

            case ImageFormat.YV12:
                color_space = VideoUtil.CSP_YV12;
                break;

            default:
                color_space = VideoUtil.CSP_NV21;
                break;
        }

        return color_space;
    }

    /**
     * A thread is created only while mThread is null; Stop does not clear it, so calling Start
     * again after Stop starts nothing.
     */
    public void Start() {
        if (mThread == null) {
             mRunning = true;
             mThread = new Thread(this);
             mThread.start();
        }
    }
    
    public boolean isVideoSizeValid() {
        boolean isValid = false;
        synchronized (mLock) {
            if (m_video_height != 0 && m_video_width != 0) {
                isValid = true;
            }
        }
        return isValid;
    }

    public void Stop() {
        mRunning = false;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    @Override
    public void run() {
        while(mRunning) {
    		try {
                if (mMediator != null) {
                    // take blocks until a frame is queued; an interrupt from Stop arrives here as
                    // InterruptedException.
                    byte[] data = m_queue.take();
                    // Holding mLock across the send keeps width, height, buffer size and format
                    // consistent for this frame; SetVideoInfo waits until the send returns.
                    synchronized (mLock) {
                        mContext.SendVideo(data, m_buffer_size, m_video_width, m_video_height, GetOutputColorSpace());
                    }
                }
			} catch (InterruptedException e) {
				// The exception is printed and the loop re-checks mRunning, so an interrupt
				// without Stop does not end the thread.
				e.printStackTrace();
			}
    	}
    }
}
