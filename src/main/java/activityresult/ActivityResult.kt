package activityresult

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * Container of an activity result: a result code and optional data [Intent].
 */
class ActivityResult(val resultCode: Int, val data: Intent?) : Parcelable {

    /**
     * Describing the kinds of special objects contained in this Parcelable instance's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    override fun describeContents(): Int = 0

    /**
     * Returns human-readable string for Activity result.
     *
     * @return human-readable string
     */
    override fun toString(): String =
        "ActivityResult{resultCode=" + resultCodeName(resultCode) + ", data=" + data + "}"

    /**
     * Write an activity result to [Parcel].
     *
     * @param dest  target parcel for writing
     * @param flags the flags for writing into parcel
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // The parcel constructor reads this flag before the Intent, so writes must keep this
        // order.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    /**
     * Construct activity result from [Parcel].
     *
     * @param in source parcel for reading
     */
    constructor(`in`: Parcel) : this(
        resultCode = `in`.readInt(),
        data = if (`in`.readInt() != 0) Intent.CREATOR.createFromParcel(`in`) else null
    )

    companion object ResultCodes {
        // Parcelable lookup needs CREATOR as a static field, which @JvmField provides.
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityResult> =
            object : Parcelable.Creator<ActivityResult> {
                override fun createFromParcel(source: Parcel): ActivityResult = ActivityResult(source)

                override fun newArray(size: Int): Array<ActivityResult?> = arrayOfNulls(size)
            }

        // Codes other than these two print as their decimal value, e.g. 5 gives "5".
        fun resultCodeName(resultCode: Int): String = when (resultCode) {
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
            Activity.RESULT_OK -> "RESULT_OK"
            else -> resultCode.toString()
        }
    }
}
