package com.bratefen.comboCPrmiService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

/**
 * The server started as the README starts it, from a working folder of its own (copies of the
 * project's config/ and log4j/), inside the tests' network namespace.
 */
class RunningServer implements AutoCloseable {
	static final String BASEDIR = System.getProperty("basedir");
	final Path dir;
	final Process process;

	RunningServer(String name, String extraProperties) throws Exception {
		dir = Paths.get(name).toAbsolutePath();
		for (String sub : new String[] { "config", "log4j" }) {
			Files.createDirectories(dir.resolve(sub));
			for (File f : new File(BASEDIR, sub).listFiles())
				Files.copy(f.toPath(), dir.resolve(sub).resolve(f.getName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		Files.write(dir.resolve("config/last_startup.properties"), extraProperties.getBytes(), StandardOpenOption.APPEND);
		ProcessBuilder pb = new ProcessBuilder(BASEDIR + "/run.sh", Server.class.getName()).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
		pb.environment().put("JAVA_OPTS", "-Dtrusted.nameservers=127.0.0.1:5353");
		process = pb.start();
		awaitListening(44001);
		awaitListening(44002);
	}

	/** Waits until the port has a listening TCP socket in this namespace (without connecting to it). */
	static void awaitListening(int port) throws Exception {
		for (int i = 0; i < 300; i++) {
			Process ss = new ProcessBuilder("ss", "-Hltn", "sport = :" + port).start();
			String out = new String(ss.getInputStream().readAllBytes());
			if (ss.waitFor() == 0 && !out.trim().isEmpty())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("nothing listens on port " + port);
	}

	String log() throws Exception {
		return new String(Files.readAllBytes(dir.resolve("log/comboTCP.log")));
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		if (!process.waitFor(30, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
	}
}
