/*
 * Runs the SM API end to end on one repository. It first clears what an earlier run left, then
 * builds a file under docs/notes and writes, reads and tags it. It renames, copies, moves and
 * deletes resources, searches two ways, and shows an invalid name being refused. Last, it takes a
 * pooled explorer and returns it. Each step prints what it sees, so the output of two runs can be
 * compared.
 */
package com.dornemex.bos.ctrl.jcr.example;

import com.dornemex.bos.ctrl.jcr.Explorer;
import com.dornemex.bos.ctrl.jcr.ExplorerFactory;
import com.dornemex.bos.ctrl.jcr.IConnectionCreator;
import com.dornemex.bos.ctrl.jcr.SMFile;
import com.dornemex.bos.ctrl.jcr.SMFolder;
import com.dornemex.bos.ctrl.jcr.SMResource;
import com.dornemex.bos.ctrl.jcr.exception.SMException;
import com.dornemex.bos.ctrl.jcr.search.SMSearchInfo;

import java.io.File;
import java.sql.DriverManager;
import java.util.Arrays;

import javax.jcr.NodeIterator;
import javax.jcr.query.Query;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example caller: keeps the repository in an embedded Derby database in the folder given as the
 * first argument and works on it through ExplorerFactory. Run it twice on the same folder and the
 * second run finds what the first one wrote.
 */
public class ExplorerExample {
	public static void main(String[] args) throws Exception {
		// Jackrabbit logs as errors the reconnects that follow the login connection being closed.
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "off");
		// BasicConfigurator attaches a console appender to the log4j root logger, and the ERROR
		// level keeps INFO and WARN lines out of the example output.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.ERROR);
		// Resolved against the working directory, so the Derby URL and the log file hold an
		// absolute path; without an argument it is target/example-db.
		File dbDir = new File(args.length > 0 ? args[0] : "target/example-db").getAbsoluteFile();
		// Derby's log goes beside the database folder, for example target/example-db.log.
		System.setProperty("derby.stream.error.file", dbDir.getPath() + ".log");
		String url = "jdbc:derby:" + dbDir.getPath() + ";create=true";
		// Every dataCenter name maps to this one URL here, and create=true lets Derby create the
		// database on its first connection.
		IConnectionCreator creator = dataCenter -> DriverManager.getConnection(url);

		Explorer explorer = ExplorerFactory.getInst(creator, "dc1", "ws1");
		SMFolder root = explorer.getRootFolder();
		// Only a second run finds readme2. Removing docs and archive first matters because
		// addChild on an existing child throws SMExistException.
		if (root.isChildExist("docs/notes/readme2")) {
			SMFile old = (SMFile) root.getChild("docs/notes/readme2");
			System.out.println("found from an earlier run: " + old + " = " + new String(old.read(), "UTF-8"));
			root.getChild("docs").delete();
			root.getChild("archive").delete();
		}

		// The folders docs and notes on the way are created as needed.
		SMFile file = (SMFile) root.addChild("docs/notes/readme", SMResource.ResType_File);
		System.out.println("added file " + file + ", parent " + file.getParent());
		file.write("hello from the database".getBytes("UTF-8"));
		System.out.println("read: " + new String(file.read(), "UTF-8"));
		file.setProperty("author", "Li");
		System.out.println("property author = " + file.getProperty("author") + ", all: " + file.getProperties());
		SMFolder archive = (SMFolder) root.addChild("archive", SMResource.ResType_Folder);
		System.out.println("root children: " + Arrays.toString(root.getChildren()));

		// The parent stays the same, so the path becomes docs/notes/readme2, which is what the
		// next run looks for.
		file.rename("readme2");
		System.out.println("renamed: " + file);
		// The copy keeps the name, so archive gains a readme2 of its own.
		SMResource copy = file.copyTo(archive);
		System.out.println("copied: " + copy);
		// Kept so that the last print can list notes after the moves and deletes.
		SMFolder notes = file.getParent();
		SMFolder moved = (SMFolder) root.addChild("docs/old", SMResource.ResType_Folder);
		// After the move the same wrapper reports its new path under archive.
		moved.moveTo(archive);
		System.out.println("moved: " + moved + "; archive holds " + Arrays.toString(archive.getChildren()));
		moved.delete();
		System.out.println("after delete archive holds " + Arrays.toString(archive.getChildren()) + ", notes holds "
				+ Arrays.toString(notes.getChildren()));

		SMSearchInfo info = new SMSearchInfo();
		info.setResType(SMResource.ResType_File);
		info.addProperty("author", "Li");
		// Finds files below the root that carry this author value.
		System.out.println("search " + info + ": " + Arrays.toString(root.search(info)));

		// Raw JCR SQL needs the ctrl: prefix on property names, which the SM API otherwise adds
		// itself.
		Query sql = explorer.getSession().getWorkspace().getQueryManager().createQuery(
				"SELECT * FROM nt:unstructured WHERE ctrl:author = 'Li' ORDER BY ctrl:lastModified DESC", Query.SQL);
		StringBuffer paths = new StringBuffer();
		for (NodeIterator it = sql.execute().getNodes(); it.hasNext();) {
			paths.append(it.nextNode().getPath()).append(' ');
		}
		System.out.println("SQL query: " + paths);

		try {
			// A name that starts with a digit breaks the name rule. The exception is caught here
			// as an SMException.
			root.addChild("docs/1bad", SMResource.ResType_Folder);
		} catch (SMException e) {
			System.out.println("invalid name refused: " + e.getMessage());
		}

		// getInst2 takes an explorer from the pool for dc1 and ws1, not the cached one, yet it
		// reads the same database.
		Explorer pooled = ExplorerFactory.getInst2(creator, "dc1", "ws1");
		SMFile seen = (SMFile) pooled.getRootFolder().getChild("docs/notes/readme2");
		System.out.println("a second, pooled explorer on ws1 reads " + seen + " = "
				+ new String(seen.read(), "UTF-8"));
		// free puts the explorer on the pool's free list. The pool's get removes the first free
		// entry, so the next getInst2 returns this very object.
		pooled.free();
		System.out.println("freed; the pool hands out the same explorer again: "
				+ (ExplorerFactory.getInst2(creator, "dc1", "ws1") == pooled));
		System.out.println("done; the repository stays open until the program ends");
		// Jackrabbit's worker threads would keep the JVM alive for another minute.
		System.exit(0);
	}
}
