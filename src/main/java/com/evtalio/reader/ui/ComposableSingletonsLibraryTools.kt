/*
 * Holds fixed Compose UI fragments that each emit one Material3 Text with a hard-coded English
 * string, for dialog titles, field labels, hint text and button captions. Every value is a
 * property of a Kotlin object, so each lambda is created once when the object is first loaded and
 * the same instance is handed out on every read. Values typed RowScope.() -> Unit fit the RowScope
 * content slot of Material3 buttons. Values typed () -> Unit fit slots without a receiver, such as
 * dialog titles or text field labels and placeholders.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the library tools dialogs and buttons.
internal object `ComposableSingletons$LibraryToolsKt` {
    /**
     * Several captions repeat as separate properties: "Close" here and below, "Cancel" four times,
     * "Forget connection" twice. Changing a caption's wording means editing every copy, and each
     * copy must keep its own receiver type.
     */
    internal val `lambda$1910920713`: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    /**
     * No RowScope receiver, so this cannot be passed where a button's row content is expected,
     * even though the text is identical in kind.
     */
    internal val `lambda$469761872`: @Composable () -> Unit = {
        Text(text = "Library backup")
    }

    internal val `lambda$_2116050823`: @Composable RowScope.() -> Unit = {
        Text(text = "Export library backup")
    }

    internal val `lambda$2085793328`: @Composable RowScope.() -> Unit = {
        Text(text = "Import library backup")
    }

    internal val `lambda$_1284826292`: @Composable RowScope.() -> Unit = {
        Text(text = "Merge backup")
    }

    internal val `lambda$_1194766002`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * A RowScope caption for a button acknowledging the recovery code; the matching title follows
     * below as a plain lambda.
     */
    internal val `lambda$378236289`: @Composable RowScope.() -> Unit = {
        Text(text = "I saved it")
    }

    internal val `lambda$_575100006`: @Composable () -> Unit = {
        Text(text = "Save your recovery code")
    }

    internal val `lambda$_1673520758`: @Composable RowScope.() -> Unit = {
        Text(text = "Save preferences")
    }

    internal val `lambda$_1384701368`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$_245105757`: @Composable () -> Unit = {
        Text(text = "Download preferences")
    }

    internal val `lambda$_2054336654`: @Composable () -> Unit = {
        Text(text = "Storage limit (MiB)")
    }

    /**
     * Only displays the rule about zero and what is counted. Nothing in this object reads or
     * checks the limit value.
     */
    internal val `lambda$469954565`: @Composable () -> Unit = {
        Text(text = "0 means unlimited. Counts completed and partial chapter images across this device's profiles.")
    }

    /**
     * The range appears only in the label text, written with an en dash. Any bounds check on the
     * entered number is not done here.
     */
    internal val `lambda$_1721152229`: @Composable () -> Unit = {
        Text(text = "Next unread chapters (1–100)")
    }

    internal val `lambda$1472874555`: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val `lambda$623229570`: @Composable () -> Unit = {
        Text(text = "Recently removed")
    }

    internal val `lambda$1661505746`: @Composable RowScope.() -> Unit = {
        Text(text = "Restore title")
    }

    internal val `lambda$_1095883435`: @Composable RowScope.() -> Unit = {
        Text(text = "Reset password")
    }

    internal val `lambda$_607836329`: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val `lambda$1224906972`: @Composable () -> Unit = {
        Text(text = "Recover account")
    }

    internal val `lambda$_595095443`: @Composable () -> Unit = {
        Text(text = "Account email")
    }

    internal val `lambda$1747026532`: @Composable () -> Unit = {
        Text(text = "Saved recovery code")
    }

    /**
     * The ten-character minimum is only stated in the label. This lambda performs no length
     * validation.
     */
    internal val `lambda$_1384359579`: @Composable () -> Unit = {
        Text(text = "New password (10+ characters)")
    }

    internal val `lambda$1270292921`: @Composable RowScope.() -> Unit = {
        Text(text = "Confirm source change")
    }

    internal val `lambda$_572182793`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$1085256594`: @Composable () -> Unit = {
        Text(text = "Change saved source")
    }

    /**
     * The label asks for an HTTPS address but does not enforce the scheme.
     */
    internal val `lambda$743656865`: @Composable () -> Unit = {
        Text(text = "New manga title HTTPS address")
    }

    internal val `lambda$_303854342`: @Composable RowScope.() -> Unit = {
        Text(text = "Load chapters")
    }

    internal val `lambda$1505586019`: @Composable RowScope.() -> Unit = {
        Text(text = "Open website")
    }

    internal val `lambda$_1046719885`: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val `lambda$1716774604`: @Composable () -> Unit = {
        Text(text = "Personal manga libraries")
    }

    internal val `lambda$_2005899936`: @Composable RowScope.() -> Unit = {
        Text(text = "Browse library")
    }

    internal val `lambda$_1360537001`: @Composable RowScope.() -> Unit = {
        Text(text = "Edit")
    }

    internal val `lambda$_423821416`: @Composable RowScope.() -> Unit = {
        Text(text = "Forget connection")
    }

    internal val `lambda$1512097232`: @Composable RowScope.() -> Unit = {
        Text(text = "Add title")
    }

    internal val `lambda$_1323410067`: @Composable RowScope.() -> Unit = {
        Text(text = "Previous")
    }

    internal val `lambda$_1016825578`: @Composable RowScope.() -> Unit = {
        Text(text = "Next page")
    }

    internal val `lambda$_477552125`: @Composable RowScope.() -> Unit = {
        Text(text = "Connect Komga / Kavita")
    }

    internal val `lambda$610060499`: @Composable RowScope.() -> Unit = {
        Text(text = "Forget connection")
    }

    internal val `lambda$_1114781739`: @Composable RowScope.() -> Unit = {
        Text(text = "Keep")
    }

    /**
     * Body text for the confirmation whose buttons are "Forget connection" and "Keep". Its claims
     * about downloads and reconnecting are only displayed text.
     */
    internal val `lambda$_1392381605`: @Composable () -> Unit = {
        Text(text = "Remove its saved server credentials from this device. Downloaded chapters stay available; reconnect the same server to browse it again.")
    }

    internal val `lambda$_194152675`: @Composable RowScope.() -> Unit = {
        Text(text = "Test and save")
    }

    internal val `lambda$1252428191`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$1282950244`: @Composable () -> Unit = {
        Text(text = "Connect personal server")
    }

    internal val `lambda$1376544821`: @Composable () -> Unit = {
        Text(text = "Connection name")
    }

    internal val `lambda$_1660694548`: @Composable () -> Unit = {
        Text(text = "HTTPS server address")
    }

    /**
     * Sample address text with no receiver, suited to a placeholder slot rather than a value the
     * user submits.
     */
    internal val `lambda$2067360715`: @Composable () -> Unit = {
        Text(text = "https://library.example/")
    }

    /**
     * The API key label sits beside separate Komga username and password labels. Which of them a
     * form shows is decided outside this object.
     */
    internal val `lambda$502607661`: @Composable () -> Unit = {
        Text(text = "API key")
    }

    internal val `lambda$206886416`: @Composable () -> Unit = {
        Text(text = "Komga username")
    }

    /**
     * Last of the connection form labels. Like every entry here, it renders fixed text and has no
     * parameters or state.
     */
    internal val `lambda$_1041021689`: @Composable () -> Unit = {
        Text(text = "Komga password")
    }
}
