/*
 * Receives user actions from the overlay: open, previous, next, complete, close, and the start,
 * deltas and end of a drag.
 */
package expo.modules.buildlivestatus

internal interface BuildLiveStatusOverlayCallbacks {
  fun onOpen()
  fun onPrevious()
  fun onNext()
  fun onComplete()
  fun onClose()
  fun onDragStart()
  fun onDrag(deltaX: Int, deltaY: Int)
  fun onDragEnd()
}
