// Stand-in for the contactless kernel's session settings (outside code, not served).
package com.terminal.common;

public final class SessionSettings {
    private final Terminal terminal;

    public SessionSettings(byte[] terminalBytes) {
        this.terminal = new Terminal(terminalBytes);
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public static final class Terminal {
        private final byte[] bytes;

        Terminal(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] toBytes() {
            return bytes.clone();
        }
    }
}
