package com.dortatra.miumax;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.serial.DataPack;
import com.dortatra.miumax.view.controller.DocumentWindowController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs code on the JavaFX thread (the toolkit is started once per test JVM), waits for
 * conditions, and starts the DSP stand-in of stubs/ for the device tests.
 */
public final class TestSupport {

    static {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        Platform.setImplicitExit(false);
    }

    private TestSupport() {
    }

    public static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    public static void fx(Runnable runnable) throws Exception {
        onFx(() -> {
            runnable.run();
            return null;
        });
    }

    public static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!onFx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * The window's editor, which DocumentWindowController keeps to itself.
     */
    public static EditorController editorOf(DocumentWindowController window) throws ReflectiveOperationException {
        var field = DocumentWindowController.class.getDeclaredField("editorController");
        field.setAccessible(true);
        return (EditorController) field.get(window);
    }

    public static DataPack pack(int address, String description, Object parameter) {
        DataPack pack = new DataPack();
        pack.setAddress(address);
        pack.setDescription(description);
        pack.setParameter(parameter);
        return pack;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(Parent root, String selector) {
        return (T) root.lookup(selector);
    }

    /**
     * The showing window with that title, once it is open.
     */
    public static Stage window(String title) throws Exception {
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle())), title);
        return onFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().orElseThrow());
    }

    /**
     * Starts stubs/dsp_device.py on the port path and waits until the port is there; what it
     * prints goes beside the EEPROM file.
     */
    public static Process standIn(Path port, Path eeprom, String... options) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/dsp_device.py", "--port", port.toString(),
                "--eeprom", eeprom.toString());
        builder.command().addAll(List.of(options));
        builder.redirectErrorStream(true).redirectOutput(eeprom.resolveSibling("dsp_device.log").toFile());
        Process process = builder.start();
        waitFor(() -> Files.exists(port), "the stand-in's port " + port);
        return process;
    }

    public static void stop(Process process) throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * Writes the factory settings with some values changed, in the format Save writes.
     */
    public static Path settings(Path file, Map<Integer, Integer> changes) throws IOException {
        String[] values;
        try (var in = TestSupport.class.getResourceAsStream("/reset.miumax")) {
            values = new String(in.readAllBytes()).trim().split("\\s+");
        }
        changes.forEach((index, value) -> values[index] = String.format("%02x", value));
        return Files.writeString(file, String.join(" ", values) + " ");
    }
}
