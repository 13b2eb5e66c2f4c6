package expo.modules.cellclassifier

import android.os.Build

/** `true`, wenn `maxMemory` unter 192 MB liegt oder das API-Level unter 26 ist. */
class LowMemoryOrOldSdkCheck2 : (Array<out Any?>) -> Any? {
    override fun invoke(args: Array<out Any?>): Any {
        // Integer division truncates, so 201326591 bytes gives 191 and counts as low.
        val maxMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L)
        // Either condition alone yields true; arguments are ignored.
        return maxMb < 192 || Build.VERSION.SDK_INT < 26
    }
}
