package expo.modules.cellclassifier

import android.os.Build

/** Prüft, ob das Gerät mindestens API-Level 26 hat. */
class SdkAtLeast26Check1 : (Array<out Any?>) -> Any? {
    /**
     * Arguments are ignored; the result is a boxed Boolean, read per call.
     */
    override fun invoke(args: Array<out Any?>): Any = Build.VERSION.SDK_INT >= 26
}
