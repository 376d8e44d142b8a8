package com.bumptech.bumpapi;

class StateMachine implements BumpAcceloListener, InternetCommsListener {
    // create an enum with all the states in it
    public enum StateIndex {
        WARMING_STATE,
        IDLE_STATE,
        CONNECTING_STATE,
        CONFIRM_STATE,
        WAITING_STATE,
        MAILBOX_STATE
    }

    // hold all the states and the current one
    private State[] states;
    private StateIndex current;

    // hold the current UI
    private BumpUIListener ui;

    // hold the finish listener
    private StateMachineFinishListener finishListener;

    // create the state machine for the given UI
    public StateMachine(BumpUIListener ui) {
        this.ui = ui;

        // instantiate all the states
        states = new State[StateIndex.values().length];
        // Each slot is indexed by the enum ordinal, so every StateIndex constant needs an entry
        // here or setState would dereference null.
        states[StateIndex.WARMING_STATE.ordinal()] = new WarmingState(this);
        states[StateIndex.IDLE_STATE.ordinal()] = new IdleState(this);
        states[StateIndex.CONNECTING_STATE.ordinal()] = new ConnectingState(this);
        states[StateIndex.CONFIRM_STATE.ordinal()] = new ConfirmState(this);
        states[StateIndex.WAITING_STATE.ordinal()] = new WaitingState(this);
        states[StateIndex.MAILBOX_STATE.ordinal()] = new MailboxState(this);

        // set the state to warming by default
        setState(StateIndex.WARMING_STATE);
    }

    /**
     * Optional; while no listener is set, finish() does nothing.
     */
    public void setFinishListener(StateMachineFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    // add accessor for the ui
    public BumpUIListener getUIListener() {
        // return the ui
        return ui;
    }

    // set the current state
    public void setState(StateIndex index) {
        // if a valid current state
        if(current != null) {
            // notify that state to deactivate
            states[current.ordinal()].deactivate();
        }

        // notify the new state that it is active now
        current = index;
        // The old state is deactivated before the new one is activated. Setting the current state
        // again deactivates and reactivates it, and the first call has no previous state.
        states[index.ordinal()].activate();
    }

    // add accessor for the current state
    public StateIndex getState() {
        return current;
    }

    public void finish(BumpConnectFailedReason r) {
        if(finishListener != null) {
            // let our listener know
            finishListener.stateMachineFinished(r);
        }
    }

    public void acceloServiceBumpOccurred() {
        // Bumps are ignored in every state except idle.
        if(current == StateIndex.IDLE_STATE) {
            setState(StateIndex.CONNECTING_STATE);
        }
    }

    public void internetCommsNetworkAvailabilityChange(boolean available) {
        // Losing the network returns to warming from any state, including warming itself.
        if(!available) {
            // network lost, go back to warming
            setState(StateIndex.WARMING_STATE);
        }
        else if (available && current == StateIndex.WARMING_STATE) {
            // Regaining the network only leaves warming; any other state is kept.
            setState(StateIndex.IDLE_STATE);
        }
    }
}
