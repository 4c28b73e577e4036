package com.sylatix.terminalsdk.listeners;

/** The kernel's link to the contactless card. */
public interface CardCommunicationProvider {
}
