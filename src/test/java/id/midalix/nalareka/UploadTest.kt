/*
 * Robolectric test of the upload screen against the stub backend. A content provider registered
 * under two authorities lets the screen read the files that the test picks. The test fills in the
 * form, answers the pending picker requests with file URIs, checks that nothing is uploaded until
 * the agreement box is ticked, and confirms the stored song through a search. A second upload
 * checks that leaving the screen mid-upload still ends with a toast.
 */
package id.midalix.nalareka

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import id.midalix.nalareka.network.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Stands in for the phone's media store (test.media: a URI's path is the file path it gives in its
 * DATA column) and for a document picker's provider (test.documents: only a name and the content
 * of that name's file in the temp folder).
 */
class MediaStoreStandIn : ContentProvider() {
    /**
     * The URI's last segment is taken as a file name in the JVM's temp folder.
     */
    private fun file(uri: Uri) = File(System.getProperty("java.io.tmpdir"), uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * Projection, selection and sort are ignored: each query returns one row, whatever columns
     * were asked for.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        if (uri.authority == "test.media") MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(uri.path)) }
        else MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(file(uri).name)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class UploadTest : AppTest() {

    /** The upload adds to the backend's catalogue: the next test gets a fresh one. */
    @After
    fun resetBackend() = Backend.stop()

    /**
     * Searches the backend directly on the test thread, bypassing the UI.
     */
    private fun search(title: String) = runBlocking { RetrofitClient.apiService.searchSongs(title) }

    @Test
    fun pickedSongIsUploadedOnlyWithTheAgreement() {
        val activity = launch()
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_upload
        val view = activity.screen()!!.requireView()
        view.findViewById<EditText>(R.id.etTitle).setText("Lagu Unggahan")
        view.findViewById<EditText>(R.id.etDuration).setText("3.25")
        view.findViewById<EditText>(R.id.etCategory).setText("laguai")

        // Registered under both authorities before the picks, so content URIs of either kind reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "test.media")
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "test.documents")
        fun pick(button: Int, uri: String) {
            view.findViewById<View>(button).performClick()
            // The picker never runs; its pending request is answered with RESULT_OK and the chosen
            // URI as data.
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        }
        val audio = File.createTempFile("unggahan", ".wav").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val cover = File.createTempFile("sampul", ".png").apply { writeBytes(ByteArray(16)) }
        // The audio comes from a document picker, which gives no file path; the cover from the media store.
        pick(R.id.btnPickAudio, "content://test.documents/document/${audio.name}")
        pick(R.id.btnPickCover, "content://test.media${cover.path}")
        // The shown name comes from the document provider's display-name column, since that URI
        // carries no file path.
        assertEquals(audio.name, view.findViewById<TextView>(R.id.tvAudioFileName).text)

        view.findViewById<View>(R.id.btnUpload).performClick()
        assertEquals("Anda harus menyetujui pernyataan terlebih dahulu", ShadowToast.getTextOfLatestToast())
        assertEquals("", view.findViewById<TextView>(R.id.tvStatus).text)
        // Without the agreement nothing reaches the backend: the status text stays empty and a
        // search finds no song.
        assertTrue(search("Lagu Unggahan").isEmpty())

        view.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        view.findViewById<View>(R.id.btnUpload).performClick()
        // Success clears the form, including the agreement box, so the second upload has to tick
        // it again.
        waitFor { view.findViewById<TextView>(R.id.tvStatus).text == "✅ Lagu berhasil diupload!" }
        assertEquals("", view.findViewById<EditText>(R.id.etTitle).text.toString())
        assertEquals(false, view.findViewById<CheckBox>(R.id.cbAgreement).isChecked)
        // single() also checks that the song was stored exactly once.
        val uploaded = search("Lagu Unggahan").single()
        assertEquals("laguai", uploaded.category)
        assertTrue(uploaded.cover_url != null)

        // Leaving the screen while an upload runs: it still ends with its toast.
        view.findViewById<EditText>(R.id.etTitle).setText("Lagu Kedua")
        // This time the audio comes through the media-store URI, whose DATA column gives the temp
        // file's path.
        pick(R.id.btnPickAudio, "content://test.media${audio.path}")
        view.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        // The toast count before the upload lets the wait notice a new toast.
        val toasts = ShadowToast.shownToastCount()
        view.findViewById<View>(R.id.btnUpload).performClick()
        activity.findViewById<View>(R.id.ivHomeHeader).performClick()
        // Runs the Home transaction now, so the upload screen is gone before the upload finishes.
        activity.supportFragmentManager.executePendingTransactions()
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertEquals("Upload berhasil!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, search("Lagu Kedua").size)
    }
}
