/*
 * Passes test events to a waiter: when the test ID equals the waiter's state and its check accepts
 * the arguments, onFound is called with the owner.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.test.Tester;

public class StateAndArgumentController implements TestingUtility.TesterFilter {

    private TestingUtility.StateAndArgumentsWaiter waiter;
    private Tester owner;

    public StateAndArgumentController(TestingUtility.StateAndArgumentsWaiter waiter, Tester owner)
    {
	this.waiter = waiter;
	this.owner = owner;
    }
    
    public void setWaiter(TestingUtility.StateAndArgumentsWaiter waiter)
    {
	this.waiter = waiter;
    }

    /**
     * Returns true whenever a waiter is set, matched or not, and false only when there is none.
     */
    @Override
    public boolean handleTest(int testID, Object... args) {
	if (waiter != null) {
	    if (waiter.state() == testID) {
		if (waiter.check(args)) {
		    waiter.onFound(owner);
		}
	    }

	    return true;
	}

	return false;
    }
}
