/*
 * A parcelable result made of an outcome plus three free texts. writeToParcel writes the outcome's
 * name and then the three strings, and CREATOR reads them back in that order and rebuilds the
 * outcome with valueOf.
 */
package com.stripe.cots.aidlservice;

import android.os.Parcel;
import android.os.Parcelable;

/** The outcome of a contactless payment screen with three detail texts. */
public final class CotsContactlessResult implements Parcelable {
    public static final Creator<CotsContactlessResult> CREATOR = new Creator<CotsContactlessResult>() {
        @Override
        public CotsContactlessResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads follow the write order; a
            // name not in ContactlessOutcome makes valueOf throw IllegalArgumentException.
            return new CotsContactlessResult(ContactlessOutcome.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public CotsContactlessResult[] newArray(int size) {
            return new CotsContactlessResult[size];
        }
    };

    private final ContactlessOutcome outcome;
    private final String first;
    private final String second;
    private final String third;

    public CotsContactlessResult(ContactlessOutcome outcome, String first, String second, String third) {
        this.outcome = outcome;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public ContactlessOutcome getOutcome() {
        return outcome;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The outcome must be non-null, because name() is called on it.
        out.writeString(outcome.name());
        out.writeString(first);
        out.writeString(second);
        out.writeString(third);
    }

    public enum ContactlessOutcome {
        SUCCESS, CANCELED, FAILURE
    }
}
