/*
 * Fills the DataObjectStore from transaction properties and session settings; the
 * reflection-related checked exceptions are declared so that implementations may use reflection.
 */
package com.s.ae;

import com.terminal.common.SessionSettings;
import com.terminal.session.DataObjectStore;
import com.terminal.transaction.TransactionProperties;

public interface DataObjectBuilder {
    DataObjectStore execute(TransactionProperties sessionProperties, SessionSettings sessionSettings) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException;
}
