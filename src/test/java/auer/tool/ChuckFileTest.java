/*
 * Checks ChuckFile on a temporary folder. main walks the directory tree and deletes the files and
 * directories whose names the test marks as bad, keeping the others. Filter, given a path that is
 * not a directory, changes nothing.
 */
package auer.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChuckFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String path) throws IOException {
		// Creates the parent directories first and then an empty file, so any nested path can be
		// set up in one call.
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	@Test
	public void deletesNamesOutsideThePatternRecursively() throws IOException {
		File keep = file("keep_1-2.txt");
		File bad = file("bad#name.txt");
		File nestedKeep = file("sub/ok~a+b.png");
		File nestedBad = file("sub/x(1).png");
		File badDirEmptied = file("dir@gone/also!bad");
		File badDirKept = file("dir@kept/fine.txt");

		// The only argument is the root of the temporary folder.
		ChuckFile.main(new String[] {tmp.getRoot().getPath()});

		assertTrue(keep.exists());
		assertTrue(nestedKeep.exists());
		assertFalse(bad.exists());
		assertFalse(nestedBad.exists());
		// a non-matching directory goes once its children are gone, and stays while one is left
		assertFalse(badDirEmptied.getParentFile().exists());
		assertTrue(badDirKept.exists());
	}

	@Test
	public void pathThatIsNoDirectoryIsLeftAlone() throws IOException {
		File plain = file("odd#file");
		// Called once on a plain file and once on a path that does not exist; neither call may
		// delete or create anything.
		new ChuckFile().Filter(plain.getPath());
		new ChuckFile().Filter(new File(tmp.getRoot(), "missing").getPath());
		assertTrue(plain.exists());
		// The folder must still hold only the plain file, which also shows the nonexistent path
		// was not created.
		assertEquals(1, tmp.getRoot().list().length);
	}
}
