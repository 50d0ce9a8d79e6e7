/*
 * Receives progress as cur out of max, and the end of a task.
 */
package nl.zalrerio.installer;

public interface ProgressListener {

	public void onProgress(int cur, int max, String msg);

	public void onFinished(String msg);

}
