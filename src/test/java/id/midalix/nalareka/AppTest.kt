package id.midalix.nalareka

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.data.database.PlaylistDatabase
import id.midalix.nalareka.player.PlayerManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.Socket
import java.net.URI
import java.time.Duration

/**
 * Runs the stubs/ backend on the port of the backend.url property, for the whole test run.
 */
object Backend {
    private val port = URI(System.getProperty("backend.url")).port
    private var process: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    fun start() {
        if (process?.isAlive == true) return
        process = ProcessBuilder("python3", "stubs/server.py", port.toString())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }
}

/** Waits for work on other threads, running the main looper and its clock meanwhile. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

private fun RecyclerView.rows(): List<View> {
    settle()
    return (0 until childCount).map { getChildAt(it) }
}

/** The texts that a list's rows show in their TextView with this id. */
fun RecyclerView.texts(id: Int = R.id.tvSongTitle) = rows().map { it.findViewById<TextView>(id).text.toString() }

fun RecyclerView.row(text: String, id: Int = R.id.tvSongTitle) = rows().first { it.findViewById<TextView>(id).text == text }

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startBackend() = Backend.start()

    /** The player and the database are process singletons: each test starts with new ones. */
    @After
    fun releaseSingletons() {
        PlayerManager.release()
        PlaylistDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    lateinit var app: ActivityController<MainActivity>

    /** Launches the app's launcher activity and waits for the home list. */
    fun launch(): MainActivity {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        waitFor { activity.findViewById<RecyclerView>(R.id.rvHome).adapter != null }
        return activity
    }

    fun MainActivity.screen(): Fragment? {
        settle()
        return supportFragmentManager.findFragmentById(R.id.contentContainer)
    }

    fun MainActivity.home(): RecyclerView = findViewById(R.id.rvHome)
}
