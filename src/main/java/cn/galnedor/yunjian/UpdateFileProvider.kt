package cn.galnedor.yunjian

import android.content.Context
import android.net.Uri
import java.io.File

/** content://cn.galnedor.yunjian.updates/<apk>：系统安装器经它读更新模块下好的安装包（cacheDir/updater）。 */
class UpdateFileProvider : YunJianFileProvider() {

    override fun root(context: Context): File = apkDir(context)

    override fun typeOf(file: File): String = "application/vnd.android.package-archive"

    companion object {
        /** 更新模块下载安装包的目录 */
        fun apkDir(context: Context) = File(context.cacheDir, "updater")

        /** 更新目录里的安装包 → content URI；不在该目录的文件给 null。 */
        fun uriFor(context: Context, apk: File): Uri? =
            if (apk.isFile && apk.parentFile == apkDir(context))
                Uri.parse("content://cn.galnedor.yunjian.updates/" + Uri.encode(apk.name))
            else null
    }
}
