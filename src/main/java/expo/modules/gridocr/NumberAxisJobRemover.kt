package expo.modules.gridocr

/**
 * Completion callback for the number axis job. Mirrors
 * `NumberGridJobRemover` — both share `module.numberGridJobs`.
 */
private class NumberAxisJobRemover(
  private val module: ExpoGridOcrModule,
  private val params: ExpoGridOcrModule.NumberAxisParams,
  private val job: kotlinx.coroutines.Job,
) : (Throwable?) -> Unit {
  override fun invoke(e: Throwable?) {
    // Grid and axis jobs share one map, so an entry is removed only while it still maps to this
    // job.
    module.numberGridJobs.remove(params.requestId, job)
  }
}
