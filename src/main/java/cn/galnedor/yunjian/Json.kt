package cn.galnedor.yunjian

import org.json.JSONException
import org.json.JSONObject

/**
 * 读更新服务返回的 JSON：每次取对象文本里的一个键。
 * 文本为 null、解析失败、键缺失或值为 null 时给 false / "" / 0，obj 给 null。
 */
object Json {
  fun obj(json: String?, key: String): String? = parse(json)?.optJSONObject(key)?.toString()

  fun bool(json: String?, key: String): Boolean = parse(json)?.optBoolean(key, false) ?: false

  fun str(json: String?, key: String): String =
    parse(json)?.takeUnless { it.isNull(key) }?.optString(key, "") ?: ""

  fun int(json: String?, key: String): Int = parse(json)?.optInt(key, 0) ?: 0

  fun long(json: String?, key: String): Long = parse(json)?.optLong(key, 0L) ?: 0L

  private fun parse(json: String?): JSONObject? =
    try { json?.let { JSONObject(it) } } catch (_: JSONException) { null }
}
