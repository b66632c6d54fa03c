/*
 * Renders one notification as a feed card: a two-colour stripe on the left, the app icon, and a
 * text column with origin, title, timestamp, status icons, body, the first usable link, and, when
 * expanded, a big-picture image and action chips. The caller owns expansion through isExpanded and
 * onToggleExpanded, but it only takes effect when canExpand holds, and canExpand mixes content
 * checks with overflow flags measured from the collapsed text layouts. Big-picture bytes come from
 * the item, or from loadBigPictureBytes when the item has none, and are decoded into a bitmap off
 * the main thread only while the card is expanded. A long press on the text column, or the icon's
 * callback, opens the inline action menu; each menu callback closes the menu before it forwards
 * the event.
 */
package com.prinotra.app.ui.screens.feed

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinotra.app.preferences.LocalDevelopersModeEnabled
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.shared.DateTimeFormatter
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.ActionIconTint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single notification card in the feed. Expanding it shows the full body, the big-picture
 * image and the action chips; holding it opens the inline action menu.
 */
@Composable
private fun NotificationFeedRow(
    item: NotificationFeedItemUiModel,
    index: Int,
    resolveText: (String, String) -> String,
    iconBitmap: ImageBitmap?,
    enableCardHoldMenu: Boolean,
    loadBigPictureBytes: suspend (Long) -> ByteArray?,
    isNew: Boolean = false,
    isExpanded: Boolean = false,
    onToggleExpanded: () -> Unit = {},
    onManualResend: () -> Unit = {},
    onCreateFilter: () -> Unit = {},
    onCreateMaximalFilter: () -> Unit = {},
    onToggleSave: () -> Unit = {},
    actionsEnabled: Boolean = false,
    onActionTap: (actionLabel: String) -> Unit = {},
    onClick: () -> Unit = {},
) {
    val developersModeEnabled = LocalDevelopersModeEnabled.current
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val view = LocalView.current
    val pressScope = rememberCoroutineScope()
    // Keyed on resolveText, so the lookup (a key plus an English fallback) runs again only when
    // the caller passes a different lambda instance.
    val externalLabel = remember(resolveText) {
        resolveText("app.feed.label.external", "External")
    }
    // A null result means no origin line is drawn, because the label is only rendered through a
    // null-safe let further down.
    val originDisplayLabel = resolveExternalOriginDisplayLabel(
        origin = item.origin,
        sourceDeviceName = item.sourceDeviceName,
        externalLabel = externalLabel,
    )
    val uriHandler = LocalUriHandler.current
    // The sequence stops at the first link that maps to a non-null presentation, so later links
    // are never converted; only this one link is shown and opened.
    val primaryLink = remember(item.links) {
        item.links.asSequence().mapNotNull { link -> link.toNotificationLinkPresentation() }.firstOrNull()
    }
    val styleKind = remember(item.notificationStyle) {
        item.notificationStyle.toNotificationStyleKind()
    }
    val hasBigPicture = styleKind == NotificationStyleKind.BIG_PICTURE
    // Same condition that later decides whether the action chips are drawn, so a card with chips
    // can always be expanded to reveal them.
    val hasLocalActions = item.isFromLocalDevice && item.actionLabels.isNotEmpty()
    // Trimmed before comparing, so a full body that differs from the preview only by leading or
    // trailing whitespace does not by itself make the card expandable.
    val bodiesMatch = item.bodyFull.trim() == item.bodyPreview.trim()
    val titleTruncated = item.title.hasTruncationMarker()
    val bodyTruncated = item.bodyPreview.hasTruncationMarker()
    // These three flags are keyed on the item id and the measured text, so they start false again
    // when the row shows another item or the text changes; they are only written from collapsed
    // layouts.
    var titleHasVisualOverflow by remember(item.id, item.title) { mutableStateOf(false) }
    var bodyHasVisualOverflow by remember(item.id, item.bodyPreview, item.bodyFull) { mutableStateOf(false) }
    var linkHasVisualOverflow by remember(item.id, primaryLink?.displayText) { mutableStateOf(false) }
    // Example: a title that fits on one line, identical trimmed bodies, no truncation markers, no
    // link overflow, no big picture and no local actions gives false, so the expand button is
    // replaced by a spacer and isExpanded is ignored.
    val canExpand = hasBigPicture ||
        hasLocalActions ||
        !bodiesMatch ||
        titleTruncated ||
        bodyTruncated ||
        titleHasVisualOverflow ||
        bodyHasVisualOverflow ||
        linkHasVisualOverflow
    // A caller may still hold isExpanded = true for a card that cannot expand; this keeps such a
    // card rendered collapsed.
    val effectiveExpanded = isExpanded && canExpand
    // Starts from the bytes carried by the item; bytes fetched through loadBigPictureBytes are
    // written into this state instead of the item.
    var resolvedBigPictureBytes by remember(item.id, item.bigPictureBytes) {
        mutableStateOf(item.bigPictureBytes)
    }
    // Writes the item's bytes back into the state whenever the id or the item's bytes change,
    // replacing any bytes fetched for the earlier value.
    LaunchedEffect(item.id, item.bigPictureBytes) {
        resolvedBigPictureBytes = item.bigPictureBytes
    }
    // Big-picture bytes are loaded lazily, only once the card is expanded.
    LaunchedEffect(item.id, styleKind, effectiveExpanded, resolvedBigPictureBytes) {
        // Because effectiveExpanded is a key, collapsing cancels a fetch in flight. If the loader
        // returns null, writing null over null does not change a key, so no retry happens until
        // expansion or the item changes.
        if (
            effectiveExpanded &&
            styleKind == NotificationStyleKind.BIG_PICTURE &&
            resolvedBigPictureBytes == null
        ) {
            resolvedBigPictureBytes = loadBigPictureBytes(item.id)
        }
    }
    // Keyed on the same values as the decoding effect below, so the old bitmap is dropped to null
    // immediately when the bytes or expansion change, instead of showing until the new decode
    // finishes.
    var largeImageBitmap by remember(resolvedBigPictureBytes, styleKind, effectiveExpanded) {
        mutableStateOf<ImageBitmap?>(null)
    }
    LaunchedEffect(resolvedBigPictureBytes, styleKind, effectiveExpanded) {
        largeImageBitmap = if (
            effectiveExpanded &&
            styleKind == NotificationStyleKind.BIG_PICTURE
        ) {
            // Decoding runs on Dispatchers.Default to keep it off the composition thread; null
            // bytes give a null bitmap, and then no image is drawn.
            withContext(Dispatchers.Default) {
                resolvedBigPictureBytes?.decodeFeedPreviewImage()
            }
        } else {
            null
        }
    }
    val bodyText = if (effectiveExpanded) item.bodyFull else item.bodyPreview
    // Int.MAX_VALUE removes the line limit when expanded; collapsed, the body is a single
    // ellipsised line.
    val bodyMaxLines = if (effectiveExpanded) Int.MAX_VALUE else 1
    val titleTextStyle = MaterialTheme.typography.bodyMedium
    val bodyTextStyle =
        if (effectiveExpanded) MaterialTheme.typography.bodySmall else MaterialTheme.typography.labelMedium
    val contentVerticalPadding = if (effectiveExpanded) 12.dp else 8.dp

    // Falls back to outlineVariant when the notification has no colour; this colour tints the
    // first stripe, the press highlight and is passed to the icon.
    val accentColor = item.notificationColor?.toComposeColor() ?: MaterialTheme.colorScheme.outlineVariant
    val baseCardColor = if (isNew) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    // Keyed on item.id so a row composed for a different item starts with the menu closed and no
    // blinking.
    var isInlineMenuExpanded by remember(item.id) { mutableStateOf(false) }
    var isIconInviteBlinking by remember(item.id) { mutableStateOf(false) }
    // Runs from 0 (idle) to 1 (held) and drives the colour blend computed below.
    val pressDarken = remember(item.id) { Animatable(0f) }
    // When the hold menu is switched off, blinking stops and any press tint snaps back to 0, so
    // the card cannot stay darkened from a press that began while the menu was enabled.
    LaunchedEffect(enableCardHoldMenu) {
        if (!enableCardHoldMenu) {
            isIconInviteBlinking = false
            if (pressDarken.value > 0f) {
                pressDarken.snapTo(0f)
            }
        }
    }
    // Example: pressDarken 1 gives a colour 18% of the way from the base toward the accent; at 0.5
    // it is half of that, about 9%; at 0 it is the base colour.
    val cardColor = androidx.compose.ui.graphics.lerp(
        baseCardColor,
        androidx.compose.ui.graphics.lerp(baseCardColor, accentColor, 0.18f),
        pressDarken.value,
    )
    val deviceStripeColor = stripeColor(item.origin)
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("feed-row-${index}"),
        containerColor = cardColor,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Two 2 dp stripes sit side by side on the left edge: the accent colour from x
                    // = 0 and the origin colour from x = stripeWidth. drawBehind paints them under
                    // the content.
                    val stripeWidth = 2.dp.toPx()
                    drawRect(
                        color = accentColor,
                        topLeft = Offset.Zero,
                        size = Size(stripeWidth, size.height),
                    )
                    drawRect(
                        color = deviceStripeColor,
                        topLeft = Offset(
                            x = stripeWidth,
                            y = 0f,
                        ),
                        size = Size(stripeWidth, size.height),
                    )
                },
        ) {
            // The two padding calls add up to 16 dp on each side, which keeps content clear of the
            // 4 dp of stripes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .padding(horizontal = 12.dp, vertical = contentVerticalPadding),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Arguments are positional; the trailing lambda opens the inline action menu.
                NotificationAppIcon(
                    item.appName,
                    iconBitmap,
                    accentColor,
                    effectiveExpanded,
                    true,
                    isIconInviteBlinking,
                    Modifier.align(Alignment.CenterVertically),
                ) {
                    isInlineMenuExpanded = true
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .pointerInput(enableCardHoldMenu, item.id) {
                            // The pointerInput keys restart this detector when the flag or the
                            // item changes, so the gesture lambdas read the current
                            // enableCardHoldMenu.
                            detectTapGestures(
                                onPress = {
                                    if (enableCardHoldMenu) {
                                        // animateTo suspends until the animation ends, so it is
                                        // launched in pressScope rather than awaited here;
                                        // otherwise tryAwaitRelease would not start until the
                                        // darkening had finished. tryAwaitRelease returns on
                                        // release or cancellation, and both lead to the fade back
                                        // to 0.
                                        pressScope.launch { pressDarken.animateTo(1f) }
                                        tryAwaitRelease()
                                        pressScope.launch { pressDarken.animateTo(0f) }
                                    }
                                },
                                onLongPress = {
                                    if (enableCardHoldMenu) {
                                        // Long press gives haptic feedback, stops the icon blink
                                        // and opens the menu; the darkening still fades when the
                                        // finger lifts.
                                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                        isIconInviteBlinking = false
                                        isInlineMenuExpanded = true
                                    }
                                },
                                onTap = { onClick() },
                            )
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    originDisplayLabel?.let { label ->
                        Text(
                            text = label,
                            modifier = Modifier
                                .padding(bottom = 2.dp)
                                .testTag("feed-origin-label-$index"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = item.title.forNotificationCardWrap(),
                            modifier = Modifier
                                .weight(1f)
                                .testTag("feed-title-$index"),
                            style = titleTextStyle,
                            maxLines = if (effectiveExpanded) Int.MAX_VALUE else 1,
                            overflow = if (effectiveExpanded) TextOverflow.Clip else TextOverflow.Ellipsis,
                            softWrap = true,
                            onTextLayout = { layoutResult ->
                                if (!effectiveExpanded) {
                                    // Measured only while collapsed. While expanded the text no
                                    // longer overflows; if the flag were updated then, canExpand
                                    // could turn false, effectiveExpanded would drop and the card
                                    // would collapse again and keep toggling between the two
                                    // states.
                                    titleHasVisualOverflow = layoutResult.hasVisualOverflow
                                }
                            },
                        )
                        Row(
                            modifier = Modifier.padding(start = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                text = DateTimeFormatter.formatFeedTimestamp(
                                    epochMillis = item.removedAt ?: item.capturedAt,
                                    selectedLocaleCode = selectedLocaleCode,
                                ),
                                modifier = Modifier.testTag("feed-timestamp-$index"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            item.envelopeStatus?.let { envelopeStatus ->
                                NotificationEnvelopeStatusIcon(
                                    status = envelopeStatus,
                                    index = index,
                                    resolveText = resolveText,
                                )
                            }

                            // Pushpin shown for items kept until removed by hand; its description
                            // goes through resolveText with an English fallback.
                            if (item.keepUntilManual) {
                                Icon(
                                    modifier = Modifier
                                        .size(14.dp)
                                        .testTag("feed-keep-until-manual-$index"),
                                    imageVector = Icons.Filled.PushPin,
                                    tint = ActionIconTint.local,
                                    contentDescription = resolveText("app.feed.list.pinned", "Pinned"),
                                )
                            }

                            // The 26 dp spacer matches the size of the expand button, so the
                            // timestamp and icons line up across expandable and fixed rows.
                            if (canExpand) {
                                IconButton(
                                    onClick = onToggleExpanded,
                                    modifier = Modifier
                                        .size(26.dp)
                                        .testTag("feed-expand-$index"),
                                ) {
                                    Icon(
                                        imageVector = if (effectiveExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                        contentDescription = if (effectiveExpanded) {
                                            resolveText("app.feed.list.collapse", "Collapse")
                                        } else {
                                            resolveText("app.feed.list.expand", "Expand")
                                        },
                                    )
                                }
                            } else {
                                Box(modifier = Modifier.size(26.dp))
                            }
                        }
                    }
                    // Unlike the title and link, the body keeps an ellipsis when expanded, but
                    // with no line limit it should not be cut there.
                    Text(
                        text = bodyText.forNotificationCardWrap(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = if (effectiveExpanded) 8.dp else 4.dp)
                            .testTag("feed-body-$index"),
                        style = bodyTextStyle,
                        maxLines = bodyMaxLines,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = true,
                        onTextLayout = { layoutResult ->
                            if (!effectiveExpanded) {
                                // Collapsed-only measurement, for the same reason as the title
                                // flag.
                                bodyHasVisualOverflow = layoutResult.hasVisualOverflow
                            }
                        },
                    )
                    primaryLink?.let { presentation ->
                        Text(
                            text = presentation.displayText.forNotificationCardWrap(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp)
                                .testTag("feed-link-$index")
                                .clickable {
                                    // The URL goes to the platform URI handler from
                                    // LocalUriHandler.
                                    uriHandler.openUri(presentation.url)
                                },
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                            textDecoration = TextDecoration.Underline,
                            maxLines = if (effectiveExpanded) Int.MAX_VALUE else 1,
                            overflow = if (effectiveExpanded) TextOverflow.Clip else TextOverflow.Ellipsis,
                            softWrap = true,
                            onTextLayout = { layoutResult ->
                                if (!effectiveExpanded) {
                                    // Collapsed-only measurement, for the same reason as the title
                                    // flag.
                                    linkHasVisualOverflow = layoutResult.hasVisualOverflow
                                }
                            },
                        )
                    }
                    if (effectiveExpanded) {
                        // The image appears only once decoding has produced a bitmap; it is
                        // cropped to the full width and 150 dp high, with rounded corners.
                        largeImageBitmap?.let { bitmap ->
                            Image(
                                modifier = Modifier
                                    .padding(top = 10.dp)
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .clip(RoundedCornerShape(10.dp)),
                                bitmap = bitmap,
                                contentDescription = "${item.appName} notification image",
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }

                    // Chips appear only for items captured on this device that carry action
                    // labels, and only while expanded.
                    if (effectiveExpanded && item.isFromLocalDevice && item.actionLabels.isNotEmpty()) {
                        NotificationActionChips(
                            index = index,
                            actionLabels = item.actionLabels,
                            actionsEnabled = actionsEnabled,
                            onActionTap = onActionTap,
                        )
                    }
                }
            }
            if (isInlineMenuExpanded) {
                // Arguments are positional. The second is true only for linked items from the
                // local device. Each action lambda closes the menu before forwarding, and the last
                // one only closes it.
                NotificationInlineActionMenu(
                    developersModeEnabled,
                    item.isFromLocalDevice && item.isLinked,
                    item.keepUntilManual,
                    resolveText,
                    {
                        isInlineMenuExpanded = false
                        onClick()
                    },
                    {
                        isInlineMenuExpanded = false
                        onManualResend()
                    },
                    {
                        isInlineMenuExpanded = false
                        onCreateFilter()
                    },
                    {
                        isInlineMenuExpanded = false
                        onCreateMaximalFilter()
                    },
                    {
                        isInlineMenuExpanded = false
                        onToggleSave()
                    },
                    { isInlineMenuExpanded = false },
                )
                // Does no work and only suspends while the menu is shown; it is cancelled once
                // isInlineMenuExpanded turns false and this branch leaves the composition.
                LaunchedEffect(isInlineMenuExpanded) {
                    if (isInlineMenuExpanded) {
                        awaitCancellation()
                    }
                }
            }
        }
    }
}
