/*
 * Describes a test that is started, fed test points with parameters, stopped and configured, and
 * that reports its progress through getStatus and a listener callback. TesterStatus supplies the
 * status codes, their text form and whether a test may go on.
 */
package com.mirabex.tunekast3.test;

import android.app.Activity;
import android.view.View;

import com.axhive.utils.RunnableWithParams;

public interface Tester {

	public class TesterStatus{

		public static final int NOT_STARTED = 0;
		public static final int EXECUTE 	= 1;
		public static final int SUCCESSFUL 	= 2;
		public static final int FAIL 		= 3;

		/**
		 * Only NOT_STARTED (0) and EXECUTE (1) return true; SUCCESSFUL, FAIL and any other code
		 * return false.
		 */
		public static boolean canContinue(int status){
			return (status == EXECUTE  || status == NOT_STARTED);
		}

		public static String toString(int status){
			switch (status) {
			case NOT_STARTED:
				return "not started";
			case EXECUTE:
				return "executing";
			case SUCCESSFUL:
				return "successful";
			case FAIL:
				return "fail";
			}
			// Any code outside 0–3 reaches this line.
			return "unknown";
		};
	}

	public String getName();				// short description of test
	public String getDescription();			// detail description of test
	public String getResult();				// final result of test 
	public int 	  getStatus();				// status of current test

	public void startTest();
	public void executeTest(int testPoint, Object ... params);
	public Object prepareTestData(int testPoint, Object modelObject, Object ... params);
	
	public void stopTest();

	public Object getConfiguration();					// get test points
	public void setConfiguration(Object configuration);	// set current test points

	public void setListener(RunnableWithParams<Tester> callBack);
	
	public View createConfigurationView(Activity parent, Runnable callBack);
}
