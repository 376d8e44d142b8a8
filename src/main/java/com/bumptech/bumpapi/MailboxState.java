package com.bumptech.bumpapi;

/**
 * @hide
 * Shows the other user's name in the mailbox status,
 * waits briefly and then finishes the connection.
 */
class MailboxState extends State {
	
	/**
	 * Constructor to MailBoxState.
	 * 
	 * @param sm	The StateMachine that will update this state.
	 */
	public MailboxState(StateMachine sm) {
		super(sm);
	}
	
	public void activate() {
		super.activate();
		
		// Tell the UI listener what we just received.
		ui.setStatusMailbox(dataManager.getRecString("othername"));
				
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		machine.finish(BumpConnectFailedReason.FAIL_NONE);
	}
}
