/*
 * Boots a real jEdit with the SelsaLin jar copied into a new settings folder, then checks the
 * plugin's per-buffer figures: load stamp, activation count, last activation and time shown, plus
 * its maxima, ranked lists and unload/reload. The static folder, start stamp, view and plugin are
 * set once by startJEdit and shared by every test. Tests build on the activation history earlier
 * tests leave behind. Every jEdit call goes through onEdt, which runs it on the Swing event
 * thread, and await polls such calls until a condition holds.
 */
package selsalin;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.gjt.sp.jedit.BeanShell;
import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.PluginJAR;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts jEdit once, with SelsaLin.jar installed in a fresh settings folder, and drives it through its own API.
 * The tests run in name order: the startup one first, the unload one last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelsaLinPluginIT
{
	/**
	 * A millisecond stamp gives each run its own settings and text files. The absolute path keeps
	 * -settings and the assertion on the jar's file independent of the working folder.
	 */
	private static File sDir = new File("target/it-" + System.currentTimeMillis()).getAbsoluteFile();
	private static SelsaLinPlugin sPlugin;
	private static long sStarted;
	private static View sView;

	@BeforeClass
	public static void startJEdit() throws Exception
	{
		File jars = new File(sDir, "settings/jars");
		jars.mkdirs();
		Files.copy(new File("target/SelsaLin.jar").toPath(), new File(jars, "SelsaLin.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Taken before main, so every startup load stamp must be at or after it.
		sStarted = System.currentTimeMillis();
		// -settings names the folder holding jars, where jEdit finds the copied jar. Files a and b
		// become the two startup buffers.
		jEdit.main(new String[] { "-settings=" + jars.getParent(), "-noserver", "-nosplash", file("a"), file("b") });
		// Polls until startup is done, a view exists and both files are loaded.
		await(() -> jEdit.isStartupDone() && jEdit.getActiveView() != null && jEdit.getBufferCount() == 2
			&& jEdit.getFirstBuffer().isLoaded() && jEdit.getLastBuffer().isLoaded());
		sView = jEdit.getActiveView();
		sPlugin = (SelsaLinPlugin)jEdit.getPlugin("selsalin.SelsaLinPlugin", false);
	}

	@Test
	public void atStartupLoadsFromTheJarsFolderBeforeTheBuffers() throws Exception
	{
		assertEquals(new File(sDir, "settings/jars/SelsaLin.jar"), sPlugin.getPluginJAR().getFile());
		for (Buffer buffer : jEdit.getBuffers())
			assertTrue(sPlugin.whenLoaded(buffer) >= sStarted);
		// At startup the shown buffer has been activated exactly once.
		assertEquals(1, sPlugin.countActivated(sView.getBuffer()));
	}

	@Test
	public void closedBufferAnswersZero() throws Exception
	{
		Buffer closed = open("closed");
		show(closed);
		// Lets the buffer gather some shown time before it is closed, so the zero answer reflects
		// the close rather than an empty history.
		Thread.sleep(100);
		onEdt(() -> jEdit.closeBuffer(sView, closed));
		assertEquals(0, sPlugin.whenLoaded(closed) + sPlugin.whenLastActivated(closed) + sPlugin.countActivated(closed) + sPlugin.activatedTime(closed));
	}

	@Test
	public void tracksLoadSaveAndShow() throws Exception
	{
		long before = System.currentTimeMillis();
		Buffer buffer = open("tracked");
		long loaded = sPlugin.whenLoaded(buffer);
		assertTrue(loaded >= before);
		// Puts the save at least 20 ms after the load, so the stamp a save writes is strictly
		// greater. The await then polls because the stamp may be written after save returns.
		Thread.sleep(20);
		onEdt(() -> buffer.save(sView, null));
		await(() -> sPlugin.whenLoaded(buffer) > loaded);
		before = System.currentTimeMillis();
		show(buffer);
		assertEquals(1, sPlugin.countActivated(buffer));
		assertTrue(sPlugin.whenLastActivated(buffer) >= before);
		Thread.sleep(300);
		show(jEdit.getFirstBuffer());
		// Showing another buffer ends this buffer's 300 ms showing, which counts toward its time
		// shown.
		assertTrue(sPlugin.activatedTime(buffer) >= 300);
	}

	@Test
	public void figuresAnswerInBeanShell() throws Exception
	{
		Buffer buffer = open("figures");
		show(buffer);
		Thread.sleep(200);
		show(jEdit.getFirstBuffer());
		long before = System.currentTimeMillis();
		show(buffer);
		// In jEdit's BeanShell, buffer names the view's current buffer, which is the one just
		// shown.
		long[] figures = (long[])onEdt(() -> BeanShell.eval(sView, BeanShell.getNameSpace(),
			"p = jEdit.getPlugin(\"selsalin.SelsaLinPlugin\", true);"
			+ " new long[] { p.whenLoaded(buffer), p.whenLastActivated(buffer), p.countActivated(buffer), p.activatedTime(buffer) };"));
		assertTrue(figures[0] > sStarted && figures[0] < before);
		assertTrue(figures[1] >= before);
		// One show before the switch away and one after give two activations.
		assertEquals(2, figures[2]);
		assertTrue(figures[3] >= 200);
	}

	@Test
	public void maximaOverOpenBuffers() throws Exception
	{
		Buffer most = open("most");
		Buffer spacer = open("spacer");
		int count = sPlugin.mostActivatedCount();
		for (int i = 0; i <= count; i++)
			show(most, spacer);
		show(most);
		// Sleeping past the current longest time makes most the new longest.
		Thread.sleep(sPlugin.longestActivatedTime() + 500);
		show(spacer);
		assertEquals(count + 2, sPlugin.mostActivatedCount());
		assertEquals(count + 2, sPlugin.countActivated(most));
		assertEquals(sPlugin.activatedTime(most), sPlugin.longestActivatedTime());
	}

	@Test
	public void rankedLists() throws Exception
	{
		Buffer often = open("often");
		Buffer spacer = open("rankedSpacer");
		Buffer longest = open("longest");
		Buffer latest = open("latest");
		// often gets three activations. longest is shown last, so it gets the 600 ms sleep and the
		// most time.
		show(often, spacer, often, spacer, often, longest);
		Thread.sleep(600);
		show(latest);
		assertAhead(sPlugin.listBuffersByActivationFrequency(), often, longest, latest);
		assertAhead(sPlugin.listBuffersByActivationOrder(), latest, longest, often);
		assertAhead(sPlugin.listBuffersByActivationOrder(), longest, often);
		assertAhead(sPlugin.listBuffersByActivationQuantity(), longest, often, latest);
	}

	@Test
	public void unloadClearsAndReloadSeedsFromOpenBuffers() throws Exception
	{
		PluginJAR jar = sPlugin.getPluginJAR();
		Buffer shown = sView.getBuffer();
		assertTrue(sPlugin.countActivated(shown) > 0);
		onEdt(() -> { jEdit.removePluginJAR(jar, false); return null; });
		assertEquals(0, sPlugin.countActivated(shown));
		onEdt(() -> { jEdit.addPluginJAR(jar.getPath()); return null; });
		// Passing true loads the plugin again, giving a new instance.
		SelsaLinPlugin plugin = (SelsaLinPlugin)jEdit.getPlugin("selsalin.SelsaLinPlugin", true);
		assertNotSame(sPlugin, plugin);
		long before = System.currentTimeMillis();
		onEdt(() -> { plugin.monitorOpenBuffers(); return null; });
		for (Buffer buffer : jEdit.getBuffers())
			assertTrue(plugin.whenLoaded(buffer) >= before);
		// The view still shows the first buffer, left there by tracksLoadSaveAndShow, which runs
		// just before this test.
		assertEquals(1, plugin.countActivated(jEdit.getFirstBuffer()));
	}

	/*
	 * helpers
	 */

	private static String file(String name) throws Exception
	{
		File file = new File(sDir, name + ".txt");
		Files.write(file.toPath(), name.getBytes());
		return file.getPath();
	}

	private static Buffer open(String name) throws Exception
	{
		String path = file(name);
		// With a null view, the file opens without being shown.
		Buffer buffer = onEdt(() -> jEdit.openFile((View)null, path));
		await(() -> buffer.isLoaded());
		return buffer;
	}

	/** Shows the buffers one after the other, 10 ms apart, so that no two activations share a stamp. */
	private static void show(Buffer... buffers) throws Exception
	{
		for (Buffer buffer : buffers)
		{
			Thread.sleep(10);
			onEdt(() -> { sView.setBuffer(buffer); return null; });
		}
	}

	/** Asserts that the first of the buffers is ranked ahead of the others. */
	private static void assertAhead(Buffer[] ranked, Buffer first, Buffer... others)
	{
		List list = Arrays.asList(ranked);
		for (Buffer other : others)
			assertTrue(list.indexOf(first) < list.indexOf(other));
	}

	private static <T> T onEdt(Callable<T> call) throws Exception
	{
		// A one-slot array carries the result out of the lambda. Exceptions are rethrown
		// unchecked, so invokeAndWait reports them as an InvocationTargetException.
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> { try { result[0] = call.call(); } catch (Exception e) { throw new RuntimeException(e); } });
		return (T)result[0];
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		// Gives up after 200 polls 50 ms apart, about ten seconds.
		for (int i = 0; !onEdt(condition); i++)
		{
			assertTrue("timed out", i < 200);
			Thread.sleep(50);
		}
	}
}
