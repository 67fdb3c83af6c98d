package com.obtaren.xcli.common.util;

import java.io.File;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the file's modification time every 15 seconds on a timer thread and notifies observers
 * whenever it differs from the last seen value, including when the file disappears and the time
 * drops to 0.
 */
public class FileDataChangeNotifier extends Observable {

	private String file;
	private long lastModified;

	private static final int FILE_MODIFIED_INTERVAL = 15000;

	public FileDataChangeNotifier(String filePath) {
		this.file = filePath;
		File currentFile = new File(file);
		lastModified = currentFile.lastModified();

		// The Timer is a daemon thread, so it polls while the program runs and does not keep the
		// JVM alive.
		final Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				File currentFile = new File(file);
				long actualLastModified = currentFile.lastModified();
				if (lastModified != actualLastModified) {
					lastModified = actualLastModified;
					// setChanged is required first; without it Observable.notifyObservers does
					// nothing.
					setChanged();
					notifyObservers();
				}
			}

		}, FILE_MODIFIED_INTERVAL, FILE_MODIFIED_INTERVAL);

	}

}
