/*
 * Lists the possible results of reading the credential vault: a real token with its epoch, demo
 * mode, nothing stored, or a vault failure.
 */
package com.renrerel.aigym.core.session

sealed interface VaultRead {

    data class RealToken(
        val token: String,
        val epoch: Long,
    ) : VaultRead {
        /**
         * Only the epoch is printed, so the token stays out of string output.
         */
        override fun toString(): String = "RealToken(epoch=$epoch)"
    }

    data class Demo(
        val epoch: Long,
    ) : VaultRead

    data object Empty : VaultRead

    data class Unavailable(
        val cause: CredentialVaultException,
    ) : VaultRead
}
