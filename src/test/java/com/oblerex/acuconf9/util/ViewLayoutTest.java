/*
 * Checks the aspect-fit factors of BaseView.CalcScaleMatrix, and entries of the two- and
 * three-area layouts' model matrices, including after SetScale.
 */
package com.oblerex.acuconf9.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The layouts fit each video into its area by its aspect ratio, and follow the frames' sizes.
 */
public class ViewLayoutTest {
	@Test
	public void videosAreLetterOrPillarBoxedAndFollowTheFrameSize() {
		// A 1600x900 area is 16:9, wider than 4:3, so x scales by (4/3)/(16/9) = 0.75. A square
		// area is narrower than 16:9, so y scales by 9/16 = 0.5625.
		float[] pillar = BaseView.CalcScaleMatrix(1600, 900, 4f / 3f);
		assertEquals(0.75f, pillar[0], 1e-5);
		assertEquals(1f, pillar[5], 1e-5);
		float[] letter = BaseView.CalcScaleMatrix(800, 800, 16f / 9f);
		assertEquals(1f, letter[0], 1e-5);
		assertEquals(0.5625f, letter[5], 1e-5);

		View_2 two = new View_2(1600, 900);
		assertEquals(0.5f, two.mModelMats[1][0], 1e-5);
		assertEquals(0.5f, two.mModelMats[1][12], 1e-5);
		assertEquals(2f / 3f, two.mModelMats[1][5], 1e-5);
		two.SetScale(1, 800, 900);
		assertEquals(1f, two.mModelMats[1][5], 1e-5);

		View_3_S three = new View_3_S(1600, 900);
		assertEquals(0.6f, three.mModelMats[0][13], 1e-5);
		assertEquals(-0.72f, three.mModelMats[2][13], 1e-5);
	}
}
