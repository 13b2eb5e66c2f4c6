/*
 * Writes small ONNX model files for tests by emitting protobuf wire format directly. Proto appends
 * fields to a byte buffer. The helpers nest those fields into attribute, node, tensor and
 * value-info messages, and model wraps a graph with version fields and writes it to disk.
 * colourClassifier and gridCrop each build a graph whose outputs are plain arithmetic on the
 * input, so tests can predict results exactly.
 */
package expo.modules.cellclassifier

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes tiny ONNX models (protobuf by hand) that compute their outputs from their inputs. */
object TestModels {
  /**
   * Every method appends one field to out. A nested message is copied as bytes when msg is called,
   * so the inner Proto must be complete by then.
   */
  private class Proto {
    val out = ByteArrayOutputStream()

    /**
     * Base-128 varint: 7 bits per byte, lowest group first, with the high bit set on every byte
     * but the last. For example, 300 gives 0xAC 0x02. ushr shifts in zeros, so a negative Long
     * ends after ten bytes.
     */
    fun varint(v: Long) {
      var n = v
      while (true) {
        if (n and 0x7fL.inv() == 0L) { out.write(n.toInt()); return }
        out.write(((n and 0x7f) or 0x80).toInt()); n = n ushr 7
      }
    }

    /**
     * The key is field << 3 with wire type 0 (varint).
     */
    fun int(field: Int, v: Long) = apply { varint((field shl 3).toLong()); varint(v) }

    /**
     * Wire type 2 (length-delimited): key, then byte count, then the raw bytes.
     */
    fun bytes(field: Int, b: ByteArray) = apply { varint(((field shl 3) or 2).toLong()); varint(b.size.toLong()); out.write(b) }

    fun str(field: Int, s: String) = bytes(field, s.toByteArray())

    fun msg(field: Int, p: Proto) = bytes(field, p.out.toByteArray())
  }

  /**
   * AttributeProto with name in field 1, an integer in field 3, and type 2 (INT) in field 20.
   */
  private fun attrInt(name: String, v: Long) = Proto().str(1, name).int(3, v).int(20, 2)

  /**
   * Each value is a separate field 8 entry, and the type is 7 (INTS).
   */
  private fun attrInts(name: String, vs: List<Long>) = Proto().str(1, name).apply { vs.forEach { int(8, it) } }.int(20, 7)

  /**
   * NodeProto: inputs in field 1, outputs in 2, op type in 4, attributes in 5.
   */
  private fun node(op: String, inputs: List<String>, outputs: List<String>, vararg attrs: Proto) =
    Proto().apply { inputs.forEach { str(1, it) }; outputs.forEach { str(2, it) }; str(4, op); attrs.forEach { msg(5, it) } }

  /**
   * ValueInfoProto: name, then a type holding a tensor type of element type 1 (float) whose shape
   * has one dim_value per entry of dims.
   */
  private fun valueInfo(name: String, dims: List<Long>) = Proto().str(1, name).msg(2, Proto().msg(1,
    Proto().int(1, 1).msg(2, Proto().apply { dims.forEach { msg(1, Proto().int(1, it)) } })))

  /**
   * TensorProto with dims in field 1, data type 1 (float), name in 8, and little-endian raw data
   * in 9.
   */
  private fun floats(name: String, dims: List<Long>, values: FloatArray) = Proto().apply { dims.forEach { int(1, it) } }
    .int(2, 1).str(8, name).bytes(9, ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putFloat(it) } }.array())

  /**
   * An INT64 tensor (type 7) with no dims, which makes it a scalar; as a Gather index it removes
   * the gathered axis.
   */
  private fun scalarLong(name: String, v: Long) = Proto().int(2, 7).str(8, name).bytes(9, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array())

  private fun model(graph: Proto, file: File): File {
    // The doc string keeps the file above the 1000-byte check that model paths must pass.
    val model = Proto().int(1, 7).str(6, "test model ".repeat(100)).msg(7, graph).msg(8, Proto().str(1, "").int(2, 13))
    file.writeBytes(model.out.toByteArray())
    return file
  }

  /**
   * A nearest-colour classifier over [1,3,size,size] input in 0..1: the logit of label i is
   * 2·m·c_i − |c_i|², m being the per-channel mean, so the closest colour scores highest.
   */
  fun colourClassifier(file: File, colours: List<FloatArray>, size: Int = 16, inputName: String = "pixels"): File {
    val n = colours.size.toLong()
    // w is [3, n] row-major: entry i is channel i / n of colour i % n, doubled. With n = 4, i = 5
    // is channel 1 of colour 1.
    val w = FloatArray(3 * colours.size) { i -> 2 * colours[i % colours.size][i / colours.size] }
    // b_i = −|c_i|², so white gets −3. Since |m|² is shared by every label, the largest 2m·c_i −
    // |c_i|² picks the colour nearest the mean.
    val b = FloatArray(colours.size) { i -> -colours[i].sumOf { (it * it).toDouble() }.toFloat() }
    val graph = Proto()
      .msg(1, node("ReduceMean", listOf(inputName), listOf("mean"), attrInts("axes", listOf(2, 3)), attrInt("keepdims", 0)))
      .msg(1, node("MatMul", listOf("mean", "w"), listOf("mw")))
      .msg(1, node("Add", listOf("mw", "b"), listOf("logits")))
      .str(2, "colours")
      .msg(5, floats("w", listOf(3, n), w))
      .msg(5, floats("b", listOf(n), b))
      .msg(11, valueInfo(inputName, listOf(1, 3, size.toLong(), size.toLong())))
      .msg(12, valueInfo("logits", listOf(1, n)))
    return model(graph, file)
  }

  /** A grid-crop model: each head is the maximum of channel 4..7 over one axis of the input. */
  fun gridCrop(file: File): File {
    val graph = Proto()
    // After Gather, axis 1 of [1,192,192] runs along rows, so reducing it leaves one value per
    // column; reducing axis 2 leaves one value per row.
    val heads = listOf("colStart" to 1L, "colEnd" to 1L, "rowStart" to 2L, "rowEnd" to 2L)
    heads.forEachIndexed { i, (name, axis) ->
      graph.msg(1, node("Gather", listOf("input", "c$i"), listOf("g$i"), attrInt("axis", 1)))
      graph.msg(1, node("ReduceMax", listOf("g$i"), listOf(name), attrInts("axes", listOf(axis)), attrInt("keepdims", 0)))
    }
    graph.str(2, "grid")
    // Scalars 4..7 pick the channel each head gathers, matching heads in order.
    heads.indices.forEach { graph.msg(5, scalarLong("c$it", 4L + it)) }
    graph.msg(11, valueInfo("input", listOf(1, 11, 192, 192)))
    heads.forEach { graph.msg(12, valueInfo(it.first, listOf(1, 192))) }
    return model(graph, file)
  }
}
