/*
 * Drives FileCopy and FileMove into name clashes, lets a helper click one of the dialog's buttons,
 * and checks which dialog texts appeared and what ended up on disk. One HFrame, made after the
 * look and feel is set, parents every dialog and is disposed after all tests.
 */
package com.hh.frame.fmtask;

import static com.hh.frame.fmtask.TaskTestSupport.answerDialogs;
import static com.hh.frame.fmtask.TaskTestSupport.listTree;
import static com.hh.frame.fmtask.TaskTestSupport.run;
import static com.hh.frame.fmtask.TaskTestSupport.runAnswering;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.fmtask.common.confirm.SameNameConfirm;
import com.hh.frame.fmtask.taskImp.FileCopy;
import com.hh.frame.fmtask.taskImp.FileMove;
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.ui.HHSwingUi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The same-name dialog shown under Xvfb and answered by clicking its buttons. */
class ConfirmDialogTest {
	@TempDir
	Path tmp;

	static HFrame frame;

	@BeforeAll
	static void ui() throws Exception {
		HHSwingUi.init();
		frame = new HFrame();
	}

	@AfterAll
	static void close() {
		frame.dispose();
	}

	@Test
	void folderClashAnsweredReplaceSkipOrCancel() throws Exception {
		// Each button gets its own case folder so the three runs cannot see each other's results.
		for (String button : new String[] { "替换", "跳过", "取消" }) {
			Path case_ = Files.createDirectories(tmp.resolve(button));
			Path src = Files.createDirectories(case_.resolve("src/资料 副本"));
			Path dest = Files.createDirectories(case_.resolve("dest/资料 副本"));
			Files.writeString(src.resolve("f.txt"), "new");
			Files.writeString(dest.resolve("f.txt"), "old");
			// The copy targets dest's parent, where a folder of the same name already holds f.txt
			// with old.
			List<String> seen = runAnswering(button, confirm -> new FileCopy(List.of(src.toFile()), dest.getParent().toFile(), confirm));
			assertEquals(1, seen.size());
			assertTrue(seen.get(0).contains("目录") && seen.get(0).contains("资料 副本"), seen.get(0));
			// Only 替换 overwrites with new; 跳过 and 取消 both leave old in place.
			assertEquals(button.equals("替换") ? "new" : "old", Files.readString(dest.resolve("f.txt")), button);
		}
	}

	@Test
	void allTheSameAnswerCoversTheNextClashWithoutADialog() throws Exception {
		Path src = Files.createDirectories(tmp.resolve("src"));
		Path dest = Files.createDirectories(tmp.resolve("dest"));
		for (String name : new String[] { "a.txt", "b.txt" }) {
			Files.writeString(src.resolve(name), "new");
			Files.writeString(dest.resolve(name), "old");
		}
		List<String> events = new CopyOnWriteArrayList<>();
		// The hooks record when the dialog appears and goes away, to prove that two clashes lead
		// to a single dialog.
		SameNameConfirm confirm = new SameNameConfirm(frame, new ImageIcon()) {
			@Override
			protected void onDialogShow() {
				events.add("show");
			}

			@Override
			protected void onDialogHide() {
				events.add("hide");
			}
		};
		List<String> seen = new CopyOnWriteArrayList<>();
		// The helper answers 替换 with the true argument; setting the returned flag afterwards ends
		// the answering.
		AtomicBoolean stop = answerDialogs("替换", true, seen);
		assertNull(run(new FileCopy(List.of(src.resolve("a.txt").toFile(), src.resolve("b.txt").toFile()), dest.toFile(), confirm)));
		stop.set(true);
		// One show and one hide only: b.txt was replaced without a second question.
		assertEquals(List.of("show", "hide"), events);
		assertTrue(seen.get(0).contains("文件"), seen.get(0));
		assertEquals("new", Files.readString(dest.resolve("a.txt")));
		assertEquals("new", Files.readString(dest.resolve("b.txt")));
	}

	@Test
	void moveClashAnsweredSkipKeepsTheTargetAndTheSource() throws Exception {
		// A skipped move must leave both copies: old in dest and new still at the source.
		Path src = Files.writeString(Files.createDirectories(tmp.resolve("src")).resolve("f.txt"), "new");
		Path dest = Files.createDirectories(tmp.resolve("dest"));
		Files.writeString(dest.resolve("f.txt"), "old");
		List<String> seen = runAnswering("跳过", confirm -> new FileMove(List.of(src.toFile()), dest.toFile(), confirm));
		assertEquals(1, seen.size());
		assertTrue(seen.get(0).contains("f.txt"), seen.get(0));
		assertEquals("old", Files.readString(dest.resolve("f.txt")));
		assertEquals("new", Files.readString(src));
	}

	@Test
	void moveFromAnotherVolumeAnsweredReplace() throws Exception {
		// /dev/shm is a file system of its own, where a rename into the temp folder fails
		Path src = Files.createTempDirectory(Path.of("/dev/shm"), "move");
		try {
			Files.writeString(src.resolve("a.txt"), "a");
			Files.writeString(src.resolve("f.txt"), "new");
			Files.writeString(tmp.resolve("f.txt"), "old");
			// a.txt does not clash; f.txt does and is answered 替换.
			runAnswering("替换", confirm -> new FileMove(List.of(src.resolve("a.txt").toFile(), src.resolve("f.txt").toFile()), tmp.toFile(), confirm));
			assertEquals(List.of("a.txt", "f.txt"), listTree(tmp));
			assertEquals("new", Files.readString(tmp.resolve("f.txt")));
			// Both files left the source folder, so the move emptied it across the file system
			// boundary.
			assertEquals(List.of(), listTree(src));
		} finally {
			// Created outside @TempDir, so it is removed here by hand.
			FileUtils.deleteQuietly(src.toFile());
		}
	}
}
