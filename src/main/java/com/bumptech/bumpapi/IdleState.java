package com.bumptech.bumpapi;

/**
 * @hide
 * 
 * The initial state for the state machine.  Whenever the state machine resets,
 * it goes to this state.
 */
class IdleState extends State {

	/**
	 * Constructor to IdleState.
	 * 
	 * @param sm	The StateMachine with which to associate this state.
	 */
	public IdleState(StateMachine sm) {
		super(sm);
	}
	
	/* (non-Javadoc)
	 * Tell our UI listener that we're in the "Idle" state,
	 * and clear out the BumpDataManager of any data relating to
	 * connections.
	 */
	public void activate() {
		super.activate();

		dataManager.setRecInt("otheruserconfirms", -1);
		dataManager.setRecString("othername", "");
		dataManager.setRecInt("appstatus", 100);
		dataManager.setRecSendStatus("appstatus",1);
		
		String msg = dataManager.getRecString("againmessage");
		if (msg!=null && msg.length() > 0 ){
			ui.showToast(msg);
			dataManager.setRecString("againmessage", "");
		}
		ui.setStatusIdle();
	}
}
