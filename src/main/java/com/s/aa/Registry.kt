package com.s.aa

/** Card schemes by registered application provider id (the first five AID bytes). */
enum class Registry(private val rid: String) {
    VISA("A000000003"),
    MASTERCARD("A000000004"),
    AMEX("A000000025");

    companion object {
        /** The scheme whose provider id starts the hex AID, or null. */
        fun find(aid: String): Registry? = entries.firstOrNull { aid.uppercase().startsWith(it.rid) }
    }
}
