package nl.zalrerio.installer;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins weighted tasks, done one after the other, into one progress for the listener it is
 * given. Each onFinished ends the current task; when the last one ends, the listener hears
 * onFinished too. The progress it reports only moves forward.
 */
public class CompositeProgressListener implements ProgressListener {

	private static final int MAX = 10000;

	private final ProgressListener pl;
	private final List<Float> weights = new ArrayList<Float>();
	private float totalWeight;
	private float doneWeight;
	private int task;
	private int reported;

	public CompositeProgressListener(ProgressListener pl) {
		this.pl = pl;
	}

	public synchronized void addTask(float weight) {
		weights.add(weight);
		totalWeight += weight;
	}

	public synchronized void onProgress(int cur, int max, String msg) {
		if (task < weights.size() && max > 0) {
			report(doneWeight + weights.get(task) * Math.min(1f, cur / (float)max), msg);
		}
	}

	public synchronized void onFinished(String msg) {
		if (task < weights.size()) {
			doneWeight += weights.get(task++);
			report(doneWeight, msg);
			if (task == weights.size()) {
				pl.onFinished(msg);
			}
		}
	}

	private void report(float weight, String msg) {
		int c = (totalWeight > 0 ? Math.round(MAX * Math.min(1f, weight / totalWeight)) : MAX);
		reported = Math.max(reported, c);
		pl.onProgress(reported, MAX, msg);
	}

}
