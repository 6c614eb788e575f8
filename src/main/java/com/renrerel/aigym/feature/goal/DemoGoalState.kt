package com.renrerel.aigym.feature.goal

import java.util.UUID

// ─────────────────────────────────────────────────────────────────────────────
// Canonical-UUID helper
// ─────────────────────────────────────────────────────────────────────────────

private fun canonicalUuid(value: String): Boolean = runCatching { value.equals(UUID.fromString(value).toString(), ignoreCase = true) }.getOrDefault(false)
