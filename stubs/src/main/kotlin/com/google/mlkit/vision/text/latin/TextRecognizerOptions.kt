// Stand-in for Google ML Kit: the Latin-script recogniser options.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
  companion object {
    @JvmField
    val DEFAULT_OPTIONS = TextRecognizerOptions()
  }
}
