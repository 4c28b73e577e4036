// Stand-in for the contactless kernel's TLV record (outside code, not served).
package com.terminal.common;

import com.sylatix.terminalsdk.iso8825.BerTlv;

public final class TlvRecord {
    private final BerTlv tlv;

    public TlvRecord(BerTlv tlv) {
        this.tlv = tlv;
    }

    public BerTlv getTlv() {
        return tlv;
    }
}
