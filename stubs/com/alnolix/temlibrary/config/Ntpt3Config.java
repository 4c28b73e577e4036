// Stand-in for the TEM library's Ntpt3Config (outside code, not on Maven Central): an empty configuration holder.
package com.alnolix.temlibrary.config;

public class Ntpt3Config {
}
