package com.oblerex.acuconf9.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The unit quad (-1..1 in x and y) as a four-vertex triangle strip. mVB holds the positions and
 * mTB the texture coordinates, with v flipped so the first texture row is at the top.
 */
public class Rectangle {

	private static final float[] VERTICES = {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f };

	private static final float[] TEXCOORDS = {
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f };

	public FloatBuffer mVB = MakeBuffer(VERTICES);
	public FloatBuffer mTB = MakeBuffer(TEXCOORDS);

	private static FloatBuffer MakeBuffer(float[] data) {
		FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(data);
		fb.position(0);
		return fb;
	}

	/**
	 * The caller sets the vertex and texture coordinate pointers first.
	 */
	public void draw(GL10 gl) {
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
