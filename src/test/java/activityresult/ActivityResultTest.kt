package activityresult

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityResultTest {
  private fun roundTrip(result: ActivityResult): ActivityResult {
    val parcel = Parcel.obtain()
    parcel.writeParcelable(result, 0)
    parcel.setDataPosition(0)
    @Suppress("DEPRECATION")
    return parcel.readParcelable<ActivityResult>(ActivityResult::class.java.classLoader)!!.also { parcel.recycle() }
  }

  @Test
  fun survivesAParcelWithAndWithoutData() {
    val withData = roundTrip(ActivityResult(Activity.RESULT_OK, Intent("pick").putExtra("id", 7)))
    assertEquals(Activity.RESULT_OK, withData.resultCode)
    assertEquals("pick", withData.data!!.action)
    assertEquals(7, withData.data!!.getIntExtra("id", 0))
    val without = roundTrip(ActivityResult(Activity.RESULT_CANCELED, null))
    assertEquals(Activity.RESULT_CANCELED, without.resultCode)
    assertNull(without.data)
  }

  @Test
  fun namesResultCodes() {
    assertEquals("ActivityResult{resultCode=RESULT_OK, data=null}", ActivityResult(Activity.RESULT_OK, null).toString())
    assertEquals("RESULT_CANCELED", ActivityResult.resultCodeName(Activity.RESULT_CANCELED))
    assertEquals("5", ActivityResult.resultCodeName(5))
  }
}
