/*
 * Tests how SpecificBehaviorEvaluator picks a notification's handling. Rules are tried in order,
 * disabled ones are skipped, and the first enabled rule whose filter matches supplies the whole
 * action; with no match, the defaults for the notification's origin apply. input builds one mail
 * notification whose title and origin vary. resolve passes fixed defaults: repost at low priority
 * on this device, and receive for external notifications.
 */
package com.prinotra.app.data.notifications.rules

import com.prinotra.app.preferences.ExternalNotificationBehavior
import com.prinotra.app.preferences.RepostNotificationPriority
import com.prinotra.app.preferences.ThisDeviceNotificationBehavior
import org.junit.Assert.assertEquals
import org.junit.Test

class SpecificBehaviorEvaluatorTest {
    /**
     * The fixed fields meet every condition of the invoice rule's filter except the title, so the
     * title alone decides the match.
     */
    private fun input(title: String?, origin: DeviceOrigin = DeviceOrigin.LOCAL, priority: Int? = 1) =
        SpecificBehaviorEvaluationInput(
            packageName = "com.example.mail", title = title, text = "body", category = "email",
            priority = priority, ongoing = false, origin = origin, originDeviceId = null, appChannelId = "inbox",
            actionLabels = listOf("Archive"),
        )

    private fun resolve(rules: List<SpecificBehaviorRule>, input: SpecificBehaviorEvaluationInput) =
        SpecificBehaviorEvaluator.resolve(
            rules, input,
            defaultThisDeviceBehavior = ThisDeviceNotificationBehavior.REPOST,
            defaultExternalBehavior = ExternalNotificationBehavior.RECEIVE,
            defaultThisDeviceRepostPriority = RepostNotificationPriority.LOW,
            defaultExternalRepostPriority = null,
        )

    @Test
    fun firstEnabledMatchingRuleDecidesElseTheOriginDefaults() {
        // The disabled rule comes first, with an empty filter and an ignore action, so it would
        // swallow every input if disabled rules were not skipped.
        val rules = listOf(
            SpecificBehaviorRule(
                id = "off", order = 0, name = "disabled", enabled = false,
                filter = SpecificBehaviorFilter(), action = SpecificBehaviorAction(SpecificNotificationHandling.IGNORE),
            ),
            SpecificBehaviorRule(
                id = "invoice", order = 1, name = "Invoices",
                filter = SpecificBehaviorFilter(
                    sourceApps = setOf("com.example.mail"),
                    titleMatcher = TextMatcher("invoice", TextMatchMode.CONTAINS),
                    actionLabels = setOf("archive"),
                ),
                action = SpecificBehaviorAction(
                    SpecificNotificationHandling.REPOST, RepostNotificationPriority.MAX,
                    SyncDirective.SKIP_OUTBOUND, keepUntilManual = true,
                ),
            ),
        )
        // This matches even though "Invoice" and "Archive" differ in case from the filter's
        // "invoice" and "archive", so both comparisons ignore case.
        val matched = resolve(rules, input("Your Invoice #4"))
        assertEquals(
            ResolvedBehaviorAction(
                SpecificNotificationHandling.REPOST, RepostNotificationPriority.MAX, SyncDirective.SKIP_OUTBOUND,
                keepUntilManual = true, source = AppliedBehaviorSource.SPECIFIC, specificRuleId = "invoice", specificRuleName = "Invoices",
            ),
            matched,
        )
        // no rule: this device's default repost, with the user's repost priority over the source priority
        val local = resolve(rules, input("Hello"))
        assertEquals(SpecificNotificationHandling.REPOST to RepostNotificationPriority.LOW, local.handling to local.repostPriority)
        assertEquals(AppliedBehaviorSource.DEFAULT, local.source)
        // no external repost priority set: the source priority (1 = HIGH) is mapped
        val external = SpecificBehaviorEvaluator.resolve(
            emptyList(), input("Hello", DeviceOrigin.EXTERNAL),
            ThisDeviceNotificationBehavior.STORE, ExternalNotificationBehavior.REPOST, null, null,
        )
        assertEquals(RepostNotificationPriority.HIGH, external.repostPriority)
        // With no rules, an external notification under resolve's RECEIVE default is handled as
        // STORE.
        assertEquals(SpecificNotificationHandling.STORE, resolve(emptyList(), input("Hi", DeviceOrigin.EXTERNAL)).handling)
    }
}
