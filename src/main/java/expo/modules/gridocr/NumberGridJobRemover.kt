package expo.modules.gridocr

/**
 * Completion callback for the number grid job. Removes the job from
 * `module.numberGridJobs`; the two-argument `remove` only drops the
 * entry while it still maps to this job.
 */
private class NumberGridJobRemover(
  private val module: ExpoGridOcrModule,
  private val params: ExpoGridOcrModule.NumberGridParams,
  private val job: kotlinx.coroutines.Job,
) : (Throwable?) -> Unit {
  override fun invoke(e: Throwable?) {
    // A newer job registered under the same requestId stays in place; the throwable is ignored.
    module.numberGridJobs.remove(params.requestId, job)
  }
}
