/*
 * Builds the session object graph and breaks the cycle between HttpApiClient, which needs a
 * snapshot provider, and SessionStore, whose auth gateway is built on that client. A
 * SessionProviderBinding is handed to the client first, and the finished SessionStore is bound
 * into it afterward, so the client cannot serve snapshots until create has run. verifiedIdentity
 * exposes the same SessionStore instance as a VerifiedIdentityAuthority.
 */
package com.renrerel.aigym.core.session

import android.content.Context
import com.renrerel.aigym.core.network.AuthApi
import com.renrerel.aigym.core.network.HttpApiClient

public class SessionComposition private constructor(
    public val sessionStore: SessionStore,
    public val httpClient: HttpApiClient,
) {
    public val verifiedIdentity: VerifiedIdentityAuthority get() = sessionStore

    public companion object {
        public fun create(
            context: Context,
            demoAccountProvider: DemoAccountProvider,
            scopeInvalidators: Set<ScopeInvalidator> = emptySet(),
            verifiedIdentityCache: VerifiedIdentityCache = SecureVerifiedIdentityCache(
                context.applicationContext,
            ),
        ): SessionComposition {
            val binding = SessionProviderBinding()
            val httpClient = HttpApiClient(binding)
            return SessionComposition(
                sessionStore = SessionStore(
                    tokenStore = SecureTokenStore(context.applicationContext),
                    auth = HttpAuthGateway(AuthApi(httpClient)),
                    demoAccountProvider = demoAccountProvider,
                    scopeInvalidators = scopeInvalidators,
                    verifiedIdentityCache = verifiedIdentityCache,
                ).also(binding::bind),
                httpClient = httpClient,
            )
        }
    }
}
