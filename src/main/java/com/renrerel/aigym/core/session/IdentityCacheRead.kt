package com.renrerel.aigym.core.session

sealed interface IdentityCacheRead {
    /**
     * Nothing stored, as opposed to Unreadable, where the storage itself failed.
     */
    data object Empty : IdentityCacheRead
    data class Verified(val binding: String, val identity: VerifiedIdentity) : IdentityCacheRead {
        // The binding is kept out of logs.
        override fun toString(): String = "Verified(binding=<redacted>, identity=$identity)"
    }

    /** The cache storage could not be read. */
    data class Unreadable(val cause: Throwable? = null) : IdentityCacheRead {
        /**
         * The cause is left out of the string form; read the field instead.
         */
        override fun toString(): String = "Unreadable"
    }
}
