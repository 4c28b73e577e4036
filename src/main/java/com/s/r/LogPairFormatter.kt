/*
 * Turns one field/value pair into "field=value" text so pairs can be joined into a log line.
 */
package com.s.r

internal val LogPairFormatter: ((Pair<String, String>) -> CharSequence) =
    { (field, value) -> "$field=$value" }
