/*
 * Signals the credential vault failed, optionally carrying the underlying cause.
 */
package com.renrerel.aigym.core.session

class CredentialVaultException(cause: Throwable? = null) : Exception("Credential vault unavailable", cause)
