/*
 * Renders the launcher screen to target/launch.png for a visual check; it asserts nothing, so it
 * passes whenever the activity starts and draws.
 */
package ru.telvirel.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a phone would: Robolectric (the host) creates the application from the
 * manifest, the launcher activity is resolved from the manifest and started, and a picture of its
 * screen is saved. Run on demand: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(main, 0)!!.activityInfo
        // The class is loaded by name, so whichever activity the manifest marks as launcher is
        // started, not a fixed one.
        val cls = Class.forName(info.name).asSubclass(android.app.Activity::class.java)
        // The intent carries the resolved component, as a real launch would.
        val activity = Robolectric.buildActivity(cls, main.setClassName(app, info.name)).setup().get()
        val root = activity.window.decorView
        // setup() has already run layout, which gives the decor view the width and height used for
        // the bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The NATIVE graphics mode set on the class makes this draw real pixels into the bitmap.
        root.draw(Canvas(bitmap))
        val png = File("target/launch.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${app.javaClass.simpleName} started ${info.name}; screen: $png")
    }
}
