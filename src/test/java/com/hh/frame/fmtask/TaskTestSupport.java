package com.hh.frame.fmtask;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.fmtask.common.confirm.SameNameConfirm;
import com.hh.frame.swingui.view.container.HFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Shared test helpers: run a task to the end, build and compare trees, answer the confirm dialog. */
public final class TaskTestSupport {
	private TaskTestSupport() {
	}

	/** Starts the task and waits until it is DONE; returns its error message. */
	public static String run(FmTask task) throws InterruptedException {
		task.startTask();
		for (int i = 0; i < 600 && task.getStatus() != JobStatus.DONE; i++) {
			Thread.sleep(50);
		}
		assertEquals(JobStatus.DONE, task.getStatus(), "task did not finish: " + task.getName());
		return task.getErrMsg();
	}

	/** Every byte value, CR LF and NUL among them. */
	public static byte[] allBytes() {
		byte[] b = new byte[512];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) i;
		}
		return b;
	}

	public static byte[] randomBytes(int size) {
		byte[] b = new byte[size];
		new Random(7).nextBytes(b);
		return b;
	}

	/**
	 * root/bin.dat (all bytes), root/a.txt, root/资料 副本/b.txt, root/资料 副本/深/c.txt, root/empty/.
	 */
	public static Path makeTree(Path root) throws IOException {
		Files.createDirectories(root.resolve("资料 副本/深"));
		Files.createDirectories(root.resolve("empty"));
		Files.write(root.resolve("bin.dat"), allBytes());
		Files.writeString(root.resolve("a.txt"), "hello a\r\n");
		Files.writeString(root.resolve("资料 副本/b.txt"), "中文 b");
		Files.writeString(root.resolve("资料 副本/深/c.txt"), "c\0c");
		return root;
	}

	/** Relative paths of everything under root, directories with a trailing slash, sorted. */
	public static List<String> listTree(Path root) throws IOException {
		try (Stream<Path> s = Files.walk(root)) {
			return s.filter(p -> !p.equals(root))
					.map(p -> root.relativize(p).toString().replace('\\', '/') + (Files.isDirectory(p) ? "/" : ""))
					.sorted().collect(Collectors.toList());
		}
	}

	/** Same names and, file for file, the same bytes. */
	public static void assertSameTree(Path expected, Path actual) throws IOException {
		List<String> names = listTree(expected);
		assertEquals(names, listTree(actual));
		for (String name : names) {
			if (!name.endsWith("/")) {
				assertArrayEquals(Files.readAllBytes(expected.resolve(name)), Files.readAllBytes(actual.resolve(name)), name);
			}
		}
	}

	/**
	 * Clicks {@code button} (替换, 跳过 or 取消) on every confirm dialog that shows until stopped, ticking the
	 * all-the-same box first when {@code all}, and adds each dialog's title and text to {@code seen};
	 * returns the flag that stops it.
	 */
	public static AtomicBoolean answerDialogs(String button, boolean all, List<String> seen) {
		AtomicBoolean stop = new AtomicBoolean();
		Thread t = new Thread(() -> {
			while (!stop.get()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						try {
							SwingUtilities.invokeAndWait(() -> {
								seen.add(((JDialog) w).getTitle() + " " + find(w, JLabel.class, null).getText());
								if (all) {
									find(w, JCheckBox.class, null).setSelected(true);
								}
								find(w, AbstractButton.class, button).doClick();
							});
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return stop;
	}

	/**
	 * Runs the task that make builds on a SameNameConfirm over a fresh frame while every dialog is answered with
	 * button (see answerDialogs); asserts that it ends without error and returns what the dialogs said.
	 */
	public static List<String> runAnswering(String button, Function<SameNameConfirm, FmTask> make) throws InterruptedException {
		HFrame frame = new HFrame();
		List<String> seen = new CopyOnWriteArrayList<>();
		AtomicBoolean stop = answerDialogs(button, false, seen);
		try {
			assertNull(run(make.apply(new SameNameConfirm(frame, new ImageIcon()))));
		} finally {
			stop.set(true);
			frame.dispose();
		}
		return seen;
	}

	/** The first component of that type (and text, when given) inside c. */
	public static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void assertError(String expectedPart, String errMsg) {
		assertTrue(errMsg != null && errMsg.contains(expectedPart), "expected error containing " + expectedPart + " but was " + errMsg);
	}
}
