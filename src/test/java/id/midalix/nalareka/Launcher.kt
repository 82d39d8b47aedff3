package id.midalix.nalareka

import org.junit.Test

/**
 * The README's start command: MainActivity under Robolectric against the stubs/ backend, printing
 * the song titles that the home list shows. Not a test: surefire runs it only when named.
 */
class Launcher : AppTest() {
    @Test
    fun start() {
        launch().home().texts().forEach(::println)
    }
}
