package jp.brisarex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * Starts jp.brisarex.Simplex in a java subprocess in a given folder, with UTF-8 output, and keeps
 * what it printed (standard output and error together) and its exit code.
 */
class SimplexRun {
	final int exitCode;
	final String output;

	private SimplexRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** The program's class path: the test JVM's, less the test classes. */
	static String mainClassPath() {
		return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.endsWith("test-classes"))
				.collect(Collectors.joining(File.pathSeparator));
	}

	static String testClasses() {
		return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> entry.endsWith("test-classes")).findFirst().get();
	}

	/**
	 * Writes boot.jsu (J: JpDetailBean, run(command): its result) and starts the program with it.
	 */
	static SimplexRun boot(Path dir, String script) throws Exception {
		write(dir, "boot.jsu", "var J = Java.type('jp.brisarex.JpDetailBean');\n"
				+ "function run(command) { return J.JpCommandRunning(command); }\n" + script);
		return start(dir, "boot.jsu");
	}

	static SimplexRun start(Path dir, String... args) throws Exception {
		return startMain(dir, mainClassPath(), "jp.brisarex.Simplex", args);
	}

	static SimplexRun startMain(Path dir, String classPath, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-Dsun.stderr.encoding=UTF-8",
				"-cp", classPath, mainClass));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		process.getOutputStream().close();
		byte[] out = process.getInputStream().readAllBytes();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("Simplex did not end");
		}
		return new SimplexRun(process.exitValue(), new String(out, StandardCharsets.UTF_8));
	}

	static void write(Path dir, String name, String text) throws IOException {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text, StandardCharsets.UTF_8);
	}

	/** Writes a jar of the given test classes, with the given main manifest attributes. */
	static void jar(Path file, Map<String, String> attributes, Class<?>... classes) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.forEach((name, value) -> manifest.getMainAttributes().putValue(name, value));
		Files.createDirectories(file.getParent());
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file), manifest)) {
			for (Class<?> clazz : classes) {
				String entry = clazz.getName().replace('.', '/') + ".class";
				jar.putNextEntry(new JarEntry(entry));
				try (InputStream in = clazz.getClassLoader().getResourceAsStream(entry)) {
					in.transferTo(jar);
				}
			}
		}
	}

	/** Lines printed, less the debug lines. */
	List<String> lines() {
		return output.lines().filter(line -> !line.startsWith("[D]")).collect(Collectors.toList());
	}

	boolean hasError() {
		return output.lines().anyMatch(line -> line.startsWith("[E]") || line.startsWith("[F]"));
	}

	/** Index of the first line equal to text, -1 when none. */
	int indexOf(String text) {
		return lines().indexOf(text);
	}

	@Override
	public String toString() {
		return "exit " + exitCode + "\n" + output;
	}
}
