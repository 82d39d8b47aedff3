/*
 * Lets the user pick an audio file and an optional cover image, fill in a title, duration and
 * category, and send them all as one multipart upload. Each picker callback turns the chosen URI
 * into a readable file path and stores it in a field, which uploadSong reads later. uploadSong
 * checks its input on the main thread and converts the duration text to seconds. It then sends the
 * request on the IO dispatcher and switches back to Main to update the progress bar and status,
 * and to reset the form after a success.
 */
package id.midalix.nalareka.ui.upload

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import id.midalix.nalareka.R
import id.midalix.nalareka.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

class UploadFragment : Fragment() {

    private lateinit var etTitle: EditText
    private lateinit var etDuration: EditText
    private lateinit var etCategory: EditText
    private lateinit var tvAudioFileName: TextView
    private lateinit var tvCoverFileName: TextView
    private lateinit var btnPickAudio: Button
    private lateinit var btnPickCover: Button
    private lateinit var btnUpload: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var cbAgreement: CheckBox

    /**
     * uploadSong reads only the two paths. A null path means nothing was picked, or the picked
     * content could not be read or copied.
     */
    private var audioUri: Uri? = null
    private var coverUri: Uri? = null
    private var audioPath: String? = null
    private var coverPath: String? = null

    /**
     * The callback's uri is null when the picker is dismissed, so an earlier choice stays in
     * place.
     */
    private val pickAudio: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { 
            audioUri = it 
            audioPath = getRealPathFromUri(it)
            // When no path could be made, the label still reads as picked, but audioPath stays
            // null and uploadSong will refuse to send.
            tvAudioFileName.text = audioPath?.substringAfterLast("/") ?: "File dipilih"
        }
    }

    private val pickCover: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { 
            coverUri = it 
            coverPath = getRealPathFromUri(it)
            tvCoverFileName.text = coverPath?.substringAfterLast("/") ?: "File dipilih"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_upload, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etTitle = view.findViewById(R.id.etTitle)
        etDuration = view.findViewById(R.id.etDuration)
        etCategory = view.findViewById(R.id.etCategory)
        tvAudioFileName = view.findViewById(R.id.tvAudioFileName)
        tvCoverFileName = view.findViewById(R.id.tvCoverFileName)
        btnPickAudio = view.findViewById(R.id.btnPickAudio)
        btnPickCover = view.findViewById(R.id.btnPickCover)
        btnUpload = view.findViewById(R.id.btnUpload)
        progressBar = view.findViewById(R.id.progressBar)
        tvStatus = view.findViewById(R.id.tvStatus)
        cbAgreement = view.findViewById(R.id.cbAgreement)

        btnPickAudio.setOnClickListener {
            pickAudio.launch("audio/*")
        }

        btnPickCover.setOnClickListener {
            pickCover.launch("image/*")
        }

        btnUpload.setOnClickListener {
            uploadSong()
        }
    }

    /**
     * Reads the media DATA column as a file path. If the query throws, for example when the column
     * is missing, it tries the URI's own path instead. When neither is a readable file, as for a
     * document picker's URI, the content is copied into the cache and that copy's path is used.
     */
    private fun getRealPathFromUri(uri: Uri): String? {
        return (try {
            val cursor = requireContext().contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                // If the DATA column is missing, this throws. If the cursor is empty, the
                // unchecked moveToFirst makes getString throw. Both cases fall through to uri.path
                // below.
                val column = it.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA)
                it.moveToFirst()
                it.getString(column)
            }
        } catch (e: Exception) {
            // Whatever path this branch yields, it is kept only if it names a readable file;
            // otherwise the content is copied into the cache.
            uri.path
        })?.takeIf { File(it).canRead() } ?: copyToCache(uri)
    }

    /** The copy keeps the document's display name, inside the cache folder; null if it can't be read. */
    private fun copyToCache(uri: Uri): String? = try {
        val resolver = requireContext().contentResolver
        // The name comes from the display name, else the URI's last segment, else "upload".
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "upload"
        // File(name).name drops any directory parts, so the copy always lands directly in
        // cacheDir. A later pick with the same name overwrites the earlier copy.
        val file = File(requireContext().cacheDir, File(name).name)
        // If no stream can be opened, the !! throws. The catch then returns null.
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        file.path
    } catch (e: Exception) {
        null
    }

    private fun uploadSong() {
        // Cek checkbox terlebih dahulu
        if (!cbAgreement.isChecked) {
            Toast.makeText(
                requireContext(),
                "Anda harus menyetujui pernyataan terlebih dahulu",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val title = etTitle.text.toString().trim()
        val duration = etDuration.text.toString().trim()
        val category = etCategory.text.toString().trim()

        if (title.isEmpty()) {
            Toast.makeText(requireContext(), "Judul harus diisi", Toast.LENGTH_SHORT).show()
            return
        }

        val currentAudioPath = audioPath
        // The path is copied to a local first, so the null check and the File below see the same
        // value.
        if (currentAudioPath.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "Pilih file audio dulu", Toast.LENGTH_SHORT).show()
            return
        }

        val audioFile = File(currentAudioPath)
        if (!audioFile.exists()) {
            Toast.makeText(requireContext(), "File audio tidak ditemukan", Toast.LENGTH_SHORT).show()
            return
        }

        // Parse durasi
        var durationSecsInt = 180 // default 3 menit
        if (duration.isNotEmpty()) {
            try {
                // The text is read as minutes.seconds, with a comma allowed as the separator. For
                // example, "3.45" gives 3*60+45 = 225, and "3,5" gives 185 because "5" counts as
                // five seconds. In "1.2.3" the third part is ignored, giving 62.
                val parts = duration.replace(",", ".").split(".")
                val mins = parts.getOrNull(0)?.toIntOrNull() ?: 0
                val secs = parts.getOrNull(1)?.toIntOrNull() ?: 0
                durationSecsInt = mins * 60 + secs
                // Text that is not a number, such as "abc", parses to 0 minutes and 0 seconds. A
                // negative total also lands here. Both fall back to 180.
                if (durationSecsInt < 1) durationSecsInt = 180
            } catch (e: Exception) {
                durationSecsInt = 180
            }
        }

        progressBar.visibility = View.VISIBLE
        // The button stays disabled until either branch on Main turns it back on, which stops a
        // second upload from starting while one is running.
        btnUpload.isEnabled = false
        tvStatus.text = "Mengupload..."
        // The upload goes on if the user leaves this screen, so its toasts use the application.
        val appContext = requireContext().applicationContext

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val titleBody = title.toRequestBody("text/plain".toMediaType())
                val durationBody = durationSecsInt.toString().toRequestBody("text/plain".toMediaType())
                // A blank category is sent as "ukreasi".
                val categoryBody = (if (category.isNotEmpty()) category else "ukreasi").toRequestBody("text/plain".toMediaType())

                // The audio part is always labelled audio/mpeg and the cover part image/jpeg,
                // whatever the picked file's real type.
                val audioRequestBody = audioFile.asRequestBody("audio/mpeg".toMediaType())
                val audioPart = MultipartBody.Part.createFormData("audio", audioFile.name, audioRequestBody)

                val currentCoverPath = coverPath
                var coverPart: MultipartBody.Part? = null
                // The cover is optional. If no path is set, or the file has since vanished,
                // coverPart stays null when it is passed to the call.
                if (currentCoverPath != null) {
                    val coverFile = File(currentCoverPath)
                    if (coverFile.exists()) {
                        val coverRequestBody = coverFile.asRequestBody("image/jpeg".toMediaType())
                        coverPart = MultipartBody.Part.createFormData("cover", coverFile.name, coverRequestBody)
                    }
                }

                // A reply with a non-success status comes back as a response and is handled below.
                // Network and I/O failures throw and go to the catch.
                val response = RetrofitClient.apiService.uploadSong(
                    titleBody, durationBody, categoryBody, audioPart, coverPart
                )

                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnUpload.isEnabled = true
                    // Only a successful reply clears the fields and paths, so the next upload
                    // needs fresh picks. A failed reply keeps the form as it was, ready to retry.
                    if (response.isSuccessful) {
                        tvStatus.text = "✅ Lagu berhasil diupload!"
                        Toast.makeText(appContext, "Upload berhasil!", Toast.LENGTH_SHORT).show()
                        // Reset form
                        etTitle.text.clear()
                        etDuration.text.clear()
                        etCategory.text.clear()
                        tvAudioFileName.text = "Belum ada file dipilih"
                        tvCoverFileName.text = "Belum ada file dipilih"
                        audioUri = null
                        coverUri = null
                        audioPath = null
                        coverPath = null
                        cbAgreement.isChecked = false
                    } else {
                        tvStatus.text = "❌ Gagal upload: ${response.message()}"
                        Toast.makeText(appContext, "Upload gagal", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Every failure on the IO side, including building the request, lands here. The
                // message may be null, and then it shows as "null".
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnUpload.isEnabled = true
                    tvStatus.text = "❌ Error: ${e.message}"
                    Toast.makeText(appContext, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
