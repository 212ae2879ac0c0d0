package com.project.mediacenter.files;

/**
 * Turns a view about the Y axis through its centre, from one angle to another, with no depth.
 */
public class Rotate3d extends Rotate3dAnimation {
	public Rotate3d(float fromDegrees, float toDegrees, float centerX, float centerY) {
		super(fromDegrees, toDegrees, centerX, centerY, 0.0f, false);
	}
}
