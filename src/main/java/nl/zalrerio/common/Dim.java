/*
 * Holds a width and height pair, as ScaleUtil.scaleProp returns.
 */
package nl.zalrerio.common;

public final class Dim {

	public final int w;
	public final int h;

	public Dim(int w, int h) {
		this.w = w;
		this.h = h;
	}

}
