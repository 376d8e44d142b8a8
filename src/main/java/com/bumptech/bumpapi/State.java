package com.bumptech.bumpapi;

/**
 * @hide
 * A generic state for the state machine to implement.
 * This class only remembers which state machine it belongs to
 * and implements the definitions of the activate / deactivate
 * methods.
 */
class State {
	
	/**
	 * An instance of BumpDataManager, initialized to
	 * point to the global copy used by the program.
	 */
	protected BumpDataManager dataManager = BumpDataManager.getInstance();

	/**
	 * The UI listener associated with the current
	 * StateMachine query.
	 */
	protected BumpUIListener ui;

	/**
	 * The StateMachine instance being controlled.
	 */
	protected StateMachine machine;
	
	boolean active; 

	/**
	 * Constructor to State.
	 * 
	 * @param machine	The StateMachine this state belongs to.
	 */
	public State(StateMachine machine) {
		ui = machine.getUIListener();
		this.machine = machine;
		this.active = false;
	}

	/**
	 * State machine calls this method on state change.
	 * Marks the state as active.
	 */
	public void activate() {
		active = true;
	}
	
	/**
	 * State machine calls this method on state change.
	 * Marks the state as inactive.
	 */
	public void deactivate() {
		active = false;
	}
}
