/*
 * Static helpers that read an android.hardware.Camera's parameters. Each check scans a supported
 * list for a preview size, a picture or preview format, or a frame-rate range, and getBestSize
 * picks the closest supported preview size. Every method fetches the parameters anew on each call
 * and sets nothing on the camera.
 */
package com.oblerex.acuconf9;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;

import java.util.List;

public class CameraUtil
{
    final static String TAG = "CameraUtil";
	
	/**
	 * Logs the current preview and picture sizes, then returns true only for an exact width and
	 * height match; an empty list gives false.
	 */
	static public boolean isSupportPreviewSize(Camera c, int width, int height)
	{
		Parameters params = c.getParameters();

		Size sz = params.getPreviewSize();
		Log.d(TAG, "current preview size: " + sz.width + ", " + sz.height); 
		
		sz = params.getPictureSize();
		Log.d(TAG, "current size: " + sz.width + ", " + sz.height); 
				
		List<Size> sizes = params.getSupportedPreviewSizes();
		if (sizes.size() > 0)
		{
			for (Size s : sizes)
			{
				if (s.width == width && s.height == height)
				{
					return true;
				}
			}
		}
		
		return false;
	}

	static public boolean isSupportPictureFmt(Camera c, int fmt)
	{
		Parameters p = c.getParameters();
		
		for (Integer val : p.getSupportedPictureFormats())
		{
			Log.d(TAG, "supported format: " + val.intValue()); 
		    if (val.intValue() == fmt)
				return true;
		}
		
		return false;
	}

	static public boolean isSupportPreviewFmt(Camera c, int fmt)
	{
		Parameters p = c.getParameters();
		for (Integer val : p.getSupportedPreviewFormats())
		{
			Log.d(TAG, "supported format: " + val.intValue()); 
		    if (val.intValue() == fmt)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Camera FPS ranges are scaled by 1000, so minFps 30 is compared with 30000. The first range
	 * whose maximum reaches it is copied into scope when scope has at least two entries, and true
	 * is returned.
	 */
	static public boolean isSupportFpsEx(Camera c, int minFps, int [] scope)
	{
		Parameters p = c.getParameters();

        List<int []>fslist = p.getSupportedPreviewFpsRange();        
        
        for (int [] o : fslist)
        {
        	if (o[1] >= minFps * 1000)
         	{
        		if (scope.length >= 2)
        		{
        			scope[0] = o[0];
        			scope[1] = o[1];
        		}
        		return true;
        	}
        }
        
        return false;
	}

	static public boolean isSupportFps(Camera c, int minFps)
	{
		Parameters p = c.getParameters();

        List<int []>fslist = p.getSupportedPreviewFpsRange();
        for (int [] o : fslist)
        {
        	if (o[1] >= minFps * 1000)
         	{
        		return true;
        	}
        }
        
        return false;
	}
		
	/**
	 * Picks the supported preview size at the smallest straight-line distance from the request;
	 * e.g. for 1280x720, 1280x768 (distance 48) beats 1920x1080 (about 721). Ties keep the earlier
	 * size, and with no sizes 640x480 is returned.
	 */
	static public Size getBestSize(Camera c, int width, int height)
	{
		Size fs = c.new Size(640, 480);
		// dmin starts at Integer.MAX_VALUE, so the first listed size always replaces the default.
		double dval, dmin = Integer.MAX_VALUE;
		
		Parameters params = c.getParameters();
		List<Size> sizes = params.getSupportedPreviewSizes();
		
		if (sizes.size() > 0)
		{
			for (Size s : sizes)
			{
				double x = Math.pow((double)s.width - width, 2);
				double y = Math.pow((double)s.height - height, 2);
				
				dval = Math.sqrt(x + y);
				
				if (dval < dmin)
				{
                    dmin = dval;
                    fs = s;
				}
			}
		}
		
		return fs;
	}
}
