package com.oblerex.acuconf9.service;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues the encoded frames the engine hands to DecodeVideo and decodes them on a thread of its
 * own through one VideoDecoderMgr, so the engine never waits on a codec. The thread starts with
 * the first Decode, and again with the first Decode after Release.
 */
public class ThreadDecoderMgr implements Runnable {

	private static final String TAG = "ThreadDecoderMgr";

	private ConferenceMediator mMediator = null;
	private VideoDecoderMgr mDecoderMgr = new VideoDecoderMgr();
	private LinkedBlockingQueue<VideoPack> mQueue = new LinkedBlockingQueue<VideoPack>();
	private Thread mThread = null;
	// Set once a pack reached the decoders, cleared when Release frees them. Written by the
	// decode thread and read by Release after the join.
	private boolean mHasDecoders = false;

	public ThreadDecoderMgr(ConferenceMediator mediator) {
		mMediator = mediator;
	}

	/**
	 * data is copied, so the caller may reuse it. width and height, the size the engine shows the
	 * video at, are not needed for decoding.
	 */
	public synchronized void Decode(byte[] data, int frame_width, int frame_height, boolean is_key_frame,
			int user_id, int entry_id, int width, int height) {
		// An encoded frame has no colour space. The pack's colour value reaches ConfVideoDecoder
		// as its video type, so it carries NORMAL_VIDEO too.
		mQueue.offer(new VideoPack(data, frame_width, frame_height, is_key_frame,
				ConfVideoDecoder.NORMAL_VIDEO, user_id, entry_id, ConfVideoDecoder.NORMAL_VIDEO));
		if (mThread == null) {
			mThread = new Thread(this, TAG);
			mThread.start();
		}
	}

	/**
	 * Stops the thread, drops the frames still queued and releases the decoders' codecs. Nothing
	 * is released when no frame reached the decoders since the last Release.
	 */
	public synchronized void Release() {
		if (mThread != null) {
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "decode thread possibly still running");
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
		mQueue.clear();

		if (mHasDecoders) {
			mDecoderMgr.Release();
			mHasDecoders = false;
		}
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				VideoPack pack = mQueue.take();
				mHasDecoders = true;
				try {
					mDecoderMgr.Decode(pack.mVideoData, 0, pack.mVideoData.length, pack.mIsKeyFrame,
							pack.mWidth, pack.mHeight, pack.mUserId, pack.mColorSpace, mMediator);
				} catch (RuntimeException e) {
					// A frame the codec rejects is dropped; the thread goes on with the next one.
					Log.e(TAG, "decode failed", e);
				}
			}
		} catch (InterruptedException e) {
			// Release interrupts the wait on an empty queue.
		}
	}
}
