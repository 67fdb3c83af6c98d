package com.obtaren.xcli.common;

import com.obtaren.xcli.common.util.FileDataChangeNotifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.TimerTask;

import javax.swing.Timer;

/**
 * A class which is responsible for making all the needed functions which are
 * related to a user session timeout if requested.
 * The class can also dynamically respond to an update in the session timeout value.
 */
public class XivSessionTimer {
    /**
     * Timeout values in the properties file are in minutes.
     */
    private static final int MILLISECONDS_IN_MINUTE = 60000;
    private Timer sessionTimer = null;
    private java.util.Timer sessionjTimer = null;
    private Properties props = null;
    private String sessionTimeoutPropertyName;
    private String sessionTimeoutDefaultValue;
    private TimeoutActionListener timeoutAction;
    /**
     * Kept so refreshProperty() can reread the same file the notifier watches.
     */
    private String propertyFilePath = null; //needed for file change notifier to know the file to monitor.

    public XivSessionTimer(String propertyFilePath,
            Properties props, String sessionTimeoutPropertyName,
            String sessionTimeoutDefaultValue, TimeoutActionListener timeoutAction) {
        this.props = props;
        this.sessionTimeoutPropertyName = sessionTimeoutPropertyName;
        this.sessionTimeoutDefaultValue = sessionTimeoutDefaultValue;
        this.timeoutAction = timeoutAction;
        this.propertyFilePath = propertyFilePath;
        initPropertiesFileObserver(propertyFilePath);
    }

    protected void initPropertiesFileObserver(String propertyFilePath) {
        FileDataChangeNotifier propertiesFileChangesNotifier = new FileDataChangeNotifier(
                propertyFilePath);
        propertiesFileChangesNotifier
                .addObserver(new PropertiesFileChangeListener());
    }

    /**
     * this class is responsible to listen to changes in the properties file
     */
    private class PropertiesFileChangeListener implements Observer {
        public PropertiesFileChangeListener() {
        }

        @Override
        public void update(Observable o, Object arg) {
            // Restarts the timer only when the timeout value actually differs from the one held in
            // memory.
            if (refreshProperty(false))
            	init(); // reset timer if the property that was changed was the timeout property
        }
    }

    /**
     * Will refresh the session timeout property from the properties file
     *
     * @return true if the property was refreshed.
     */
    public boolean refreshProperty(boolean force) {
        // This is to support dynamic change of session timeout property.
        // The property change will cancel current timer and re-start it with the new value
        return refreshProperty(propertyFilePath, props, sessionTimeoutPropertyName, force);
    }

    /**
     * Reloads the file and copies propertyName into propertiesToUpdate when it changed or force is
     * set; returns true in either case. A read error leaves isChanged false, so only force reports
     * a change.
     */
    public boolean refreshProperty(String path, Properties propertiesToUpdate, String propertyName, boolean force) {
        FileInputStream fileInputStream = null;
        Properties props ;
        boolean isChanged = false;
        try {
            props = new Properties();
            fileInputStream = new FileInputStream(path);
            props.load(fileInputStream);
            String originalValue = propertiesToUpdate.getProperty(propertyName);
            String newValue = props.getProperty(propertyName);
            // Either value may be missing; a line removed from the file removes the setting.
            isChanged = !Objects.equals(originalValue, newValue);
            if ((isChanged||force) && newValue == null)
                propertiesToUpdate.remove(propertyName);
            else if (isChanged||force)
                propertiesToUpdate.setProperty(propertyName, newValue);
        } catch (IOException e) {
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return isChanged||force;
    }

    /**
     * Reuses whichever timer exists; otherwise a Swing timer when graphic, else a java.util.Timer.
     */
    public void init(boolean graphic) {
    	if (sessionTimer != null) {
    			restartTimer();
    	}
    	else if (sessionjTimer != null)
    		restartjTimer();
    	else if (graphic)
    		initTimer();
    	else
    		startjTimer();
    }

    private void restartjTimer()
    {
    	stopjTimer();
    	startjTimer();
	}

	private void restartTimer() {
    	// Delays are updated only when the timeout changed, then the countdown starts over.
    	if (getSessionTimoutInMilliSeconds() != sessionTimer.getInitialDelay())
    	{
    		sessionTimer.setDelay(getSessionTimoutInMilliSeconds());
    		sessionTimer.setInitialDelay(getSessionTimoutInMilliSeconds());
    	}
        sessionTimer.restart();
    }

    private void initTimer() {
        sessionTimer = new Timer(this.getSessionTimoutInMilliSeconds(),
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                            // Read before the action runs because performing it may change the
                            // answer; the Swing timer stops only for an action that takes effect.
                            boolean shouldTimeoutActionPerformed = timeoutAction.shouldTimeoutActionPerformed();	//save value before it's changed by the action
                    		if(shouldTimeoutActionPerformed)
                    			sessionTimer.stop();
                            timeoutAction.actionPerformed(event);
                    }
                });
        sessionTimer.start();
    }

    public void init() {
        init(true);
    }

    private void startjTimer()
    {
    	sessionjTimer = new java.util.Timer();
    	sessionjTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// A java.util.Timer cannot be reused after cancel, so restartjTimer always creates
				// a new one.
				boolean shouldTimeoutActionPerformed = timeoutAction.shouldTimeoutActionPerformed();	//save value before it's changed by the action
				timeoutAction.actionPerformed(null);
				if (shouldTimeoutActionPerformed)
					stopjTimer();	//cancel the timer if the action performed is terminating.
			}
		}, this.getSessionTimoutInMilliSeconds(), this.getSessionTimoutInMilliSeconds());
    }

    private void stopjTimer()
    {
    	sessionjTimer.cancel();
        sessionjTimer.purge();
    }

    /**
     * Minutes to milliseconds, e.g. 30 gives 1,800,000. Zero, negative or overflowed results
     * (above about 35,791 minutes) become Integer.MAX_VALUE, effectively no timeout.
     */
    private int getSessionTimoutInMilliSeconds() {
        final int timeoutInMillis = getSessionTimout() * MILLISECONDS_IN_MINUTE;
        if (timeoutInMillis <= 0)			//illegal value
            return Integer.MAX_VALUE;
         return(getSessionTimout() * MILLISECONDS_IN_MINUTE);
    }

    private int getSessionTimout() {
        int sessionTimeout;
        try {
            sessionTimeout = Integer.parseInt(props
                    .getProperty(sessionTimeoutPropertyName));
        } catch (NumberFormatException nfe) {
            // A missing or non-numeric property falls back to the default, which must itself
            // parse.
            sessionTimeout = Integer.parseInt(sessionTimeoutDefaultValue);
        }
        return sessionTimeout;
    }

    /**
     * The timeout runs performTimeoutAction only when shouldTimeoutActionPerformed allows it;
     * otherwise the tick is ignored.
     */
    static public abstract class TimeoutActionListener implements ActionListener  {
        @Override
        public void actionPerformed(ActionEvent e) {
            if(shouldTimeoutActionPerformed())
                performTimeoutAction();
        }

        protected abstract void performTimeoutAction();

        protected abstract boolean shouldTimeoutActionPerformed();
    }
}
