package com.bumptech.bumpapi;

/**
 * @hide
 * A state that is applied whenever a bump has occured, but
 * we don't yet know that both users have received this bump.
 */
class ConnectingState extends State implements BumpDataManagerListener {
  
	/**
	 * Constructor to ConnectingState.
	 * 
	 * @param sm	The StateMachine associated with this state.
	 */
	public ConnectingState(StateMachine sm) {
		super(sm);
		dataManager.addRecListeners("bumpmatched", this);
	}
	  
	/* (non-Javadoc)
	 * Tell the UI listener that we're connecting.
	 */
	public void activate() {
		super.activate();
		ui.setStatusConnecting();
	}

	/* (non-Javadoc)
	 * If both users have received this bump, we're good to go.
	 * If not, we tell our user to bump again.
	 * 
	 * @params recordName	The name of the record that has been published.
	 */
	@Override
	public boolean recordUpdated(String recordName) {
		if(!active){
			return false;
		}
		
		if(dataManager.getRecInt("bumpmatched") == 1) {
			machine.setState(StateMachine.StateIndex.CONFIRM_STATE);
			return true;
		}
		else if(dataManager.getRecInt("bumpmatched") == 0 || dataManager.getRecInt("bumpmatched") == 1000) {
			if(dataManager.getRecString("againmessage").length()==0) {
				// wait for the "again" message before going back to idle
				BumpDataManagerListener dml = new BumpDataManagerListener(){

					@Override
					synchronized public boolean recordUpdated(String recordName) {
						dataManager.removeRecListener("againmessage", this);
						
						machine.setState(StateMachine.StateIndex.IDLE_STATE);
						return true;
					}
				};
				dataManager.addRecListeners("againmessage", dml);
			}
			else {
				machine.setState(StateMachine.StateIndex.IDLE_STATE);
			}
			
			return true;
		}
		return false;
	}
}
