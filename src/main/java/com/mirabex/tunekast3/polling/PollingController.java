/*
 * Polls a data source for a model of type T on a java.util.Timer thread and pushes changed data to
 * the UI. Each tick counts the polling interval down while WAITING. When it runs out, or a forced
 * refresh is pending, the task moves to UPDATING and asks the ModelAdapter to load. A reply is
 * applied only if the version counter still holds the value taken when that load began, so finish,
 * setModel or a newer load make it stale. An accepted, changed model goes through
 * loadAdditionalContent and then UIAdapter.updateUI, whose completion returns to WAITING and
 * re-arms the countdown.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PollingController <T> {
	
	/**
	 * Passed as caseOfLoading to load and loadAdditionalContent: TIMEOUT when the countdown ran
	 * out, FORCE for a forced refresh.
	 */
	public static final int REASON_TIMEOUT = 1;
	public static final int REASON_FORCE = 2;
	
	/**
	 * WAITING counts down, LOADING and LOADING_BY_TIME start a load on the next tick, and UPDATING
	 * ignores ticks until a callback or setModel returns to WAITING.
	 */
	private static final int WAITING = 10001;
	private static final int LOADING = 10002;
	private static final int UPDATING= 10003;
	private static final int LOADING_BY_TIME = 10004;
	
	/**
	 * Polling times below 1000 ms set the countdown to Integer.MAX_VALUE, which at 2000 ms ticks
	 * takes about 24.8 days to expire.
	 */
	private static final int MIN_POLLING_TIME = 1000;
	/**
	 * Past this, checkStateTime only logs and restarts the clock; it does not leave UPDATING.
	 */
	private static final int MAX_UPDATE_TIME_STATE = 1000*30; // 30 sec
	private static final int TIMER_STEP = 2000; // +- check time
	
	protected String logName = getClass().getSimpleName();

	private int 				state;
	/**
	 * Remaining countdown in ms; when it reaches zero or below, the next load is queued.
	 */
	private int					timer;
	private int					timer_step;
	private long				lastChangeStateTime;
	
	private T					model;
	private Timer 				mainTimer;

	private boolean				isStarted = false;
	/**
	 * While true, every tick forces LOADING; it is cleared once that forced load has been started.
	 */
	protected boolean 			forceRefreshOnStart;
	
	public  void setLogName(String value){
		logName = value;
	}
	
	private ModelAdapter<T> modelAdapter;
	private UIAdapter<T> UIAdapter;

	/**
	 * Raised by each load, setModel and finish; onReady drops replies whose captured version no
	 * longer matches.
	 */
	private int		modelVersionCounter = 0;
	
	
	/**
	 * start controller ( start timer )
	 * @param force - force upadte on first shot
	 * */
	public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> UIAdapter, boolean force, int timer_step, Object context){
		// Calls made while already started are ignored, so the first adapters and step stay until
		// finish.
		LogFactory.get().i(logName, "Start polling");
		if(!isStarted){
			LogFactory.get().i(logName, "Start polling yes, started");
			forceRefreshOnStart = force;
			this.modelAdapter	= modelAdapter;
			this.UIAdapter 		= UIAdapter;
			mainTimer 			= new Timer(logName + "-Timer");
			this.timer_step 	= timer_step;
			// The first interval uses the current model, null unless setModel ran earlier; the
			// first tick comes after timer_step ms and later ticks follow at that fixed rate.
			mainTimer.scheduleAtFixedRate(createTimerTask(modelAdapter.getPollingTime(model)), timer_step, timer_step);
			isStarted = true;
		}
	}

	public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> UIAdapter, boolean force, Object context){
		start(modelAdapter, UIAdapter, force, TIMER_STEP, context);
	}
	
	/**
	 * Raising the version makes a pending onReady reply stale; after this, start may run again
	 * with a new Timer.
	 */
	public void finish(){
		LogFactory.get().i(logName, "Finish poolong");
		if(mainTimer != null){
			mainTimer.cancel();
			mainTimer = null;
		}
		increaseModelVersion();
		isStarted = false;
	}
	
	protected void changeState(int newState){
		// The time is stamped only on a real change, so repeating a state does not restart the
		// UPDATING clock.
		if(state != newState)
			lastChangeStateTime = Calendar.getInstance().getTimeInMillis();
		state = newState;
	}
	
	private void checkStateTime(){
		final long stateTime = Calendar.getInstance().getTimeInMillis() - lastChangeStateTime;
		if(state == UPDATING && stateTime > MAX_UPDATE_TIME_STATE){
			LogFactory.get().e(logName, "Polling controller (" + this.getClass().getSimpleName() +") are to long in Update state (" + stateTime + ")");
			lastChangeStateTime = Calendar.getInstance().getTimeInMillis();
		}
	}

	protected TimerTask createTimerTask(int pollingTime){
		changeState(WAITING);
		// Example: 500 gives Integer.MAX_VALUE, while 60000 expires after 30 ticks of 2000 ms.
		timer = (pollingTime < MIN_POLLING_TIME) ? Integer.MAX_VALUE : pollingTime;
		return new TimerTask() {
			long prevTime = 0;
			@Override
			public void run() {
				if(forceRefreshOnStart){
					LogFactory.get().i(logName, "timer task: force refresh");
					changeState(LOADING);
				}
				switch(state){
				case WAITING:
					long time_step = timer_step;
					// The first tick subtracts the nominal step and later ticks subtract measured
					// wall time. Because prevTime is kept across loads, the first tick after a
					// load also subtracts the load's duration.
					if(prevTime > 0 ){
						long curr_time = System.currentTimeMillis();
						if(curr_time > prevTime)
							time_step = curr_time - prevTime;
						prevTime = curr_time;
					}else{
						prevTime = System.currentTimeMillis();
					}
					timer -= time_step;
					if(timer <= 0)
						changeState(LOADING_BY_TIME);
					break;
				case LOADING:
					// UPDATING is set before loading so that a callback running synchronously
					// inside load can still set WAITING without being overwritten.
					changeState(UPDATING);
					loadContentAndUpdateUI(REASON_FORCE);
					if(forceRefreshOnStart)
						forceRefreshOnStart = false;
					break;
				case LOADING_BY_TIME:
					changeState(UPDATING);
		    		loadContentAndUpdateUI(REASON_TIMEOUT);
					if(forceRefreshOnStart)
						forceRefreshOnStart = false;
					break;
				}
				checkStateTime();
			}
		};
	}

	protected void loadContentAndUpdateUI(final int caseOfLoading){
		LogFactory.get().i(logName, "load content");
		final int modelVersion = increaseModelVersion(); 
		modelAdapter.load( 
				modelAdapter.getPollingUrl(model), 
				caseOfLoading, 
				new DataCallback<T> () {

					@Override
					public void onTimeout(final SocketTimeoutException e) {
						LogFactory.get().i(logName, "load content: onTimeout " + e);
						changeState(WAITING);
						timer = (modelAdapter.getPollingTime(model) < MIN_POLLING_TIME) ? Integer.MAX_VALUE : modelAdapter.getPollingTime(model);
					}

					@Override
					public void onReady(final T errd) {
						LogFactory.get().i(logName, "load content: onReady class="+((errd == null)?"<null>":(errd.getClass().getSimpleName())));
						// A stale reply is dropped without a state change; the newer load or
						// setModel that outdated it is responsible for leaving UPDATING.
						if(modelVersion == getModelVersionCounter()){
							// If isUpdated says the data did not change, the UI is left alone and
							// only the countdown is re-armed.
							if(modelAdapter.isUpdated(model,errd)){
								model = errd;
								modelAdapter.loadAdditionalContent(errd, caseOfLoading, new Runnable(){
									@Override
									public void run() {
										LogFactory.get().i(logName, "load content: loadAdditionalContent");
										// The version is checked again because additional content
										// may finish after a newer load or setModel.
										if(modelVersion == getModelVersionCounter()){
											UIAdapter.updateUI(model, new Runnable(){
												@Override
												public void run() {
													// WAITING returns only once the UI is done, so no
													// new load overlaps a UI update.
													changeState(WAITING);
													timer = (modelAdapter.getPollingTime(model) < MIN_POLLING_TIME) ? Integer.MAX_VALUE : modelAdapter.getPollingTime(model);
												}
											});
										}
									}
								});
							}else{
								changeState(WAITING);
								timer = (modelAdapter.getPollingTime(model) < MIN_POLLING_TIME) ? Integer.MAX_VALUE : modelAdapter.getPollingTime(model);
							}
						}
					}

					@Override
					public void onError(final Exception e) {
						LogFactory.get().i(logName, "load content:  onError = " + e);
						changeState(WAITING);
						timer = (modelAdapter.getPollingTime(model) < MIN_POLLING_TIME) ? Integer.MAX_VALUE : modelAdapter.getPollingTime(model);
					}
				});
	}
	
	public synchronized int getModelVersionCounter(){
		return modelVersionCounter;
	}

	private synchronized int increaseModelVersion(){
		return ++modelVersionCounter;
	}
	
	/**
	 * @return the model
	 */
	public T getModel() {
		return model;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(T model) {
		// Raising the version makes any in-flight reply stale; since stale replies leave the state
		// alone, this method has to leave UPDATING itself, using the new model's polling time.
		increaseModelVersion();
		this.model = model;
		if(state == UPDATING){
			changeState(WAITING);
			timer = (modelAdapter.getPollingTime(this.model) < MIN_POLLING_TIME) ? Integer.MAX_VALUE : modelAdapter.getPollingTime(this.model);
		}
	}

}
