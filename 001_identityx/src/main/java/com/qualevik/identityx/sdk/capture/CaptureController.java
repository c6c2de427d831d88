package com.qualevik.identityx.sdk.capture;

import android.content.Context;
import android.content.Intent;

import com.qualevik.identityx.api.IXTransaction;

import java.util.Vector;

/**
 * This class is used internally by the SDK to manage screen flow.
 * Each action defined by the SDK has a 1:1 mapping to a capture screen.
 * This class manages the flow around these actions and screens.
 * 
 * @see CaptureActivityFactory
 */
public class CaptureController {

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization guarantees it is created once.
     */
    private static class InstanceHolder {
        public static final CaptureController instance = new CaptureController();
    }

    public static CaptureController getInstance () {
        return InstanceHolder.instance;
    }

    /**
     * Action codes held as Integer objects. Their order is the order in which screens are shown.
     */
    private Vector actions;
    private IXTransaction transaction;
    private CaptureActivityFactory activityFactory = new DefaultCaptureActivityFactory();

    /**
     * Configure the activity factory that chooses the screen/activity
     * to be launched for each action.
     * 
     * @param factory the dynamically choosing activity 
     */
    public void setActivityFactory(CaptureActivityFactory factory) {
        this.activityFactory = factory;
    }
    
    /**
     * @return the activity factory
     * 
     * @see CaptureActivityFactory
     */
    public CaptureActivityFactory getActivityFactory() {
        return this.activityFactory;
    }
    
    /**
     * Internally used to set transaction instance associated with current activity
     * so next activities can be launched when the transaction actions are completed.
     * 
     * @param transaction the IXTransaction instance
     * 
     * @see com.qualevik.identityx.api.IXTransaction
     */
    public void setTransaction(IXTransaction transaction) {
        this.transaction = transaction;
        this.actions = transaction.getRequiredActions();
        // Boxing selects remove(Object), which deletes the value 9. remove(9) with an int would
        // delete the element at index 9 instead.
        this.actions.remove(new Integer(IXTransaction.IX_DATA_LOCATION));
    }
    
    /**
     * Internally used to retrieve the transaction instance associated with current activity
     * so next activities can be launched when the transaction actions are completed.
     * 
     * @return the IXTransaction instance
     */
    public IXTransaction getTransaction() {
        return this.transaction;
    }
    
    /**
     * Internally used to accommodate script generation
     * so next actions can be launched when the transaction actions are completed.
     * 
     * @param moreActions A list of actions to be added
     */
    public void addActions(Vector moreActions) {
        // Starts again from getRequiredActions rather than the current list. The removal done in
        // setTransaction is not repeated here. setTransaction must be called first.
        this.actions = this.transaction.getRequiredActions();
        this.actions.addAll(moreActions);
    }
    
    /**
     * Internally used to launch the specified screen/activity.
     *
     * @param currentActivity current activity
     * @param nextActivity next activity to be launched as part of the transaction flow
     */
    private void launchActivity(Context currentActivity, Class<?> nextActivity) {
        // An action the factory does not map gives null, and the flow stops here without launching
        // anything.
        if ( currentActivity == null || nextActivity == null ) {
            return;
        }
        Intent intent = new Intent(currentActivity, nextActivity);
        currentActivity.startActivity(intent);
    }
    
    /**
     * Internally used to accommodate a next action
     * so the next activity can be launched when the actions are completed.
     * 
     * @param currentActivity current activity
     */
    public void next(Context currentActivity) {
        // Does nothing until setTransaction has been called.
        if ( this.transaction != null ) {
            launchActivity(currentActivity, getNextActivity(this.transaction.getAction()));
        }
    }

    /**
     * Internally used to launch the first action/activity.
     * 
     * @param startActivity current activity
     */
    public void start(Context startActivity) {
        // Requires setTransaction first, since actions is null until then.
        if  ( actions.size() > 0 ) {
            Integer initialAction = (Integer)actions.firstElement();
            launchActivity(startActivity, activityFactory.getActivity(initialAction));
        }
        else {
        	// No actions left: launch the commit screen
            launchActivity(startActivity, activityFactory.getActivity(IXTransaction.IX_DATA_COMMIT));
        }
    }
    
    /**
     * Internal use only.
     * 
     * @param currentAction the current action
     * @return the class type of the next activity
     */
    private Class<?> getNextActivity(int currentAction) {
        // Finds the first occurrence of currentAction and moves to the action after it. With
        // [8,0,2], 0 leads to 2, and 2 leads to index 3, which gives the commit screen (5). An
        // action not in the list also ends on 5.
        int index = 0;
        while ((index < actions.size()) && ((Integer)actions.elementAt(index)).intValue() != currentAction) {
            index++;
        }
        index++;
        if ( index >= actions.size() ) {
            return activityFactory.getActivity(IXTransaction.IX_DATA_COMMIT);
        } else {
            Integer nextAction = (Integer)actions.elementAt(index);
            return activityFactory.getActivity(nextAction);
        }
    }

}
