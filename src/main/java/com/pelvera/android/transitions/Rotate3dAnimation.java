package com.pelvera.android.transitions;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view around its vertical (Y) axis from fromDegrees to toDegrees, around the point
 * (centerX, centerY), moving it away by up to depthZ while it turns. With bReverse the depth goes
 * from 0 to depthZ, otherwise from depthZ back to 0.
 */
public class Rotate3dAnimation extends Animation {
	private final float fFromDegrees;
	private final float fToDegrees;
	private final float fCenterX;
	private final float fCenterY;
	private final float fDepthZ;
	private final boolean bReverse;
	private Camera camera;

	public Rotate3dAnimation(float fFromDegrees, float fToDegrees, float fCenterX, float fCenterY, float fDepthZ, boolean bReverse) {
		this.fFromDegrees = fFromDegrees;
		this.fToDegrees = fToDegrees;
		this.fCenterX = fCenterX;
		this.fCenterY = fCenterY;
		this.fDepthZ = fDepthZ;
		this.bReverse = bReverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float fDegrees = fFromDegrees + ((fToDegrees - fFromDegrees) * interpolatedTime);
		final Matrix matrix = t.getMatrix();

		camera.save();
		if (bReverse)
			camera.translate(0.0f, 0.0f, fDepthZ * interpolatedTime);
		else
			camera.translate(0.0f, 0.0f, fDepthZ * (1.0f - interpolatedTime));
		camera.rotateY(fDegrees);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-fCenterX, -fCenterY);
		matrix.postTranslate(fCenterX, fCenterY);
	}
}
