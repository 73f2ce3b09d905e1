/*
 * Runs the built MIDlet jar end to end in a windowless MicroEmulator and drives it as a user
 * would. launch() starts the jar named by the midlet.jar property, and waitFor() and await() poll
 * the shown Displayable, since the MIDlet works on its own threads. press() and choose() fire
 * commands the way the soft keys and list selection do. Each test starts from a deleted emulator
 * home, so a language chosen in one test cannot leak into another. Only
 * chosenLanguageShowsAfterRestart relies on the stored choice, and it restarts within the same
 * test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.sun.management.HotSpotDiagnosticMXBean;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * One test a job: the built MIDlet jar runs in MicroEmulator without a window, as the host loads it,
 * and each test drives it as a user does. Each starts on a new record store.
 */
public class EngscdictMIDletTest {
    /**
     * The jar path is set by the build; it is used both to launch the MIDlet and to read its
     * manifest version.
     */
    private static final String JAR = System.getProperty("midlet.jar");

    @Before
    public void newRecordStore() {
        // The file-backed record store chosen by launch()'s --rms file option lives under this
        // directory, so removing it resets the stored language.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }

    @Test
    public void startShowsSplashWithManifestVersionThenMainMenu() throws Exception {
        launch();
        Displayable splash = display().getCurrent();
        // The time the splash was first seen, used later to check that it stays up for more than
        // 4.5 s.
        long shown = System.currentTimeMillis();
        final StringBuffer painted = new StringBuffer();
        // the host's own graphics, painting into an image, with the text it draws noted
        J2SEMutableImage screen = new J2SEMutableImage(splash.getWidth(), splash.getHeight());
        Graphics2D g = (Graphics2D) screen.getImage().getGraphics();
        g.setClip(0, 0, splash.getWidth(), splash.getHeight());
        // drawString is overridden to collect each string on its own line instead of drawing it,
        // so the check reads the splash text rather than pixels.
        display().paint(new J2SEDisplayGraphics(g, screen) {
            public void drawString(String s, int x, int y, int anchor) {
                painted.append(s).append('\n');
            }
        });
        // The expected version comes from the jar's own manifest, so the test follows whatever
        // version the build writes.
        String version = new JarFile(JAR).getManifest().getMainAttributes().getValue("MIDlet-Version");
        assertTrue(painted.toString(), painted.toString().contains("Version: " + version + "\n"));

        List menu = (List) waitFor("Main Menu");
        assertTrue(System.currentTimeMillis() - shown > 4500);
        assertArrayEquals(new String[] {"Translation", "Setting", "Exit"}, entries(menu));
    }

    @Test
    public void translatesWordTypedInOtherCaseWithSpaces() throws Exception {
        start();
        choose("Main Menu", 0);
        // The capitals and surrounding spaces must not stop the match; the expected text carries
        // the dictionary's spelling "English", not the typed form.
        translate("  ENGLISH ");
        assertEquals("English\n英语\n\n英国的", resultText());
    }

    @Test
    public void sharedPrefixListsItsWordsSorted() throws Exception {
        start();
        choose("Main Menu", 0);
        translate("appl");
        List list = (List) waitFor("Search Result");
        assertArrayEquals(new String[] {"apple", "applesauce", "application", "apply"}, entries(list));
        // Back from the result list returns to the Translation form with its field cleared.
        press("Back");
        assertEquals("", wordField().getString());

        translate("appl");
        // Index 3 is "apply" in the sorted list checked above.
        choose("Search Result", 3);
        assertEquals("apply\n申请\n\n应用", resultText());
    }

    @Test
    public void wordWithNoMatchGivesNoRecord() throws Exception {
        start();
        choose("Main Menu", 0);
        translate("qwerty");
        assertEquals("No record found!", resultText());
    }

    @Test
    public void blankWordStaysOnTheFormWithoutLookup() throws Exception {
        start();
        choose("Main Menu", 0);
        translate("   ");
        // No new screen is expected here, so a fixed sleep gives the MIDlet time to act wrongly
        // before the checks run.
        Thread.sleep(1000);
        assertEquals("Translation", display().getCurrent().getTitle());
        assertEquals("   ", wordField().getString());
    }

    @Test
    public void wordWithNoDictionaryFileGivesTheError() throws Exception {
        start();
        choose("Main Menu", 0);
        translate("9lives");
        String text = resultText();
        String prefix = "Error occur in finding word: ";
        // Only some text after the prefix is required, whatever the exception says.
        assertTrue(text, text.startsWith(prefix) && text.length() > prefix.length());

        // on a runtime whose exceptions carry no message, as a phone's may
        HotSpotDiagnosticMXBean vm = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        // With this HotSpot option off, NullPointerExceptions carry a null message, which checks
        // that the result still shows something after the prefix.
        vm.setVMOption("ShowCodeDetailsInExceptionMessages", "false");
        try {
            press("Again");
            translate("9lives");
            text = resultText();
            assertTrue(text, text.startsWith(prefix) && text.length() > prefix.length());
            press("Again");
            waitFor("Translation");
        } finally {
            // The option is restored even on failure, so later tests in the same JVM run with it
            // back on.
            vm.setVMOption("ShowCodeDetailsInExceptionMessages", "true");
        }
    }

    @Test
    public void againMenuAndBackLeadWhereTheySay() throws Exception {
        start();
        choose("Main Menu", 0);
        translate("cat");
        assertEquals("cat\n猫", resultText());
        press("Again");
        assertEquals("", wordField().getString());
        translate("cat");
        // The result is awaited only so that Menu is pressed on the result screen.
        resultText();
        press("Menu");
        choose("Main Menu", 0);
        waitFor("Translation");
        press("Back");
        choose("Main Menu", 1);
        waitFor("Language Setting");
        press("Back");
        waitFor("Main Menu");
    }

    @Test
    public void chosenLanguageShowsAfterRestart() throws Exception {
        start();
        choose("Main Menu", 1);
        ChoiceGroup languages = (ChoiceGroup) ((Form) waitFor("Language Setting")).get(0);
        assertEquals(0, languages.getSelectedIndex());
        languages.setSelectedIndex(1, true);
        press("OK");
        Alert notice = (Alert) waitFor("Information");
        assertEquals("Selected language will be effective when you exit and re-run the program !",
            notice.getString());

        press("OK");
        waitFor("Language Setting");
        press("Back");
        choose("Main Menu", 2);
        // The first instance must be gone before start() launches a new one; otherwise waitFor
        // could still see the old screens.
        waitForEnd();
        // No @Before runs between the two launches, so the stored language survives and the menu
        // comes up in Chinese.
        start();
        List menu = (List) waitFor("主菜单");
        assertArrayEquals(new String[] {"英文译中文", "设定", "退出"}, entries(menu));
        assertTrue(menu.getTicker().getString().startsWith("Acme EC-Dict 由"));
        press("退出");
        waitForEnd();
    }

    @Test
    public void exitEntryAndExitCommandEndTheMidlet() throws Exception {
        start();
        choose("Main Menu", 2);
        waitForEnd();
        start();
        waitFor("Main Menu");
        press("Exit");
        waitForEnd();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Starts the MIDlet from its jar, as the host does, and waits for its splash screen. */
    private static void launch() {
        Headless.main(new String[] {"--rms", "file", JAR});
        await("the splash screen", () -> display().getCurrent() instanceof Canvas);
    }

    /** Starts the MIDlet and waits for its main menu. */
    private static void start() throws InterruptedException {
        launch();
        await("the main menu", () -> display().getCurrent() instanceof List);
        // The emulator notifies the splash of both its setCurrent calls (the constructor's and
        // startApp's), so it hands over to the menu twice; a user's first command comes after both.
        Thread.sleep(1000);
    }

    private static Displayable waitFor(String title) {
        // The wanted title is the receiver, so a shown screen with no title, such as the splash
        // Canvas, just reads as "not yet".
        await("a screen titled " + title, () -> title.equals(display().getCurrent().getTitle()));
        return display().getCurrent();
    }

    private static void waitForEnd() {
        // Once the MIDlet ends, the bridge's current MIDlet is no longer an instance of
        // engscdictMIDlet.
        await("the MIDlet's end", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("engscdictMIDlet"));
    }

    /** Polls, as the MIDlet works on its own threads. */
    private static void await(String what, BooleanSupplier done) {
        // Every wait shares a 10 s deadline checked every 20 ms; on timeout the failure names the
        // screen left showing.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + ", shown: " + display().getCurrent());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep becomes a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    /** Presses the soft-key command with this label on the screen shown. */
    private static void press(String label) {
        // The screen is taken before the loop and passed with the command, as a soft-key press on
        // it would be; only the first command with a matching label fires.
        Displayable shown = display().getCurrent();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, shown);
                return;
            }
        }
        fail("no command " + label + " on " + shown.getTitle());
    }

    private static void choose(String listTitle, int index) {
        List list = (List) waitFor(listTitle);
        list.setSelectedIndex(index, true);
        // setSelectedIndex alone fires nothing, so the list's SELECT_COMMAND is delivered by hand,
        // as selecting on an implicit list does.
        display().commandAction(List.SELECT_COMMAND, list);
    }

    private static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    private static TextField wordField() {
        // The word field is the first item of the Translation form, and waiting first ensures that
        // form is the one shown.
        return (TextField) ((Form) waitFor("Translation")).get(0);
    }

    private static void translate(String word) {
        wordField().setString(word);
        press("Translate");
    }

    private static String resultText() {
        return ((StringItem) ((Form) waitFor("Translation Result")).get(0)).getText();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because File.delete cannot remove a non-empty directory.
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
