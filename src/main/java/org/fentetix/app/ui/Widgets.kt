/*
 * Renders text for Compose in which entity mentions become clickable links that pass their id to a
 * callback, and web links open their URL. MarkdownText parses markdown into spans and AtomText
 * splits a JSON atom into pieces. Each builds an annotated string inside remember, keyed on its
 * inputs, and hands it to Text. Both share linkStyle, so all links are underlined in the theme's
 * primary colour. Notice shows a one-line status message.
 */
package org.fentetix.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import kotlinx.serialization.json.JsonElement
import org.fentetix.app.data.Atoms
import org.fentetix.app.data.Markdown

/**
 * Entity links and URL links both use this, so they look the same.
 */
private fun linkStyle(color: Color) =
    TextLinkStyles(SpanStyle(color = color, textDecoration = TextDecoration.Underline))

/** Render a markdown string: bold, links and entity mentions. */
@Composable
fun MarkdownText(
    markdown: String,
    webUrl: String,
    onEntity: (String) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = Color.Unspecified,
) {
    val linkColor = MaterialTheme.colorScheme.primary
    // The string is rebuilt only when the markdown, the theme's primary color, the base URL or
    // the entity callback changes.
    val annotated = remember(markdown, linkColor, webUrl, onEntity) {
        buildAnnotatedString {
            for (span in Markdown.parse(markdown)) {
                // Non-bold spans get an empty SpanStyle, so withStyle adds nothing for them.
                val weight = if (span.bold) SpanStyle(fontWeight = FontWeight.SemiBold) else SpanStyle()
                when {
                    // The entity id is checked first, so a span with both an entity id and a URL
                    // becomes an entity link.
                    span.entityId != null -> {
                        val id = span.entityId
                        // The link tag is "entity:" plus the id, and a click calls onEntity with
                        // that id.
                        withLink(LinkAnnotation.Clickable("entity:$id", linkStyle(linkColor)) { onEntity(id) }) {
                            withStyle(weight) { append(span.text) }
                        }
                    }
                    span.url != null -> {
                        // Relative links are resolved against the web base URL.
                        val href = if (span.url.startsWith("/")) webUrl.trimEnd('/') + span.url else span.url
                        withLink(LinkAnnotation.Url(href, linkStyle(linkColor))) {
                            withStyle(weight) { append(span.text) }
                        }
                    }
                    else -> withStyle(weight) { append(span.text) }
                }
            }
        }
    }
    // With the default Color.Unspecified, Text takes the colour from style.
    Text(text = annotated, modifier = modifier, color = color, style = style)
}

/** Render an atom with entity links. */
@Composable
fun AtomText(
    atom: JsonElement,
    onEntity: (String) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    val linkColor = MaterialTheme.colorScheme.primary
    // The string is rebuilt only when the atom or the theme's primary colour changes.
    val annotated = remember(atom, linkColor) {
        buildAnnotatedString {
            for (piece in Atoms.pieces(atom)) {
                val id = piece.id
                if (id != null) {
                    // Pieces with an id become entity links. Pieces without one are appended as
                    // plain text.
                    withLink(LinkAnnotation.Clickable("entity:$id", linkStyle(linkColor)) { onEntity(id) }) {
                        append(piece.text)
                    }
                } else {
                    append(piece.text)
                }
            }
        }
    }
    Text(text = annotated, modifier = modifier, style = style)
}

/** A short message: an error in the error colour, anything else in the primary colour. */
@Composable
fun Notice(text: String, error: Boolean) {
    Text(
        text,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
