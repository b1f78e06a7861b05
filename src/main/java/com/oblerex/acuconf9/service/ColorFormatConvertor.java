/*
 * Static helpers that reorder the chroma bytes of YUV 4:2:0 frames between the YV12, NV21, NV12
 * and I420 layouts. They also turn packed 4:2:2 data, or NV12 with padded rows, into I420. The
 * plain 4:2:0 converters copy the width*height luma plane as it is and then move the quarter-size
 * U and V samples; their sizes come only from width and height. Most helpers write into an output
 * array the caller supplies, while NV12ToYUV420 and YUV420ToNV allocate and return a new one.
 */
package com.oblerex.acuconf9.service;

public class ColorFormatConvertor {
	
	// Convert YV12 to YUV420 packed semi-planar (NV12)
	public static byte[] YV12toYUV420PackedSemiPlanar(final byte[] input,
			final byte[] output, final int width, final int height)
	{
	    // For a 4x2 frame, frameSize is 8 and qFrameSize is 2; YV12 holds V at 8..9 and U at
	    // 10..11, and the loop writes U0 V0 U1 V1 into 8..11.
	    final int frameSize = width * height;
	    final int qFrameSize = frameSize / 4;

	    System.arraycopy(input, 0, output, 0, frameSize); // Y

	    for (int i = 0; i < qFrameSize; i++) {
	        output[frameSize + i * 2] = input[frameSize + qFrameSize + i]; // Cb (U)
	        output[frameSize + i * 2 + 1] = input[frameSize + i]; // Cr (V)
	    }
	    // Returns the same output array that was passed in.
	    return output;
	}
	
	// Convert NV21 to NV12
	public static byte[] NV21toYUV420SemiPlanar(final byte[] input,
			final byte[] output, final int width, final int height)
	{
	    final int frameSize = width * height;
	    final int qFrameSize = frameSize / 4;

	    System.arraycopy(input, 0, output, 0, frameSize); // Y

	    // NV21 stores V before U in each pair, so swapping every pair gives NV12. tmpV saves the V
	    // byte first, which keeps the swap correct even when input and output are the same array.
	    for (int i = 0; i < qFrameSize; i++) {
	        byte tmpV = input[frameSize + i * 2]; // Cr (V)
	        output[frameSize + i * 2] = input[frameSize + i * 2 + 1]; // Cb (U)
	        output[frameSize + i * 2 + 1] = tmpV;
	    }
	    return output;

	}

	/**
	 * Returns -1 without writing when either array is null, otherwise 0. It splits each VU pair
	 * into the U plane at size and the V plane at size+quarter.
	 */
	public static int nv21_to_i420(byte[] src, byte[] dst, int width, int height)  {
		if (dst == null || src == null)  {
			return -1;
		}
		int size = width * height;
	    int quarter = size / 4;
	    int u = size + 0;
	    int v = u + quarter;
	    
	    System.arraycopy(src, 0, dst, 0, size);
		// For a 4x2 frame, the source pairs at 8..11 are V0 U0 V1 U1, and dst gets U0 U1 at 8..9
		// and V0 V1 at 10..11.
		for ( int i = 0; i < quarter; ++i )	{
			int srcIndex = i*2 + size; 
			dst[u + i] = src[srcIndex + 1];
			dst[v + i] = src[srcIndex];
		}
		
		return 0;
	}
	
	/**
	 * YV12 is already planar but stores V first. The two loops place U directly after luma and V
	 * after U, producing I420, and the method always returns 0.
	 */
	public static int yv12_to_i420(byte[] src, byte[] dst, int width, int height) {
		int size = width * height;
	    int quarter = size / 4;
	    
	    int number = size;
	    System.arraycopy(src, 0, dst, 0, size);
		for (int i = 0; i < quarter; i++)
		{
		    dst[number + i] = src[number + quarter + i]; // Cb (U)
		}
		number += quarter;
		for (int i = 0; i < quarter; i++)
		{
		    dst[number + i] = src[size + i]; // Cr (V)
		}
		return 0;
	}
	
    // Swaps the interleaved chroma bytes; returns the index of the last chroma byte written
    public static int samsungDeviceNV21Convert(byte[] input, byte[] output, int width, int height)
    {
        final int frameSize = width * height;
        final int qFrameSize = frameSize / 4;
        int framecount = 0;
        int lastIndex = 0;

        System.arraycopy(input, framecount, output, framecount, frameSize); // Y
        framecount += frameSize;

        for (int i = 0; i < qFrameSize; i++)
        {
            output[framecount + i * 2] = input[framecount + i * 2 + 1]; // Cb (U)
            output[framecount + i * 2 + 1] = input[framecount + i * 2]; // Cr (V)
            lastIndex = framecount + i * 2 + 1;
        }

        // For a 4x2 frame, qFrameSize is 2, so lastIndex is 8+2+1=11, the final byte of the
        // 12-byte frame. A frame under 4 pixels skips the loop and returns 0.
        return lastIndex;
    }
	
	/**
	 * Reads packed 4:2:2 in 4-byte groups of Y U Y V, two rows at a time, so the input spans
	 * 2*width*height bytes. Each group yields two luma bytes per row, plus one U and one V
	 * averaged over the row pair. The I420 output has U at itemSize and V at 5*itemSize/4.
	 */
	public static void yuv422_to_yuv420(byte[] yuv422 , byte[] yuv420 , int width , int height) {
        int itemSize = width * height;
        int nPos = 0;
        int nI420Pos = 0;
        int nI420UPos = itemSize;
        int nI420VPos = 5 * itemSize / 4;
        for (int i = 0; i < height; i+=2) {
            nPos = i * width * 2;
            int nNextPos = (i+1) * width * 2;
            nI420Pos = i * width;
            int nNextI420Pos = (i+1) * width;
            // With width 4, each packed row is 8 bytes, so j takes 0 and 4. That is two groups per
            // row, giving 4 luma bytes per row and 2 U plus 2 V per row pair.
            for (int j = 0; j < width * 2; j+=4) {
                 byte y2 = yuv422[nPos++];
                 byte u2 = yuv422[nPos++];
                 byte y1 = yuv422[nPos++];
                 byte v2 = yuv422[nPos++];
                  
                 byte y4 = yuv422[nNextPos++];
                 byte u4 = yuv422[nNextPos++];
                 byte y3 = yuv422[nNextPos++];
                 byte v4 = yuv422[nNextPos++];
                  
                 //填入写一个420buffer
                 //先写入Y
                 yuv420[nI420Pos++] = y2;
                 yuv420[nI420Pos++] = y1;
                  
                 yuv420[nNextI420Pos++] = y4;
                 yuv420[nNextI420Pos++] = y3;
                  
                 //U+U2 / 2
                 yuv420[nI420UPos++] = (byte)(((u2 & 0xff) + (u4 & 0xff)) / 2);
                 // As in the U line above, masking with 0xff treats each byte as unsigned before
                 // averaging: 200 (stored as -56) and 100 give 150, where signed math would give
                 // 22.
                 yuv420[nI420VPos++] = (byte)(((v2 & 0xff) + (v4 & 0xff)) / 2);
            }  
        } 
    }
	
	/**
	 * De-interleaves NV12's UV pairs, U first, into the U and V planes of I420, and always returns
	 * 0.
	 */
	public static int nv12_to_i420(byte[] input, byte[] output, int width, int height)   {
		int size = width * height;
	    int quarter = size / 4;
	    int u = size + 0;
	    int v = u + quarter;
	    
	    int number = size;
	    System.arraycopy(input, 0, output, 0, size);
        for (int i = 0; i < quarter; i++) {
            int inputIndex = number + i * 2;
            output[u + i] = input[inputIndex];     // Cb (U)
            output[v + i] = input[inputIndex + 1]; // Cr (V)
        }
       	return 0;
	}
	
	/**
	 * Builds a new I420 frame of mSourceWidth by mSourceHeight from NV12 data whose rows are
	 * mDestWidth bytes apart and whose UV rows start at row mWidthCrop. The bytes at the end of
	 * each row beyond mSourceWidth are dropped.
	 */
	public static byte[] NV12ToYUV420(int mSourceWidth, int mSourceHeight, int mDestWidth, int mWidthCrop, byte[] i420_data){
		int ySizeDest = mSourceWidth * mSourceHeight;
		int uvSizeDest = ySizeDest/4;
		int requiredSize = (ySizeDest*3)/2;
		// Create a new array, of the correct size, to hold i420
		byte[] i420_cropped = new byte[requiredSize];     
		// Cursors
		int iCurSrcUV = 0;
		int iCurDestU = ySizeDest;
		int iCurDestV = ySizeDest + uvSizeDest;
		// Copy the Y rows; the source row stride is mDestWidth
		for(int iHeight=0; iHeight<mSourceHeight;iHeight+=1){
			System.arraycopy(i420_data, iHeight * mDestWidth, i420_cropped, iHeight * mSourceWidth, mSourceWidth);
		}
		// Split the interleaved UV rows, which start at source row mWidthCrop, into U and V planes
		for(int iHeight=0; iHeight<mSourceHeight/2;iHeight+=1){
			// For a 4x2 frame with mDestWidth 8 and mWidthCrop 2, the Y rows come from offsets 0
			// and 8, and the single UV row comes from offset 16, whose first four bytes give U0 V0
			// U1 V1.
			iCurSrcUV = (mWidthCrop + iHeight) * mDestWidth;
			for (int iWidth=0;iWidth<mSourceWidth/2;iWidth++){
				i420_cropped[iCurDestU++] = i420_data[iCurSrcUV++];
				i420_cropped[iCurDestV++] = i420_data[iCurSrcUV++];
			}
		}
		return i420_cropped;
	}
	
	public static void NV21ToNV12(byte[]nv21, byte[]nv12, int width, int height) {
        if (nv21 == null || nv12 == null) 
        	return;
        int framesize = width * height;
        int i = 0, j = 0;
        System.arraycopy(nv21, 0, nv12, 0, framesize);
        for (i = 0; i < framesize; i++) {
            nv12[i] = nv21[i];
        }
        // j steps by 2 over the framesize/2 chroma bytes. This loop puts each pair's second byte
        // first, and the next loop puts its first byte second, turning VU into UV.
        for (j = 0; j < framesize / 2; j += 2) {
            nv12[framesize + j] = nv21[j + framesize+1];
        }
        for (j = 0; j < framesize / 2; j += 2) {
            nv12[framesize + j+1] = nv21[j + framesize];
        }
    }
	
	/**
	 * Allocates an output as long as yuv and interleaves the U plane (at framesize) with the V
	 * plane (at framesize*5/4). reverseUV false writes U then V (NV12), and true writes V then U
	 * (NV21).
	 */
	public static   byte [] YUV420ToNV(int width,int height,byte[]yuv,boolean reverseUV)
    {
        byte[]out=new byte[yuv.length];
        int framesize=width*height;
        int i=0,j=0;
        System.arraycopy(yuv, 0, out, 0, framesize);
        int offsetV=framesize+framesize/4;
        int offsetU=framesize;
        int quarter = framesize/4;
        if(!reverseUV)
            for(j=0,i=framesize;j<quarter;j++,i+=2,offsetV++,offsetU++)
            {
                out[i]=yuv[offsetU];
                out[i+1]=yuv[offsetV];
            }
        else
            for(j=0,i=framesize;j<quarter;j++,i+=2,offsetV++,offsetU++)
            {
                out[i]=yuv[offsetV  ];
                out[i+1]=yuv[offsetU];
            }
          
        return out;
    }
}
