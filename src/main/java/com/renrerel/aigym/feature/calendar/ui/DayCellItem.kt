/*
 * Renders the day cell for one lazy-grid index under the Compose composer protocol. It records
 * whether scope and index changed, then either skips, or looks up the date, its day record and
 * selection state and passes DayCell a remembered DaySelectClick that is rebuilt only when select
 * or the date changes.
 */
package com.renrerel.aigym.feature.calendar.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renrerel.aigym.feature.calendar.CalendarPresentation
import com.renrerel.aigym.feature.calendar.WorkoutCalendarDayRead
import java.time.LocalDate

/** Grid item content of the month view: one day cell per date. */
internal class DayCellItem(
    private val items: List<LocalDate?>,
    private val days: List<WorkoutCalendarDayRead>,
    private val presentation: CalendarPresentation,
    private val select: (LocalDate) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Mark which arguments changed since the last composition.
        var dirty = changed
        // If the caller left bits 6 unset, ask the composer about scope: 4 means changed, 2 means
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Same for index in bits 0x30: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the 0x93 bits equal 146. For example, changed 0 with nothing
        // changed gives dirty 18, and 18 and 0x93 is 18, not 146, so the cell is composed.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            // Every requested index must hold a date; a null entry throws here.
            val date = this.items[index]!!
            composer.startReplaceGroup(-1148526997)
            sourceInformation(composer, "CN(date)*60@6236L16,60@6174L78:CalendarScreen.kt#n3f909")
            val day = this.days.day(date)
            val isSelected = this.presentation.selectedDate == date
            sourceInformationMarkerStart(composer, -2115257318, "CC(remember):CalendarScreen.kt#9igjgp")
            // Build a new handler on first use (Empty) or when select or date changed; otherwise
            // reuse the stored one, so DayCell gets the same onClick.
            val invalid = composer.changed(this.select) or composer.changedInstance(date)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == Composer.Empty) {
                onClick = DaySelectClick(this.select, date)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // The cast is needed because the remembered slot is typed Any?; every cell in this
            // grid gets showMonth false and a null today.
            @Suppress("UNCHECKED_CAST")
            DayCell(
                date = date,
                day = day,
                showMonth = false,
                isSelected = isSelected,
                today = null,
                onClick = onClick as () -> Unit,
                composer = composer,
                changed = 384,
                default = 16,
            )
            // Must pair with startReplaceGroup above before tracing ends.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When skipped, the composer keeps this cell's previous output.
        composer.skipToGroupEnd()
    }
}
