/*
 * Crops a YUV 4:2:0 frame to a smaller, centered window and writes tightly packed planes into the
 * target buffer. For I420 and YV12, the three planes are copied row by row. For NV21, the luma
 * plane is copied and then the interleaved chroma plane. The CSP codes are also what
 * VideoSendThread reports as its output color space.
 */
package com.oblerex.acuconf9.service;

public class VideoUtil
{
    public static final int CSP_I420 = 7;
    public static final int CSP_YV12 = 8;
    public static final int CSP_NV21 = 10;

    /**
     * Returns true only when a crop was written. It returns false for empty arrays, for a target
     * larger than the source in either direction, for equal sizes, and for a color space other
     * than the three codes. The target must hold at least target_width*target_height*3/2 bytes.
     */
    public static boolean CropYUVFrame(byte[] src, int width, int height, int color_space, byte[] target, int target_width, int target_height) {
        boolean ret = false;
        if (src.length <= 0 || target.length <= 0) {
            return ret;
        }

        if (width < target_width || height < target_height) {
            return ret;
        }

        if (width == target_width && height == target_height) {
            return ret;
        }

        // v_margin holds the width difference and h_margin the height difference; half of each is
        // skipped on the left and top to center the window.
        int v_margin = width - target_width;
        int h_margin = height - target_height;

        if (color_space == CSP_I420 || color_space == CSP_YV12) {
            int y_src_size = width*height;
            int src_u_size = y_src_size >> 2;
            int src_u_stride = width >> 1;
            int src_v_stride = src_u_stride;
            int y_target_size = target_width*target_height;
            int u_target_size = y_target_size >> 2;
            int u_target_stride = target_width >> 1;
            int v_target_stride = u_target_stride;

            int src_plane_offset = 0;
            int left_offset = v_margin >> 1;
            // Example: cropping 640x480 to 640x360 gives h_margin 120, so luma copying starts 60
            // rows down at offset 38400 and copies 360 rows of 640 bytes.
            int top_offset = (h_margin >> 1)*width;

            int src_target_offset = 0;
            int src_offset = left_offset+top_offset+src_target_offset;
            int i = 0;

            //copy y
            for (i = 0;i < target_height;i++) {
                System.arraycopy(src, src_offset, target, src_target_offset, target_width);
                src_target_offset += target_width;
                src_offset += width;
            }

            //copy u
            src_plane_offset = y_src_size+((h_margin >> 2)*src_u_stride);
            // Chroma planes have half the rows and half the width, so the top skip is h_margin/4
            // chroma rows. In the example that is 30 rows of 320 bytes after the 307200-byte luma
            // plane, so copying starts at 316800.
            src_target_offset = y_target_size;
            src_offset = src_plane_offset+(left_offset >> 1);

            for (i = 0;i < (target_height >> 1);i++) {
                System.arraycopy(src, src_offset, target, src_target_offset, target_width >> 1);
                src_target_offset += u_target_stride;
                src_offset += src_u_stride;
            }

            //copy v
            src_plane_offset += src_u_size;

            // The second chroma plane starts src_u_size after the first in the source and
            // u_target_size after it in the target. Because both chroma planes are copied by the
            // same rule, YV12 keeps its V-before-U order.
            src_target_offset = y_target_size+u_target_size;
            src_offset = src_plane_offset+(left_offset >> 1);

            for (i = 0;i < (target_height >> 1);i++) {
                System.arraycopy(src, src_offset, target, src_target_offset, target_width >> 1);
                src_target_offset += v_target_stride;
                src_offset += src_v_stride;
            }

            ret = true;
        } else if (color_space == CSP_NV21) {
            int y_src_size = width*height;
            int y_target_size = target_width*target_height;
            int stride = width;

            int y_target_offset = 0;
            int left_offset = v_margin >> 1;

            // copy y
            int src_offset = y_target_offset+(h_margin >> 1)*stride+left_offset;
            for (int i = 0; i < target_height; i++)
            {
                System.arraycopy(src, src_offset, target, y_target_offset, target_width);
                src_offset += stride;
                y_target_offset += target_width;
            }

            // copy interleaved vu
            src_offset = y_src_size+0+(h_margin >> 2)*stride+left_offset;
            // The VU plane has width bytes per row and half as many rows as luma. The skip is
            // therefore h_margin/4 rows of stride bytes plus left_offset bytes, which equals
            // left_offset/2 VU pairs when left_offset is even.
            int target_offset = y_target_size+0;
            for (int i = 0; i < (target_height >> 1); i++)
            {
                // Each chroma row copies target_width bytes, which is target_width/2 VU pairs.
                System.arraycopy(src, src_offset, target, target_offset, target_width);
                src_offset += stride;
                target_offset += target_width;
            }

            ret = true;
        }

        return ret;
    }
}
