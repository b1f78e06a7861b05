/*
 * Bundles one frame's bytes with its size, color format, key-frame flag, user id, index and type.
 * The constructor copies the whole data array, so later writes to the caller's buffer do not reach
 * the pack.
 */
package com.oblerex.acuconf9.service;

public class VideoPack {
    public int mUserId;
    public int mVideoType;
    public int mWidth;
    public int mHeight;
    public int mColorSpace;
    public byte[] mVideoData;
    public boolean mIsKeyFrame;
    public int mIndex;

    public VideoPack(byte[] data, int width, int height, boolean is_key_frame, int colorfmt, int user_id, int index, int video_type) {
        mVideoData = new byte[data.length];
        System.arraycopy(data, 0, mVideoData, 0, data.length);
        mWidth = width;
        mHeight = height;
        mColorSpace = colorfmt;
        mIsKeyFrame = is_key_frame;
        mUserId = user_id;
        mIndex = index;
        mVideoType = video_type;
    }
}
