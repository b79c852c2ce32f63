/*
 * Drives ExplorerFactory against real embedded Derby databases. A folder named by nanoTime keeps
 * data from earlier runs out. One root folder, opened once in openDatabase, is shared by all
 * tests, so tests that must not meet each other's data work under distinct top-level names. The
 * tests pin down how explorers are cached and pooled, what logout removes, and the SM rules on
 * paths, names and types. They also cover content, properties, copy and move, and which database
 * and workspace hold the data.
 */
package com.dornemex.bos.ctrl.jcr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornemex.bos.ctrl.jcr.exception.SMExistException;
import com.dornemex.bos.ctrl.jcr.exception.SMException;
import com.dornemex.bos.ctrl.jcr.exception.SMNameValidException;
import com.dornemex.bos.ctrl.jcr.exception.SMPathException;
import com.dornemex.bos.ctrl.jcr.exception.SMResourceTypeException;
import com.dornemex.bos.ctrl.jcr.exception.SMRuntimeException;
import com.dornemex.bos.ctrl.jcr.search.SMSearchInfo;

import java.io.File;
import java.io.FileFilter;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;

import javax.jcr.NodeIterator;
import javax.jcr.query.Query;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Works on the repository as a caller does: ExplorerFactory over an embedded Derby database per
 * dataCenter. Each test uses its own folder below the root.
 */
class ExplorerFactoryTest {
	static IConnectionCreator creator;
	static SMFolder root;

	@BeforeAll
	static void openDatabase() throws Exception {
		// A nanoTime suffix gives each run a new database folder; the absolute path keeps the JDBC
		// URL independent of the working directory.
		File dir = new File("target/test-db-" + System.nanoTime()).getAbsoluteFile();
		System.setProperty("derby.stream.error.file", dir + ".log");
		// Each dataCenter gets its own database; for example dc2 opens the folder name with -dc2
		// appended, which dataStaysInTheDataCentersDatabase relies on.
		creator = dc -> DriverManager.getConnection("jdbc:derby:" + dir + "-" + dc + ";create=true");
		root = ExplorerFactory.getInst(creator, "dc1", "ws1").getRootFolder();
	}

	@Test
	void cachedAndPooledExplorers() throws Exception {
		Explorer explorer = ExplorerFactory.getInst(creator, "dc1", "ws1");
		// getInst must return one shared explorer per dataCenter and workspace pair, while a freed
		// pooled explorer comes back from the next getInst2.
		assertSame(explorer, ExplorerFactory.getInst(creator, "dc1", "ws1"));
		assertTrue(root.isRoot());
		Explorer pooled = ExplorerFactory.getInst2(creator, "dc1", "ws1");
		pooled.free();
		assertSame(pooled, ExplorerFactory.getInst2(creator, "dc1", "ws1"));
	}

	@Test
	void loggingOutDropsOnlyItsOwnExplorerAndHome() throws Exception {
		Explorer cached = ExplorerFactory.getInst(creator, "dc1", "ws1");
		Explorer pooled = ExplorerFactory.getInst2(creator, "dc1", "ws1");
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// Counts the temp-dir folders that hold a BIRepository/ws1@dc1 home.
		FileFilter home = f -> new File(f, "BIRepository/ws1@dc1").exists();
		int homes = tmp.listFiles(home).length;
		// Logging out the pooled explorer must remove exactly one such home and leave the cached
		// explorer in place.
		pooled.logout();
		assertSame(cached, ExplorerFactory.getInst(creator, "dc1", "ws1"));
		assertEquals(homes - 1, tmp.listFiles(home).length);
	}

	@Test
	void folderOperationsAndSearch() throws Exception {
		SMFile file = (SMFile) root.addChild("fold/a/b/report", SMResource.ResType_File);
		// Child listings must not show JCR's own jcr: nodes.
		assertFalse(Arrays.toString(root.getChildren()).contains("jcr:"));
		SMFolder fold = (SMFolder) root.getChild("fold");
		// Paths are expected without the ctrl: prefix, and the folders a and b were created along
		// the way.
		assertEquals("/fold/a/b", file.getParent().getPath());
		assertTrue(fold.isChildExist("a/b/report"));
		assertFalse(fold.getChild("a/b").isFile());
		file.setProperty("author", "Li");
		// A folder with the same author value shows that the type condition, not the property,
		// keeps folders out.
		fold.addChild("a/Li", SMResource.ResType_Folder).setProperty("author", "Li");
		fold.addChild("a/other", SMResource.ResType_File);

		SMSearchInfo files = new SMSearchInfo();
		files.setResType(SMResource.ResType_File);
		// Two files match, report and other; the folder Li fails the file condition.
		assertEquals(2, fold.search(files).length);
		files.addProperty("author", "Li");
		// The author condition narrows the result to report; the brackets of Arrays.toString are
		// stripped before comparing.
		assertEquals("/fold/a/b/report", Arrays.toString(fold.search(files)).replaceAll("[\\[\\]]", ""));
		SMSearchInfo folders = new SMSearchInfo();
		folders.setResType(SMResource.ResType_Folder);
		folders.addProperty("author", "Li");
		// Only Li is both a folder and carries the author value; b has no author.
		assertEquals("[/fold/a/Li]", Arrays.toString(fold.search(folders)));

		SMFolder a = (SMFolder) fold.getChild("a");
		// a holds three children: b, Li and other.
		assertEquals(3, a.getChildCount());
		a.removeAllChildren();
		assertEquals(0, a.getChildren().length);
		// After removeAllChildren, reading the gone path throws SMExistException, and so does
		// adding a child that already exists.
		assertThrows(SMExistException.class, () -> fold.getChild("a/b"));
		assertThrows(SMExistException.class, () -> fold.addChild("a", SMResource.ResType_Folder));
		assertThrows(SMPathException.class, () -> fold.addChild("/abs", SMResource.ResType_Folder));
		assertThrows(SMPathException.class, () -> fold.isChildExist("a*b"));
		// 9bad starts with a digit. The check after it shows that the failed call left no
		// intermediate folder ok behind.
		assertThrows(SMNameValidException.class, () -> fold.addChild("ok/9bad", SMResource.ResType_Folder));
		assertFalse(fold.isChildExist("ok"));
		// 3 is neither ResType_File nor ResType_Folder.
		assertThrows(SMResourceTypeException.class, () -> fold.addChild("c", 3));
	}

	@Test
	void fileContentAndProperties() throws Exception {
		SMFile file = (SMFile) root.addChild("content/doc", SMResource.ResType_File);
		// A new file reads as zero bytes, not as null.
		assertEquals(0, file.read().length);
		file.write("hello".getBytes("UTF-8"));
		assertEquals("hello", new String(((SMFile) root.getChild("content/doc")).read(), "UTF-8"));
		// Both stamps can fall in the same millisecond, so only ordering is checked.
		assertFalse(file.getLastModified().before(file.getCreated()));
		file.setProperty("k", "v1");
		file.setProperty("k", "v2");
		// A second setProperty replaces the value, and getProperties lists user properties only:
		// no content or timestamps.
		assertEquals(Collections.singletonMap("k", "v2"), file.getProperties());
		// The name Content is refused as a user property.
		assertThrows(SMException.class, () -> file.setProperty("Content", "x"));
		assertThrows(SMExistException.class, () -> file.getProperty("missing"));
		// Null content is an unchecked error, not an SMException.
		assertThrows(SMRuntimeException.class, () -> file.setContent(null));
	}

	@Test
	void renameCopyMoveAndDelete() throws Exception {
		SMFile file = (SMFile) root.addChild("res/src/f1", SMResource.ResType_File);
		SMFolder dest = (SMFolder) root.addChild("res/dest", SMResource.ResType_Folder);
		file.write(new byte[] { 7 });
		// Renaming keeps the parent folder.
		file.rename("f2");
		assertEquals("/res/src/f2", file.getPath());
		// A hyphen breaks the name rule.
		assertThrows(SMNameValidException.class, () -> file.rename("f-3"));
		root.addChild("res/src/f3", SMResource.ResType_File);
		// Renaming onto a sibling's name throws instead of replacing it.
		assertThrows(SMExistException.class, () -> file.rename("f3"));

		SMFile copy = (SMFile) file.copyTo(dest);
		assertEquals("/res/dest/f2", copy.getPath());
		assertArrayEquals(new byte[] { 7 }, copy.read());
		// Copying again into dest, where f2 now exists, throws.
		assertThrows(SMExistException.class, () -> file.copyTo(dest));
		SMResource f3 = root.getChild("res/src/f3");
		// moveTo updates the wrapper, so getPath gives the new place.
		f3.moveTo(dest);
		assertEquals("/res/dest/f3", f3.getPath());
		assertFalse(root.isChildExist("res/src/f3"));

		copy.delete();
		assertFalse(root.isChildExist("res/dest/f2"));
		// The wrapper of a deleted resource throws unchecked on later use, and the root can never
		// be deleted.
		assertThrows(SMRuntimeException.class, () -> copy.getPath());
		assertThrows(SMRuntimeException.class, () -> root.delete());
	}

	@Test
	void dataStaysInTheDataCentersDatabase() throws Exception {
		((SMFile) root.addChild("kept/note", SMResource.ResType_File)).write("saved".getBytes("UTF-8"));
		// A pooled explorer is a repository of its own, so it reads what the first one stored.
		Explorer second = ExplorerFactory.getInst2(creator, "dc1", "ws1");
		assertEquals("saved", new String(((SMFile) second.getRootFolder().getChild("kept/note")).read(), "UTF-8"));
		second.free();
		// Another workspace and another dataCenter (its own database) do not hold it.
		assertFalse(ExplorerFactory.getInst(creator, "dc1", "ws2").getRootFolder().isChildExist("kept"));
		assertFalse(ExplorerFactory.getInst(creator, "dc2", "ws1").getRootFolder().isChildExist("kept"));
	}

	@Test
	void sqlQueryWithWhereAndOrderBy() throws Exception {
		String[] names = { "q1", "q2", "q3" };
		for (int i = 0; i < names.length; i++) {
			// q1 to q3 get a rank; q4 below gets only an unrelated property, so the WHERE clause
			// drops it.
			root.addChild("sql/" + names[i], SMResource.ResType_File).setProperty("rank", names[i]);
		}
		root.addChild("sql/q4", SMResource.ResType_File).setProperty("other", "q4");
		Query query = root.getExplorer().getSession().getWorkspace().getQueryManager().createQuery(
				"SELECT * FROM nt:unstructured WHERE ctrl:rank >= 'q1' ORDER BY ctrl:rank DESC", Query.SQL);
		StringBuffer found = new StringBuffer();
		for (NodeIterator it = query.execute().getNodes(); it.hasNext();) {
			// getName returns prefixed names such as ctrl:q3, and cut strips the prefix.
			found.append(NamespaceUtil.cut(it.nextNode().getName())).append(' ');
		}
		assertEquals("q3 q2 q1 ", found.toString());
	}
}
