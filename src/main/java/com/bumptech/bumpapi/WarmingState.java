package com.bumptech.bumpapi;

// state shown while the connection is warming up
class WarmingState extends State {

    public WarmingState(StateMachine machine) {
        super(machine);
    }

    /**
     * StateMachine starts here and returns here whenever the network is lost.
     */
    public void activate() {
        // first call our superclass implementation
        super.activate();

        // set the status to display "warming"
        ui.setStatusWarming();
    }

}
