/*
 * Builds the equaliser display: a grid, one response curve per filter, a summed curve on top, and
 * draggable control points that write frequency, gain and Q back to the display model. The summed
 * curve (main polygon) starts flat at 0 dB. Each filter polygon, when it repaints, first subtracts
 * its old boost from the main polygon column by column, then rebuilds its own points and adds its
 * new boost back. This keeps the main polygon equal to the sum of all shown filters. Model
 * properties drive repaints through listeners. Control points set focusID while pressed or
 * hovered, which re-fills the focused curve.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.filter.BesselFilter;
import com.dortatra.miumax.filter.ButterworthFilter;
import com.dortatra.miumax.filter.Filter;
import com.dortatra.miumax.utils.FilterMathUtils;
import com.dortatra.miumax.view.component.DisplayGrid;
import com.dortatra.miumax.view.controller.base.AbstractFxmlPanelController;
import com.dortatra.miumax.view.enums.FilterCurveType;
import com.dortatra.miumax.view.model.DisplayEqModel;
import com.dortatra.miumax.view.model.DisplayPaneModel;
import com.dortatra.miumax.view.model.DisplayPassFilterModel;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

public class DisplayPaneController extends AbstractFxmlPanelController {

    private final EditorController editorController;
    private final DisplayPaneModel model;
    /**
     * Exposed only through getInsets; no code here reads it.
     */
    private final Insets insets = new Insets(15, 20, 15, 30);
    /**
     * Frequency axis spans 20 Hz to 20 kHz. Every frequency-to-x transform in this class passes
     * this pair together with the 940x285 plot rectangle.
     */
    private final double minFreq = 20;
    private final double maxFreq = 20e3;
    /**
     * Gain axis spans ±24 dB. Peaking drags are clamped to half of this range.
     */
    private final double minGain = -24;
    private final double maxGain = 24;

    @FXML
    private StackPane gridHost;
    @FXML
    private Pane curveHost, controlHost;

    /**
     * Loads /fxml/DisplayPane.fxml. It builds the display model from the editor controller, so
     * every filter model used below comes from that controller's state.
     */
    public DisplayPaneController(EditorController editorController) {
        super(DisplayPaneController.class.getResource("/fxml/DisplayPane.fxml"), null);
        this.editorController = editorController;
        this.model = new DisplayPaneModel(editorController);
    }

    /**
     * Runs after the FXML fields are injected. The steps must keep this order: polygons are
     * created before their initial repaint, and control points are added to controlHost before
     * init, because init returns early without a parent.
     */
    @Override
    protected void controllerDidLoadFxml() {
        // add grid.
        this.gridHost.getChildren().add(new DisplayGrid(this));

        // add mask to curve pane.
        this.curveHost.setClip(new Rectangle(0,0,940,285));
        // The summed curve only strokes, with a transparent fill. Its stroke colour follows the
        // model's paint property.
        var mainPolygon = createMainPath();
        mainPolygon.strokeProperty().bind(model.paint.property());
        mainPolygon.setFill(Paint.valueOf("#00000000"));
        // create and add filter polygon.
        var polygonList = new ArrayList<FilterPolygon>();
        // The ten peaking curves use ids 0 to 9. Those ids are compared with focusID to pick the
        // highlighted curve.
        for (int i = 0; i < 10; i ++) {
            polygonList.add(new PeakingFilterPolygon(mainPolygon, model.eqModels[i], i));
        }
        var hpFilterPolygon = new HighPassFilterPolygon(mainPolygon, model.hpModel);
        var lpFilterPolygon = new LowPassFilterPolygon(mainPolygon, model.lpModel);
        polygonList.add(hpFilterPolygon);
        polygonList.add(lpFilterPolygon);
        // The first repaint of each polygon has no old points to subtract, so it only adds that
        // filter's boost into the flat main polygon.
        polygonList.forEach(FilterPolygon::repaintPath);
        // Filter curves go in before the main polygon, so the summed line is drawn over their
        // fills.
        this.curveHost.getChildren().addAll(polygonList);
        // add main polygon.
        this.curveHost.getChildren().add(mainPolygon);

        // add control point.
        var hpControlPoint = new HighPassFilterControlPoint(model.hpModel);
        // Control points are built here but laid out only in init.
        var lpControlPoint = new LowPassFilterControlPoint(model.lpModel);
        var controlPointList = new ArrayList<PeakingFilterControlPoint>();
        for (int i = 0; i < 10; i ++) {
            controlPointList.add(new PeakingFilterControlPoint(model.eqModels[i], i));
        }
        // Children are added before init, because each init skips all setup when getParent() is
        // null.
        this.controlHost.getChildren().addAll(controlPointList);
        this.controlHost.getChildren().addAll(lpControlPoint, hpControlPoint);
        controlPointList.forEach(PeakingFilterControlPoint::init);
        hpControlPoint.init();
        lpControlPoint.init();
    }

    /**
     * Makes a closed polygon with the same 945-point layout as every filter polygon. That is one
     * start point, 943 columns for x from -1 to 941, and one end point. The index-wise add and
     * subtract in repaintPath depend on this equal layout.
     */
    private Polygon createMainPath() {
        var polygon = new Polygon();
        var rect = new Rectangle(940, 285);
        var w = rect.getWidth();
        var h = rect.getHeight();

        // The start and end points sit one pixel below the plot's bottom edge. This closes the
        // shape outside the clipped area.
        var y = h + 1;
        polygon.getPoints().addAll(-1d, y);
        // Every column starts at the y for 0 dB boost. The filter repaints then move it up or
        // down.
        for (int x = -1; x <= w + 1; x++) {
            y = FilterMathUtils.transformBoostToY(rect, maxGain, minGain, 0);
            polygon.getPoints().addAll((double) x, y);
        }
        y = h + 1;
        polygon.getPoints().addAll(w + 1, y);
        return polygon;
    }

    public void refreshLanguage() {
        this.makePanel();
    }

    public Insets getInsets() {
        return insets;
    }

    public double getMinFreq() {
        return minFreq;
    }

    public double getMaxFreq() {
        return maxFreq;
    }

    public double getMinGain() {
        return minGain;
    }

    public double getMaxGain() {
        return maxGain;
    }

    /**
     * A single filter's response curve, whose boost is summed into the main polygon.
     */
    abstract static class FilterPolygon extends Polygon {

        /**
         * Implementations must undo their previous contribution to the main polygon before
         * clearing their points. Otherwise stale boost stays in the summed curve.
         */
        public abstract void repaintPath();
    }

    /**
     * Peaking band curve. It is drawn only when the whole display, the EQ section and this band
     * are all enabled.
     */
    private class PeakingFilterPolygon extends FilterPolygon {

        private final Polygon mainPolygon;
        private final DisplayEqModel equalizerModel;
        private final int id;

        public PeakingFilterPolygon(Polygon mainPolygon, DisplayEqModel equalizerModel, int id) {
            this.mainPolygon = mainPolygon;
            this.equalizerModel = equalizerModel;
            this.id = id;

            // Any of these changes triggers a full subtract-and-rebuild. A focusID change repaints
            // every band, only to swap fills.
            model.enable.property().addListener((o, ov, nv) -> repaintPath());
            model.eqEnable.property().addListener((o, ov, nv) -> repaintPath());
            model.focusID.property().addListener((o, ov, nv) -> repaintPath());
            equalizerModel.enable.property().addListener((o, ov, nv) -> repaintPath());
            equalizerModel.freq.property().addListener((o, ov, nv) -> repaintPath());
            equalizerModel.gain.property().addListener((o, ov, nv) -> repaintPath());
            equalizerModel.q.property().addListener((o, ov, nv) -> repaintPath());
        }

        @Override
        public void repaintPath() {
            var rect = new Rectangle(940, 285);

            // Removes this band's old boost from each main column. For example, if a column holds
            // 5 dB from two bands and this band gave 3 dB, the column drops to 2 dB before the new
            // value is added.
            for (int i = 0; i < this.getPoints().size(); i += 2) {
                var b1 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, getPoints().get(i + 1));
                var b2 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, mainPolygon.getPoints().get(i + 1));
                mainPolygon.getPoints().set(i + 1, FilterMathUtils.transformBoostToY(rect, maxGain, minGain, b2 - b1));
            }
            this.getPoints().clear();

            // When disabled, the points stay empty. The next repaint then has nothing to subtract,
            // so the main curve no longer includes this band.
            if (model.enable.get() && model.eqEnable.get() && equalizerModel.enable.get()) {
                // Only the band whose id equals focusID gets the grey fill. The others are
                // transparent.
                if (model.focusID.get().intValue() == id) this.setFill(Paint.valueOf("#525252"));
                else setFill(Paint.valueOf("#00000000"));

                var w = rect.getWidth();
                var h = rect.getHeight();

                // The start and end anchors at half height match the main polygon's point count,
                // so index i refers to the same column in both.
                getPoints().addAll(-1d, h / 2);
                for (int x = -1; x <= w + 1; x ++) {
                    var frequency = FilterMathUtils.transformXToFrequency(rect, maxFreq, minFreq, x);
                    var b = FilterMathUtils.transformXToBoostInPeakingMode(
                            equalizerModel.freq.get().doubleValue(), equalizerModel.q.get().doubleValue(),
                            equalizerModel.gain.get().doubleValue(), frequency);
                    getPoints().addAll((double) x, FilterMathUtils.transformBoostToY(rect, maxGain, minGain, b));
                }
                getPoints().addAll(w + 1, h / 2);

                // Adds the new boost back. Continuing the example, a new 6 dB turns the column's 2
                // dB into 8 dB.
                for (int i = 0; i < this.getPoints().size(); i += 2) {
                    var b1 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, getPoints().get(i + 1));
                    var b2 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, mainPolygon.getPoints().get(i + 1));
                    mainPolygon.getPoints().set(i + 1, FilterMathUtils.transformBoostToY(rect, maxGain, minGain, b2 + b1));
                }
            }
        }
    }

    /**
     * High-pass curve. It depends only on the display-wide enable, not on eqEnable, and is
     * highlighted when focusID is -1.
     */
    class HighPassFilterPolygon extends FilterPolygon {

        private final Polygon mainPolygon;
        private final DisplayPassFilterModel hpModel;

        public HighPassFilterPolygon(Polygon mainPolygon, DisplayPassFilterModel model) {
            this.mainPolygon = mainPolygon;
            this.hpModel = model;

            DisplayPaneController.this.model.enable.property().addListener(((observable, oldValue, newValue) -> repaintPath()));
            DisplayPaneController.this.model.focusID.property().addListener((observable, oldValue, newValue) -> repaintPath());
            hpModel.curveType.property().addListener((observable, oldValue, newValue) -> repaintPath());
            hpModel.freq.property().addListener((observable, oldValue, newValue) -> repaintPath());
            hpModel.oct.property().addListener((observable, oldValue, newValue) -> repaintPath());
        }

        @Override
        public void repaintPath() {
            var rect = new Rectangle(940, 285);

            for (int i = 0; i < this.getPoints().size(); i += 2) {
                var b1 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, getPoints().get(i + 1));
                var b2 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, mainPolygon.getPoints().get(i + 1));
                mainPolygon.getPoints().set(i + 1, FilterMathUtils.transformBoostToY(rect, maxGain, minGain, b2 - b1));
            }
            this.getPoints().clear();

            // When the display is disabled, the curve stays empty, so its boost has already been
            // removed from the main polygon.
            if (DisplayPaneController.this.model.enable.get()) {
                if (DisplayPaneController.this.model.focusID.get().intValue() == -1) this.setFill(Paint.valueOf("#525252"));
                else setFill(Paint.valueOf("#00000000"));

                var w = rect.getWidth();
                var h = rect.getHeight();

                getPoints().addAll(-1d, h / 2);
                // Collects one frequency per column, 943 values in total. The filter is evaluated
                // in a single compute call.
                var frequency = new ArrayList<Double>();
                for (int x = -1; x <= w + 1; x ++) {
                    frequency.add(FilterMathUtils.transformXToFrequency(rect, maxFreq, minFreq, x));
                }

                Filter filter;
                // Butterworth is used only for BUTTER_WORTH_HP. Any other curve type falls back to
                // Bessel. The order comes from the oct setting.
                if (hpModel.curveType.get().equals(FilterCurveType.BUTTER_WORTH_HP)) {
                    filter = Filter.butter(hpModel.oct.get().getOrder(), hpModel.freq.get().doubleValue(), ButterworthFilter.Type.high);
                } else {
                    filter = Filter.bessel(hpModel.oct.get().getOrder(), hpModel.freq.get().doubleValue(), BesselFilter.Type.high);
                }
                // The result must hold exactly one boost per requested frequency. Otherwise the
                // point list no longer lines up with the main polygon's columns.
                var b1 = filter.compute(frequency.toArray(new Double[0]));
                var x = -1;
                for (var b : b1) {
                    getPoints().addAll((double) x, FilterMathUtils.transformBoostToY(rect, maxGain, minGain, b));
                    x ++;
                }
                getPoints().addAll(w + 1, h / 2);

                // Adds the high-pass boost into the main curve, using the same index layout as the
                // subtraction above.
                for (int i = 0; i < this.getPoints().size(); i += 2) {
                    var b2 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, getPoints().get(i + 1));
                    var b3 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, mainPolygon.getPoints().get(i + 1));
                    mainPolygon.getPoints().set(i + 1, FilterMathUtils.transformBoostToY(rect, maxGain, minGain, b3 + b2));
                }
            }
        }
    }

    /**
     * Same subtract-and-rebuild cycle as the high-pass curve, with low-pass filter types and focus
     * id -2.
     */
    class LowPassFilterPolygon extends FilterPolygon {

        private final Polygon mainPolygon;
        private final DisplayPassFilterModel lpModel;

        public LowPassFilterPolygon(Polygon mainPolygon, DisplayPassFilterModel model) {
            this.mainPolygon = mainPolygon;
            this.lpModel = model;

            DisplayPaneController.this.model.enable.property().addListener(((observable, oldValue, newValue) -> repaintPath()));
            DisplayPaneController.this.model.focusID.property().addListener((observable, oldValue, newValue) -> repaintPath());
            lpModel.curveType.property().addListener((observable, oldValue, newValue) -> repaintPath());
            lpModel.freq.property().addListener((observable, oldValue, newValue) -> repaintPath());
            lpModel.oct.property().addListener((observable, oldValue, newValue) -> repaintPath());
        }

        @Override
        public void repaintPath() {
            var rect = new Rectangle(940, 285);

            for (int i = 0; i < this.getPoints().size(); i += 2) {
                var b1 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, getPoints().get(i + 1));
                var b2 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, mainPolygon.getPoints().get(i + 1));
                mainPolygon.getPoints().set(i + 1, FilterMathUtils.transformBoostToY(rect, maxGain, minGain, b2 - b1));
            }
            this.getPoints().clear();

            if (DisplayPaneController.this.model.enable.get()) {
                if (DisplayPaneController.this.model.focusID.get().intValue() == -2) this.setFill(Paint.valueOf("#525252"));
                else setFill(Paint.valueOf("#00000000"));

                var w = rect.getWidth();
                var h = rect.getHeight();

                getPoints().addAll(-1d, h / 2);
                var frequency = new ArrayList<Double>();
                for (int x = -1; x <= w + 1; x ++) {
                    frequency.add(FilterMathUtils.transformXToFrequency(rect, maxFreq, minFreq, x));
                }

                Filter filter;
                // Butterworth is used only for BUTTER_WORTH_LP. Any other type falls back to
                // Bessel.
                if (lpModel.curveType.get().equals(FilterCurveType.BUTTER_WORTH_LP)) {
                    filter = Filter.butter(lpModel.oct.get().getOrder(), lpModel.freq.get().doubleValue(), ButterworthFilter.Type.low);
                } else {
                    filter = Filter.bessel(lpModel.oct.get().getOrder(), lpModel.freq.get().doubleValue(), BesselFilter.Type.low);
                }
                var b1 = filter.compute(frequency.toArray(new Double[0]));
                var x = -1;
                for (var b : b1) {
                    getPoints().addAll((double) x, FilterMathUtils.transformBoostToY(rect, maxGain, minGain, b));
                    x ++;
                }
                getPoints().addAll(w + 1, h / 2);

                for (int i = 0; i < this.getPoints().size(); i += 2) {
                    var b2 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, getPoints().get(i + 1));
                    var b3 = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, mainPolygon.getPoints().get(i + 1));
                    mainPolygon.getPoints().set(i + 1, FilterMathUtils.transformBoostToY(rect, maxGain, minGain, b3 + b2));
                }
            }
        }
    }

    /**
     * HPF Control Point.
     */
    class HighPassFilterControlPoint extends Button {

        private final DisplayPassFilterModel hpModel;
        /**
         * mark_x is the button's layoutX at press time and start_x is the pointer's screen x at
         * press time. A drag moves the button by the screen delta from these two values.
         */
        private double mark_x, start_x;

        public HighPassFilterControlPoint(DisplayPassFilterModel hpModel) {
            this.hpModel = hpModel;
            hpModel.freq.property().addListener((observable, oldValue, newValue) -> reLayout());
        }

        /**
         * Must run after the button is in the scene graph. The button is laid out only along x;
         * its y is fixed.
         */
        public void init() {
            if (this.getParent() == null) return;

            var rect = new Rectangle(940, 285);

            this.visibleProperty().bind(DisplayPaneController.this.model.enable.property());
            this.setText("H");
            this.setAlignment(Pos.CENTER);
            this.setPrefSize(20, 20);
            this.setPickOnBounds(false);
            // The H button sits on the -8 dB line. Subtracting half its 20 px height centres it on
            // that line.
            this.setLayoutY(FilterMathUtils.transformBoostToY(rect, maxGain, minGain, -8) - prefHeight(-1) / 2);

            setOnMousePressed(e -> {
                if (isVisible()) {
                    // Pressing focuses the high-pass curve with id -1. Release resets focusID to
                    // -3, which matches no curve, so no curve is highlighted.
                    DisplayPaneController.this.model.focusID.set(-1);
                    mark_x = getLayoutX();
                    start_x = e.getScreenX();
                }
            });
            setOnMouseReleased(e -> {
                if (isVisible()) {
                    DisplayPaneController.this.model.focusID.set(-3);
                }
            });
            setOnMouseDragged(e -> {
                // Ignores presses that have not moved yet, and drags while the display is
                // disabled.
                if (e.isStillSincePress() || !isVisible()) return;

                var x = mark_x + e.getScreenX() - start_x;
                setLayoutX(x);
                // 保证控制点在低通滤波器之下, 且不超出左侧范围.
                var l = DisplayPaneController.this.model.lpModel.freq.get().doubleValue();
                // Frequency is read at the button's centre, not its left edge.
                var freq = FilterMathUtils.transformXToFrequency(rect, maxFreq, minFreq, x + getWidth() / 2);
                // Keeps the high-pass cutoff between 20 Hz and the current low-pass cutoff. For
                // example, a drag to where the low-pass sits at 8 kHz stops at 8000. Setting freq
                // also fires the listener that calls reLayout.
                hpModel.freq.set(Math.max(Math.min(freq, l), minFreq));
                reLayout();
            });
            reLayout();
        }

        /**
         * Snaps the button back to the x of the clamped frequency, centred by half its preferred
         * width. This undoes any overshoot from the raw drag.
         */
        private void reLayout() {
            setLayoutX(FilterMathUtils.transformFrequencyToX(
                    new Rectangle(940, 285), maxFreq, minFreq, hpModel.freq.get().doubleValue()) - prefWidth(-1) / 2);
        }
    }

    /**
     * LPF Control Point.
     */
    class LowPassFilterControlPoint extends Button {

        private final DisplayPassFilterModel lpModel;
        private double mark_x, start_x;

        public LowPassFilterControlPoint(DisplayPassFilterModel lpModel) {
            this.lpModel = lpModel;
            lpModel.freq.property().addListener((observable, oldValue, newValue) -> reLayout());
        }

        public void init() {
            if (this.getParent() == null) return;

            var rect = new Rectangle(940, 285);

            this.visibleProperty().bind(DisplayPaneController.this.model.enable.property());
            this.setText("L");
            this.setAlignment(Pos.CENTER);
            this.setPrefSize(20, 20);
            this.setPickOnBounds(false);
            // The L button sits on the -16 dB line, so it stays apart from the H button at -8 dB.
            this.setLayoutY(FilterMathUtils.transformBoostToY(rect, maxGain, minGain, -16) - prefHeight(-1) / 2);

            setOnMousePressed(e -> {
                if (isVisible()) {
                    DisplayPaneController.this.model.focusID.set(-2);
                    mark_x = getLayoutX();
                    start_x = e.getScreenX();
                }
            });
            setOnMouseReleased(e -> {
                if (isVisible()) {
                    DisplayPaneController.this.model.focusID.set(-3);
                }
            });
            setOnMouseDragged(e -> {
                if (e.isStillSincePress() || !isVisible()) return;

                var x = mark_x + e.getScreenX() - start_x;
                setLayoutX(x);
                // 保证控制点在高通滤波器之上, 且不超出右侧范围.
                var h = DisplayPaneController.this.model.hpModel.freq.get().doubleValue();
                var freq = FilterMathUtils.transformXToFrequency(rect, maxFreq, minFreq, x + getWidth() / 2);
                // Keeps the low-pass cutoff between the high-pass cutoff and 20 kHz, so the two
                // points cannot cross.
                lpModel.freq.set(Math.max(Math.min(freq, maxFreq), h));
                reLayout();
            });
            reLayout();
        }

        private void reLayout() {
            setLayoutX(FilterMathUtils.transformFrequencyToX(
                    new Rectangle(940, 285), maxFreq, minFreq, lpModel.freq.get().doubleValue()) - prefWidth(-1) / 2);
        }
    }

    /**
     * Peaking band handle: an HBox holding the numbered button. While hovered, it also holds two Q
     * sliders, one on each side.
     */
    class PeakingFilterControlPoint extends HBox {

        private final DisplayEqModel eqModel;
        private final int id;
        private final Button point = new Button();
        /**
         * Press-time anchors. mark_x and mark_y are the button's position in the pane (box origin
         * plus offset inside the box); start_x and start_y are the pointer's screen position.
         */
        private double mark_x, mark_y, start_x, start_y;
        /**
         * The shown sliders' layoutX listeners, removed again with the sliders.
         */
        private ChangeListener<Number> leftSliderListener, rightSliderListener;

        public PeakingFilterControlPoint(DisplayEqModel eqModel, int id) {
            this.eqModel = eqModel;
            this.id = id;

            setPrefSize(20, 20);

            eqModel.freq.property().addListener((o, ov, nv) -> reLayout());
            eqModel.gain.property().addListener((o, ov, nv) -> reLayout());
        }

        public void init() {
            if (this.getParent() == null) return;

            var rect = new Rectangle(940, 285);

            // The button shows only when the display, the EQ section and this band are all
            // enabled.
            point.visibleProperty().bind(((BooleanProperty) DisplayPaneController.this.model.enable.property())
                    .and((BooleanProperty) DisplayPaneController.this.model.eqEnable.property())
                    .and((BooleanProperty) eqModel.enable.property()));
            // Labels run from 1 to 10 for ids 0 to 9.
            point.setText(String.valueOf(id + 1));

            point.setAlignment(Pos.CENTER);
            point.setPrefSize(20, 20);
            point.setPickOnBounds(false);

            // Hovering the box focuses this band and shows the Q sliders. Leaving removes them
            // again.
            this.setOnMouseEntered(e -> {
                if (point.isVisible()) setFocus(true);
            });
            this.setOnMouseExited(e -> {
                if (point.isVisible()) setFocus(false);
            });
            point.setOnMousePressed(e -> {
                if (point.isVisible()) {
                    mark_x = getLayoutX() + point.getLayoutX();
                    mark_y = getLayoutY() + point.getLayoutY();
                    start_x = e.getScreenX();
                    start_y = e.getScreenY();
                }
            });
            point.setOnMouseDragged(e -> {
                if (e.isStillSincePress() || !point.isVisible()) return;

                // Subtracts the button's offset inside the box to get the new box origin. With
                // sliders shown, this offset is 80.
                var x = mark_x + (e.getScreenX() - start_x) - point.getLayoutX();
                var y = mark_y + (e.getScreenY() - start_y) - point.getLayoutY();
                setLayoutX(x);
                setLayoutY(y);
                // The box centre lines up with the button centre both with and without sliders.
                // The box is 20 px wide alone and 180 px with sliders (80 + 20 + 80), so the
                // centre is 10 or 90.
                var freq = FilterMathUtils.transformXToFrequency(rect, maxFreq, minFreq, x + getWidth() / 2);
                eqModel.freq.set(Math.max(Math.min(freq, maxFreq), minFreq));
                var gain = FilterMathUtils.transformYToBoost(rect, maxGain, minGain, y + getHeight() / 2);
                // Frequency is clamped to 20 Hz to 20 kHz. Gain is clamped to ±12 dB, so a drag to
                // 18 dB stores 12.
                eqModel.gain.set(Math.max(Math.min(gain, maxGain / 2), minGain / 2));
                reLayout();
            });
            this.getChildren().add(point);
            reLayout();
        }

        /**
         * Entering sets focusID to this band's id. Leaving resets it to -3, so no curve is
         * highlighted.
         */
        private void setFocus(boolean focus) {
            if (focus) {
                DisplayPaneController.this.model.focusID.set(id);
                createSlider();
            } else {
                DisplayPaneController.this.model.focusID.set(-3);
                removeSlider();
            }

        }

        private void reLayout() {
            if (this.getParent() == null) return;

            var rect = new Rectangle(940, 285);

            // Uses prefWidth, which is 180 while the sliders are shown, so the centred button
            // stays on the band's frequency.
            setLayoutX(FilterMathUtils.transformFrequencyToX(rect, maxFreq, minFreq, eqModel.freq.get().doubleValue()) - prefWidth(-1) / 2);
            setLayoutY(FilterMathUtils.transformBoostToY(rect, maxGain, minGain, eqModel.gain.get().doubleValue()) - prefHeight(-1) / 2);
        }

        /**
         * Both sliders edit Q from 0.1 to 16 through a two-way binding, so they always show the
         * same value.
         */
        private Slider createLeftSlider() {
            var slider = new Slider();
            slider.setMin(0.1);
            slider.setMax(16.0);
            slider.setPrefSize(80, 20);
            slider.valueProperty().bindBidirectional(eqModel.q.property());
            // Hides the left slider once the box's left edge reaches x 0 or goes past it.
            leftSliderListener = (o, oldValue, newValue) -> {
                slider.setVisible(newValue.intValue() > 0);
            };
            layoutXProperty().addListener(leftSliderListener);
            slider.setLayoutX(0);
            slider.setLayoutY(0);
            return slider;
        }

        private Slider createRightSlider() {
            var slider = new Slider();
            // Rotated 180 degrees so that it mirrors the left slider.
            slider.setRotate(180);
            slider.setMin(0.1);
            slider.setMax(16.0);
            slider.setPrefSize(80, 20);
            slider.valueProperty().bindBidirectional(eqModel.q.property());
            // Hides the right slider once the box's right edge (layoutX + 180) reaches the 940 px
            // plot width.
            rightSliderListener = (o, ov, nv) -> slider.setVisible(nv.intValue() + 180 < 940);
            layoutXProperty().addListener(rightSliderListener);
            slider.setLayoutX(80 + 20);
            slider.setLayoutY(0);
            return slider;
        }

        /**
         * Shrinks the box back to 20 px and re-centres it. The listeners are removed only if
         * sliders were present.
         */
        public void removeSlider() {
            var l = new ArrayList<Node>();
            getChildren().forEach(n -> {
                if (n instanceof Slider) l.add(n);
            });
            setPrefSize(20, 20);
            getChildren().removeAll(l);
            if (!l.isEmpty()) {
                layoutXProperty().removeListener(leftSliderListener);
                layoutXProperty().removeListener(rightSliderListener);
            }
            reLayout();
        }

        /**
         * The box widens to 180 px. The left slider goes in at index 0 and the right at index 2,
         * so the button stays in the middle.
         */
        public void createSlider() {
            setPrefSize(20 + 80 + 80, 20);
            getChildren().add(0, createLeftSlider());
            getChildren().add(2, createRightSlider());
            reLayout();
        }
    }
}
