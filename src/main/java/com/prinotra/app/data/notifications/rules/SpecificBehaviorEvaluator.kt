/*
 * Decides how a notification is handled by checking it against specific behavior rules and falling
 * back to per-origin defaults when none applies. evaluate orders the rules and returns the first
 * enabled rule whose filter matches. resolve turns that match, or the lack of one, into a
 * ResolvedBehaviorAction. matches checks each filter criterion and passes title and text checks to
 * matchesText; an empty criterion means "any", and strings are compared trimmed and lower-cased in
 * Locale.ROOT. The object holds no state, so its calls need no particular order.
 */
package com.prinotra.app.data.notifications.rules

import com.prinotra.app.preferences.ExternalNotificationBehavior
import com.prinotra.app.preferences.RepostNotificationPriority
import com.prinotra.app.preferences.ThisDeviceNotificationBehavior
import java.util.Locale

object SpecificBehaviorEvaluator {
  /**
   * Returns null when the list is empty or no enabled rule matches. Because the sort is stable,
   * rules in the same group with equal order keep their list order. Example: a system rule with
   * order 5 is tried before a user rule with order 0.
   */
  fun evaluate(
      rules: List<SpecificBehaviorRule>,
      input: SpecificBehaviorEvaluationInput,
  ): MatchedSpecificBehavior? =
      rules
          // System rules are checked first, then rules in their configured order.
          .sortedWith(compareBy<SpecificBehaviorRule> { if (it.isSystem) 0 else 1 }.thenBy { it.order })
          .firstNotNullOfOrNull { rule ->
            if (rule.enabled && matches(rule.filter, input)) {
              MatchedSpecificBehavior(rule = rule, action = rule.action)
            } else {
              null
            }
          }

  /**
   * A matched rule supplies handling, sync directive and keepUntilManual. Without a match,
   * handling comes from the origin defaults, sync is FOLLOW_DEFAULT and keepUntilManual is false.
   * On both paths repostPriority is non-null only when handling is REPOST.
   */
  fun resolve(
      rules: List<SpecificBehaviorRule>,
      input: SpecificBehaviorEvaluationInput,
      defaultThisDeviceBehavior: ThisDeviceNotificationBehavior,
      defaultExternalBehavior: ExternalNotificationBehavior,
      defaultThisDeviceRepostPriority: RepostNotificationPriority?,
      defaultExternalRepostPriority: RepostNotificationPriority?,
  ): ResolvedBehaviorAction {
    val matched = evaluate(rules, input)
    if (matched != null) {
      return ResolvedBehaviorAction(
          handling = matched.action.handling,
          repostPriority =
              if (matched.action.handling == SpecificNotificationHandling.REPOST) {
                // A rule's own override wins. Otherwise the origin default applies, then the
                // notification's priority is mapped, and DEFAULT is the last resort, so REPOST never
                // ends up with a null priority.
                matched.action.repostPriorityOverride
                    ?: defaultRepostPriorityForOrigin(
                        input.origin,
                        defaultThisDeviceRepostPriority,
                        defaultExternalRepostPriority,
                    )
                    ?: repostPriorityFromNotificationPriority(input.priority)
                    ?: RepostNotificationPriority.DEFAULT
              } else {
                null
              },
          syncDirective = matched.action.syncDirective,
          keepUntilManual = matched.action.keepUntilManual,
          source = AppliedBehaviorSource.SPECIFIC,
          specificRuleId = matched.rule.id,
          specificRuleName = matched.rule.name,
      )
    }

    val defaultHandling =
        defaultHandlingForOrigin(input.origin, defaultThisDeviceBehavior, defaultExternalBehavior)
    return ResolvedBehaviorAction(
        handling = defaultHandling,
        repostPriority =
            if (defaultHandling == SpecificNotificationHandling.REPOST) {
              // This is the same fallback chain as the rule path, minus the rule override.
              // Example: a LOCAL notification with a null local default and priority 1 gets HIGH.
              defaultRepostPriorityForOrigin(
                  input.origin,
                  defaultThisDeviceRepostPriority,
                  defaultExternalRepostPriority,
              )
                  ?: repostPriorityFromNotificationPriority(input.priority)
                  ?: RepostNotificationPriority.DEFAULT
            } else {
              null
            },
        syncDirective = SyncDirective.FOLLOW_DEFAULT,
        keepUntilManual = false,
        source = AppliedBehaviorSource.DEFAULT,
    )
  }

  /**
   * LOCAL uses the this-device setting, while EXTERNAL and NOTI_CLEAN share the external setting.
   * The external setting maps RECEIVE to STORE and can never produce DISMISS.
   */
  private fun defaultHandlingForOrigin(
      origin: DeviceOrigin,
      localBehavior: ThisDeviceNotificationBehavior,
      externalBehavior: ExternalNotificationBehavior,
  ): SpecificNotificationHandling =
      when (origin) {
        DeviceOrigin.LOCAL ->
            when (localBehavior) {
              ThisDeviceNotificationBehavior.STORE -> SpecificNotificationHandling.STORE
              ThisDeviceNotificationBehavior.DISMISS -> SpecificNotificationHandling.DISMISS
              ThisDeviceNotificationBehavior.REPOST -> SpecificNotificationHandling.REPOST
            }
        DeviceOrigin.EXTERNAL,
        DeviceOrigin.NOTI_CLEAN ->
            when (externalBehavior) {
              ExternalNotificationBehavior.RECEIVE -> SpecificNotificationHandling.STORE
              ExternalNotificationBehavior.REPOST -> SpecificNotificationHandling.REPOST
            }
      }

  private fun defaultRepostPriorityForOrigin(
      origin: DeviceOrigin,
      localPriority: RepostNotificationPriority?,
      externalPriority: RepostNotificationPriority?,
  ): RepostNotificationPriority? =
      when (origin) {
        DeviceOrigin.LOCAL -> localPriority
        DeviceOrigin.EXTERNAL,
        DeviceOrigin.NOTI_CLEAN -> externalPriority
      }

  /**
   * Raw priorities are clamped at both ends, so 5 gives MAX and -3 gives MIN. A null priority
   * stays null so the caller's next fallback applies.
   */
  private fun repostPriorityFromNotificationPriority(priority: Int?): RepostNotificationPriority? =
      when {
        priority == null -> null
        priority >= 2 -> RepostNotificationPriority.MAX
        priority == 1 -> RepostNotificationPriority.HIGH
        priority == 0 -> RepostNotificationPriority.DEFAULT
        priority == -1 -> RepostNotificationPriority.LOW
        else -> RepostNotificationPriority.MIN
      }

  /**
   * All criteria must hold together, and the first failing check returns false. An empty list or a
   * null flag leaves that criterion unchecked.
   */
  private fun matches(
      filter: SpecificBehaviorFilter,
      input: SpecificBehaviorEvaluationInput,
  ): Boolean {
    if (filter.sourceApps.isNotEmpty() && input.packageName !in filter.sourceApps) {
      return false
    }
    // The single matcher and the list are combined, so every one of them must pass. With no
    // matchers at all, the title is unconstrained.
    val titleMatchers = listOfNotNull(filter.titleMatcher) + filter.titleMatchers
    for (matcher in titleMatchers) {
      if (!matchesText(matcher, input.title)) return false
    }
    val textMatchers = listOfNotNull(filter.textMatcher) + filter.textMatchers
    for (matcher in textMatchers) {
      if (!matchesText(matcher, input.text)) return false
    }
    if (filter.categories.isNotEmpty()) {
      // A missing category fails whenever the filter lists any categories.
      val category =
          input.category?.trim()?.lowercase(Locale.ROOT)
              ?: return false
      val expected =
          filter.categories
              .asSequence()
              .map { it.trim().lowercase(Locale.ROOT) }
              .toSet()
      if (category !in expected) {
        return false
      }
    }
    if (filter.priorities.isNotEmpty()) {
      // Priorities are compared as raw ints, with no trimming or mapping.
      val priority = input.priority ?: return false
      if (priority !in filter.priorities) return false
    }
    if (filter.origins.isNotEmpty() && input.origin !in filter.origins) {
      return false
    }
    if (filter.originDeviceIds.isNotEmpty()) {
      val deviceId =
          input.originDeviceId?.trim()?.lowercase(Locale.ROOT)
              ?: return false
      val expected =
          filter.originDeviceIds
              .asSequence()
              .map { it.trim().lowercase(Locale.ROOT) }
              .toSet()
      if (deviceId !in expected) return false
    }
    if (filter.appChannelIds.isNotEmpty()) {
      val channelId = input.appChannelId?.trim()?.lowercase(Locale.ROOT) ?: return false
      val expected =
          filter.appChannelIds
              .asSequence()
              .map { it.trim().lowercase(Locale.ROOT) }
              .toSet()
      if (channelId !in expected) return false
    }
    // Blank labels are dropped, so a notification whose labels are all blank counts as having no
    // actions.
    val actualLabels =
        input.actionLabels
            .asSequence()
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .toSet()
    // An explicit hasActions wins; otherwise, listing labels implies that actions are required,
    // and null skips the action check. Example: hasActions=false with labels ["reply"] rejects any
    // notification that has actions, and the label check below never runs.
    val wantsActions =
        filter.hasActions ?: if (filter.actionLabels.isNotEmpty()) true else null
    if (wantsActions != null) {
      val hasActions = actualLabels.isNotEmpty()
      if (wantsActions != hasActions) {
        return false
      }
    }
    if (wantsActions == true && filter.actionLabels.isNotEmpty()) {
      val expectedLabels =
          filter.actionLabels
              .asSequence()
              .map { it.trim().lowercase(Locale.ROOT) }
              .filter { it.isNotBlank() }
              .toSet()
      // One shared label is enough: an actual label " Reply " matches an expected "reply".
      if (actualLabels.none { it in expectedLabels }) return false
    }
    if (filter.isGrouping != null) {
      // Group summaries are recognised either by the flag or by the summary marker in the key.
      val actualIsGrouping = input.isGroup || input.notificationKey.contains("::SUMMARY::")
      if (filter.isGrouping != actualIsGrouping) {
        return false
      }
    }
    return true
  }

  private fun matchesText(
      matcher: TextMatcher,
      candidate: String?,
  ): Boolean {
    // IS_BLANK is decided before the value is read, so a matcher's value is ignored in this mode.
    if (matcher.mode == TextMatchMode.IS_BLANK) {
      return candidate.isNullOrBlank()
    }

    val expected = matcher.value.trim().lowercase(Locale.ROOT)
    // A blank expected value lets the matcher pass any candidate, including null.
    if (expected.isBlank()) {
      return true
    }

    // A null candidate satisfies only NOT_CONTAINS, because nothing is contained in a missing
    // text.
    val actual = candidate?.trim()?.lowercase(Locale.ROOT) ?: return when (matcher.mode) {
      TextMatchMode.NOT_CONTAINS -> true
      else -> false
    }

    return when (matcher.mode) {
      TextMatchMode.EXACT -> actual == expected
      TextMatchMode.STARTS_WITH -> actual.startsWith(expected)
      TextMatchMode.CONTAINS -> actual.contains(expected)
      TextMatchMode.NOT_CONTAINS -> !actual.contains(expected)
      TextMatchMode.IS_BLANK -> actual.isBlank()
    }
  }
}
