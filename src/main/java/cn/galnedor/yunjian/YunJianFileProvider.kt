package cn.galnedor.yunjian

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * content://cn.galnedor.yunjian.files/<文件名>：只读地把 sharedRoot 里的文件交给系统应用打开。
 * URI 的最后一段就是文件名；查询只答显示名和大小，MIME 按扩展名给。
 */
open class YunJianFileProvider : ContentProvider() {

    /** 本 provider 服务的目录 */
    protected open fun root(context: Context): File = sharedRoot(context)

    protected open fun typeOf(file: File): String = mimeOf(file)

    private fun fileOf(uri: Uri): File? {
        val name = uri.lastPathSegment ?: return null
        return File(root(context ?: return null), name).takeIf { it.isFile }
    }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? {
        val file = fileOf(uri) ?: return null
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols, 1).apply {
            addRow(cols.map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.length()
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri): String? = fileOf(uri)?.let { typeOf(it) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ): Int = 0

    companion object {
        /** 缓存里给系统应用打开的暂存目录 */
        fun sharedRoot(context: Context): File = File(context.cacheDir, "shared")

        /** MIME 只看扩展名，不认识的按 JPEG。 */
        fun mimeOf(file: File): String = when (file.extension.lowercase()) {
            "json" -> "application/json"
            "txt" -> "text/plain"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
    }
}
