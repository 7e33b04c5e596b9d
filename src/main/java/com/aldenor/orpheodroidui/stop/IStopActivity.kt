package com.aldenor.orpheodroidui.stop

/**
 * A screen that shows a stop.
 */
interface IStopActivity
