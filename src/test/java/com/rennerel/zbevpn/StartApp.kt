/*
 * Boots the app through AppHost under Robolectric and lets the main looper and Compose settle. It
 * then prints every text in the semantics tree and draws the window into a PNG.
 */
package com.rennerel.zbevpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here (not a test: `mvn test -Dtest=StartApp`). Prints
 * the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty rule, because AppHost launches the activity; the rule only gives access to the
     * Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val host = AppHost()
        println("Control-plane stand-in at ${host.controlPlane.baseUrl}")
        host.launch().onActivity { activity ->
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            // Keeps the semantics lines that hold a Text property and strips the '[ and ]' that
            // printToString wraps around the text list.
            println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE).lines()
                .filter { "Text = " in it }.joinToString("\n") { it.substringAfter("Text = ").removeSurrounding("'[", "]'") })
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote target/screen.png")
        }
    }
}
