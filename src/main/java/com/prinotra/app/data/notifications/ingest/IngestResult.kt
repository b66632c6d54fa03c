/*
 * Reports one of three ingest outcomes, each carrying the resolved behavior action, so callers can
 * read appliedBehavior without first matching which case they got.
 */
package com.prinotra.app.data.notifications.ingest

import com.prinotra.app.data.notifications.rules.ResolvedBehaviorAction

sealed interface IngestResult {
    val appliedBehavior: ResolvedBehaviorAction

    data class Inserted(
        override val appliedBehavior: ResolvedBehaviorAction,
    ) : IngestResult

    data class Duplicate(
        override val appliedBehavior: ResolvedBehaviorAction,
    ) : IngestResult

    data class Ignored(
        override val appliedBehavior: ResolvedBehaviorAction,
    ) : IngestResult
}
