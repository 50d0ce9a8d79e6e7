/*
 * Receives install messages by level; ChunkUnpacker reports kept files through mWarning.
 */
package nl.zalrerio.installer;

public interface InstallTaskListener {

	public void mAlert(String msg);

	public void mWarning(String msg);

	public void mError(String msg);

}
