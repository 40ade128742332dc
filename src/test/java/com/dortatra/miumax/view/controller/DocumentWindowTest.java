/*
 * Drives the window's controls with no device attached. Before each test a fresh
 * DocumentWindowController is built and opened on the FX thread, and its editor and DeviceModel
 * are kept. The tests fire buttons, type into fields and send mouse events, then check the model,
 * the other controls and the dialogs. Lookups start from a host pane, because the same control ids
 * recur in several panels.
 */
package com.dortatra.miumax.view.controller;

import static com.dortatra.miumax.TestSupport.editorOf;
import static com.dortatra.miumax.TestSupport.find;
import static com.dortatra.miumax.TestSupport.fx;
import static com.dortatra.miumax.TestSupport.onFx;
import static com.dortatra.miumax.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.model.DeviceModel;
import com.dortatra.miumax.utils.FilterMathUtils;
import com.dortatra.miumax.view.enums.FilterCurveType;
import com.dortatra.miumax.view.enums.OctType;
import com.dortatra.miumax.view.enums.PassFilterType;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The screens' jobs with no device attached, through a DocumentWindowController and the panels it
 * builds.
 */
class DocumentWindowTest {

    /**
     * Built again by open() before each test, so no edit carries over between tests.
     */
    private DocumentWindowController window;
    private EditorController editor;
    private DeviceModel model;

    @BeforeEach
    void open() throws Exception {
        window = onFx(() -> {
            DocumentWindowController controller = new DocumentWindowController(2, 6);
            controller.openWindow();
            return controller;
        });
        editor = editorOf(window);
        model = editor.getDeviceModel();
    }

    /**
     * Searches inside one host first: ids such as #freqTextField appear in several panels, and a
     * lookup from the root would return whichever comes first.
     */
    private <T extends Node> T in(String host, String selector) {
        return find(find(window.getRoot(), host), selector);
    }

    /**
     * Sets the text and then sends a key press, since the fields act on the pressed key, ENTER to
     * commit and UP to step.
     */
    private static void type(TextField field, String text, KeyCode key) {
        field.setText(text);
        field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
    }

    /**
     * A primary-button event with local x and y at 0; only the screen coordinates vary, so a drag
     * is given as a change in screen x.
     */
    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double screenX, double screenY) {
        return new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    /**
     * Finds a button without an id by its visible text among nodes with the button style class; it
     * throws NoSuchElementException when none matches.
     */
    private static ButtonBase button(Parent root, String text) {
        return (ButtonBase) root.lookupAll(".button").stream()
                .filter(n -> text.equals(((ButtonBase) n).getText())).findFirst().orElseThrow();
    }

    @Test
    void masterVolumeStepsByATenthAndMutingDisablesIt() throws Exception {
        // Two presses of the step button from the default 0 give 0.2; the tolerance covers
        // floating-point sums of 0.1.
        fx(() -> {
            ((Button) in("#menuPaneHost", "#volumeCreaseButton")).fire();
            ((Button) in("#menuPaneHost", "#volumeCreaseButton")).fire();
        });
        assertEquals(0.2, model.volume.get().doubleValue(), 1e-6);
        assertEquals("0.2dB", ((Label) in("#menuPaneHost", "#volumeTextLabel")).getText());

        // Unticking enable turns the flag off and disables both the slider and the step button.
        fx(() -> ((CheckBox) in("#menuPaneHost", "#volumeEnableCheckBox")).fire());
        assertFalse(model.volumeEnable.get());
        assertTrue(((Slider) in("#menuPaneHost", "#volumeSlider")).isDisabled());
        assertTrue(((Button) in("#menuPaneHost", "#volumeCreaseButton")).isDisabled());
    }

    @Test
    void gainsAreClampedToTheirRanges() throws Exception {
        // The slider at 6 plus one more step stays at 6. Setting -75 and 9 straight on the model
        // clamps them to -60 and 6, so clamping happens in the model, not only in the controls.
        fx(() -> {
            ((Slider) in("#menuPaneHost", "#volumeSlider")).setValue(6);
            ((Button) in("#menuPaneHost", "#volumeCreaseButton")).fire();
            model.inputChannelModels[0].gain.set(-75);
            model.getOutputChannelGain(3).set(9);
        });
        assertEquals(6, model.volume.get().doubleValue());
        assertEquals(-60, model.inputChannelModels[0].gain.get().doubleValue());
        assertEquals(6, model.getOutputChannelGain(3).get().doubleValue());
    }

    @Test
    void eachInputHasItsOwnVolumeAndMute() throws Exception {
        // The host and model indices are crossed: host 0's decrease button changes
        // inputChannelModels[1] but updates host 0's label, and host 1's check box mutes
        // inputChannelModels[0].
        fx(() -> {
            ((Button) in("#inputChannel0Host", "#lineInVolumeDecreaseButton")).fire();
            ((CheckBox) in("#inputChannel1Host", "#btEnableCheckBox")).fire();
        });
        assertEquals(-0.1, model.inputChannelModels[1].gain.get().doubleValue(), 1e-6);
        assertEquals("-0.1dB", ((Label) in("#inputChannel0Host", "#lineInVolumeTextLabel")).getText());
        assertFalse(model.inputChannelModels[0].enable.get());
        assertTrue(model.inputChannelModels[1].enable.get());
        assertTrue(((Slider) in("#inputChannel1Host", "#btVolumeSlider")).isDisabled());
        assertFalse(((Slider) in("#inputChannel0Host", "#lineInVolumeSlider")).isDisabled());
    }

    @Test
    void outputStripSetsDelayInMsOrCmGainAndEnable() throws Exception {
        TextField delay = in("#DAC2PaneHost", "#channelDelayTextField");
        // ENTER commits 2.5 ms to output 2.
        fx(() -> type(delay, "2.5", KeyCode.ENTER));
        assertEquals(2.5, model.getOutputChannelDelay(2).get().doubleValue());

        // In cm the text shows ms × 34: 2.5 ms is 85.0. Typing 200 cm stores 5.0 ms, shown as
        // 170.0, so the field always shows the stored value, not what was typed.
        fx(() -> ((CheckBox) in("#DAC2PaneHost", "#channelDelayTypeCheckBox")).fire());
        assertEquals("85.0", delay.getText());
        fx(() -> type(delay, "200", KeyCode.ENTER));
        assertEquals(5.0, model.getOutputChannelDelay(2).get().doubleValue());
        assertEquals("170.0", delay.getText());
        // appendText passes through the field's input filter, which refuses the whole addition
        // when the result would break the digit limits.
        fx(() -> delay.appendText("12"));
        assertEquals("170.0", delay.getText(), "two decimals at most");
        fx(() -> {
            delay.setText("12");
            delay.appendText("34");
        });
        assertEquals("12", delay.getText(), "three integer digits at most");
        fx(() -> type(delay, "0.3", KeyCode.ENTER));
        assertEquals(0.0, model.getOutputChannelDelay(2).get().doubleValue(), "under 0.5 ms snaps to 0");

        // Step, phase and enable on the same strip: gain rises 0.1, phase turns on, and disabling
        // greys the slider.
        fx(() -> {
            ((Button) in("#DAC2PaneHost", "#channelCreaseVolumeButton")).fire();
            ((CheckBox) in("#DAC2PaneHost", "#channelPhaseCheckBox")).fire();
            ((CheckBox) in("#DAC2PaneHost", "#channelEnableCheckBox")).fire();
        });
        assertEquals(0.1, model.getOutputChannelGain(2).get().doubleValue(), 1e-6);
        assertTrue(model.getOutputChannelPhase(2).get());
        assertFalse(model.getOutputChannelEnable(2).get());
        assertTrue(((Slider) in("#DAC2PaneHost", "#channelVolumeSlider")).isDisabled());
    }

    @Test
    void clickingAStripSelectsItForTheFilterPanels() throws Exception {
        // Values set on channel 3 appear in the filter panels only after the click selects the
        // strip, which shows the panels follow filterChannel.
        fx(() -> {
            model.getPassFilterFreq(3, PassFilterType.hp).set(50);
            model.getEQSetFreq(3, 0).set(40);
            ((Pane) in("#DAC3PaneHost", "#channelHost")).fireEvent(mouse(MouseEvent.MOUSE_CLICKED, 0, 0));
        });
        assertEquals(3, editor.filterChannel.get().intValue());
        assertEquals("50", ((TextField) in("#hpPaneHost", "#freqTextField")).getText());
        assertEquals("40", ((TextField) in("#eqPaneHost", "#freqTextField")).getText());
        assertTrue(((Pane) in("#DAC3PaneHost", "#channelHost")).getStyle().endsWith("60)"), "selected strip is highlighted");
    }

    @Test
    void linkDialogLinksTwoStripsBothWaysAndUnlinks() throws Exception {
        // Ticking link opens the "Link channels" dialog, found by its title.
        fx(() -> ((CheckBox) in("#DAC1PaneHost", "#channelLinkCheckBox")).fire());
        Stage dialog = window("Link channels");
        fx(() -> {
            Parent root = dialog.getScene().getRoot();
            // The dialog offers one toggle per other unlinked strip; the first toggle is strip 0,
            // as the targets asserted below show.
            var offered = ((HBox) find(root, "#buttonHost")).getChildren();
            assertEquals(3, offered.size(), "the other unlinked strips");
            ((ToggleButton) offered.get(0)).setSelected(true);
            ((Button) button(root, "OK")).fire();
        });
        // The link goes both ways: each strip's target is the other, and both share one colour.
        assertEquals(0, editor.getLinkTarget(1).get().intValue());
        assertEquals(1, editor.getLinkTarget(0).get().intValue());
        assertEquals(editor.getChannelColor(1).get(), editor.getChannelColor(0).get());
        assertTrue(((CheckBox) in("#DAC0PaneHost", "#channelLinkCheckBox")).isSelected());
        // An edit on either side is copied to the other: output gain from 0 to 1, and EQ Q from 1
        // to 0.
        fx(() -> {
            model.getOutputChannelGain(0).set(-3);
            model.getEQSetQ(1, 2).set(2.0);
        });
        assertEquals(-3, model.getOutputChannelGain(1).get().doubleValue());
        assertEquals(2.0, model.getEQSetQ(0, 2).get().doubleValue());

        // Unticking on one strip unlinks both and gives them separate colours again; a later edit
        // on 0 no longer reaches 1, which keeps -3.
        fx(() -> ((CheckBox) in("#DAC1PaneHost", "#channelLinkCheckBox")).fire());
        assertFalse(editor.isLinked(0) || editor.isLinked(1));
        assertNotEquals(editor.getChannelColor(1).get(), editor.getChannelColor(0).get());
        fx(() -> model.getOutputChannelGain(0).set(-9));
        assertEquals(-3, model.getOutputChannelGain(1).get().doubleValue());

        fx(() -> ((CheckBox) in("#DAC2PaneHost", "#channelLinkCheckBox")).fire());
        Stage cancelled = window("Link channels");
        // Cancel leaves the strip unlinked and unticks its box again.
        fx(() -> ((Button) button(cancelled.getScene().getRoot(), "Cancel")).fire());
        assertFalse(editor.isLinked(2));
        assertFalse(((CheckBox) in("#DAC2PaneHost", "#channelLinkCheckBox")).isSelected());
    }

    @Test
    void passFiltersKeepHighPassUnderLowPassAndReset() throws Exception {
        TextField hp = in("#hpPaneHost", "#freqTextField");
        TextField lp = in("#lpPaneHost", "#freqTextField");
        // lp is set to 5000 first, so hp typed as 8000 is held at lp and stored as 5000.
        fx(() -> {
            type(lp, "5000", KeyCode.ENTER);
            type(hp, "8000", KeyCode.ENTER);
        });
        assertEquals(5000, model.getPassFilterFreq(0, PassFilterType.hp).get().intValue());
        // UP steps hp from 1000 to 1001. lp typed as 500 is then held up at hp, 1001. Appending
        // six digits to "1001" would pass five digits, so it is refused.
        fx(() -> {
            type(hp, "1000", KeyCode.UP);
            type(lp, "500", KeyCode.ENTER);
            hp.appendText("123456");
        });
        assertEquals(1001, model.getPassFilterFreq(0, PassFilterType.hp).get().intValue());
        assertEquals(1001, model.getPassFilterFreq(0, PassFilterType.lp).get().intValue());
        assertEquals("1001", hp.getText(), "five digits at most");

        // The choice boxes write straight into channel 0's hp settings in the model.
        fx(() -> {
            ((ChoiceBox<FilterCurveType>) in("#hpPaneHost", "#typeChoiceBox")).setValue(FilterCurveType.BESSEL_HP);
            ((ChoiceBox<OctType>) in("#hpPaneHost", "#octChoiceBox")).setValue(OctType.OCT_24);
        });
        assertEquals(FilterCurveType.BESSEL_HP, model.getPassFilterCurveType(0, PassFilterType.hp).get());
        assertEquals(OctType.OCT_24, model.getPassFilterOct(0, PassFilterType.hp).get());

        // Reset restores only the hp side, to 20 Hz, Butterworth and OCT_6; lp keeps 1001.
        fx(() -> ((Button) in("#hpPaneHost", "#resetButton")).fire());
        assertEquals(20, model.getPassFilterFreq(0, PassFilterType.hp).get().intValue());
        assertEquals(FilterCurveType.BUTTER_WORTH_HP, model.getPassFilterCurveType(0, PassFilterType.hp).get());
        assertEquals(OctType.OCT_6, model.getPassFilterOct(0, PassFilterType.hp).get());
        assertEquals(1001, model.getPassFilterFreq(0, PassFilterType.lp).get().intValue());
    }

    @Test
    void eqBandsClampTheirFieldsAndResetTogether() throws Exception {
        // The fifth band's pane, matching getEQSet*(0, 4); channel 0 is the strip the panels show
        // without a click.
        Parent band = (Parent) ((HBox) in("#eqPaneHost", "#eqSetPaneHost")).getChildren().get(4);
        fx(() -> {
            // Out-of-range entries clamp: 25000 becomes 20000, -20 becomes -12 and 30 becomes 25.
            type(find(band, "#freqTextField"), "25000", KeyCode.ENTER);
            type(find(band, "#gainTextField"), "-20", KeyCode.ENTER);
            type(find(band, "#qTextField"), "30", KeyCode.ENTER);
        });
        assertEquals(20000, model.getEQSetFreq(0, 4).get().intValue());
        assertEquals(-12, model.getEQSetGain(0, 4).get().doubleValue());
        assertEquals(25, model.getEQSetQ(0, 4).get().doubleValue());
        fx(() -> {
            // Empty text on ENTER keeps the old value and writes it back into the field.
            type(find(band, "#freqTextField"), "", KeyCode.ENTER);
            type(find(band, "#qTextField"), "", KeyCode.ENTER);
        });
        assertEquals(20000, model.getEQSetFreq(0, 4).get().intValue(), "an empty field changes nothing");
        assertEquals(25, model.getEQSetQ(0, 4).get().doubleValue());
        assertEquals("20000", ((TextField) find(band, "#freqTextField")).getText());
        // UP steps from the typed 3.2 by 0.1 to 3.3 and moves the slider with it.
        fx(() -> type(find(band, "#gainTextField"), "3.2", KeyCode.UP));
        assertEquals(3.3, model.getEQSetGain(0, 4).get().doubleValue(), 1e-9);
        assertEquals(3.3, ((Slider) find(band, "#gainSlider")).getValue(), 1e-9);

        // The band's box disables only that band and its fields; the pane's box turns EQ off for
        // the whole channel.
        fx(() -> {
            ((CheckBox) find(band, "#enableCheckBox")).fire();
            ((CheckBox) in("#eqPaneHost", "#enableCheckBox")).fire();
        });
        assertFalse(model.getEQSetEnable(0, 4).get());
        assertTrue(((TextField) find(band, "#freqTextField")).isDisabled());
        assertFalse(model.getEQEnable(0).get());

        // Reset turns both switches back on and gives the band 500 Hz, 0 dB and Q 0.7, field text
        // included.
        fx(() -> ((Button) in("#eqPaneHost", "#resetButton")).fire());
        assertTrue(model.getEQEnable(0).get() && model.getEQSetEnable(0, 4).get());
        assertEquals(500, model.getEQSetFreq(0, 4).get().intValue());
        assertEquals(0, model.getEQSetGain(0, 4).get().doubleValue());
        assertEquals(0.7, model.getEQSetQ(0, 4).get().doubleValue());
        assertEquals("500", ((TextField) find(band, "#freqTextField")).getText());
    }

    @Test
    void displaySumsTheStripsResponseAndDragsItsPoints() throws Exception {
        Pane curves = in("#displayPaneHost", "#curveHost");
        Pane controls = in("#displayPaneHost", "#controlHost");
        // The rectangle's width and height are all FilterMathUtils uses from it to convert between
        // frequency, gain and coordinates.
        Rectangle area = new Rectangle(940, 285);
        fx(() -> model.getEQSetGain(0, 5).set(6.0));
        // The last child of the curve host is the summed curve of the selected strip.
        Polygon sum = (Polygon) curves.getChildren().get(curves.getChildren().size() - 1);
        int x = (int) Math.round(FilterMathUtils.transformFrequencyToX(area, 20000, 20, 1000));
        // point 0 closes the polygon; the sample for x sits at point x + 2
        double boost = FilterMathUtils.transformYToBoost(area, 24, -24, sum.getPoints().get(2 * (x + 2) + 1));
        // The 6 dB band boost must read back from the sum at that point as about 6 dB, and the
        // curve takes the strip's colour.
        assertEquals(6.0, boost, 0.1);
        assertEquals(editor.getChannelColor(0).get(), sum.getStroke());

        Button h = (Button) controls.getChildren().stream()
                .filter(n -> n instanceof Button b && "H".equals(b.getText())).findFirst().orElseThrow();
        // Press, a drag of 200 screen pixels to the right, then release moves the hp point; the
        // new frequency must land between 60 and 120 Hz and appear in the hp field.
        fx(() -> {
            h.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 0, 0));
            h.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 200, 0));
            h.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, 200, 0));
        });
        int hp = model.getPassFilterFreq(0, PassFilterType.hp).get().intValue();
        assertTrue(hp > 60 && hp < 120, "dragged to about 87 Hz: " + hp);
        assertEquals(String.valueOf(hp), ((TextField) in("#hpPaneHost", "#freqTextField")).getText());

        // The fifth child of the control host is a band point; hovering adds two Q sliders beside
        // it, and leaving removes them.
        HBox point = (HBox) controls.getChildren().get(4);
        Node slider = onFx(() -> {
            point.fireEvent(mouse(MouseEvent.MOUSE_ENTERED, 0, 0));
            assertEquals(3, point.getChildren().size(), "hovering shows the Q sliders");
            Node left = point.getChildren().get(0);
            point.fireEvent(mouse(MouseEvent.MOUSE_EXITED, 0, 0));
            // The point is moved after the exit, so a slider still bound to it would move or hide;
            // the removed one must stay as it was.
            point.setLayoutX(-50);
            return left;
        });
        assertEquals(1, point.getChildren().size());
        assertTrue(slider.isVisible(), "a removed slider no longer follows the point");
    }

    @Test
    void factoryResetRestoresTheShippedSettings() throws Exception {
        // Volume, an EQ gain, an lp slope and an output enable are changed, then the button found
        // by the text "Factory reset" must put them back to 0, 0, OCT_6 and enabled.
        fx(() -> {
            model.volume.set(-30);
            model.getEQSetGain(5, 9).set(7.5);
            model.getPassFilterOct(4, PassFilterType.lp).set(OctType.OCT_12);
            model.getOutputChannelEnable(1).set(false);
            button(window.getRoot(), "Factory reset").fire();
        });
        assertEquals(0, model.volume.get().doubleValue());
        assertEquals(0, model.getEQSetGain(5, 9).get().doubleValue());
        assertEquals(OctType.OCT_6, model.getPassFilterOct(4, PassFilterType.lp).get());
        assertTrue(model.getOutputChannelEnable(1).get());
    }
}
