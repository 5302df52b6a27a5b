package com.stripe.stripeterminal.log

/**
 * Writes the SDK's debug lines to the Android log, tagged with the simple name of the class that
 * asked for the logger.
 */
class Log private constructor(private val tag: String) {
    companion object {
        @JvmStatic
        fun getLogger(clazz: Class<*>) = Log(clazz.simpleName)
    }

    fun d(message: String) {
        android.util.Log.d(tag, message)
    }
}
