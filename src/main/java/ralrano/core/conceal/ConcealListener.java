/*
 * Lifecycle callbacks for an operation that produces an output file: start, completion with that
 * file, or error.
 */
package ralrano.core.conceal;

import java.io.File;

public interface ConcealListener {
	public void onStart();
	public void onCompleted(File outFile);
	public void onError();
}
