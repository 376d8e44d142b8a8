package com.bumptech.bumpapi;

/**
 * @hide
 * A state corresponding to whenever a user has completed a scan
 * itself (confirmed its own bump), but does not yet know that the
 * data exchange has completed.
 */
class ConfirmState extends State implements BumpDataManagerListener {

	/**
	 * The constructor to ConfirmState.
	 * 
	 * @param sm	The StateMachine that will associate with the state.
	 */
	public ConfirmState(StateMachine sm) {
		super(sm);
	}

	public void activate() {
		super.activate();

		// Listen for the other user's confirmation, and show the other user's
		// name in the UI as soon as it is known.
		dataManager.addRecListeners("otheruserconfirms", this);

		if(!recordUpdated("othername")){
			dataManager.addRecListeners("othername", this);
		}
	}

	/**
	 * When a record has been updated, show the other user's name, or
	 * go back to idle if the other user has canceled.
	 * 
	 * @param recordName	The name of the record that has been updated.
	 */
	public boolean recordUpdated(String recordName) {
		if(!active){
			return false;
		}
		if(recordName.equals("othername")) {
			String otherUserName = dataManager.getRecString("othername");
			if(otherUserName.equals("")) return false;
			ui.setStatusConfirm(otherUserName);
			return true;
		}
		else if (recordName.equals("otheruserconfirms")){
			if(dataManager.getRecInt("otheruserconfirms") == 0){
				ui.showOtherUserCanceled(dataManager.getRecString("othername"));
				machine.setState(StateMachine.StateIndex.IDLE_STATE);
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}
}
