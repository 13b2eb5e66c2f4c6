/*
 * Defines the module's log tag; top-level private, so only this file sees it.
 */
package expo.modules.gridocr

private const val TAG = "ExpoGridOcr"
