/*
 * Exposes a single UserRead that callers use as the demo account.
 */
package com.renrerel.aigym.core.session

import com.renrerel.aigym.core.network.UserRead

/** The demo identity. */
interface DemoAccountProvider {
    val account: UserRead
}
