package cn.galnedor.yunjian

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

/**
 * Plays the system media provider, which Robolectric lacks: each inserted row is a file at
 * shared storage/RELATIVE_PATH/DISPLAY_NAME, and a query answers its name and DATE_MODIFIED in seconds.
 */
class FakeMediaStore : ContentProvider() {
    private val rows = mutableListOf<File>()

    private fun fileOf(uri: Uri) = rows[ContentUris.parseId(uri).toInt() - 1]

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile
        val dir = File(root, values!!.getAsString(MediaColumns.RELATIVE_PATH))
        dir.mkdirs()
        rows.add(File(dir, values.getAsString(MediaColumns.DISPLAY_NAME)))
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode == "r") readOn = Thread.currentThread()
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.DATE_MODIFIED)).apply {
            addRow(arrayOf(fileOf(uri).name, fileOf(uri).lastModified() / 1000))
        }

    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = if (fileOf(uri).delete()) 1 else 0
    override fun getType(uri: Uri): String? = null

    companion object {
        /** The thread that last opened a file for reading. */
        @Volatile var readOn: Thread? = null
    }
}
