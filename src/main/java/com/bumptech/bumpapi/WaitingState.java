package com.bumptech.bumpapi;

class WaitingState extends State implements BumpDataManagerListener {

    // constructor
    public WaitingState(StateMachine machine) {
        super(machine);
    }

    // on activation
    public void activate() {
        // The record is checked once on entry, so an answer that already arrived is handled
        // without a listener callback.
        super.activate();

        // say that we are waiting to the user
        ui.setStatusWaiting(dataManager.getRecString("othername"));

        // see if we need to register for new records, if we haven't gotten our info yet
        if(!recordUpdated("otheruserconfirms"))
            dataManager.addRecListeners("otheruserconfirms", this);
    }

    /**
     * Returns true once the answer (1 confirms, 0 cancels) has moved the machine to another state.
     */
    public boolean recordUpdated(String field) {
        // Callbacks arriving after this state was left are ignored.
        if(!active)
            return false;

        if(dataManager.getRecInt("otheruserconfirms") == 1) {
            // the other user confirmed, go to the mailbox state
            machine.setState(StateMachine.StateIndex.MAILBOX_STATE);
            return true;
        }
        else if(dataManager.getRecInt("otheruserconfirms") == 0) {
            // they've canceled
            ui.showOtherUserCanceled(dataManager.getRecString("othername"));

            // go to back to idle on cancel
            machine.setState(StateMachine.StateIndex.IDLE_STATE);
            return true;
        }

        return false;
    }
}
