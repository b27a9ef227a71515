/*
 * Launches the app's launcher activity under Robolectric after Backend.start() with no arguments,
 * then prints the visible text instead of asserting anything. It waits for the screen to settle,
 * prints the activity's class name, and walks the Compose semantics tree from the root.
 * Indentation in the output reflects nesting among only those nodes that carry text.
 */
package com.synerel.two_d_admin

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: the host launches the app's launcher activity against the stand-in; its screen is printed. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    /**
     * An empty rule launches nothing by itself; the scenario below starts the activity, and the
     * rule is only used to find its compose root.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Backend.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // getLaunchIntentForPackage returns null when no launcher activity is declared, so the !!
        // fails the test there.
        ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use { scenario ->
            Thread.sleep(2000)
            compose.waitForIdle()
            scenario.onActivity { println("== ${it.javaClass.simpleName} shows:") }
            printTexts(compose.onRoot().fetchSemanticsNode(), "")
        }
    }

    /**
     * Text-less nodes print nothing and pass the same indent on, so a text-less Column holding
     * "A", which holds "B", prints "A" then "  B".
     */
    private fun printTexts(node: SemanticsNode, indent: String) {
        val texts = (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")
        if (texts.isNotBlank()) println(indent + texts)
        node.children.forEach { printTexts(it, if (texts.isNotBlank()) "$indent  " else indent) }
    }
}
