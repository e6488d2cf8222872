/*
 * Exercises the local tasks on temp folders: zip, tar and tar.gz packing with unpacking back, 7z
 * unpacking, UnCompress refusals, folder comparison with and without a filter, copy, move, delete
 * and cancelling. The result of run is checked as the task's error text, null meaning success;
 * makeTree builds a sample tree, and assertSameTree and listTree check the outcome.
 */
package com.hh.frame.fmtask;

import static com.hh.frame.fmtask.TaskTestSupport.assertError;
import static com.hh.frame.fmtask.TaskTestSupport.assertSameTree;
import static com.hh.frame.fmtask.TaskTestSupport.listTree;
import static com.hh.frame.fmtask.TaskTestSupport.makeTree;
import static com.hh.frame.fmtask.TaskTestSupport.randomBytes;
import static com.hh.frame.fmtask.TaskTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.fmtask.compare.DirCompare;
import com.hh.frame.fmtask.compare.DirDiffResult;
import com.hh.frame.fmtask.compress.TarCompress;
import com.hh.frame.fmtask.compress.UnCompress;
import com.hh.frame.fmtask.compress.ZipCompress;
import com.hh.frame.fmtask.taskImp.FileCopy;
import com.hh.frame.fmtask.taskImp.FileDelete;
import com.hh.frame.fmtask.taskImp.FileMove;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalTaskTest {
	@TempDir
	Path tmp;

	/**
	 * Unpacks into a fresh folder named out- plus the archive name, so several archives in one
	 * test do not collide, and expects success with progress 100.
	 */
	private Path unpack(File archive) throws Exception {
		Path out = Files.createDirectory(tmp.resolve("out-" + archive.getName()));
		UnCompress task = new UnCompress(archive.getPath(), out.toString());
		assertNull(run(task));
		assertEquals(100, task.getProgress());
		return out;
	}

	@Test
	void zipPacksTreeAndUnpacksItBack() throws Exception {
		Path src = makeTree(tmp.resolve("src"));
		File zip = tmp.resolve("src.zip").toFile();
		ZipCompress task = new ZipCompress(src.toFile(), zip);
		assertNull(run(task));
		assertEquals(100, task.getProgress());
		// the archive holds the folder's contents, the empty folder included
		assertSameTree(src, unpack(zip));

		// a zip that names no folders of its own
		File bare = tmp.resolve("bare.zip").toFile();
		// Written by hand with the single entry d/e/f.txt and no folder entries, so the unpacker
		// must create d and d/e itself.
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(bare)) {
			out.putArchiveEntry(new ZipArchiveEntry("d/e/f.txt"));
			out.write("f".getBytes());
			out.closeArchiveEntry();
		}
		assertEquals("f", Files.readString(unpack(bare).resolve("d/e/f.txt")));
	}

	@Test
	void tarAndTarGzUnpackToTheSameBytes() throws Exception {
		Path src = makeTree(tmp.resolve("src"));
		// The same check runs for a plain name and a .gz name.
		for (String name : new String[] { "src.tar", "src.tar.gz" }) {
			File tar = tmp.resolve(name).toFile();
			TarCompress task = new TarCompress(src.toFile(), tar);
			assertNull(run(task));
			assertEquals(100, task.getProgress());
			// the root is stored as an entry of its own name, its contents inside it
			assertSameTree(src, unpack(tar).resolve("src"));
		}

		// a tar of a folder's contents, as tar -C dir . makes it, starts with a ./ entry
		File dot = tmp.resolve("dot.tar").toFile();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(dot))) {
			// A ./ folder entry and a one-byte ./a.txt; the ./ prefix must vanish so a.txt lands
			// at the top of the output.
			out.putArchiveEntry(new TarArchiveEntry("./"));
			out.closeArchiveEntry();
			TarArchiveEntry a = new TarArchiveEntry("./a.txt");
			a.setSize(1);
			out.putArchiveEntry(a);
			out.write('a');
			out.closeArchiveEntry();
		}
		assertEquals("a", Files.readString(unpack(dot).resolve("a.txt")));
	}

	@Test
	void sevenZipWithLargeEntryUnpacksIdentically() throws Exception {
		// 3 MiB plus 17 is 3,145,745 random bytes, an odd size past 3 MiB.
		byte[] big = randomBytes(3 * 1024 * 1024 + 17);
		File archive = tmp.resolve("data.7z").toFile();
		try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
			// a Deflate entry hands its bytes over in several reads
			out.setContentCompression(SevenZMethod.DEFLATE);
			// tmp is a folder, so the entry made from it is a folder entry named d.
			SevenZArchiveEntry dir = out.createArchiveEntry(tmp.toFile(), "d");
			out.putArchiveEntry(dir);
			out.closeArchiveEntry();
			SevenZArchiveEntry entry = new SevenZArchiveEntry();
			entry.setName("d/big.bin");
			out.putArchiveEntry(entry);
			out.write(big);
			out.closeArchiveEntry();
		}
		// The unpacked file is compared byte for byte.
		assertArrayEquals(big, Files.readAllBytes(unpack(archive).resolve("d/big.bin")));
	}

	@Test
	void unCompressRefusals() throws Exception {
		Path dest = Files.createDirectory(tmp.resolve("dest"));
		File missing = tmp.resolve("missing.zip").toFile();
		// A missing archive is reported with its absolute path.
		String err = run(new UnCompress(missing.getPath(), dest.toString()));
		assertError(missing.getAbsolutePath() + "压缩文件不存在", err);

		// A .rar name with text content is expected to be refused as an unknown format.
		File unknown = Files.writeString(tmp.resolve("a.rar"), "x").toFile();
		assertError("未知压缩格式", run(new UnCompress(unknown.getPath(), dest.toString())));

		File evil = tmp.resolve("evil.zip").toFile();
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(evil))) {
			// ../escaped.txt would land in tmp, next to dest.
			out.putArchiveEntry(new ZipArchiveEntry("../escaped.txt"));
			out.write("x".getBytes());
			out.closeArchiveEntry();
		}
		assertError("解压路径超出解压目录", run(new UnCompress(evil.getPath(), dest.toString())));
		// The refusal must come before anything is written outside dest.
		assertFalse(Files.exists(tmp.resolve("escaped.txt")));

		Files.writeString(dest.resolve("old.txt"), "x");
		// With dest no longer empty the same archive fails on emptiness instead, so that check is
		// expected to come first.
		assertError("解压目录不为空", run(new UnCompress(evil.getPath(), dest.toString())));
	}

	@Test
	void dirCompareSortsOnlySameAndDiffAndFilters() throws Exception {
		// a and b point at the sub folders, so resolveSibling names files at the top of each tree
		// and resolve names files inside sub.
		Path a = Files.createDirectories(tmp.resolve("a/sub"));
		Path b = Files.createDirectories(tmp.resolve("b/sub"));
		Files.writeString(tmp.resolve("a/onlyA.txt"), "1");
		Files.writeString(tmp.resolve("b/onlyB.log"), "1");
		Files.writeString(tmp.resolve("a/sub/same.txt"), "same");
		Files.writeString(tmp.resolve("b/sub/same.txt"), "same");
		Files.writeString(tmp.resolve("a/diff.log"), "1");
		// The two diff.log files have the same size but different bytes, so they must land in the
		// diff lists.
		Files.writeString(tmp.resolve("b/diff.log"), "2");
		DirCompare task = new DirCompare(tmp.resolve("a").toString(), tmp.resolve("b").toString());
		assertNull(run(task));
		assertEquals(100, task.getProgress());
		DirDiffResult r = task.getResult();
		assertEquals(List.of(a.resolveSibling("onlyA.txt").toFile()), r.aOnly);
		assertEquals(List.of(b.resolveSibling("onlyB.log").toFile()), r.bOnly);
		assertEquals(List.of(a.resolve("same.txt").toFile()), r.aSame);
		assertEquals(List.of(b.resolve("same.txt").toFile()), r.bSame);
		assertEquals(List.of(a.resolveSibling("diff.log").toFile()), r.aDiff);
		assertEquals(List.of(b.resolveSibling("diff.log").toFile()), r.bDiff);

		DirCompare filtered = new DirCompare(tmp.resolve("a").toString(), tmp.resolve("b").toString());
		// With *.txt only .txt files take part: onlyB.log and both diff.log files drop out, while
		// onlyA.txt and same.txt stay.
		filtered.setFilter("*.txt");
		assertNull(run(filtered));
		r = filtered.getResult();
		assertEquals(List.of(a.resolveSibling("onlyA.txt").toFile()), r.aOnly);
		assertTrue(r.bOnly.isEmpty() && r.aDiff.isEmpty());
		assertEquals(List.of(a.resolve("same.txt").toFile()), r.aSame);

		// a folder in a that repeats a's own path keeps its name below a
		String repeat = a.getParent().toString().substring(1);
		// repeat is tmp/a without its leading slash; if tmp/a is /t/a, repeat is t/a and the new
		// folders are /t/a/t/a and /t/b/t/a.
		Files.writeString(Files.createDirectories(a.resolveSibling(repeat)).resolve("n.txt"), "n");
		Files.writeString(Files.createDirectories(b.resolveSibling(repeat)).resolve("n.txt"), "n");
		DirCompare nested = new DirCompare(tmp.resolve("a").toString(), tmp.resolve("b").toString());
		assertNull(run(nested));
		// n.txt must appear in aSame at its full nested path.
		assertTrue(nested.getResult().aSame.contains(a.resolveSibling(repeat).resolve("n.txt").toFile()));
	}

	@Test
	void fileCopyIntoAnotherFolderItsOwnFolderAndRefusesItsSubfolder() throws Exception {
		Path src = makeTree(tmp.resolve("src"));
		Path file = Files.writeString(tmp.resolve("one.txt"), "one");
		Path target = Files.createDirectory(tmp.resolve("target"));
		// A folder and a loose file are copied together into an empty target with no confirm.
		FileCopy copy = new FileCopy(List.of(src.toFile(), file.toFile()), target.toFile(), null);
		assertNull(run(copy));
		assertEquals(100, copy.getProgress());
		assertSameTree(src, target.resolve("src"));
		assertEquals("one", Files.readString(target.resolve("one.txt")));

		// Copying one.txt into its own folder is expected to give one - 副本.txt, the pattern
		// FmTaskUtil.genFileName builds.
		assertNull(run(new FileCopy(List.of(file.toFile()), tmp.toFile(), null)));
		assertEquals("one", Files.readString(tmp.resolve("one - 副本.txt")));

		Path sub = src.resolve("资料 副本");
		// Copying src into its own subfolder must fail and leave that subfolder as it was.
		assertError("Cannot copy to a subdirectory", run(new FileCopy(List.of(src.toFile()), sub.toFile(), null)));
		// listTree marks folders with a trailing slash.
		assertEquals(List.of("b.txt", "深/", "深/c.txt"), listTree(sub));
	}

	@Test
	void fileMoveAndFileDelete() throws Exception {
		Path src = makeTree(tmp.resolve("src"));
		// A second identical tree to compare with, since src is gone after the move.
		Path expected = makeTree(tmp.resolve("expected"));
		Path target = Files.createDirectory(tmp.resolve("target"));
		Path loose = Files.writeString(tmp.resolve("m.txt"), "m");
		// a folder and a loose file together: the file is renamed away before the sources are deleted
		FileMove move = new FileMove(List.of(src.toFile(), loose.toFile()), target.toFile(), null);
		assertNull(run(move));
		assertEquals(100, move.getProgress());
		assertFalse(Files.exists(src));
		assertFalse(Files.exists(loose));
		assertSameTree(expected, target.resolve("src"));
		assertEquals("m", Files.readString(target.resolve("m.txt")));

		Path file = Files.writeString(tmp.resolve("f.txt"), "f");
		// A moved folder, a moved file and a file outside target are removed in one task.
		FileDelete delete = new FileDelete(List.of(target.resolve("src").toFile(), target.resolve("m.txt").toFile(), file.toFile()));
		assertNull(run(delete));
		assertEquals(100, delete.getProgress());
		assertEquals(List.of(), listTree(target));
		assertFalse(Files.exists(file));
	}

	@Test
	void fileMoveLeavesAnUnresolvedClashInItsFolder() throws Exception {
		Path src = Files.createDirectories(tmp.resolve("src/sub"));
		Path dest = Files.createDirectories(tmp.resolve("dest/src"));
		// Layout: src/x.txt, src/y.txt and src/sub/z.txt, while dest/src already holds its own
		// x.txt.
		Files.writeString(src.resolveSibling("x.txt"), "SOURCE version");
		Files.writeString(src.resolveSibling("y.txt"), "y");
		Files.writeString(src.resolve("z.txt"), "z");
		Files.writeString(dest.resolve("x.txt"), "TARGET version");
		// No confirm is given, so nothing answers the clash on x.txt.
		assertNull(run(new FileMove(List.of(src.getParent().toFile()), dest.getParent().toFile(), null)));
		// Only the clashing x.txt stays in the source folder, still the source version; y.txt and
		// sub moved over.
		assertEquals(List.of("x.txt"), listTree(src.getParent()));
		assertEquals("SOURCE version", Files.readString(src.resolveSibling("x.txt")));
		assertEquals(List.of("sub/", "sub/z.txt", "x.txt", "y.txt"), listTree(dest));
		// The target's x.txt is not overwritten.
		assertEquals("TARGET version", Files.readString(dest.resolve("x.txt")));
	}

	@Test
	void cancelTaskStopsARunningTask() throws Exception {
		Path src = Files.createDirectory(tmp.resolve("many"));
		// 500 files give the zip enough work for cancelTask to land while it runs.
		for (int i = 0; i < 500; i++) {
			Files.writeString(src.resolve(i + ".txt"), "x" + i);
		}
		ZipCompress task = new ZipCompress(src.toFile(), tmp.resolve("many.zip").toFile());
		task.startTask();
		task.cancelTask();
		// Waits up to 100 times at 50 ms for the worker to record its error.
		for (int i = 0; i < 100 && task.getErrMsg() == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("任务被取消", task.getErrMsg());

		// a cancelled delete leaves what it has not reached
		FileDelete delete = new FileDelete(List.of(src.toFile()));
		delete.startTask();
		delete.cancelTask();
		// A fixed one-second wait, after which the folder must still exist.
		Thread.sleep(1000);
		assertTrue(Files.isDirectory(src));
	}
}
