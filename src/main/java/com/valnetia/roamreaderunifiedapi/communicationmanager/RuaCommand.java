package com.valnetia.roamreaderunifiedapi.communicationmanager;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;

/**
 * One reader command: its name, hex text and reply timeout, sent through a communication manager.
 */
public class RuaCommand {
    private final Command command;
    private final String commandString;
    private final int timeout;

    public RuaCommand(Command command, String commandString, int timeout) {
        this.command = command;
        this.commandString = commandString;
        this.timeout = timeout;
    }

    /**
     * Keeps no state of its own: the fields are final, so one instance can be sent more than once
     * or through another manager.
     */
    public void execute(BaseCommunicationManager communicationManager, CommandCallback callback) {
        communicationManager.execute(command, commandString, timeout, callback);
    }
}
