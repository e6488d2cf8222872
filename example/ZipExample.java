/*
 * Builds a small tree in a temporary folder (src/b.txt and src/sub/a.txt), zips the src folder on
 * a worker thread, prints progress while the status stays RUNNING, then prints the final status,
 * any error text and the archive size.
 */
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.fmtask.compress.ZipCompress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 示例：把一个临时目录压缩为 zip，打印进度和结果
 */
public class ZipExample {
	public static void main(String[] args) throws Exception {
		Path dir = Files.createTempDirectory("fmtask-example");
		Path src = Files.createDirectories(dir.resolve("src/sub"));
		Files.writeString(src.resolve("a.txt"), "hello");
		Files.writeString(dir.resolve("src/b.txt"), "world");
		File zip = dir.resolve("src.zip").toFile();

		ZipCompress task = new ZipCompress(dir.resolve("src").toFile(), zip);
		task.startTask();
		// startTask sets RUNNING before the worker starts, so this loop cannot end before the task
		// has begun.
		while (task.getStatus() == JobStatus.RUNNING) {
			System.out.println("progress:" + task.getProgress() + ",info:" + task.getInfo());
			Thread.sleep(10);
		}
		System.out.println("status:" + task.getStatus() + ",progress:" + task.getProgress() + ",error:" + task.getErrMsg());
		System.out.println(zip + " " + zip.length() + " bytes");
	}
}
