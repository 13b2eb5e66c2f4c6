/*
 * Intent action names, plus the extra key that carries the session id, for the build status
 * notification actions.
 */
package expo.modules.buildlivestatus

const val ACTION_COMPLETE = "expo.modules.buildlivestatus.COMPLETE"
const val ACTION_NEXT = "expo.modules.buildlivestatus.NEXT"
const val ACTION_PREVIOUS = "expo.modules.buildlivestatus.PREVIOUS"
const val EXTRA_SESSION_ID = "sessionId"
