/*
 * Relays calls between components. Listeners register as show-list handlers, or as the single
 * shell-fragment handler, and displayShowList and refreshShell forward to them.
 */
package com.talnora.android.followme;

import java.util.ArrayList;
import java.util.List;

public class ShellController {

    //region Members
    ShellFragmentHandler shellFragmentHandler;
    /**
     * Kept in registration order with no duplicate check, so a handler added twice is called
     * twice.
     */
    List<ShowListHandler> showListHandlers = new ArrayList<>();
    //endregion

    //region Getters and Setters
    public void addShowListHandler(ShowListHandler showListHandler){
        showListHandlers.add(showListHandler);
    }

    public void setShellFragmentHandler(ShellFragmentHandler shellFragmentHandler){
        // Only one handler is held; a later call replaces the earlier one.
        this.shellFragmentHandler = shellFragmentHandler;
    }
    //endregion

    //region Interface Methods
    public void displayShowList(List<FMShow> showList){
        if(showListHandlers.size() > 0){
            for(ShowListHandler handler : showListHandlers){
                handler.displayShowList(showList);
            }
        }
    }

    public void refreshShell(boolean inBackground) {
        // With no handler set, the refresh request is dropped.
        if(shellFragmentHandler != null){
            shellFragmentHandler.refreshShell(inBackground);
        }
    }
    //endregion

    //region Inner Interfaces
    public interface ShowListHandler{
        void displayShowList(List<FMShow> showList);
    }

    public interface ShellFragmentHandler{
        void refreshShell(boolean inBackground);
    }
    //endregion
}
