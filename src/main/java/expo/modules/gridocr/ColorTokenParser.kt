/*
 * Splits each token's uppercased text into codes of one letter followed by one or two digits,
 * emitting each match as its own token.
 */
package expo.modules.gridocr

object ColorTokenParser {
    private val colorPattern = Regex("[A-Z]\\d{1,2}")

    fun extract(tokens: List<Token>): List<Token> {
        val out = mutableListOf<Token>()
        for (t in tokens) {
            val s = t.text.uppercase()
            // Skipping empty text also keeps the per-character division below from dividing by
            // zero length.
            if (s.isEmpty() || t.w <= 0.0) continue
            // Approximate each match's position assuming uniform character width.
            val perCharW = t.w / s.length
            for (m in colorPattern.findAll(s)) {
                // Text "XA12" at x=100 with w=60 gives perCharW 15, so match "A12" at index 1
                // becomes x=115, w=45.
                out.add(
                    Token(
                        text = m.value,
                        x = t.x + m.range.first * perCharW,
                        y = t.y,
                        w = (perCharW * m.value.length).coerceAtLeast(1.0),
                        h = t.h,
                        conf = t.conf
                    )
                )
            }
        }
        return out
    }
}
