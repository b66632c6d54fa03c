/*
 * Shows a link to the subscriptions page and a list of donation platforms ordered for the user's
 * country. The country code starts from DonationCountryResolver.peekCountryCode and is replaced by
 * resolveCountryCode's answer when that answer is not empty. Each change of the code reruns
 * DonationPlatforms.splitByRegion: its primary list is shown first, and its other list follows
 * under a heading of its own. Every button and platform card ends in openPage, which hands the URL
 * to whichever app handles ACTION_VIEW.
 */
package com.prinotra.app.ui.screens.settings.subscriptionsdonates

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.prinotra.app.R
import com.prinotra.app.config.AppProperties
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.AppButton
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.shared.config.DonationPlatformDefinition
import com.prinotra.shared.config.DonationPlatforms

/**
 * The subscriptions page link and the donation platforms for the resolved region: the local hint
 * first, then the site's geo answer once it arrives. Each platform opens its page in the browser.
 */
@Composable
fun SubscriptionsDonatesSettingsContent(resolveText: (String, String) -> String) {
    val context = LocalContext.current
    // Keyed on the context, so the same resolver is kept across recompositions and a new one is
    // made only when the context changes; the state and effect below are keyed on the resolver, so
    // a new resolver restarts both.
    val countryResolver = remember(context) { DonationCountryResolver(context) }
    // The peeked value is available at once, so the first frame already has a country to split by
    // instead of waiting for the lookup.
    var countryCode by remember(countryResolver) { mutableStateOf(countryResolver.peekCountryCode()) }
    LaunchedEffect(countryResolver) {
        // An empty answer (no network, no stub) keeps the local hint.
        countryResolver.resolveCountryCode().takeIf { it.isNotEmpty() }?.let { countryCode = it }
    }
    // Recomputed only when countryCode changes, so the list reorders once more only if the
    // looked-up code differs from the hint.
    val split = remember(countryCode) { DonationPlatforms.splitByRegion(countryCode) }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        AppText(
            text = resolveText("app.settings.subscriptions_donates.title", "Subscriptions & donations"),
            style = MaterialTheme.typography.headlineSmall,
        )
        AppText(
            text = resolveText(
                "app.settings.subscriptions_donates.subscriptions.description",
                "Subscriptions for linked devices are managed on the website.",
            ),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
        AppButton(
            text = resolveText("app.settings.subscriptions_donates.subscriptions.action", "Open subscriptions page"),
            onClick = { openPage(context, AppProperties.Site.SUBSCRIPTIONS_DONATES_PAGE_URL) },
        )
        AppText(
            text = resolveText("app.settings.subscriptions_donates.donations.title", "Donations"),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
        )
        split.primary.forEach { DonationPlatformRow(context, it) }
        // This heading is drawn only when some platform falls outside the primary group.
        if (split.other.isNotEmpty()) {
            AppText(
                text = resolveText("app.settings.subscriptions_donates.donations.other_title", "Other platforms"),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
            )
            split.other.forEach { DonationPlatformRow(context, it) }
        }
    }
}

@Composable
private fun DonationPlatformRow(context: Context, platform: DonationPlatformDefinition) {
    AppCard(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        onClick = { openPage(context, platform.url) },
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // An icon name that donationIconRes doesn't know yields null, and the card then shows
            // only the platform's name.
            donationIconRes(platform.icon)?.let {
                Image(painter = painterResource(it), contentDescription = null, modifier = Modifier.size(32.dp))
            }
            AppText(text = donationPlatformName(platform.id), modifier = Modifier.padding(start = 12.dp))
        }
    }
}

/**
 * Maps the configured icon names to drawables case by case, so an icon name not listed here is
 * never drawn even when a drawable of that name exists.
 */
private fun donationIconRes(icon: String): Int? = when (icon) {
    "ic_donation_boosty" -> R.drawable.ic_donation_boosty
    "ic_donation_cloudtips" -> R.drawable.ic_donation_cloudtips
    "ic_donation_gumroad" -> R.drawable.ic_donation_gumroad
    "ic_donation_ko_fi" -> R.drawable.ic_donation_ko_fi
    else -> null
}

/** "ko_fi" -> "Ko-fi". */
private fun donationPlatformName(id: String): String =
    id.replace('_', '-').replaceFirstChar { it.uppercaseChar() }

private fun openPage(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the call start the viewer even when the context is not an
    // Activity.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
