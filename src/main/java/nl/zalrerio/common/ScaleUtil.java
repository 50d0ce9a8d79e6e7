package nl.zalrerio.common;

public final class ScaleUtil {

	private ScaleUtil() {
	}

	/**
	 * Returns the largest size with the proportions of <code>w x h</code> that fits inside
	 * <code>maxW x maxH</code>.
	 */
	public static Dim scaleProp(int w, int h, int maxW, int maxH) {
		double scale = Math.min(maxW / (double)w, maxH / (double)h);
		return new Dim((int)Math.round(w * scale), (int)Math.round(h * scale));
	}

}
