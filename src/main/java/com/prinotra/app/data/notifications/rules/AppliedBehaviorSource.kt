/*
 * Two constants, SPECIFIC and DEFAULT, with no fields or methods.
 */
package com.prinotra.app.data.notifications.rules

enum class AppliedBehaviorSource { SPECIFIC, DEFAULT }
