/*
 * A parcelable log event with a required name and three optional parts. writeToParcel and CREATOR
 * must agree on order: three strings, then an int flag, then the long only when that flag is
 * nonzero. toLoggableValues turns the parts that are set into name and value pairs for logging.
 */
package com.stripe.cots.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;

/** One log event of the reader service: a name, an optional detail, message and value. */
public final class CotsLogEvent implements Parcelable {
    public static final Creator<CotsLogEvent> CREATOR = new Creator<CotsLogEvent>() {
        @Override
        public CotsLogEvent createFromParcel(Parcel in) {
            String event = in.readString();
            String detail = in.readString();
            String message = in.readString();
            // The flag guards the long, so a null value takes one int and later reads stay in
            // step; readLong runs only when the flag is nonzero, and the result is boxed, so it
            // cannot throw NullPointerException.
            Long value = in.readInt() != 0 ? in.readLong() : null;
            return new CotsLogEvent(event, detail, message, value);
        }

        @Override
        public CotsLogEvent[] newArray(int size) {
            return new CotsLogEvent[size];
        }
    };

    private final String event;
    private final String detail;
    private final String message;
    private final Long value;

    public CotsLogEvent(String event, String detail, String message, Long value) {
        this.event = event;
        this.detail = detail;
        this.message = message;
        this.value = value;
    }

    // Kotlin-style default constructor: bit 1 defaults detail, bit 2 message, bit 3 value to null.
    public CotsLogEvent(String event, String detail, String message, Long value, int mask, DefaultConstructorMarker marker) {
        // Example: mask 12 nulls message and value but keeps detail; bit 0 is ignored, so mask 1
        // changes nothing.
        this(event, (mask & 2) != 0 ? null : detail, (mask & 4) != 0 ? null : message, (mask & 8) != 0 ? null : value);
    }

    public String getEvent() {
        return event;
    }

    /** The set fields as (field, value) pairs, event first. */
    @SuppressWarnings("unchecked")
    public Pair<String, String>[] toLoggableValues() {
        List<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("event", event));
        if (detail != null) {
            pairs.add(new Pair<>("detail", detail));
        }
        if (message != null) {
            pairs.add(new Pair<>("message", message));
        }
        if (value != null) {
            pairs.add(new Pair<>("value", value.toString()));
        }
        // toArray with an empty array sizes the result to the list, so an event alone gives a
        // one-pair array.
        return pairs.toArray(new Pair[0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(event);
        out.writeString(detail);
        out.writeString(message);
        // Presence flag, 1 followed by the long or 0 alone; it must match the read in CREATOR.
        out.writeInt(value != null ? 1 : 0);
        if (value != null) {
            out.writeLong(value);
        }
    }
}
