package app.fenvatec.player

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Запуск приложения на этой машине (не входит в обычный прогон тестов): Robolectric — его хост,
 *  стенд stubs/server.py — сервер. Печатает найденный сервер и загруженную страницу. */
@RunWith(RobolectricTestRunner::class)
class Launch : Harness() {
    @Test fun run() {
        startStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3.0)
        println("Fenvatec: сервер ${MainActivity.base}, страница ${shadowOf(web(activity)).lastLoadedUrl}")
    }
}
