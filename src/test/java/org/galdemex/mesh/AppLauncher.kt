package org.galdemex.mesh

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque de la app en esta máquina, sin teléfono: Robolectric hace de Android y sus sombras de
 * radio, de Bluetooth encendido. Abre MainActivity, pulsa "Activar", deja que Android arranque
 * MeshService y guarda la pantalla en target/galdemex.png. No es una prueba: `mvn test` no la
 * corre; el README la lanza con -Dtest=AppLauncher (y -Ddemo=true para el contenido de muestra).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppLauncher {
    @Test fun start() {
        Radio.bluetoothOn()
        val demo = System.getProperty("demo").toBoolean()
        val i = Intent(Radio.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DEMO, demo)
        val activity = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        activity.findViewById<View>(R.id.btnActivate).performClick()
        Radio.deliverStartedService()

        val root = Radio.laidOut(activity.window.decorView, 720, 1440)
        val shot = Bitmap.createBitmap(720, 1440, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val out = File("target/galdemex.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Galdemex en marcha; pantalla guardada en ${out.absolutePath}")
    }
}
