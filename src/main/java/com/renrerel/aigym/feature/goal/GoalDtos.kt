package com.renrerel.aigym.feature.goal

import java.util.UUID

// ─────────────────────────────────────────────────────────────────────────────
// UUID helper
// ─────────────────────────────────────────────────────────────────────────────

internal fun String.isCanonicalUuid(): Boolean = runCatching { equals(UUID.fromString(this).toString(), ignoreCase = true) }.getOrDefault(false)
