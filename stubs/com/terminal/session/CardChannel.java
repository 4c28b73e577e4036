// Stand-in for the contactless kernel's card channel type (outside code, not served).
package com.terminal.session;

public interface CardChannel {
}
