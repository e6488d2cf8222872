/*
 * Runs the FTP tasks and the FTP counter against an in-process Apache FtpServer on 127.0.0.1. The
 * server's root is a static temp folder shared by all tests; each test gets its own subfolder
 * named after the test method, and remote() turns the connection's current path back into a local
 * path, so trees are built and checked straight on disk. User test may write, while user reader
 * has no permissions at all.
 */
package com.hh.frame.fmtask;

import static com.hh.frame.fmtask.TaskTestSupport.allBytes;
import static com.hh.frame.fmtask.TaskTestSupport.assertError;
import static com.hh.frame.fmtask.TaskTestSupport.assertSameTree;
import static com.hh.frame.fmtask.TaskTestSupport.makeTree;
import static com.hh.frame.fmtask.TaskTestSupport.run;
import static com.hh.frame.fmtask.TaskTestSupport.runAnswering;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.fmtask.common.countFile.CountFtpFile;
import com.hh.frame.fmtask.taskImp.FileDeleteFtp;
import com.hh.frame.fmtask.taskImp.FileDownloadFtp;
import com.hh.frame.fmtask.taskImp.FileUploadFtp;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/** FTP tasks against Apache FtpServer on 127.0.0.1, its user's home a temp folder. */
class FtpTaskTest {
	@TempDir
	static Path home;
	@TempDir
	Path local;

	static FtpServer server;
	static int port;
	FtpFile ftp;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at once and its number is
		// reused for the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("test");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		// Copies test's home and password, then drops every authority so that writes by reader are
		// refused.
		BaseUser reader = new BaseUser(user);
		reader.setName("reader");
		reader.setAuthorities(List.of());
		users.save(reader);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** A fresh remote folder for each test, entered with cd. */
	@BeforeEach
	void connect(TestInfo info) throws Exception {
		// Using the method name keeps each test's folder apart inside the shared root.
		String dir = info.getTestMethod().get().getName();
		Files.createDirectory(home.resolve(dir));
		ftp = (FtpFile) HHFileUtil.newFtpFile("127.0.0.1", port, "test", "secret");
		// FTP paths start at the server root, which is the home folder, so /name maps to
		// home/name.
		ftp.cd("/" + dir);
	}

	@AfterEach
	void close() throws Exception {
		ftp.close();
	}

	private Path remote() {
		// Drops the leading slash, so path /downloadTree resolves to home/downloadTree.
		return home.resolve(ftp.getPath().substring(1));
	}

	@Test
	void uploadTreeThenSkipTheExistingFolder() throws Exception {
		Path src = makeTree(local.resolve("src"));
		// No confirm is passed on the first upload because nothing clashes yet.
		FileUploadFtp upload = new FileUploadFtp(List.of(src.toFile()), ftp, null);
		assertNull(run(upload));
		assertEquals(100, upload.getProgress());
		assertSameTree(src, remote().resolve("src"));

		// 跳过 on the folder dialog leaves the server's copy as it was
		Files.writeString(src.resolve("new.txt"), "new");
		// One dialog is expected, for the src folder; answering 跳过 keeps new.txt off the server.
		List<String> seen = runAnswering("跳过", confirm -> new FileUploadFtp(List.of(src.toFile()), ftp, confirm));
		assertEquals(1, seen.size(), seen.toString());
		assertFalse(Files.exists(remote().resolve("src/new.txt")));
	}

	@Test
	void uploadRefusedByTheServerReportsAnError() throws Exception {
		FtpFile reader = (FtpFile) HHFileUtil.newFtpFile("127.0.0.1", port, "reader", "secret");
		// reader works in the same folder as ftp, so only its missing write permission differs.
		reader.cd(ftp.getPath());
		Path file = Files.writeString(local.resolve("f.txt"), "f");
		assertError("上传文件失败", run(new FileUploadFtp(List.of(file.toFile()), reader, null)));
		reader.close();
	}

	@Test
	void wrongPasswordReportsTheServersReply() {
		IOException e = assertThrows(IOException.class, () -> new FtpFile("127.0.0.1", port, "test", "wrong", false));
		// FtpFile puts the server's reply after the prefix, and a wrong password gives code 530.
		assertTrue(e.getMessage().startsWith("FTP登录失败:530"), e.getMessage());
	}

	@Test
	void downloadTree() throws Exception {
		// The tree is written on disk inside the remote folder and then fetched as a BaseFile from
		// the listing.
		Path src = makeTree(remote().resolve("src"));
		Path out = Files.createDirectory(local.resolve("out"));
		FileDownloadFtp download = new FileDownloadFtp(List.of(ftp.getChildFile("src")), out.toFile(), null);
		assertNull(run(download));
		assertEquals(100, download.getProgress());
		assertSameTree(src, out.resolve("src"));
	}

	@Test
	void countFileAndFolder() throws Exception {
		makeTree(remote());
		CountFtpFile count = new CountFtpFile(List.of(ftp.getChildFile("bin.dat"), ftp.getChildFile("资料 副本")));
		count.startCount();
		// Polls up to 200 times at 50 ms, about 10 s, for the counting thread to finish.
		for (int i = 0; i < 200 && count.getStatus() != JobStatus.DONE; i++) {
			Thread.sleep(50);
		}
		assertNull(count.getErrMsg());
		// bin.dat, the folder, b.txt, 深 and 深/c.txt
		assertEquals(5, count.getCount());
		// The expected size is allBytes().length plus b.txt's size on disk plus 3.
		assertEquals(allBytes().length + Files.size(remote().resolve("资料 副本/b.txt")) + 3, count.getSize());
	}

	@Test
	void deleteTree() throws Exception {
		makeTree(remote().resolve("src"));
		// keep.txt sits next to src and must survive the delete.
		Files.writeString(remote().resolve("keep.txt"), "k");
		FileDeleteFtp delete = new FileDeleteFtp(List.of(ftp.getChildFile("src")));
		assertNull(run(delete));
		assertEquals(100, delete.getProgress());
		assertFalse(Files.exists(remote().resolve("src")));
		assertEquals(List.of("keep.txt"), TaskTestSupport.listTree(remote()));

		// the listing leaves the dot file out, so the folder never empties
		Files.writeString(Files.createDirectory(remote().resolve("hid")).resolve(".hidden"), "h");
		// A folder holding only .hidden is expected to fail with 删除失败.
		assertError("删除失败", run(new FileDeleteFtp(List.of(ftp.getChildFile("hid")))));
	}

	@Test
	void replaceOnUploadLandsOnTheClashingFile() throws Exception {
		Files.createDirectories(remote().resolve("top/sub"));
		Files.writeString(remote().resolve("top/sub/c.txt"), "old");
		// getParent turns local/top/sub into local/top, the folder that is uploaded.
		Path top = Files.createDirectories(local.resolve("top/sub")).getParent();
		Files.writeString(top.resolve("new.txt"), "new file");
		Files.writeString(top.resolve("sub/c.txt"), "replaced");
		List<String> seen = runAnswering("替换", confirm -> new FileUploadFtp(List.of(top.toFile()), ftp, confirm));
		// Three dialogs, since top, top/sub and top/sub/c.txt all exist on the server; after 替换
		// the trees must match, the new file included.
		assertEquals(3, seen.size(), seen.toString());
		assertSameTree(top, remote().resolve("top"));
	}
}
