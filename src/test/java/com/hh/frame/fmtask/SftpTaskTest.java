/*
 * Tests the SFTP upload, download and count tasks against one in-process SSH server on a loopback
 * port. The server is started once for the class. Before each test, a new remote folder is made
 * under the shared static root, and an SFtpFile logs in and cds into it; that SFtpFile is closed
 * after each test. Tasks are run to completion through TaskTestSupport, and the clash dialogs are
 * answered by its background clicker.
 */
package com.hh.frame.fmtask;

import static com.hh.frame.fmtask.TaskTestSupport.allBytes;
import static com.hh.frame.fmtask.TaskTestSupport.assertSameTree;
import static com.hh.frame.fmtask.TaskTestSupport.makeTree;
import static com.hh.frame.fmtask.TaskTestSupport.run;
import static com.hh.frame.fmtask.TaskTestSupport.runAnswering;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.fmtask.common.countFile.CountSftpFile;
import com.hh.frame.fmtask.taskImp.FileDownloadSftp;
import com.hh.frame.fmtask.taskImp.FileUploadSftp;
import com.hh.frame.ssh.jsch.JschExecTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP tasks against Apache MINA SSHD on 127.0.0.1: password login, the SFTP subsystem on this machine's
 * files, and exec commands run by /bin/sh -c.
 */
class SftpTaskTest {
	/**
	 * Shared by every test; each test adds a subfolder named after its method, so test method
	 * names must stay unique.
	 */
	@TempDir
	static Path root;
	@TempDir
	Path local;

	static SshServer server;
	Path remote;
	SFtpFile sftp;

	@BeforeAll
	static void startServer() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port; everything else reads it back with server.getPort()
		// after start.
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only the login test/secret is accepted, which matches the credentials at 72 and 82.
		server.setPasswordAuthenticator((user, password, session) -> user.equals("test") && password.equals("secret"));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Every exec command runs through /bin/sh -c, so the count test's shell commands need a
		// Unix-like host.
		server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
		server.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	/** A fresh remote folder for each test, entered with cd. */
	@BeforeEach
	void connect(TestInfo info) throws Exception {
		// createDirectory throws if the folder already exists, for example when two test methods
		// share a name.
		remote = Files.createDirectory(root.resolve(info.getTestMethod().get().getName()));
		sftp = (SFtpFile) HHFileUtil.newSFtpFile("127.0.0.1", server.getPort(), "test", "secret");
		// Relative names given to getChildFile, such as "src", resolve under this test's folder
		// because of this cd.
		sftp.cd(remote.toString());
	}

	@AfterEach
	void close() {
		sftp.close();
	}

	/**
	 * The caller owns the returned connected tool and must close it.
	 */
	private JschExecTool tool() throws Exception {
		JschExecTool tool = new JschExecTool("127.0.0.1", "test", "secret", server.getPort());
		tool.connect();
		return tool;
	}

	@Test
	void uploadTreeThenSkipTheExistingFolder() throws Exception {
		Path src = makeTree(local.resolve("src"));
		JschExecTool tool = tool();
		FileUploadSftp upload = new FileUploadSftp(List.of(src.toFile()), tool, remote.toString(), null);
		// A null error message means success; run waits at most 600 × 50 ms = 30 s.
		assertNull(run(upload));
		assertEquals(100, upload.getProgress());
		assertSameTree(src, remote.resolve("src"));

		// 跳过 on the folder dialog leaves the server's copy as it was
		Files.writeString(src.resolve("new.txt"), "new");
		List<String> seen = runAnswering("跳过", confirm -> new FileUploadSftp(List.of(src.toFile()), tool, remote.toString(), confirm));
		// Closed only after both uploads, since they share this tool.
		tool.close();
		assertEquals(1, seen.size(), seen.toString());
		assertFalse(Files.exists(remote.resolve("src/new.txt")));
	}

	@Test
	void downloadTree() throws Exception {
		Path src = makeTree(remote.resolve("src"));
		Path out = Files.createDirectory(local.resolve("out"));
		FileDownloadSftp download = new FileDownloadSftp(List.of(sftp.getChildFile("src")), out.toFile(), null);
		assertNull(run(download));
		assertEquals(100, download.getProgress());
		assertSameTree(src, out.resolve("src"));
	}

	@Test
	void countFileAndFolderWithASpace() throws Exception {
		makeTree(remote);
		CountSftpFile count = new CountSftpFile(List.of(sftp.getChildFile("bin.dat"), sftp.getChildFile("资料 副本")));
		count.startCount();
		// Polls for at most 200 × 50 ms = 10 s before checking the result.
		for (int i = 0; i < 200 && count.getStatus() != JobStatus.DONE; i++) {
			Thread.sleep(50);
		}
		assertNull(count.getErrMsg());
		// bin.dat, the folder, and from ls -lR: b.txt, 深 and 深/c.txt
		assertEquals(5, count.getCount());
		// du -b: the apparent sizes of the folder and all below it, directories included
		Path dir = remote.resolve("资料 副本");
		// Directory sizes depend on the filesystem, so they are read here rather than written as
		// constants.
		long du = Files.size(dir) + Files.size(dir.resolve("b.txt")) + Files.size(dir.resolve("深")) + Files.size(dir.resolve("深/c.txt"));
		// allBytes() is 512 bytes, so the expected size is 512 + du.
		assertEquals(allBytes().length + du, count.getSize());
	}

	@Test
	void clashOnUploadAnsweredReplace() throws Exception {
		Files.createDirectories(remote.resolve("top/资料 副本"));
		Files.writeString(remote.resolve("top/资料 副本/c.txt"), "old");
		Path top = Files.createDirectories(local.resolve("top/资料 副本")).getParent();
		Files.writeString(top.resolve("new.txt"), "new file");
		Files.writeString(top.resolve("资料 副本/c.txt"), "replaced");
		// Clashes exist for top, 资料 副本 and c.txt; new.txt has none. This upload reuses the
		// SFtpFile's own tool instead of a new JschExecTool.
		List<String> seen = runAnswering("替换", confirm -> new FileUploadSftp(List.of(top.toFile()), sftp.getTool(), remote.toString(), confirm));
		// two folders and the file
		assertEquals(3, seen.size(), seen.toString());
		// After each clash is answered 替换, remote c.txt holds "replaced" and new.txt has been
		// added.
		assertSameTree(top, remote.resolve("top"));
	}
}
