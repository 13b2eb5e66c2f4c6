/*
 * Registers an Expo module that exposes synchronous JavaScript functions and one native view. Each
 * Function entry receives arguments already converted to its declared Kotlin types, packs them
 * into an arrayOf<Any?> in parameter order, and hands that array to a handler or action, so the
 * array order is the contract between this file and the receiver. The View block lists the events
 * the view may send back to JavaScript and binds each prop name to a setter object.
 */
package expo.modules.nativegridcanvas

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The same string is passed to Name below, so renaming it changes the name JavaScript uses to look
 * up this module.
 */
private const val TAG = "NativeGridCanvas"

/**
 * The grid canvas module: data functions that write into [GridDataStore], and the
 * [NativeGridCanvasView] with its props and events.
 */
class NativeGridCanvasModule : Module() {
  override fun definition() = ModuleDefinition {
    // Name must be the first entry so the definition is registered under the module name.
    Name(TAG)

    // A new UpdateSnapshotHandler is built on every call and then invoked, so it keeps no state
    // between calls; the six values sit at indexes 0 to 5 in parameter order, labels first and
    // height last.
    Function("updateSnapshot") { labels: List<Int>, tileIds: List<Double>, actorTypes: List<Int>, cellAgeLayers: List<Int>, width: Int, height: Int ->
      UpdateSnapshotHandler()(arrayOf<Any?>(labels, tileIds, actorTypes, cellAgeLayers, width, height))
    }
    // Whatever the action returns becomes the return value seen by the JavaScript caller of
    // patchCell.
    Function("patchCell") { row: Int, col: Int, paletteIndex: Int -> PatchCellAction11(arrayOf<Any?>(row, col, paletteIndex)) }
    // The whole patches list is a single array element at index 0, not spread into separate
    // elements.
    Function("patchCells") { patches: List<Int> -> PatchCellsAction13(arrayOf<Any?>(patches)) }
    Function("updateFocusZones") { zones: List<Int> -> UpdateFocusZonesAction15(arrayOf<Any?>(zones)) }
    // The mask list comes first, then rows and cols, so the receiver reads the dimensions from
    // indexes 1 and 2.
    Function("updateAntsBorder") { mask: List<Int>, rows: Int, cols: Int -> UpdateAntsBorderAction19(arrayOf<Any?>(mask, rows, cols)) }
    Function("updateCodeStrings") { codes: List<String> -> UpdateCodeStringsAction21(arrayOf<Any?>(codes)) }
    // Like updateSnapshot, width and height follow the flat list at indexes 1 and 2.
    Function("updateCountMap") { counts: List<Int>, width: Int, height: Int -> UpdateCountMapHandler()(arrayOf<Any?>(counts, width, height)) }
    Function("updateFocusOverlay") { rects: List<Double> -> UpdateFocusOverlayHandler()(arrayOf<Any?>(rects)) }
    Function("updateGuideOverlay") { segments: List<Double> -> UpdateGuideOverlayHandler()(arrayOf<Any?>(segments)) }
    // The column labels are at index 0 and the row labels at index 1; swapping the parameters here
    // would swap the axes.
    Function("updateRulerLabels") { colLabels: List<Int>, rowLabels: List<Int> -> UpdateRulerLabelsHandler()(arrayOf<Any?>(colLabels, rowLabels)) }
    Function("updateBoardSplit") { enabled: Boolean, width: Int, height: Int -> UpdateBoardSplitHandler()(arrayOf<Any?>(enabled, width, height)) }
    // The four corners go in the order r0, c0, r1, c1, so the two row values are at indexes 0 and
    // 2.
    Function("setCenterRegion") { r0: Int, c0: Int, r1: Int, c1: Int -> SetCenterRegionHandler()(arrayOf<Any?>(r0, c0, r1, c1)) }

    // Everything in this block applies to NativeGridCanvasView instances that the module creates
    // for JavaScript.
    View(NativeGridCanvasView::class) {
      // Only event names listed here can be sent from the view to JavaScript, so a new event needs
      // an entry both here and in the view.
      Events(
        "onCellPress", "onReady", "onPaintStrokeStart", "onPaintStrokeEnd",
        "onBoxSelectChange", "onSelectionDrop", "onTextRenderDiagnostic",
      )
      // Each Prop binds a JavaScript prop name to a setter object that receives the new value
      // whenever JavaScript sets that prop; the list is kept in alphabetical order of prop names.
      Prop("antsColorHex", AntsColorHexSetter)
      Prop("antsDashScale", AntsDashScaleSetter)
      Prop("antsMode", AntsModeSetter)
      Prop("antsStrokeScale", AntsStrokeScaleSetter)
      Prop("beadMode", BeadModeSetter)
      Prop("boxMaxCol", BoxMaxColSetter)
      Prop("boxMaxRow", BoxMaxRowSetter)
      Prop("boxMinCol", BoxMinColSetter)
      Prop("boxMinRow", BoxMinRowSetter)
      Prop("boxSelectMode", BoxSelectModeSetter)
      Prop("buildMode", BuildModeSetter)
      Prop("countCellsMode", CountCellsModeSetter)
      Prop("dataVersion", DataVersionSetter)
      Prop("dimBlackMaskColor", DimBlackMaskColorSetter)
      Prop("dimBrightenColor", DimBrightenColorSetter)
      Prop("dimDarkenColor", DimDarkenColorSetter)
      Prop("dimDoneColor", DimDoneColorSetter)
      Prop("editTool", EditToolSetter)
      Prop("focusMode", FocusModeSetter)
      Prop("gridCols", GridColsSetter)
      Prop("gridRows", GridRowsSetter)
      Prop("guideBoardHeight", GuideBoardHeightSetter)
      Prop("guideBoardSplit", GuideBoardSplitSetter)
      Prop("guideBoardWidth", GuideBoardWidthSetter)
      Prop("guideColor", GuideColorSetter)
      Prop("guideDashWidth", GuideDashWidthSetter)
      Prop("guideEveryLine", GuideEveryLineSetter)
      Prop("guideInterval", GuideIntervalSetter)
      Prop("guideShiftCol", GuideShiftColSetter)
      Prop("guideShiftRow", GuideShiftRowSetter)
      Prop("guideSolidWidth", GuideSolidWidthSetter)
      Prop("guideThickness", GuideThicknessSetter)
      Prop("guideVisible", GuideVisibleSetter)
      Prop("hasBuildPlan", HasBuildPlanSetter)
      Prop("hideCodesEnabled", HideCodesEnabledSetter)
      Prop("highResGridTextEnabled", HighResGridTextEnabledSetter)
      Prop("highlightDoneMode", HighlightDoneModeSetter)
      Prop("imageHeight", ImageHeightSetter)
      Prop("imageUri", ImageUriSetter)
      Prop("imageWidth", ImageWidthSetter)
      Prop("inactiveDimMode", InactiveDimModeSetter)
      Prop("markDone", MarkDoneSetter)
      Prop("mirrorEnabled", MirrorEnabledSetter)
      Prop("regionDragEnabled", RegionDragEnabledSetter)
      Prop("regionDragMaxCol", RegionDragMaxColSetter)
      Prop("regionDragMaxRow", RegionDragMaxRowSetter)
      Prop("regionDragMinCol", RegionDragMinColSetter)
      Prop("regionDragMinRow", RegionDragMinRowSetter)
      Prop("rulerShowFirstLast", RulerShowFirstLastSetter)
      Prop("rulerSkipThresholds", RulerSkipThresholdsSetter)
      Prop("showCodeText", ShowCodeTextSetter)
      Prop("sourceClipHeight", SourceClipHeightSetter)
      Prop("sourceClipWidth", SourceClipWidthSetter)
      Prop("sourceClipX", SourceClipXSetter)
      Prop("sourceClipY", SourceClipYSetter)
      Prop("textLodCellPx", TextLodCellPxSetter)
      Prop("textLodThresholds", TextLodThresholdsSetter)
      // Adding a prop means adding a Prop line here with a matching setter object, or JavaScript
      // values for that name are never delivered to the view.
      Prop("zoomLocked", ZoomLockedSetter)
    }
  }
}
