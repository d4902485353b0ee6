package QuaviTra.llill1lIIi1l;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.collections.list.AbstractHashMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives BlindBoxApp with the real JavaFX toolkit: windows are found through Window.getWindows(),
 * buttons are pressed with fire(), and every value comes from the program's strings list.
 */
class BlindBoxAppTest {

    private BlindBoxApp app;

    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void closeWindows() throws Exception {
        fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    @Test
    void passwordWindowOpensCountingWindowOnlyForEntry30() throws Exception {
        Stage passwordStage = startApp();
        Parent root = passwordStage.getScene().getRoot();
        TextField passwordField = nodes(root, TextField.class).get(0);
        Button submitButton = nodes(root, Button.class).get(0);
        Label statusLabel = last(nodes(root, Label.class));

        fx(submitButton::fire);
        assertEquals(text(31), fx(statusLabel::getText));
        assertTrue(passwordStage.isShowing());

        fx(() -> passwordField.setText(text(30) + text(31)));
        fx(submitButton::fire);
        assertEquals(text(31), fx(statusLabel::getText));
        assertTrue(passwordStage.isShowing());

        fx(() -> passwordField.setText(text(30)));
        fx(submitButton::fire);
        assertFalse(passwordStage.isShowing());
        assertNotNull(countingStage());
    }

    @Test
    void openButtonCountsUpToTargetThenOffersSaveAndRedeem() throws Exception {
        VBox layout = (VBox) logIn().getScene().getRoot();
        Label countLabel = (Label) layout.getChildren().get(0);
        Button openButton = (Button) layout.getChildren().get(1);
        Label statusLabel = (Label) layout.getChildren().get(2);
        int targetCount = (int) field("targetCount").get(null);
        assertTrue(targetCount >= 10 && targetCount <= 100);

        for (int count = 1; count < targetCount; count++) {
            fx(openButton::fire);
            assertEquals(text(25) + count, fx(countLabel::getText));
            assertEquals(text(29), fx(statusLabel::getText));
            assertFalse(openButton.isDisabled());
            assertEquals(3, layout.getChildren().size());
        }
        fx(openButton::fire);
        assertEquals(text(25) + targetCount, fx(countLabel::getText));
        assertEquals(text(26), fx(statusLabel::getText));
        assertTrue(openButton.isDisabled());
        assertNotNull(field("redeemCode").get(app));
        HBox buttonBox = (HBox) layout.getChildren().get(3);
        assertEquals(text(27), ((Button) buttonBox.getChildren().get(0)).getText());
        assertEquals(text(28), ((Button) buttonBox.getChildren().get(1)).getText());
    }

    @Test
    void saveWritesEncryptedArchiveOfTheRedeemCode(@TempDir Path folder) throws Exception {
        app = new BlindBoxApp();
        String redeemCode = UUID.randomUUID().toString();
        File archive = folder.resolve("box.zip").toFile();
        Method write = BlindBoxApp.class.getDeclaredMethod("writeEncryptedArchive", File.class, String.class, String.class);
        write.setAccessible(true);
        write.invoke(app, archive, redeemCode, text(18));

        assertFalse(new File(text(19)).exists());
        assertFalse(new File(text(22)).exists());
        Path extracted = folder.resolve("out");
        try (ZipFile zipFile = new ZipFile(archive, text(18).toCharArray())) {
            List<FileHeader> headers = zipFile.getFileHeaders();
            assertEquals(2, headers.size());
            assertEquals(text(19), headers.get(0).getFileName());
            assertEquals(text(22), headers.get(1).getFileName());
            headers.forEach(header -> assertTrue(header.isEncrypted()));
            zipFile.extractAll(extracted.toString());
        }

        byte[] data = Base64.getDecoder().decode(Files.readAllBytes(extracted.resolve(text(19))));
        byte[] key = text(20).getBytes();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (((data[i] ^ 0x5a) - 3) ^ key[i % key.length]);
        }
        assertEquals(redeemCode, new String(data));
        assertEquals(text(21), Files.readString(extracted.resolve(text(22))));

        try (ZipFile wrong = new ZipFile(archive, (text(18) + text(19)).toCharArray())) {
            assertThrows(ZipException.class, () -> wrong.extractAll(folder.resolve("wrong").toString()));
        }
    }

    @Test
    void redeemDialogChecksTheCodeAndAddsTheFlag() throws Exception {
        Stage countingStage = openBox();
        VBox layout = (VBox) countingStage.getScene().getRoot();
        Button redeemButton = redeemButton(layout);

        fx(redeemButton::fire);
        assertTrue(redeemButton.isDisabled());
        Stage dialog = redeemDialog();
        submit(dialog, field("redeemCode").get(app) + text(24));
        assertEquals(text(24), fx(() -> last(nodes(dialog.getScene().getRoot(), Label.class)).getText()));
        assertTrue(dialog.isShowing());

        fx(() -> dialog.fireEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertFalse(redeemButton.isDisabled());
        assertFalse(dialog.isShowing());

        fx(redeemButton::fire);
        Stage secondDialog = redeemDialog();
        submit(secondDialog, (String) field("redeemCode").get(app));
        assertFalse(secondDialog.isShowing());
        assertEquals(6, layout.getChildren().size());
        Label flagLabel = (Label) layout.getChildren().get(4);
        assertEquals(text(13), flagLabel.getText());
        assertEquals(text(14), flagLabel.getStyle());
        assertEquals(text(15), ((Button) layout.getChildren().get(5)).getText());
    }

    @Test
    void copyButtonPutsEntry23OnTheClipboard() throws Exception {
        Stage countingStage = openBox();
        VBox layout = (VBox) countingStage.getScene().getRoot();
        fx(redeemButton(layout)::fire);
        submit(redeemDialog(), (String) field("redeemCode").get(app));

        fx(() -> Clipboard.getSystemClipboard().clear());
        fx(((Button) last(layout.getChildren()))::fire);
        assertEquals(text(23), fx(() -> Clipboard.getSystemClipboard().getString()));
    }

    @Test
    void obfuscateBytesXorsAddsThreeAndXors5aWithARepeatingKey() throws Exception {
        Method obfuscate = BlindBoxApp.class.getDeclaredMethod("obfuscateBytes", byte[].class, String.class);
        obfuscate.setAccessible(true);

        assertArrayEquals(new byte[] {0x19}, (byte[]) obfuscate.invoke(null, new byte[] {0x41}, "\u0001"));

        byte[] data = new byte[5];
        byte[] result = (byte[]) obfuscate.invoke(null, data, "\u0001\u0002\u0003");
        assertArrayEquals(new byte[] {0x5e, 0x5f, 0x5c, 0x5e, 0x5f}, result);
        assertArrayEquals(new byte[5], data);
    }

    /** Starts the program as the launcher does and returns its password window. */
    private Stage startApp() throws Exception {
        app = new BlindBoxApp();
        fx(() -> app.start(new Stage()));
        return showing(root -> !(root instanceof VBox), 0);
    }

    /** Types entry 30 in the password window and returns the counting window. */
    private Stage logIn() throws Exception {
        submit(startApp(), text(30));
        return countingStage();
    }

    /** Presses the open button until it is disabled, and returns the counting window. */
    private Stage openBox() throws Exception {
        Stage countingStage = logIn();
        Button openButton = (Button) ((VBox) countingStage.getScene().getRoot()).getChildren().get(1);
        while (!openButton.isDisabled()) {
            fx(openButton::fire);
        }
        return countingStage;
    }

    /** The Redeem button in the row that the counting window appends at its target. */
    private static Button redeemButton(VBox layout) {
        return (Button) ((HBox) layout.getChildren().get(3)).getChildren().get(1);
    }

    /** Types the text in the window's first field and presses its first button. */
    private void submit(Stage window, String text) throws Exception {
        Parent root = window.getScene().getRoot();
        fx(() -> nodes(root, TextField.class).get(0).setText(text));
        fx(nodes(root, Button.class).get(0)::fire);
    }

    private Stage countingStage() throws Exception {
        return showing(root -> root instanceof VBox, 5);
    }

    private Stage redeemDialog() throws Exception {
        return showing(root -> !(root instanceof VBox), 10);
    }

    /** The one showing window with the title of the given entry whose root passes the check. */
    private static Stage showing(java.util.function.Predicate<Parent> rootCheck, int titleEntry) throws Exception {
        List<Stage> found = fx(() -> {
            List<Stage> stages = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && window.isShowing()
                        && text(titleEntry).equals(((Stage) window).getTitle())
                        && rootCheck.test(window.getScene().getRoot())) {
                    stages.add((Stage) window);
                }
            }
            return stages;
        });
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The nodes of a type under root, in order, not looking inside controls. */
    private static <T> List<T> nodes(Parent root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Node node : root.getChildrenUnmodifiable()) {
            if (type.isInstance(node)) {
                found.add(type.cast(node));
            } else if (node instanceof Parent && !(node instanceof Control)) {
                found.addAll(nodes((Parent) node, type));
            }
        }
        return found;
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static String text(int index) {
        try {
            return AbstractHashMap.newMap(((List<String>) field("strings").get(null)).get(index));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = BlindBoxApp.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void fx(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** Runs the call on the FX thread and waits for it. */
    private static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
