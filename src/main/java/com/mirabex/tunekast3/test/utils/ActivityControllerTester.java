/*
 * Records Android activity lifecycle events that arrive as numbered tests, keeps a stack of
 * created activities, and forwards each event to an optional controller. executeTest is the single
 * entry point: it updates the current activity, logs the event and calls the matching controller
 * method. IDs it doesn't recognize go to onCustomTest. The stack grows on create (100) and shrinks
 * only on pause-while-finishing (104), which also tells the controller whether the stack has
 * emptied.
 */
package com.mirabex.tunekast3.test.utils;

import android.app.Activity;
import android.os.Bundle;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;

public class ActivityControllerTester extends SimpleTester {
    /**
     * Callbacks that executeTest drives; setTester is called when the controller is installed
     * through setActivityController.
     */
    public interface TestActivityController
    {
	void setTester(ActivityControllerTester tester);
	void onCustomTest(int testId, Object ... args);
	void onCreate(Activity current, Bundle savedInstanceState);
	void onResume(Activity current);
	void onPause(Activity current);
	void onPauseFinishing(Activity current, boolean allFinished);
	void onDestroy(Activity current);
    }
    
    /**
     * Activities in creation order, with the last created at the end; onDestroy does not remove
     * entries, and only case 104 does.
     */
    private ArrayList<Activity> activities = new ArrayList<Activity>();
    private TestActivityController activityController = null;
    /**
     * The activity from the most recent lifecycle event of any kind, which is not necessarily the
     * top of the stack.
     */
    private Activity currentActivity = null;
    private String description = "Activity controller tester";
    private String name = "ActivityController";
    
    public ActivityControllerTester(TestingHelper h) {
	super(h);
    }

    public Activity getCurrentActivity()
    {
	return currentActivity;
    }
    
    /**
     * Hands the controller a back-reference to this tester; passing null detaches the controller,
     * and events then only update state and log.
     */
    public void setActivityController(TestActivityController activityController) 
    {
        this.activityController = activityController;
        if (this.activityController != null)
        {
            activityController.setTester(this);
        }
    }
    
    /**
     * Joins the simple class names with ", " and no trailing separator, e.g. activities of classes
     * A and B give "A, B"; an empty stack gives "<no activities>".
     */
    public String getActivityClasses()
    {
	StringBuilder sb = new StringBuilder();
	for(int i=0; i<activities.size() - 1; i++) {
	    sb.append(activities.get(i).getClass().getSimpleName() + ", ");
	}
	if (activities.size() > 0) {
	    sb.append(activities.get(activities.size() - 1).getClass().getSimpleName());
	} else {
	    sb.append("<no activities>");
	}
	
	return sb.toString();
    }
    
    /**
     * Each lifecycle case expects args[0] to be the Activity, and case 100 also takes args[1] as
     * the Bundle; 102 has no case and so reaches onCustomTest.
     */
    @Override
    public void executeTest(int testID, Object... args) {
	switch (testID)
	{
	case 100: // on create
	{
	    currentActivity = (Activity)args[0];
	    LogFactory.get().i(ActivityControllerTester.class, "TEST : OnCreate for " + currentActivity.getClass().getSimpleName());
	    activities.add(currentActivity);
	    if (activityController != null) {
        	activityController.onCreate(currentActivity, (Bundle)args[1]);
	    }
	    break;
	}
	case 101: // on resume
	{
	    currentActivity = (Activity)args[0];
	    LogFactory.get().i(ActivityControllerTester.class, "TEST : OnResume for " + currentActivity.getClass().getSimpleName());
	    if (activityController != null) {
        	activityController.onResume(currentActivity);
	    }
	    break;
	}
	case 103: // on pause
	{
	    currentActivity = (Activity)args[0];
	    LogFactory.get().i(ActivityControllerTester.class, "TEST : OnPause for " + currentActivity.getClass().getSimpleName());
	    if (activityController != null) {
        	activityController.onPause(currentActivity);
	    }
	    break;
	}
	case 104: // on pause while finishing
	{
	    currentActivity = (Activity)args[0];
	    LogFactory.get().i(ActivityControllerTester.class, "TEST : OnPause, Finishing for " + currentActivity.getClass().getSimpleName());
	    
	    // allFinished becomes true only when removing the current activity leaves the stack empty;
	    // an empty stack or an activity not in it report false.
	    boolean allFinished = true;
	    if (activities.size() > 0) {
		Activity a = activities.get(activities.size() - 1);
		if (!a.equals(currentActivity)) {
		    LogFactory.get().i(ActivityControllerTester.class, "TEST : OnPause, Finishing, but last in stack not equals current, " +
			    "Current : " + currentActivity.getClass().getSimpleName() + ", Last : " + a.getClass().getSimpleName());
		    // The activity can finish out of order, e.g. stack [A, B] with A finishing: index 0 is
		    // removed, leaving [B], so allFinished is false.
		    int start = activities.indexOf(currentActivity);
		    if (start < 0) {
			LogFactory.get().i(ActivityControllerTester.class, "TEST : OnPause, Finishing, can`t find current activity in stack.");
			allFinished = false;
		    } else {
			int was = activities.size();
			activities.remove(start); // remove this activity from stack
			LogFactory.get().i(ActivityControllerTester.class, "TEST : OnPause, Finishing, removed at : " + start + ", of : " + was);
			if (activities.size() > 0) {
			    allFinished = false;
			} else {
			    allFinished = true;
			}
		    }
		} else {
		    // Usual case: stack [A] with A finishing becomes empty, and allFinished is true.
		    activities.remove(activities.size() - 1); // remove last activity in stack
		    LogFactory.get().i(ActivityControllerTester.class, "TEST : OnPause, Finishing, removed last");
		    if (activities.size() > 0) {
			allFinished = false;
		    } else {
			allFinished = true;
		    }
		}
	    } else {
		LogFactory.get().i(ActivityControllerTester.class, "TEST : OnPause, Finishing, but there is no activities in statck.");
		allFinished = false;
	    }
	    
	    // The stack is updated before the controller is called, so getActivityClasses already
	    // excludes the finished activity during the callback.
	    if (activityController != null) {
        	activityController.onPauseFinishing(currentActivity, allFinished);
	    }
	    break;
	}
	case 105: // on destroy
	{
	    currentActivity = (Activity)args[0];
	    LogFactory.get().i(ActivityControllerTester.class, "TEST : OnDestroy for " + currentActivity.getClass().getSimpleName());
	    if (activityController != null) {
        	activityController.onDestroy(currentActivity);
	    }
	    break;
	}
	default :
	{
	    // Any unrecognized test ID is passed on with its arguments unchanged.
	    if (activityController != null) {
        	activityController.onCustomTest(testID, args);
	    }
	    break;
	}
	}
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public String getDescription() {
	return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }
}
