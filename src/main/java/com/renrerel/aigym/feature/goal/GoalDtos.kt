package com.renrerel.aigym.feature.goal

import java.util.UUID

// ─────────────────────────────────────────────────────────────────────────────
// UUID helper
// ─────────────────────────────────────────────────────────────────────────────

private fun isCanonicalUuid(value: String): Boolean = runCatching { value.equals(UUID.fromString(value).toString(), ignoreCase = true) }.getOrDefault(false)
