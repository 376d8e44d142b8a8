package com.bumptech.bumpapi;

/**
 * Interface that is used by the state machine to notify the API when it is finished.
 */
interface StateMachineFinishListener
{
    /**
     * Called from StateMachine.finish with the reason it was given, only while a listener is set.
     */
    void stateMachineFinished(BumpConnectFailedReason r);
}
