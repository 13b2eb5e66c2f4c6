// Stand-in for Google ML Kit: recognised text as blocks, lines and elements (words) with boxes.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
  class TextBlock(val lines: List<Line>)

  class Line(val elements: List<Element>)

  class Element(val text: String, val boundingBox: Rect?, val confidence: Float)
}
