package com.renrerel.aigym.feature.sensors.calibration

private const val COMMAND_FAILED_MESSAGE =
    "Не удалось запустить калибровку. Проверьте подключение и повторите."

private const val MOVING_MESSAGE =
    "Датчик двигается. Положите его на ровную поверхность и не трогайте."

private const val NO_DATA_MESSAGE =
    "Нет данных от датчика. Проверьте подключение и повторите."

internal fun median(values: List<Double>): Double {
    // Empty input throws IllegalArgumentException, so callers must pass at least one sample.
    require(values.isNotEmpty())
    val sorted = values.sorted()
    val middle = sorted.size / 2
    // An even count averages the two middle values: [4, 1, 3, 2] gives 2.5.
    return if (sorted.size.isEven()) {
        (sorted[middle - 1] + sorted[middle]) / 2
    } else {
        sorted[middle]
    }
}

private fun Int.isEven(): Boolean = this % 2 == 0
